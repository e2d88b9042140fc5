/*
 * MainActivity holds the bottom-tab navigation, the toolbar, the dial and report buttons, two
 * banners and a fullscreen video overlay. onCreate wires these views, registers the connectivity
 * receiver and starts the alert manager's checks. It also opens a website page when the launching
 * intent carries an accepted https url. The banner taps and the intent url all go through
 * pushToWebsite, which hands a title and url to the detail destination of the nav controller.
 * playVideo and endVideo hide and then restore the chrome around the video container, and the back
 * button ends a playing video before it does anything else.
 */
package nz.prilavia.police.android.nzpolice

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import nz.prilavia.police.android.nzpolice.helper.SharedPreference
import nz.prilavia.police.android.nzpolice.managers.AnalyticsLogger
import nz.prilavia.police.android.nzpolice.managers.EmergencyAlertsManager
import nz.prilavia.police.android.nzpolice.services.ConnectivityReceiver
import nz.prilavia.police.android.nzpolice.ui.Onboarding.OnboardingActivity
import nz.prilavia.police.android.nzpolice.ui.common.FullscreenVideoViewFragment
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

	/**
	 * Created once in onCreate and reused across each onResume and onPause cycle, so registering
	 * and unregistering always refer to the same instance.
	 */
	private lateinit var connectivityReceiver: ConnectivityReceiver

	/**
	 * Tracks whether connectivityReceiver is registered. Both helpers flip it, so a second
	 * register or unregister call does nothing. This matters because onPause and onDestroy both
	 * unregister.
	 */
	private var receiversRegistered = false

	lateinit var navController : NavController
	private lateinit var videoPlayerContainer: FrameLayout
	/**
	 * Set by playVideo. onPause, onStop and onBackPressed reach it through safe calls, so they do
	 * nothing before any video has played.
	 */
	var videoView: FullscreenVideoViewFragment? = null

	lateinit var covidBanner: ConstraintLayout
	var emergencyAlertManager = EmergencyAlertsManager()
	private lateinit var emergencyBanner : ConstraintLayout
	/**
	 * Gate set through toggleBannerVisibility; while it is false the emergency banner stays hidden
	 * even when an alert exists.
	 */
	private var shouldShowBanner : Boolean = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_main)

		connectivityReceiver = ConnectivityReceiver()
		// onResume registers again; on first launch the flag turns that second call into a no-op.
		registerRecievers()

		// The flag is saved before onboarding starts, so later creations of this activity skip it
		// even if onboarding was left unfinished.
		if (!hasShownOnboarding()) {
			setHasShownOnboarding()
			showOnboarding()
		}

		covidBanner = findViewById(R.id.covid_banner_view)
		covidBanner.setOnClickListener{
			pushToCOVIDView()
		}

		covidBanner.setVisibility(View.GONE)

		emergencyBanner = findViewById(R.id.emergency_banner_view)
		emergencyBanner.setOnClickListener{
			pushToEmergencyView()
		}
		// The emergency banner becomes visible only through updateEmergencyBanner.
		emergencyBanner.setVisibility(View.GONE)

		val navView: BottomNavigationView = findViewById(R.id.nav_view)

		navController = findNavController(R.id.nav_host_fragment)
		navView.setupWithNavController(navController)

		videoPlayerContainer = findViewById(R.id.video_container)
		videoPlayerContainer.setVisibility(View.GONE)

		val toolbar: Toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)

		val tenFiveButton: Button = findViewById(R.id.ten_five_button)
		val oneOneOneButon: Button = findViewById(R.id.one_one_one_button)
		val updateDistrictbutton: Button = findViewById(R.id.update_district_button)
		updateDistrictbutton.setVisibility(View.GONE)
		val shareArticlebutton: Button = findViewById(R.id.share_article_button)
		shareArticlebutton.setVisibility(View.GONE)

		oneOneOneButon.setOnClickListener {
			AnalyticsLogger.log("tapped_navigation_111")
			makeCall("111")
		}
		tenFiveButton.setOnClickListener {
			AnalyticsLogger.log("tapped_navigation_105")
			// Selecting the tab item lets setupWithNavController perform the navigation, so the
			// tab bar and the current destination stay in step.
			navView.selectedItemId = R.id.navigation_report
			navView.selectedItemId = R.id.navigation_report
		}

		// Refresh the emergency banner whenever the alert manager reports an alert check.
		emergencyAlertManager.startChecking{
			// The callback may arrive off the main thread, which is why updateEmergencyBanner
			// posts its work with runOnUiThread.
			updateEmergencyBanner()
		}

		// Check for a "url" extra in the launching intent.
		val url = intent.extras?.get("url") as String?
		// If present, and an https page of the police site, open that website.
		val host = url?.toHttpUrlOrNull()?.takeIf { it.isHttps }?.host ?: ""
		// An http url fails takeIf and yields an empty host, so it is rejected. A host that merely
		// ends with the site name, with no dot before it, fails both tests. Accepted urls open
		// with an empty title.
		if(url != null && (host == "police.prilavia.nz" || host.endsWith(".police.prilavia.nz")))
		{
			pushToWebsite("", url)
		}

		// Click handlers log only after onCreate returns, and by then the context is set.
		AnalyticsLogger.setContext(this)
	}

	/*
	Functions to manage broadcast reciever bindings.
	Ensures no duplicate registrations.
	 */
	private fun registerRecievers() {
		if (!receiversRegistered) {
			receiversRegistered = true
			registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
		}
	}

	private fun  unregisterRecievers() {
		if (receiversRegistered) {
			receiversRegistered = false
			unregisterReceiver(connectivityReceiver)
		}
	}

	/*
	Start a new activity for user onboarding.
	 */
	private fun showOnboarding() {
		val onboardingIntent = Intent(this, OnboardingActivity::class.java)
		startActivity(onboardingIntent)
	}

	private fun updateEmergencyBanner(){

		// When it is called from the main thread, as toggleBannerVisibility and endVideo do,
		// runOnUiThread runs the block immediately.
		runOnUiThread {
			val alert = emergencyAlertManager.getAlert()
			if(alert != null && shouldShowBanner)
			{
				val descriptionLabel : TextView = findViewById(R.id.emergency_description_label)
				descriptionLabel.setText(alert.title)
				emergencyBanner.setVisibility(View.VISIBLE)

			}
			else{
				emergencyBanner.setVisibility(View.GONE)
			}

		}
	}

	/**
	 * Called from outside the activity; the banner is re-evaluated at once against the current
	 * alert.
	 */
	fun toggleBannerVisibility(show: Boolean){
		shouldShowBanner = show
		updateEmergencyBanner()
	}

	fun toggleTabBarVisibility(show: Boolean){
		val navView: BottomNavigationView = findViewById(R.id.nav_view)
		if (show){
			navView.setVisibility(View.VISIBLE)
		}else{
			navView.setVisibility(View.GONE)
		}
	}

	/*
	 Functions to manage banner views.
	 When particular banners are clicked, the user is sent to that view.
	 */
	private fun pushToEmergencyView() {

		val urlstr = emergencyAlertManager.getAlert()?.url

		if (urlstr != null) {
			val title  = emergencyAlertManager.getAlert()?.title
			AnalyticsLogger.log("tapped_emergency_banner", hashMapOf("title" to title, "url" to urlstr))
			// The alert url is a path under the site root. For example, "news/item" becomes the
			// root address followed by "news/item".
			pushToWebsite("Major Alert", "https://police.prilavia.nz/" + urlstr)
		}

	}

	private fun pushToCOVIDView() {
		AnalyticsLogger.log("tapped_covid_banner")
		pushToWebsite("COVID-19", "https://covid19.prilavia.nz")
	}

	private fun pushToWebsite(title: String, url: String) {
		val bundle = bundleOf(getString(R.string.bundle_key_more_menu_nav_title) to title,
			getString(R.string.bundle_key_more_menu_url_id) to url)
		// The destination must read the title and url with these same string-resource keys.
		navController.navigate(R.id.more_to_view_more_detail, bundle)
	}

	/*
	Dialer functionality.
	 */
	private fun makeCall(number: String) {
		try {
			// ACTION_DIAL only fills the number into a dialer; the user still has to place the
			// call.
			val intent = Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:$number"))
			startActivity(intent)
		} catch (t: Exception) {
		}
	}

	/*
	 Start a new activity to show when a network connection is not established.
	 */
	private fun showMessage(isConnected: Boolean) {
		// Only a lost connection opens OfflineActivity; reconnecting does nothing here.
		if (!isConnected) {
			val offlineIntent = Intent(this, OfflineActivity::class.java)
			startActivity(offlineIntent)
		}
	}

	/*
	Play video in FullscreenVideoViewFragment and  commit the transaction to the container
	 */
	fun playVideo(url: String) {
		toggleTabBarVisibility(false)
		emergencyBanner.setVisibility(View.GONE)
		val toolbar: Toolbar = findViewById(R.id.toolbar)
		toolbar.setVisibility(View.GONE)
		// The toolbar, tabs and banner are hidden first so the container covers the screen.
		videoView = FullscreenVideoViewFragment.newInstance(url)
		videoPlayerContainer.setVisibility(View.VISIBLE)
		val fragTransaction = supportFragmentManager.beginTransaction()
		fragTransaction.add(R.id.video_container, videoView!!, "fullscreen_video_view")
		fragTransaction.commit()
		// play() waits until the add has executed, when the fragment is attached to the container.
		fragTransaction.runOnCommit {
			videoView?.play()
		}
	}

	/*
	Restore the toolbar, tabs and banner, and remove the video fragment
	 */
	fun endVideo() {
		val toolbar: Toolbar = findViewById(R.id.toolbar)
		toolbar.setVisibility(View.VISIBLE)
		toggleTabBarVisibility(true)
		// Re-evaluates the banner instead of forcing it visible, so it returns only if an alert
		// exists and shouldShowBanner is true.
		updateEmergencyBanner()
		if (videoView != null) {
			val fragTransaction = supportFragmentManager.beginTransaction()
			fragTransaction.remove(videoView!!)
			fragTransaction.commit()
		}
		videoView?.reset()


		videoPlayerContainer.setVisibility(View.GONE)
	}

	/*
	 MainActivity lifecycle events to handle connectivity and manage app background state.
	 */
	override fun onResume() {
		super.onResume()
		registerRecievers();
		// Set on every resume so connectivity callbacks reach this activity; the receiver itself
		// only listens between onResume and onPause.
		ConnectivityReceiver.setConnectivityReceiverListener(this)
	}

	override fun onPause() {
		super.onPause()
		// The video is paused when the activity loses focus and reset once it is no longer visible
		// in onStop.
		videoView?.pause()
		unregisterRecievers()
	}

	override fun onStop() {
		super.onStop()
		videoView?.reset()
	}

	override fun onDestroy() {
		super.onDestroy()
		unregisterRecievers()
	}

	override fun onNetworkConnectionChanged(isConnected: Boolean) {
		showMessage(isConnected)
	}

	/*
	Encapsulate access to stored prefs.
	 */
	private fun hasShownOnboarding(): Boolean {
		// A new SharedPreference is built on each call. Its default of false makes a fresh install
		// count as not yet onboarded.
		if (applicationContext != null) {
			return SharedPreference(applicationContext)
				.getValueBoolien(OnboardingActivity.HAS_SHOWN_ONBOARDING_KEY, false)
		}
		return false
	}

	private fun setHasShownOnboarding() {
		if (applicationContext != null) {
			SharedPreference(applicationContext).save(OnboardingActivity.HAS_SHOWN_ONBOARDING_KEY, true)
		}

	}

	override fun onBackPressed() {
		// A paused video does not count as playing, so back falls through to the default
		// behaviour.
		if (videoView?.isPlaying == true) {
			endVideo()
		} else {
			super.onBackPressed()
		}

	}
}
