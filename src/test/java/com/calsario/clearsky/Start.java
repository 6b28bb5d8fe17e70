/*
 * Launches the app's launcher activity under Robolectric, with location permissions granted and an
 * optional fixed location, then prints each visible non-empty text in its window. AsyncTask work
 * runs on one background thread. The main looper is drained before and after that thread is shut
 * down and awaited, so results it posts back are on screen when printing starts.
 */
package com.calsario.clearsky;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app on Robolectric as the phone would and prints the texts on its first screen:
 * mvn -q test -Dtest=Start [-Dfix=LAT,LON,ALT] [-Dclearsky.server=http://localhost:8090]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    String fix = System.getProperty("fix");
    if (fix != null && !fix.isEmpty()) {
      // The fix must hold latitude, longitude and altitude in that order; fewer than three parts
      // throw, and a part that is not a number fails in parseDouble.
      String[] f = fix.split(",");
      LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
      // Every provider gets the same location, so whichever provider the app asks for returns the
      // fix.
      for (String provider : locationManager.getAllProviders()) {
        Location location = new Location(provider);
        location.setLatitude(Double.parseDouble(f[0]));
        location.setLongitude(Double.parseDouble(f[1]));
        location.setAltitude(Double.parseDouble(f[2]));
        shadowOf(locationManager).setLastKnownLocation(provider, location);
      }
    }
    ExecutorService background = Executors.newSingleThreadExecutor();
    // AsyncTask background work runs on this single thread, which the test can shut down and wait
    // for below.
    ShadowPausedAsyncTask.overrideExecutor(background);

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // shutdown still runs tasks already queued; if they take longer than 60 seconds, the wait
    // returns and printing goes on with whatever the screen shows.
    background.shutdown();
    background.awaitTermination(60, TimeUnit.SECONDS);
    // Delivers the results the background tasks posted to the main thread.
    shadowOf(Looper.getMainLooper()).idle();
    print(screen.getWindow().getDecorView());
  }

  private static void print(View view) {
    // The whole subtree of a hidden view is skipped.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      // Views without a positive id print with an empty name, as ": text".
      String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
      System.out.println(name + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
