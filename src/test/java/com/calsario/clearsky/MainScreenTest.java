/*
 * Robolectric tests of MainScreen: what it shows at start, the location button with stubbed
 * lookups, the offline toast, the permission request and its rationale, the sensor buttons, the
 * map link, values worked out by hand, and the details and definitions screens. The helpers are
 * shared with EditScreenTest: knownPlace sets the shared BaseActivity statics to one known place,
 * and atKnownPlace pauses and resumes a launched screen so it recomputes from them. fix sets the
 * last known location that a location lookup reads.
 */
package com.calsario.clearsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
  /**
   * Background of the selected sensor button and text colour of an unselected one, as the sensor
   * test checks.
   */
  static final int GREEN = Color.rgb(0, 122, 51);

  static ActivityController<MainScreen> launch(boolean permitted) {
    // Permissions are granted before the activity is built because its setup already checks them;
    // without them it requests them instead.
    if (permitted) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    return Robolectric.buildActivity(MainScreen.class).setup();
  }

  // Logan, Utah, at 9:00 daylight time on day 172; worked out by hand in the tests below.
  static void knownPlace() {
    BaseActivity.g_latitude = 41.75f;
    // West longitudes are positive in g_longitude360 and negative in g_longitude180, so the two
    // must stay in step.
    BaseActivity.g_longitude360 = 111.75f;
    BaseActivity.g_longitude180 = -111.75f;
    // 105 is the UTC-7 standard meridian; with daylight saving on, the clock reads GMT -6.
    BaseActivity.g_timezone = 105;
    BaseActivity.daylightsavings = true;
    BaseActivity.g_elevation = 1400;
    BaseActivity.g_dayofyear = 172;
    // Matches g_hour and g_minute: 9 + 0 / 60.
    BaseActivity.g_timeofday = 9f;
    BaseActivity.g_hour = 9;
    BaseActivity.g_minute = 0;
    BaseActivity.g_temperature = 25;
    BaseActivity.g_humidity = 30;
  }

  // MainScreen launched, then moved to knownPlace and recomputed, as on a return from EditScreen.
  static ActivityController<MainScreen> atKnownPlace() {
    ActivityController<MainScreen> controller = launch(true);
    knownPlace();
    // Pausing and resuming makes the screen recompute with the values just set.
    return controller.pause().resume();
  }

  static String text(android.app.Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static void fix(double latitude, double longitude, double altitude) {
    LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    // The same fix goes to each provider, so whichever one the screen asks returns it.
    for (String provider : locationManager.getAllProviders()) {
      Location location = new Location(provider);
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      location.setAltitude(altitude);
      shadowOf(locationManager).setLastKnownLocation(provider, location);
    }
  }

  @Test
  public void startShowsTheDateAndTheClearSkyValuesNowAndAtSolarNoon() {
    MainScreen screen = launch(true).get();
    // Date as three slash-separated numbers, then a 12-hour time.
    assertTrue(text(screen, R.id.textView7).matches("\\d{1,2}/\\d{1,2}/\\d{4} +\\d{1,2}:\\d{1,2} [AP]M"));
    assertTrue(text(screen, R.id.tvSolarOutput).endsWith(" W/m\u00b2"));
    // Daily maximum: a value with two decimals and its unit, two spaces, then the clock time of
    // solar noon.
    assertTrue(text(screen, R.id.tvDailyMax).matches("\\d+\\.\\d\\d W/m\u00b2  \\d{1,2}:\\d\\d [AP]M"));
  }

  @Test
  public void locationButtonFillsPlaceTimeZoneAndWeatherFromTheLookup() throws Exception {
    StubServices.use();
    MainScreen screen = launch(true).get();
    fix(41.737, -111.834, 1382);
    screen.findViewById(R.id.LocationButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("41.737", text(screen, R.id.textView1));
    // Longitude -111.834 is shown as 111.834 degrees west.
    assertEquals("111.834", text(screen, R.id.textView2));
    // Elevation is the fix's altitude.
    assertEquals("1382.0", text(screen, R.id.textView3));
    assertTrue(text(screen, R.id.textView4).startsWith("105 (GMT "));
    // Temperature and humidity come from the stubbed weather reply.
    assertEquals("12.5C", text(screen, R.id.textView5));
    assertEquals("40.0%", text(screen, R.id.textView6));
  }

  @Test
  public void offlineLocateShowsToast() {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // No active network, so the location attempt made at launch ends in a toast.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    fix(41.737, -111.834, 1382);
    launch(true);
    assertEquals("Not connected to internet.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withoutPermissionAsksAndAfterADenialExplainsFirst() {
    MainScreen screen = launch(false).get();
    // With no permission, the first launch requests it at once under the screen's request code.
    assertEquals(MainScreen.MY_PERMISSIONS_REQUEST_LOCATION, shadowOf(screen).getLastRequestedPermission().requestCode);

    // Once the system says a rationale should be shown, the screen shows a dialog and requests
    // only after its positive button.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
    MainScreen again = launch(false).get();
    assertEquals(null, shadowOf(again).getLastRequestedPermission());
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(shadowOf(again).getLastRequestedPermission());
  }

  @Test
  public void approximateLocationGrantedInTheDialogTakesTheFix() throws Exception {
    StubServices.use();
    // Cleared so the shown 41.737 can only come from the fix.
    BaseActivity.g_latitude = 0;
    MainScreen screen = launch(false).get();
    fix(41.737, -111.834, 1382);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Only coarse location is granted and fine is denied; the coarse grant alone is enough for the
    // screen to take the fix.
    screen.onRequestPermissionsResult(MainScreen.MY_PERMISSIONS_REQUEST_LOCATION,
        new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("41.737", text(screen, R.id.textView1));
    assertTrue(text(screen, R.id.textView4).startsWith("105 (GMT "));
  }

  @Test
  public void sensorButtonsSelectTheTypeHighlightAndUnits() {
    MainScreen screen = launch(true).get();
    Button p = screen.findViewById(R.id.buttonP), q = screen.findViewById(R.id.buttonQ), e = screen.findViewById(R.id.buttonE);
    // The pyranometer is selected at start: green background, white text.
    assertEquals(GREEN, ((ColorDrawable) p.getBackground()).getColor());
    assertEquals(Color.WHITE, p.getCurrentTextColor());

    q.performClick();
    assertEquals(SensorType.Quantum, BaseActivity.sensorType);
    assertEquals(GREEN, ((ColorDrawable) q.getBackground()).getColor());
    // The unselected button turns light grey.
    assertEquals(Color.LTGRAY, ((ColorDrawable) p.getBackground()).getColor());
    assertTrue(text(screen, R.id.tvSolarOutput).endsWith("\u00b5mol m\u207b\u00b2 s\u207b\u00b9"));

    e.performClick();
    assertEquals(SensorType.ExtendedQuantum, BaseActivity.sensorType);
    assertEquals(Color.WHITE, e.getCurrentTextColor());
    // An unselected button's text is green.
    assertEquals(GREEN, q.getCurrentTextColor());

    p.performClick();
    assertEquals(SensorType.Pyranometer, BaseActivity.sensorType);
    assertTrue(text(screen, R.id.tvSolarOutput).endsWith("W/m\u00b2"));
  }

  @Test
  public void mapIsCentredOnTheCurrentCoordinates() {
    String url = shadowOf((WebView) atKnownPlace().get().findViewById(R.id.webView1)).getLastLoadedUrl();
    // The map is centred on latitude and east-positive longitude.
    assertTrue(url, url.contains("staticmap?center=41.75,-111.75&"));
  }

  // Worked out by hand from the formulas for knownPlace: noon at 13.475 h, zenith 18.31 degrees.
  @Test
  public void calculationsMatchValuesWorkedOutByHand() {
    MainScreen screen = atKnownPlace().get();
    // 509.08 W/m² now at 9:00 and 992.45 W/m² at solar noon, 13.475 h, shown as 1:28 PM since
    // 0.475 h is 28.5 minutes.
    assertEquals(509.08, number(text(screen, R.id.tvSolarOutput)), 0.05);
    assertEquals(992.45, number(text(screen, R.id.tvDailyMax)), 0.05);
    assertTrue(text(screen, R.id.tvDailyMax).endsWith("  1:28 PM"));

    screen.findViewById(R.id.buttonQ).performClick();
    // Quantum values are about 2.056 times the pyranometer ones, and extended quantum about 2.418
    // times, both now and at noon.
    assertEquals(1046.51, number(text(screen, R.id.tvSolarOutput)), 0.1);
    assertEquals(2040.04, number(text(screen, R.id.tvDailyMax)), 0.1);
    screen.findViewById(R.id.buttonE).performClick();
    assertEquals(1231.01, number(text(screen, R.id.tvSolarOutput)), 0.1);
    assertEquals(2399.70, number(text(screen, R.id.tvDailyMax)), 0.1);

    // After sunset the value is shown as zero, not NaN.
    BaseActivity.g_timeofday = 23f;
    // Pressing a sensor button recomputes, picking up the new time of day.
    screen.findViewById(R.id.buttonP).performClick();
    assertEquals("0.0 W/m\u00b2", text(screen, R.id.tvSolarOutput));
  }

  @Test
  public void detailsShowTheIntermediateValuesAndHelpTheSensorsDefinitions() {
    MainScreen screen = atKnownPlace().get();
    screen.findViewById(R.id.buttonQ).performClick();
    screen.findViewById(R.id.details_button).performClick();
    Intent intent = shadowOf(screen).getNextStartedActivity();
    CalculationDetails details = Robolectric.buildActivity(CalculationDetails.class, intent).setup().get();
    String page = shadowOf((WebView) details.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
    // 13.47 is the 13.475 h solar noon printed to two decimals.
    assertTrue(page.contains("Quantum") && page.contains("<td>13.47</td>") && page.contains("<td>1250.15</td>"));
    // No VAR text may remain in the page.
    assertFalse(page.contains("VAR"));

    details.findViewById(R.id.HelpButton).performClick();
    Intent help = shadowOf(details).getNextStartedActivity();
    CalculationDefinitions definitions = Robolectric.buildActivity(CalculationDefinitions.class, help).setup().get();
    // Help from the details opens the definitions of the terms for the chosen sensor.
    String terms = shadowOf((WebView) definitions.findViewById(R.id.webView1)).getLastLoadData().data;
    assertTrue(terms.contains("Terms (quantum)"));
    details.findViewById(R.id.BackButton).performClick();
    assertTrue(details.isFinishing());
  }

  static double number(String text) {
    // Takes the text before the first space; text with no space throws, since indexOf returns -1.
    return Double.parseDouble(text.substring(0, text.indexOf(' ')));
  }
}
