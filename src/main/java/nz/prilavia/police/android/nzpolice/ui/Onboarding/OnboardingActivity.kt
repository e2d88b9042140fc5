/*
 * Shows the three-page onboarding pager and lets the user leave it only through the Skip or Next
 * buttons, since system back is ignored. The adapter's notification button is routed back here to
 * open the notifications screen. Next moves one page per tap and, on the last page, leaves through
 * the superclass back handler.
 */
package nz.prilavia.police.android.nzpolice.ui.Onboarding

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import nz.prilavia.police.android.nzpolice.R
import nz.prilavia.police.android.nzpolice.ui.more.notifications.NotificationsActivity

class OnboardingActivity: AppCompatActivity()
{

    private lateinit var viewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewPager = findViewById(R.id.onboarding_view_pager)
        val adapter = OnboardingPagerAdapter(this)
        adapter.setOnNotificationListener {

            this.showNotifications()

        }

        viewPager.adapter = adapter

        val skipButton = findViewById<Button>(R.id.skip_onboarding_button)
        skipButton.setOnClickListener {

            // Calls the superclass handler directly, so the onBackPressed override below, which
            // ignores back, is bypassed.
            super.onBackPressed()

        }

        val nextButton = findViewById<Button>(R.id.next_onboarding_button)
        nextButton.setOnClickListener {

            // Pages are indexed 0 to 2, so 2 is the last of the adapter's three pages.
            if(viewPager.currentItem == 2)
            {

                super.onBackPressed()

            }
            else
            {

                // The label is set for the page being moved to: from index 1 the next page is 2,
                // the last, so it reads "Get Started".
                if(viewPager.currentItem == 1)
                {

                    findViewById<Button>(R.id.next_onboarding_button).text = "Get Started"

                }
                else
                {

                    findViewById<Button>(R.id.next_onboarding_button).text = "Next"

                }

                viewPager.currentItem = viewPager.currentItem + 1

            }
        }
    }

    fun showNotifications()
    {

        startActivity(Intent(this, NotificationsActivity::class.java))

    }

    /**
     * Does nothing but print, so the system back button cannot leave or page backward.
     */
    override fun onBackPressed()
    {

        print("cannot navigate backward whilst onboarding")

    }

    companion object
    {

        const val HAS_SHOWN_ONBOARDING_KEY = "nz.prilavia.police.android.nzpolice.HAS_SHOWN_ONBOARDING_KEY"

        private val AUTO_HIDE = true
        private val AUTO_HIDE_DELAY_MILLIS = 3000
        private val UI_ANIMATION_DELAY = 300

    }

}
