/*
 * Checks that losing connectivity makes MainActivity open OfflineActivity, that the offline screen
 * dials each chosen number, and that a restored connection finishes it. Network state is faked on
 * the shadow ConnectivityManager and announced with the connectivity broadcast. Started activities
 * are read back from shadows instead of being launched.
 */
package nz.prilavia.police.android.nzpolice

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class OfflineTest {

    /**
     * Sets a Wi-Fi network info that is connected or disconnected, then broadcasts the change.
     * waitFor { true } idles the main looper once, so the broadcast is handled before the test
     * looks.
     */
    private fun network(connected: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (connected) DetailedState.CONNECTED else DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected))
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor { true }
    }

    @Test
    fun lostConnectionOpensOfflineScreenThatDialsTheChosenNumberAndClosesOnReconnection() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drains whatever MainActivity started on its own, so the next read returns only the
        // activity opened by the lost connection.
        generateSequence { shadowOf(main.get()).nextStartedActivity }.count()
        network(false)
        val opened = shadowOf(main.get()).nextStartedActivity
        assertEquals(OfflineActivity::class.java.name, opened.component?.className)
        main.pause().stop()

        val offline = Robolectric.buildActivity(OfflineActivity::class.java, opened).setup().get()
        fun <T : View> v(id: Int) = offline.findViewById<T>(id)
        v<View>(R.id.show_offline_services_button).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.non_emergency_offline_view).visibility)
        // Each choice must set both the title and the call button's label, and the one call button
        // dials the chosen number. For example, the Ten-Five choice must show Call 105 and dial
        // tel:105.
        for ((choice, number, title) in listOf(Triple(R.id.one_one_one_selection_button, "111", "Triple-One (111)"),
                Triple(R.id.ten_five_selection_button, "105", "Ten-Five"))) {
            v<View>(choice).performClick()
            assertEquals(listOf(title, "Call $number"), listOf(R.id.number_title_label, R.id.ten_five_call_button).map { v<TextView>(it).text.toString() })
            v<View>(R.id.ten_five_call_button).performClick()
            val dial = shadowOf(offline).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_DIAL, "tel:$number"), listOf(dial.action, dial.dataString))
        }
        assertEquals(false, offline.isFinishing)
        network(true)
        assertEquals(true, offline.isFinishing)
    }
}
