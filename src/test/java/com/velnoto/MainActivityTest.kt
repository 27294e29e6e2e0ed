/*
 * Drives MainActivity through Robolectric and checks its splash screen. The image fades in over
 * two seconds, the advertising ID is fetched, and WebViewActivity is started with that ID as the
 * "gaid" extra. The screen then turns white with the image hidden. startedBy polls the main looper
 * until a start intent shows up, so it has to be called after the activity is created. A second
 * test covers a device without Google Play services.
 */
package com.velnoto

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.velnoto.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val looper = shadowOf(Looper.getMainLooper())

    // The advertising ID is fetched on the io scheduler; its result comes back through the main looper.
    private fun startedBy(activity: MainActivity): Intent? {
        // Polls in 10 ms steps for up to 5 s of wall-clock time, because the fetch runs on a real
        // background thread. On timeout it returns null, which the callers' !! turns into a
        // failure.
        val deadline = System.currentTimeMillis() + 5000
        var started: Intent? = null
        while (started == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            looper.idle()
            started = shadowOf(activity).nextStartedActivity
        }
        return started
    }

    @Test
    fun splashFetchesAdvertisingIdOpensSiteThenTurnsWhite() {
        val app = RuntimeEnvironment.getApplication()
        // AdvertisingIdClient throws IOException unless this package is installed, so installing
        // it lets the lookup succeed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val activity = controller.get()
        val binding = ActivityMainBinding.bind(activity.findViewById(R.id.activity_main))
        assertEquals(2000, binding.imageView.animation.duration)
        // Robolectric plays the two-second fade-in as the activity becomes visible; the one-second
        // timer fires during it.
        controller.start().resume().visible()

        val started = startedBy(activity)
        assertEquals(WebViewActivity::class.java.name, started!!.component!!.className)
        // The lookup stores its ID in SharedPreferences, so calling it again here returns the same
        // value the activity passed on.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).id, started.getStringExtra("gaid"))

        // Five seconds of looper time lets the remaining splash steps finish before the final look
        // is checked.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(Color.WHITE, (binding.activityMain.background as ColorDrawable).color)
        assertEquals(View.GONE, binding.imageView.visibility)
    }

    @Test
    fun withoutPlayServicesSiteOpensWithoutAdvertisingId() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = startedBy(activity)
        assertEquals(WebViewActivity::class.java.name, started!!.component!!.className)
        // When the lookup fails, the site still opens, and the extra is present as an empty string
        // rather than missing, because a missing extra would read as null.
        assertEquals("", started.getStringExtra("gaid"))
    }
}
