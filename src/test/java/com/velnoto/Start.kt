package com.velnoto

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command, not one of the tests: the host's part of starting the app under
 * Robolectric as a phone's launcher would. Robolectric creates the Application; this opens the
 * launcher activity from the manifest, lets the app's timers and background work run for 7 s of app
 * time, opens each activity that the app starts and prints what is shown at the end.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The phone has Google Play services, which the advertising ID comes from.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var shown: Activity? = null
        val begin = SystemClock.uptimeMillis()
        val end = begin + 7000
        while (intent != null || SystemClock.uptimeMillis() < end) {
            if (intent != null) {
                println("== start ${intent.component!!.className} ${intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}")
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                shown = Robolectric.buildActivity(type, intent).setup().get()
            }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            intent = shadowOf(app).nextStartedActivity
        }
        val content = shown!!.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        println("== shown after ${SystemClock.uptimeMillis() - begin} ms: ${shown.javaClass.name}")
        if (content is WebView) println("== WebView loaded ${shadowOf(content).lastLoadedUrl}")
    }
}
