/*
 * Hosts a WebView in a fragment whose subclasses supply the page URL, and adds download,
 * image-saving, file-upload and up-navigation handling around it. Page downloads and the image
 * context menu both go through one DownloadListener. That listener either enqueues the file with
 * DownloadManager or parks its arguments in the temp fields until onRequestPermissionsResult
 * resumes the download. The page's file input stores its callback in uploadFile, launches a
 * picker, and onActivityResult hands the picked Uri back and clears it. onCreateView must run
 * first, since it builds the WebView and the listener that the other overrides use.
 */
package nz.prilavia.police.android.nzpolice.ui.common

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import nz.prilavia.police.android.nzpolice.MainActivity
import nz.prilavia.police.android.nzpolice.R

/**
 * Subclasses must give url and may override navTitle and customOnPageFinishes, which are read when
 * onCreateView runs.
 */
abstract class BaseWebViewFragment : Fragment() {

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    open var navTitle: String = ""
    abstract var url: String
    /**
     * Called on every finished page before the progress bar is hidden, with this fragment's
     * webView rather than the view passed to the client.
     */
    open var customOnPageFinishes: ((WebView, String) -> Unit)? = null

    /**
     * Set by openFileChooser and read once by onActivityResult, which clears it, so only one pick
     * is pending at a time.
     */
    private var uploadFile: ValueCallback<Uri>? = null
    private val FILE_CHOOSER_RESULT_CODE = 1
    /**
     * Request code shared by requestPermissions in the download listener and the check in
     * onRequestPermissionsResult.
     */
    var APP_WRITE_EXTERNAL_STORAGE = 0

    // Required for temporary storing variables after permission dialog in onRequestPermissionsResult
    var tempURL: String? = null
    var tempContentDisposition: String? = null
    var tempMimeType: String? = null
    /**
     * Kept as a field so the image context menu can reuse the page download path, including its
     * permission check.
     */
    private lateinit var downloadListener: DownloadListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed for the home button to reach onOptionsItemSelected.
        setHasOptionsMenu(true)

        (this.activity as? AppCompatActivity)?.supportActionBar?.title = navTitle
        (this.activity as? AppCompatActivity)?.supportActionBar?.setIcon(null)
        (this.activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val root = inflater.inflate(R.layout.fragment_webview, container, false)

        progressBar = root.findViewById(R.id.webView_progressBar)

        webView = root.findViewById(R.id.webView)
        webView.webViewClient = WebViewClient()
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            allowContentAccess = true
        }
        webView.webChromeClient = RegistrationWebChromeClient()
        // Replaces the plain client set earlier, so this one handles every page load.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                customOnPageFinishes?.invoke(webView, url)

                // Looked up through the fragment's view, so a callback that arrives after the view
                // is gone finds null and does nothing.
                val progressBar = this@BaseWebViewFragment.view?.findViewById<ProgressBar>(R.id.webView_progressBar)
                progressBar?.visibility = View.GONE
                super.onPageFinished(view, url)
            }
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                val progressBar = this@BaseWebViewFragment.view?.findViewById<ProgressBar>(R.id.webView_progressBar)
                progressBar?.visibility = View.GONE
                super.onReceivedError(view, request, error)
            }
        }

        downloadListener = object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Stored because the permission answer comes back later in
                    // onRequestPermissionsResult, which no longer has these arguments.
                    tempURL = url
                    tempContentDisposition = contentDisposition
                    tempMimeType = mimetype
                    // On this branch only a toast is shown and no request is made, so the download
                    // does not start and the temp fields keep their values.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(this@BaseWebViewFragment.activity,
                            "Allow permissions to write to external storage under app settings, then try again",
                            Toast.LENGTH_LONG).show()
                    } else {
                        requestPermissions(
                            arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE), APP_WRITE_EXTERNAL_STORAGE)
                    }
                } else {
                    // The !! operators throw here if the page gave a null URL, disposition or MIME
                    // type.
                    downloadFile(url!!, contentDisposition!!, mimetype!!)
                }
            }
        }
        webView.setDownloadListener(downloadListener)

        // A recreated fragment does not load the page again here.
        if (savedInstanceState == null) {
            webView.loadUrl(url)
        }

        registerForContextMenu(webView)

        return root
    }

    private fun downloadFile(url: String, contentDisposition: String, mimetype: String) {
        val downloadFileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The file goes into the shared Downloads directory, and a notification shows when it
        // completes.
        request.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS, downloadFileName)
        val dm = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        dm!!.enqueue(request)
        Toast.makeText(activity, getString(R.string.download_file), Toast.LENGTH_LONG).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // Navigates up through MainActivity's navController, then still returns whatever the
            // superclass returns for the item.
            item.itemId == android.R.id.home -> { (activity as? MainActivity)?.navController?.navigateUp() ; super.onOptionsItemSelected(item) }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // The hit test describes the last touched element. For images, extra holds the image URL.
        val result = webView.hitTestResult

        // Saves the image through the page's download path, with its storage permission check.
        var menuItemClickListener: MenuItem.OnMenuItemClickListener = MenuItem.OnMenuItemClickListener {
            // The image is treated like a page download with a zero length, so a missing storage
            // permission is handled the same way.
            downloadListener.onDownloadStart(result.extra, null, "", "image/*", 0)
            return@OnMenuItemClickListener true
        }

        // Only plain images and linked images get the menu. The URL becomes the header, and the
        // item uses id 12.
        if (result.type == WebView.HitTestResult.IMAGE_TYPE || result.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle(result.extra)
            val saveImage = menu.add(Menu.NONE, 12, Menu.NONE, "Save Image")
            saveImage.setOnMenuItemClickListener(menuItemClickListener)
        }
    }

    private inner class RegistrationWebChromeClient : WebChromeClient() {

        override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
            Log.w(sourceID, message)
        }

        /**
         * Stores the single-Uri callback and opens a chooser limited to images. The answer arrives
         * in onActivityResult under FILE_CHOOSER_RESULT_CODE.
         */
        fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
            uploadFile = uploadMsg
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = "image/*"
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE)
        }

        /**
         * The page's file input on current Android versions goes through the same picker; the
         * picked file comes back as a one-item array, a cancel as null.
         */
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams?): Boolean {
            // Returning true tells the WebView that filePathCallback will be answered later
            // through the wrapper.
            openFileChooser(ValueCallback { filePathCallback.onReceiveValue(it?.let { uri -> arrayOf(uri) }) })
            return true
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Results without a pending callback are ignored.
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == uploadFile) return
            // A cancel or an empty result gives the page null, and a successful pick gives it the
            // returned Uri.
            var result = if (data == null || resultCode != RESULT_OK) null else data.data
            uploadFile?.onReceiveValue(result)
            uploadFile = null
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != APP_WRITE_EXTERNAL_STORAGE) return // Did not originate from the download listener
        // Only the first grant result is checked, because the request asks for one permission. If
        // it is denied, the temp fields stay set.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val url = tempURL
            val contentDisposition = tempContentDisposition
            val mimetype = tempMimeType
            // All three stored values must be non-null. For example, a page download whose MIME
            // type was null is never resumed here.
            if (url != null && contentDisposition != null && mimetype != null) {
                downloadFile(url, contentDisposition, mimetype)
                // Cleared only after a download starts, so a later grant cannot repeat it.
                tempURL = null
                tempContentDisposition = null
                tempMimeType = null
            }
        }
    }

}
