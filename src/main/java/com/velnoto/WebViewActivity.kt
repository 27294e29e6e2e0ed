/*
 * Hosts a web page in a full-screen WebView and bridges it to native features: external links,
 * image uploads from the gallery or camera, popup windows and push notification ids. onCreate
 * configures the main view through setSettings, which installs the navigation and chrome clients
 * and a JavaScript object named Android. Page scripts call Android.postMessage with JSON. A
 * nuxtready event makes the activity reply through postMessageToWv and then send the push user id,
 * asking for the notification permission first when it is not granted. File chooser requests from
 * the page go to PhotoModule, which holds the page's callback until the picker returns. Popups are
 * extra WebViews added to the root layout with the same settings.
 */
package com.velnoto

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.onesignal.OneSignal
import com.velnoto.databinding.ActivityWebViewBinding

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class WebViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebViewBinding

    private lateinit var sp: SharedPreferences

    private var TAG_NAME = "Sportsbook"

    /**
     * Created in onCreate and read with a safe call by the chrome client.
     */
    private var photoModule: PhotoModule? = null

    /**
     * Set from the launching intent's "gaid" extra and not read elsewhere in this class.
     */
    private var gaid: String? = null

    private var pushtokenuuid: String? = null

    private var appuuid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Kotlin's toString on a null extra yields the text "null", so gaid is never null after
        // this line.
        gaid = intent.getStringExtra("gaid").toString()
        val url =
            "https://sportsbook.example/?from-app=1&v=200&refcode=YOUR_REFCODE&subid=com.sportsbook.example";
        // setSettings starts this load before it applies the settings and clients to the view.
        setSettings(binding.web, url)
        photoModule = PhotoModule(this)
        // Opened after the page load has started and not read elsewhere in this class.
        sp = getSharedPreferences("APPPREFERENCES", MODE_PRIVATE)
    }

    /**
     * Registered as a property initializer because registerForActivityResult must run before the
     * activity is started. The grant is re-read with checkSelfPermission, and both branches call
     * sendPushInfo, so the id is posted whether the user allows or denies; only the log line
     * differs.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isAllowed ->
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                sendPushInfo()
            } else {
                Log.d(TAG_NAME, "isPushAllowed: false")
                sendPushInfo()
            }
        }

    /**
     * Each call builds a new client, so the main view and every popup get their own instance.
     */
    private fun getWebViewClient() = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Persists cookies to storage off the main thread, at both the start and the end of
            // every page load.
            lifecycleScope.launch(Dispatchers.IO) {
                CookieManager.getInstance().flush()
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            lifecycleScope.launch(Dispatchers.IO) {
                CookieManager.getInstance().flush()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
            if (request.url != null
                && (request.url.toString().startsWith("http://")
                        || request.url.toString().startsWith("https://"))
            ) {
                if (request.url.toString().contains("/telegram-")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                return false
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }
        }
    }

    private fun getWebChromeClient() = object : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri?>?>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Returning true tells WebView the app now owns the callback, which PhotoModule
            // answers once, with URIs or null.
            photoModule?.onReceivedPathCallBack(filePathCallback)
            return true
        }

        // The new WebView gets settings but no URL. Passing it back through WebViewTransport and
        // sendToTarget makes WebView load the popup's target into it, shown on top of the root
        // layout.
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            val webView = WebView(this@WebViewActivity)
            setSettings(webView, null)
            binding.root.addView(webView)

            val transport = resultMsg?.obj as WebView.WebViewTransport
            transport.webView = webView
            resultMsg?.sendToTarget()

            return true
        }

        // Called when a popup's page calls window.close, so its view is taken off the root layout.
        override fun onCloseWindow(window: WebView?) {
            super.onCloseWindow(window)
            binding.root.removeView(window)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restores the back and forward history after recreation; this runs after onCreate has
        // already called loadUrl.
        binding.web.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.web.saveState(outState)
    }

    override fun onBackPressed() {
        // Back walks the WebView history. On the first page, finishAffinity closes this activity
        // and those below it with the same task affinity.
        if (binding.web.canGoBack()) {
            binding.web.goBack()
        } else {
            finishAffinity();
        }
    }

    private fun sendPushInfo() {
        Log.d(TAG_NAME, "isPushAllowed: true")
        val data = JSONObject()
        // The OneSignal user id travels as "token" inside an android-push-token event.
        data.put("token", OneSignal.getDeviceState()!!.userId)
        postMessageToWv("android-push-token", data)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setSettings(webView: WebView, url: String?) {
        // Popups pass null, so only WebViewTransport decides what they load.
        if (url != null) {
            webView.loadUrl(url)
        }
        webView.isSaveEnabled = true
        webView.isFocusableInTouchMode = true
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Cookie acceptance is process-wide on CookieManager, while third-party cookies are
        // enabled per WebView.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        webView.settings.apply {
            setRenderPriority(WebSettings.RenderPriority.HIGH)

            // allows accessing content from any content provider
            allowContentAccess = true

            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportMultipleWindows(true)

            // Set that user must click to start playing media
            mediaPlaybackRequiresUserGesture = true
            pluginState = WebSettings.PluginState.ON
            cacheMode = WebSettings.LOAD_NORMAL
            loadsImagesAutomatically = true
            // https pages never load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setEnableSmoothTransition(true)
            databaseEnabled = true
            savePassword = true
            domStorageEnabled = true
            // File URLs cannot reach other origins or other files from script, while
            // allowFileAccess below still lets file: URLs themselves load.
            allowUniversalAccessFromFileURLs = false
            saveFormData = true
            allowFileAccess = true
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccessFromFileURLs = false

            // Kotlin's infix and binds tighter than !=, so this is true only when the manifest's
            // debuggable bit is set, turning remote debugging on.
            WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)

            // Joins the system http.agent with the WebView default string minus "; wv". For
            // example, "(Linux; Android 13; X; wv)" becomes "(Linux; Android 13; X)". If
            // http.agent is null, the null passed on resets WebView to its default agent.
            val userAgent = System.getProperty("http.agent")?.let { httpAgent ->
                "$httpAgent${userAgentString.replace("; wv", "", false)}"
            }

            setUserAgentString(userAgent).also { Log.d("WebLog", "setSettings: $userAgentString") }
        }

        // Every page in this view, and in each popup, sees this as window.Android.
        webView.addJavascriptInterface(JsObject(), "Android")
        webView.webChromeClient = getWebChromeClient()
        webView.webViewClient = getWebViewClient()
    }

    /**
     * Its constructor registers two launchers, so it must be built before the activity reaches
     * STARTED, which onCreate satisfies. It holds at most one pending page callback at a time.
     */
    class PhotoModule(private val context: AppCompatActivity) {
        private var filePathCallback: ValueCallback<Array<Uri?>?>? = null
        /**
         * A "file:" URI of the temp file the camera writes to, used when the result carries no
         * data URI.
         */
        private var photoPath: String? = null

        private val resultLauncher =
            context.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onReceivedResult(it) }

        /**
         * Only the camera permission is requested, so the first map value is its grant. An empty
         * map counts as denied, which still opens the gallery picker without a camera option.
         */
        private val permissionsLauncher =
            context.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
                result?.let { launchChooser(it.values.firstOrNull() ?: false) }
            }

        fun onReceivedPathCallBack(filePathCallback: ValueCallback<Array<Uri?>?>?) {
            // A new request answers any earlier pending callback with null so that chooser is
            // released before being replaced.
            this.filePathCallback?.onReceiveValue(null)
            this.filePathCallback = filePathCallback

            val permissions = arrayOf(
                Manifest.permission.CAMERA,
            )

            if (ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                launchChooser(true)
            } else {
                permissionsLauncher.launch(permissions)
            }
        }

        private fun launchChooser(cameraGranted: Boolean) {
            val camera = if (cameraGranted) {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                    takePictureIntent.putExtra("PhotoPath", photoPath);
                } catch (e: IOException) {
                }

                // Continue only if the File was successfully created
                photoFile?.let { photo ->
                    photoPath = "file:" + photo.absolutePath
                    // The authority must match a FileProvider declared in the manifest, or
                    // getUriForFile throws IllegalArgumentException.
                    val photoURI = FileProvider.getUriForFile(context, "${context.packageName}.provider", photo)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    takePictureIntent
                }
            } else {
                null
            }

            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            // Without the camera grant, or when the file could not be created, the chooser offers
            // the gallery only.
            val extraIntents = camera?.let { arrayOf(camera) } ?: emptyArray()
            val chooser = Intent(Intent.ACTION_CHOOSER)
            chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
            chooser.putExtra(Intent.EXTRA_INTENT, intent)
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
            resultLauncher.launch(chooser)
        }

        private fun onReceivedResult(result: ActivityResult?) {
            // Cancel, any other non-OK code and a null result all answer null, since null differs
            // from RESULT_OK.
            if (result?.resultCode != Activity.RESULT_OK) {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
                return
            }

            val callback = filePathCallback ?: return
            val intent = result.data
            // A gallery pick returns its content URI as intent data. A camera capture returns
            // none, so the saved photoPath is used and cleared, giving
            // "file:…/JPEG_<millis><digits>.jpg".
            val uri = if (intent?.data != null) {
                intent.dataString?.let { arrayOf(Uri.parse(it)) }
            } else {
                val path = photoPath

                photoPath = null
                path?.let { arrayOf(Uri.parse(it)) }
            }

            callback.onReceiveValue(uri)
            filePathCallback = null
        }

        @Throws(IOException::class)
        fun createImageFile(): File {
            // An app-specific directory, so no storage permission is needed. createTempFile adds
            // digits after the prefix to keep names unique.
            val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            return File.createTempFile("JPEG_" + System.currentTimeMillis(), ".jpg", storageDir)
        }
    }

    inner class JsObject {
        @JavascriptInterface
        fun postMessage(data: String) {
            Log.d(TAG_NAME, "postMessage data = $data")
            try {
                val json = JSONObject(data)
                val event = json.getString("event")
                Log.d(TAG_NAME, "event: $event");
                // The event match ignores case, and other events are only logged. Invalid JSON or
                // a missing "event" key throws JSONException, which is caught and logged below.
                if (event.equals("nuxtready", true)) {
                    // The ready reply goes out before any push id.
                    postMessageToWv("cordova-ready", JSONObject())

                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG_NAME, "isPushAllowed: true")
                        sendPushInfo()
                    } else {
                        Log.d(TAG_NAME, "isPushAllowed: false")
                        // Posting to the main looper leaves the bridge thread and waits 3000 ms
                        // before showing the permission prompt.
                        Handler(Looper.getMainLooper()).postDelayed({
                            Log.d(TAG_NAME, "Request permission" )
                            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }, 3000)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG_NAME, e.message, e);
            }
        }
    }

    /**
     * Wraps data as {"event":…, "data":…} and escapes double quotes so the JSON fits in a JS
     * string literal. For example, cordova-ready with {} becomes
     * window.postMessage("{\"event\":\"cordova-ready\",\"data\":{}}", '*'), so the page receives a
     * string to parse. It targets only the main view, never popups.
     */
    fun postMessageToWv(event: String, data: JSONObject) {
        val result = JSONObject()
        result.put("event", event)
        result.put("data", data)
        val resultData = result.toString()

        val url =
            "javascript:window.postMessage(\"${resultData.replace("\"", "\\\"", false)}\", '*');"
        val wv = binding.web
        Log.d(TAG_NAME, url)
        // Callers include the JS bridge thread, and loadUrl must run on the view's UI thread.
        wv.post {
            wv.loadUrl(url)
        }
    }

}
