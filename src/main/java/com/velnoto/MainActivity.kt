/*
 * Shows a fading splash logo, then fetches the advertising ID off the main thread and opens the
 * web view screen with it. A boolean LiveData links the two steps. The Rx callbacks assign gaid
 * first and only then set status to true, so the observer never reads the lateinit field before it
 * is set. A failed lookup sends an empty ID instead of stopping the launch.
 */
package com.velnoto

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.onesignal.OneSignal
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

class MainActivity : AppCompatActivity() {

    private val TAG_NAME = "Surebet"
    /**
     * Starts as false so the observer does nothing on its first delivery; it becomes true only
     * after gaid is assigned.
     */
    private val status = MutableLiveData(false)
    private lateinit var gaid: String
    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //logo anim
        val imageView =
            findViewById<ImageView>(R.id.imageView)
        val fadeIn: Animation = AlphaAnimation(0.0f, 1.0f)
        fadeIn.interpolator = DecelerateInterpolator()
        fadeIn.duration = 2000
        val animation = AnimationSet(false)
        animation.addAnimation(fadeIn)
        imageView.animation = animation
        imageView.startAnimation(animation)

        // Starts the lookup one second in, while the two-second fade-in is still running.
        Handler(Looper.getMainLooper()).postDelayed({
            startInit()
        }, 1000)

    }

    private fun startInit() {
        //getGAID, checking status
        status.observe(this, Observer {
            if (it) {
                Log.d(TAG_NAME, "Starting WV with: $gaid")
                OneSignal.setExternalUserId(gaid)
                val intent = Intent(this, WebViewActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("gaid", this.gaid)
                startActivity(intent)

                //change bg after 5 seconds
                Handler(Looper.getMainLooper()).postDelayed({
                    findViewById<View>(R.id.activity_main).setBackgroundColor(Color.WHITE)
                    findViewById<ImageView>(R.id.imageView).visibility = View.GONE
                }, 5000)

            }
        })

        compositeDisposable.add(
            Single.fromCallable {
                // This call blocks, so it runs on the io scheduler, and results come back on the
                // main thread where status.value may be set.
                AdvertisingIdClient.getAdvertisingIdInfo(this).id.toString()
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.d(TAG_NAME, "GAID: $it")
                    gaid = it
                    status.value = true
                }, {
                    // On failure the web view opens without an advertising ID.
                    it.printStackTrace()
                    gaid = ""
                    status.value = true
                })
        )
    }

    //Disposing rxjava
    override fun onDestroy() {
        super.onDestroy();
        // Disposing cancels a lookup that is still pending, so its callbacks are not delivered
        // after the activity is destroyed.
        compositeDisposable.dispose()
    }
}
