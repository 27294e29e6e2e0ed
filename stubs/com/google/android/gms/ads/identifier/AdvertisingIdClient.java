/*
 * Stand-in for Google Play services' AdvertisingIdClient, an ad service that lives on the device and
 * cannot run here. Only what MainActivity calls: this device's advertising ID is a random UUID made
 * the first time and kept in the app's SharedPreferences, so every call gives the same ID. Like the
 * real one, it fails on a device without Google Play services (package com.google.android.gms).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

  public static Info getAdvertisingIdInfo(Context context) throws IOException {
    try {
      context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IOException("Google Play services is not installed", e);
    }
    SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
    String id = prefs.getString("id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("id", id).commit();
    }
    return new Info(id);
  }

  public static final class Info {
    private final String id;

    Info(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }
  }
}
