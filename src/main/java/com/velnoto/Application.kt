/*
 * Initializes the push-notification and attribution SDKs once per process start, before any
 * activity is created. OneSignal is set up first so that its device state can be read and its user
 * ID logged. AppsFlyer is then initialized and started with the application context.
 */
package com.velnoto

import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.onesignal.OneSignal

class Application : android.app.Application() {
    private val TAG_NAME = "Surebet"

    override fun onCreate() {
        super.onCreate()
        //OneSignal SDK Init + UserId print
        Log.d(TAG_NAME, "Initializing Onesignal")
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
        OneSignal.setLogLevel(
            OneSignal.LOG_LEVEL.DEBUG,
            OneSignal.LOG_LEVEL.NONE
        );
        // Throws if OneSignal has no device state yet.
        val subscriberId = OneSignal.getDeviceState()!!.userId
        Log.d(TAG_NAME, "OneSignal subscriberId $subscriberId")

        //AppsFlyer SDK Init
        Log.d(TAG_NAME, "Initializing Appsflyer")
        AppsFlyerLib.getInstance().setDebugLog(false)
        AppsFlyerLib.getInstance()
            .init("YOUR_APPSFLYER_DEV_KEY", null, this)
        AppsFlyerLib.getInstance().start(this)
    }
}
