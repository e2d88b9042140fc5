package nz.prilavia.police.android.nzpolice

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the condition holds: network answers arrive on OkHttp's threads and
 * reach the views through the main looper.
 */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // Runs the looper first, so a condition already met returns without sleeping.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Fails instead of looping forever. waitFor { true } just runs the looper once.
        assertTrue("condition not met in $timeoutMillis ms", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/**
 * Android's start-up step for Firebase, which Robolectric does not run from the manifest.
 */
fun startFirebase() {
    // Clears apps from earlier tests in this process. A second default app would fail to
    // initialise.
    FirebaseApp.clearInstancesForTest()
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "nz.prilavia.police.android.nzpolice.firebaseinitprovider")
}
