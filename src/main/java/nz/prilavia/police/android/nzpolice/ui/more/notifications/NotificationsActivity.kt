/*
 * Hosts NotificationsFragment in an activity of its own and closes when the toolbar's up button is
 * pressed.
 */
package nz.prilavia.police.android.nzpolice.ui.more.notifications

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import nz.prilavia.police.android.nzpolice.R

/**
 * Shows the notification settings outside MainActivity, as onboarding's last page opens them.
 */
class NotificationsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        // After a configuration change the fragment manager restores the fragment itself, so
        // adding it only on a fresh start keeps a single copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.notifications_container, NotificationsFragment())
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up finishes the activity rather than navigating to a parent, so the user returns to
        // whichever screen started it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
