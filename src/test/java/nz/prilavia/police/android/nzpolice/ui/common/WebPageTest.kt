/*
 * Tests the report tab's web page fragment inside a Robolectric-built MainActivity. It covers how
 * downloads reach DownloadManager depending on the storage permission, how the page's file input
 * opens an image chooser, and the long-press image menu. Every test gets a fresh activity from the
 * field initializers, and init then moves it to the report tab to find the fragment. answer
 * completes the pending permission request the way the framework would, and assertQueued checks
 * the newest DownloadManager request and its toast.
 */
package nz.prilavia.police.android.nzpolice.ui.common

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView.HitTestResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    /**
     * Tests grant or deny WRITE_EXTERNAL_STORAGE through this application shadow before each step
     * that reads the permission.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Field initializers run in order, so main must exist before downloads reads its
     * DownloadManager and before init searches for the fragment.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
    private val page: BaseWebViewFragment

    init {
        // The user backs out of the district list (fragment 1.3.6 expects results in launch order)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, RESULT_CANCELED, null)
        // Selecting the report item makes the nav host show the web fragment, and idling the main
        // looper runs the posted transaction so the lookup below finds it.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_report
        shadowOf(Looper.getMainLooper()).idle()
        // The page is the primary navigation fragment of the nav host's child manager, not the
        // host itself; the cast fails if the report destination is any other fragment type.
        page = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as BaseWebViewFragment
    }

    private fun assertQueued(count: Int, url: String, file: String) {
        assertEquals(count, downloads.requestCount)
        // count is the expected total, and the newest request is read at id count - 1, so the
        // second download is looked up at id 1.
        val request = shadowOf(downloads.getRequest(count - 1L))
        assertEquals(Uri.parse(url), request.uri)
        // Only the file name is compared, so the directory the fragment picks does not matter.
        assertEquals(file, request.destination.lastPathSegment)
        assertEquals("Downloading file", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Replies to the latest permission request through the activity's result dispatch, with the
     * key requestPermissions results use and one result for the one permission. Idling afterwards
     * lets any download the fragment retries run before the caller asserts.
     */
    private fun answer(result: Int) {
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadIsQueuedWithThePermissionOrOnceItIsGranted() {
        val listener = shadowOf(page.webView).downloadListener
        val form = "https://105.police.prilavia.nz/files/form.pdf"
        app.grantPermissions(WRITE_EXTERNAL_STORAGE)
        // The permission is already granted, so the download is queued at once and its name comes
        // from the Content-Disposition filename.
        listener.onDownloadStart(form, "agent", "attachment; filename=form.pdf", "application/pdf", 10)
        assertQueued(1, form, "form.pdf")

        app.denyPermissions(WRITE_EXTERNAL_STORAGE)
        val guide = "https://105.police.prilavia.nz/files/guide.pdf"
        listener.onDownloadStart(guide, "agent", "", "application/pdf", 10)
        answer(PERMISSION_DENIED)
        // After a denied answer nothing new is queued, so the count stays at 1.
        assertEquals(1, downloads.requestCount)
        listener.onDownloadStart(guide, "agent", "", "application/pdf", 10)
        // The grant is set on the app before the answer, so any check of the permission at that
        // point also passes. With an empty Content-Disposition the name guide.pdf comes from the
        // URL.
        app.grantPermissions(WRITE_EXTERNAL_STORAGE)
        answer(PERMISSION_GRANTED)
        assertQueued(2, guide, "guide.pdf")

        app.denyPermissions(WRITE_EXTERNAL_STORAGE)
        // Once a rationale should be shown, the fragment must not ask again: the last request
        // stays the same object, no download is added and a toast sends the user to settings.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        val asked = shadowOf(main).lastRequestedPermission
        listener.onDownloadStart(guide, "agent", "", "application/pdf", 10)
        assertSame(asked, shadowOf(main).lastRequestedPermission)
        assertEquals(2, downloads.requestCount)
        assertEquals("Allow permissions to write to external storage under app settings, then try again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageFileInputOpensAnImageChooserAndHandsThePickedFileToThePage() {
        var picked: Array<Uri>? = null
        // Returning true means the fragment takes ownership of the callback. The picked photo must
        // arrive in it as a one-element array after the chooser's result comes back.
        assertTrue(shadowOf(page.webView).webChromeClient.onShowFileChooser(page.webView, ValueCallback { picked = it }, null))
        // The for-result record keeps the request code, which receiveResult needs to route the
        // photo back to the fragment.
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(pick.action, pick.type))
        val photo = Uri.parse("content://media/external/images/media/7")
        shadowOf(main).receiveResult(chooser, RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked?.toList())
    }

    @Test
    fun longPressedImageOffersSaveImageWhichDownloadsIt() {
        val web = shadowOf(page.webView)
        web.setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.SRC_ANCHOR_TYPE, "https://105.police.prilavia.nz/help"))
        page.webView.showContextMenu()
        // A plain link hit must open no dialog; only IMAGE_TYPE hits get the menu, titled with the
        // image URL and with Save Image first.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        val image = "https://105.police.prilavia.nz/images/badge.png"
        web.setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, image))
        // Permission is denied before Save Image is chosen, so the download goes through the
        // request path and is queued only once the grant is answered.
        app.denyPermissions(WRITE_EXTERNAL_STORAGE)
        page.webView.showContextMenu()
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(image, menu.title)
        assertEquals("Save Image", menu.adapter.getItem(0).toString())
        menu.clickOnItem(0)
        app.grantPermissions(WRITE_EXTERNAL_STORAGE)
        answer(PERMISSION_GRANTED)
        assertQueued(1, image, "badge.png")
    }
}
