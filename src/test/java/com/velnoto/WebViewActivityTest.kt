/*
 * Exercises WebViewActivity under Robolectric through its WebView's shadow. It checks the page
 * loaded and its settings, how the WebViewClient sorts links, how the WebChromeClient opens pop-up
 * windows and the file chooser, the "Android" JavaScript bridge and its push-token replies, back
 * navigation and saved state. Each test opens the activity with open(), which passes a fixed gaid
 * extra. It then calls the clients or the bridge directly and reads what the shadows recorded.
 * Posted work runs only when a test drives the main looper, so the tests control timing step by
 * step.
 */
package com.velnoto

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * setup() takes the activity from create through visible, so the WebView has already received
     * its first URL when a test gets the controller.
     */
    private fun open(): ActivityController<WebViewActivity> = Robolectric.buildActivity(
        WebViewActivity::class.java,
        Intent(app, WebViewActivity::class.java).putExtra("gaid", "test-gaid")
    ).setup()

    private fun web(activity: Activity): WebView = activity.findViewById(R.id.web)

    /**
     * A minimal main-frame GET request with a gesture and no headers; only the URL differs between
     * calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsSiteWithSettingsAndBridge() {
        // The agent property is set only while the activity is created. The check below expects
        // the WebView's user agent to be this value followed by the default agent with "; wv"
        // removed.
        System.setProperty("http.agent", "Dalvik/2.1.0")
        val web = web(open().get())
        System.clearProperty("http.agent")
        // Only the start of the URL, the site with its from-app=1 parameter, is checked; anything
        // after it may vary.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://sportsbook.example/?from-app=1"))
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // A fresh WebView supplies the default agent to compare against.
        val plain = WebView(app).settings.userAgentString.replace("; wv", "")
        assertEquals("Dalvik/2.1.0$plain", web.settings.userAgentString)
        assertTrue(shadowOf(web).getJavascriptInterface("Android") is WebViewActivity.JsObject)
    }

    @Test
    fun linksStayOrGoOutThroughActionView() {
        val activity = open().get()
        val client = shadowOf(web(activity)).webViewClient
        // A link within the site returns false, so the WebView loads it itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web(activity), request("https://sportsbook.example/live")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // An outside page and a tel: link both return true and are each handed to ACTION_VIEW with
        // the same URI.
        for (url in listOf("https://sportsbook.example/telegram-channel", "tel:+100200300")) {
            assertTrue(client.shouldOverrideUrlLoading(web(activity), request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // No app takes the link: the failure is caught.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, Robolectric throws for an intent that no activity resolves, and
        // the call must still return true.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), request("tg://resolve?domain=x")))
    }

    @Test
    fun popUpWindowOpensOverThePageAndCloses() {
        val web = web(open().get())
        val chrome = shadowOf(web).webChromeClient
        val transport = web.WebViewTransport()
        // onCreateWindow hands the new WebView back through the WebViewTransport carried as the
        // message's obj.
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(chrome.onCreateWindow(web, false, true, message))
        val popUp = transport.webView
        // The pop-up becomes the first child of the page's WebView and gets JavaScript and the
        // same bridge.
        assertSame(popUp, web.getChildAt(0))
        assertTrue(popUp.settings.javaScriptEnabled)
        assertTrue(shadowOf(popUp).getJavascriptInterface("Android") is WebViewActivity.JsObject)
        // Closing the pop-up removes it again, leaving the page's WebView with no children.
        chrome.onCloseWindow(popUp)
        assertEquals(0, web.childCount)
    }

    @Test
    fun fileChooserOffersImagesAndCameraAndHandsBackTheResult() {
        // CAMERA is granted up front, so no permission request comes first and the chooser starts
        // at once with the camera option.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = open().get()
        val chrome = shadowOf(web(activity)).webChromeClient
        // Starts non-null, so the cancel case at the end can show that the callback receives null.
        var received: Array<Uri?>? = arrayOf()
        val callback = ValueCallback<Array<Uri?>?> { received = it }

        // Each call starts a new chooser for result, which the test then answers with
        // receiveResult.
        fun choose(): Intent {
            chrome.onShowFileChooser(web(activity), callback, null)
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        var chooser = choose()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // There is exactly one extra intent, the camera capture, and its output URI points at the
        // app's content provider.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content://com.velnoto.provider", "${photo.scheme}://${photo.authority}")

        // Without data the result is the camera's photo.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        // The returned URI is matched to the camera output by its last path segment only.
        assertEquals(photo.lastPathSegment, received!!.single()!!.lastPathSegment)

        chooser = choose()
        val picked = Uri.parse("content://media/external/images/7")
        // When the result carries data, its URI is passed on as the single chosen file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), received)

        chooser = choose()
        // A cancelled result passes null to the callback rather than an empty array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(received)
    }

    @Test
    fun fileChooserAsksForCameraAndGoesWithoutIt() {
        val activity = open().get()
        // Without CAMERA granted, opening the chooser first requests that permission.
        shadowOf(web(activity)).webChromeClient.onShowFileChooser(web(activity), {}, null)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        // A denial still leads to the chooser, only with no camera intent in
        // EXTRA_INITIAL_INTENTS.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
    }

    @Test
    fun bridgeAnswersReadyAndSendsThePushToken() {
        // POST_NOTIFICATIONS is granted, so no permission prompt comes between the two replies.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val web = web(open().get())
        val bridge = shadowOf(web).getJavascriptInterface("Android") as WebViewActivity.JsObject
        // The bridge posts its replies to the main looper. The first task loads the cordova-ready
        // message into the page, and the second loads the push token.
        bridge.postMessage("""{"event":"nuxtready"}""")
        looper.runOneTask()
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:window.postMessage(\"{\\\"event\\\":\\\"cordova-ready"))
        looper.runOneTask()
        assertTrue(shadowOf(web).lastLoadedUrl.contains("android-push-token"))

        // Malformed JSON loads nothing new, so the last URL is still the push-token message, and
        // an error is logged under the Sportsbook tag.
        bridge.postMessage("{not json")
        looper.idle()
        assertTrue(shadowOf(web).lastLoadedUrl.contains("android-push-token"))
        assertTrue(ShadowLog.getLogsForTag("Sportsbook").any { it.type == Log.ERROR })
    }

    @Test
    fun bridgeAsksForNotificationsBeforeSendingThePushToken() {
        val activity = open().get()
        val web = web(activity)
        (shadowOf(web).getJavascriptInterface("Android") as WebViewActivity.JsObject)
            .postMessage("""{"event":"nuxtready"}""")
        // Without the permission, the request waits 3000 ms after cordova-ready. At 2999 ms
        // nothing has been requested yet, and one more millisecond brings the POST_NOTIFICATIONS
        // request.
        looper.idleFor(Duration.ofMillis(2999))
        assertTrue(shadowOf(web).lastLoadedUrl.contains("cordova-ready"))
        assertNull(shadowOf(activity).lastRequestedPermission)
        looper.idleFor(Duration.ofMillis(1))
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        // Even after a denial, the push token is still sent once the looper runs.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        looper.idle()
        assertTrue(shadowOf(web).lastLoadedUrl.contains("android-push-token"))
    }

    @Test
    fun backGoesThroughHistoryThenCloses() {
        val activity = open().get()
        // With two history entries, the first back press returns to the previous page and keeps
        // the activity open. The second press, with no history left, finishes it.
        shadowOf(web(activity)).pushEntryToHistory("https://sportsbook.example/")
        shadowOf(web(activity)).pushEntryToHistory("https://sportsbook.example/live")
        activity.onBackPressed()
        assertEquals("https://sportsbook.example/", web(activity).url)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewStateIsSavedAndRestored() {
        val controller = open()
        shadowOf(web(controller.get())).pushEntryToHistory("https://sportsbook.example/")
        shadowOf(web(controller.get())).pushEntryToHistory("https://sportsbook.example/live")
        // recreate() saves and restores instance state, so the new WebView must come back on the
        // last page with its back history intact.
        controller.recreate()
        val web = web(controller.get())
        assertEquals("https://sportsbook.example/live", web.url)
        assertTrue(web.canGoBack())
    }
}
