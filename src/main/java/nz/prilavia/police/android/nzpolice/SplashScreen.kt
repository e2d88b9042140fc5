/*
 * Shows the splash layout for 2500 ms, then starts MainActivity and finishes, so back does not
 * return here. When the launching intent carries both "url" and "type" extras, both are copied
 * onto the new intent and the launch is logged as coming from a notification; if either is
 * missing, neither is forwarded.
 */
package nz.prilavia.police.android.nzpolice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import nz.prilavia.police.android.nzpolice.managers.AnalyticsLogger

class SplashScreen : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        val handler = Handler()
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            val bundle = this.intent.extras
            if (bundle != null && bundle.getString("url") != null && bundle.getString("type") != null) {
                val url = bundle.getString("url")
                val type = bundle.getString("type")

                intent.putExtra("url", url)
                intent.putExtra("type", type)

                AnalyticsLogger.log("launched_from_notification", hashMapOf("url" to url))
            }

            startActivity(intent)
            finish()
        }, 2500)
    }
}
