/*
 * Shows an offline screen offering the 105 and 111 numbers and closes itself when the network
 * returns. A ConnectivityReceiver reports network changes to this activity, which registers as its
 * listener in onResume, and a connected report takes one or two back steps. The two selection
 * buttons rewrite the shared call button, and that button's text then decides which number is
 * dialled. The action bar is hidden shortly after creation by one reusable delayed runnable.
 */
package nz.prilavia.police.android.nzpolice

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf

import kotlinx.android.synthetic.main.activity_offline.*

import nz.prilavia.police.android.nzpolice.managers.AnalyticsLogger
import nz.prilavia.police.android.nzpolice.services.ConnectivityReceiver
import nz.prilavia.police.android.nzpolice.ui.more.MoreWebViewFragment

class OfflineActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {
    companion object {
        private var AUTO_HIDE = true
        private var AUTO_HIDE_DELAY_MILLIS = 3000
    }

    /**
     * True while a web page fragment sits on the back stack; onBackPressed and showMessage use it
     * to decide how many back steps to take.
     */
    private var hasNavigatedToWebContent = false
    private val connectivityReceiver = ConnectivityReceiver()

    private var mVisible: Boolean = false
    private val mHideHandler = Handler()
    /**
     * Reusing this one instance lets removeCallbacks in delayedHide cancel a hide that is still
     * pending.
     */
    private val mHideRunnable = Runnable { hide() }

    @SuppressLint("ClickableViewAccessibility")
    private val mDelayHideTouchListener = View.OnTouchListener { _, _ ->
        if (AUTO_HIDE) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS)
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(
            connectivityReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )

        setContentView(R.layout.activity_offline)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mVisible = true
        show_offline_services_button.setOnClickListener {
            AnalyticsLogger.log("show_offline_services")
            showOfflineServices()
        }

        ten_five_selection_button.setOnClickListener {
            showNonEmergency()
        }

        one_one_one_selection_button.setOnClickListener {
            showEmergency()
        }

        ten_five_call_button.setOnClickListener {
            // The number follows the text set by showNonEmergency or showEmergency: "Call 105"
            // dials 105, and any other text, including whatever the layout starts with, dials 111.
            if (ten_five_call_button.text == "Call 105") {
                AnalyticsLogger.log("offline_services_call_105")
                makeCall("105")
            } else {
                AnalyticsLogger.log("offline_services_call_111")
                makeCall("111")
            }
        }
    }

    private fun showOfflineServices() {
        offline_status_view.setVisibility(View.GONE)
        non_emergency_offline_view.setVisibility(View.VISIBLE)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Starts the 100 ms hide timer once creation finishes, so the action bar disappears soon
        // after the screen appears.
        delayedHide(100)
    }

    private fun showNonEmergency() {
        // Dims the 111 button to 0.2 alpha to mark 105 as chosen, and rewrites the call button
        // that the click handler in onCreate reads.
        one_one_one_selection_button.alpha = 0.2f
        ten_five_selection_button.alpha = 1.0f
        ten_five_call_button.text = "Call 105"
        ten_five_call_button.setBackgroundResource(R.drawable.ic_rounded_rectangle)
        ten_five_call_button.setTextColor(resources.getColor(R.color.colorPrimary))
        number_title_label.text = "Ten-Five"
        number_description_label.text =
            "Use Ten Five (105) to report things that have already happened that don't need urgent Police assistance."
    }

    private fun showEmergency() {
        // Mirror of showNonEmergency: the "Call 111" text makes the call button dial 111.
        ten_five_selection_button.alpha = 0.2f
        one_one_one_selection_button.alpha = 1.0f
        ten_five_call_button.text = "Call 111"
        ten_five_call_button.setBackgroundResource(R.drawable.ic_rounded_rectangle_red)
        ten_five_call_button.setTextColor(resources.getColor(R.color.colorWhite))
        number_title_label.text = "Triple-One (111)"
        number_description_label.text =
            "Call triple one (111) when you need an emergency response from Police, Fire or Ambulance. The operator will ask you which service you need and connect you to the right service."
    }

    private fun showWebContent(url: String) {
        this.hasNavigatedToWebContent = true
        val fragment = MoreWebViewFragment()
        fragment.arguments = bundleOf(
            getString(R.string.bundle_key_more_menu_nav_title) to "Report",
            getString(R.string.bundle_key_more_menu_url_id) to url
        )

        val transaction = supportFragmentManager.beginTransaction().apply {
            addToBackStack(null)
            replace(android.R.id.content, fragment)
        }
        transaction.commit()
    }

    private fun hide() {
        supportActionBar?.hide()
        mVisible = false
    }

    private fun delayedHide(delayMillis: Int) {
        // Cancelling first keeps at most one hide pending, so a repeated call restarts the delay
        // instead of queueing a second hide.
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }


    private fun showMessage(isConnected: Boolean) {
        if (isConnected) {
            // The first back step pops the web page fragment if one is stacked, otherwise it
            // leaves this screen; a disconnected report does nothing.
            super.onBackPressed()

            // A web page was opened on top, so go back once more
            if (hasNavigatedToWebContent) {
                super.onBackPressed()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ConnectivityReceiver.setConnectivityReceiverListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(connectivityReceiver)
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showMessage(isConnected)
    }

    override fun onBackPressed() {
        // Back only pops a shown web page and is otherwise ignored, so this screen closes through
        // showMessage when the network returns.
        if (hasNavigatedToWebContent) {
            this.hasNavigatedToWebContent = false
            super.onBackPressed()
        }
    }

    private fun makeCall(number: String) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        } catch (_: Exception) {
            // Errors starting the dialer are ignored
        }
    }

}
