/*
 * Drives EditScreen under Robolectric by typing into its fields, pressing apply, back, help and
 * the pickers, running the zip lookup and tapping both maps, then checks the fields and the
 * BaseActivity statics the screen writes. The statics are shared by the screens, so open resets
 * them through MainScreenTest.knownPlace before it builds a screen. Lookups go to StubServices,
 * and tapMap hands a map screen's result back to the edit screen as the system would.
 */
package com.calsario.clearsky;

import static com.calsario.clearsky.MainScreenTest.knownPlace;
import static com.calsario.clearsky.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {

  /**
   * Resets the shared statics and selects the pyranometer before building, so each screen starts
   * from the same known values.
   */
  private static EditScreen open() {
    knownPlace();
    BaseActivity.sensorType = SensorType.Pyranometer;
    return Robolectric.buildActivity(EditScreen.class).setup().get();
  }

  private static void type(Activity activity, int id, String value) {
    ((EditText) activity.findViewById(id)).setText(value);
  }

  // Taps the map where the bitmap's pixel (x, y) shows, and hands the map screen's result to the edit screen.
  private static void tapMap(EditScreen edit, int button, Class<? extends MapScreen> mapClass, float x, float y) {
    // The map button starts the map screen for a result; the shadow records that intent so it can
    // be replayed.
    edit.findViewById(button).performClick();
    IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
    MapScreen map = Robolectric.buildActivity(mapClass, started.intent).setup().get();
    // Runs queued main-thread work before the image matrix is read.
    shadowOf(Looper.getMainLooper()).idle();
    float[] point = {x, y};
    // Maps the bitmap pixel forward through the image matrix into view coordinates, the inverse of
    // TouchImageView.returnPoint, so the point it returns is about (x, y), cut to whole pixels.
    map.touchimageview.getImageMatrix().mapPoints(point);
    long now = SystemClock.uptimeMillis();
    // A down and an up at the same spot 50 ms apart, with one finger, make a single tap for the
    // gesture detector.
    map.touchimageview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
    map.touchimageview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
    // returnPoint finishes the activity only for a point inside the bitmap, so this also proves
    // the tap hit the image.
    assertTrue(map.isFinishing());
    // Delivers the map's result code and intent to the edit screen under the request it started.
    shadowOf(edit).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void fieldsStartFromCurrentValuesAndApplyWritesThemBackForMainScreen() {
    ActivityController<MainScreen> main = MainScreenTest.launch(true);
    main.get().findViewById(R.id.edit_button).performClick();
    Intent intent = shadowOf(main.get()).getNextStartedActivity();
    main.pause();
    // Set after the main screen's launch, so the edit screen reads the known values whatever the
    // launch stored.
    knownPlace();
    EditScreen edit = Robolectric.buildActivity(EditScreen.class, intent).setup().get();
    assertEquals("41.75", text(edit, R.id.editText1));
    assertEquals("111.75", text(edit, R.id.editText2));
    // Meridian 105 is 105 / 15 = 7 hours west, GMT -7 standard, and daylight saving from
    // knownPlace adds one hour, giving GMT -6.
    assertEquals("105 (GMT -6)", text(edit, R.id.editText3));
    assertEquals("1400.0", text(edit, R.id.editText4));
    assertEquals("9:00 AM", text(edit, R.id.editText6));

    type(edit, R.id.editText1, "-33.5");
    // Longitude is typed in degrees west: 200 west is 360 - 200 = 160 east, the value checked in
    // g_longitude180.
    type(edit, R.id.editText2, "200");
    // 345 is 15 degrees east, GMT +1 standard, shown as GMT 2 with daylight saving on.
    type(edit, R.id.editText3, "345 (GMT 2)");
    edit.findViewById(R.id.apply_button).performClick();
    assertTrue(edit.isFinishing());
    assertEquals(-33.5f, BaseActivity.g_latitude, 0);
    assertEquals(160f, BaseActivity.g_longitude180, 0);
    assertEquals(345, BaseActivity.g_timezone);
    // Resuming the main screen shows the applied values, including the map centred on latitude and
    // east longitude.
    main.resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("-33.5", text(main.get(), R.id.textView1));
    assertEquals("345 (GMT 2)", text(main.get(), R.id.textView4));
    assertTrue(shadowOf((WebView) main.get().findViewById(R.id.webView1)).getLastLoadedUrl().contains("center=-33.5,160.0&"));
  }

  @Test
  public void applyNamesAValueOutOfRangeOrNoNumber() {
    // Each case is a field id, the text typed and the alert expected; latitude 90, longitude 0,
    // meridian 360, elevation 8848, temperature -40 and humidity 100.5 are rejected, and so are
    // "-" and ".", which parse as no number.
    String[][] cases = {
        {"" + R.id.editText1, "90", "Latitude is out of range."},
        {"" + R.id.editText1, "-", "Latitude is out of range."},
        {"" + R.id.editText4, ".", "Elevation is out of range."},
        {"" + R.id.editText2, "0", "Longitude is out of range."},
        {"" + R.id.editText3, "360", "Longitude timezone is out of range."},
        {"" + R.id.editText4, "8848", "Elevation is out of range."},
        {"" + R.id.editText8, "-40", "Air temperature is out of range."},
        {"" + R.id.editText9, "100.5", "Humidity percentage is out of range."},
    };
    for (String[] c : cases) {
      // A fresh screen for each case, since a rejected apply leaves the button disabled.
      EditScreen edit = open();
      type(edit, Integer.parseInt(c[0]), c[1]);
      edit.findViewById(R.id.apply_button).performClick();
      assertEquals(c[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
      assertFalse(edit.findViewById(R.id.apply_button).isEnabled());
      assertFalse(edit.isFinishing());
    }
    EditScreen edit = open();
    // Humidity 100 and meridian 0 are accepted, so those ends of the ranges are inclusive.
    type(edit, R.id.editText9, "100");
    type(edit, R.id.editText3, "0 (GMT 0)");
    edit.findViewById(R.id.apply_button).performClick();
    assertTrue(edit.isFinishing());
    assertEquals(0, BaseActivity.g_timezone);
  }

  @Test
  public void anEmptyFieldLeavesApplyDisabledAndBackDiscards() {
    EditScreen edit = open();
    EditText temperature = edit.findViewById(R.id.editText8);
    temperature.setText("");
    // After the done action an empty field leaves apply disabled, and filling it enables apply
    // again.
    temperature.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertFalse(edit.findViewById(R.id.apply_button).isEnabled());
    temperature.setText("20");
    temperature.onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertTrue(edit.findViewById(R.id.apply_button).isEnabled());

    type(edit, R.id.editText1, "10");
    // Back closes without applying, so the typed latitude 10 never reaches g_latitude.
    edit.findViewById(R.id.BackButton).performClick();
    assertTrue(edit.isFinishing());
    assertEquals(41.75f, BaseActivity.g_latitude, 0);
  }

  @Test
  public void daylightSavingPickersAndHelp() {
    EditScreen edit = open();
    // knownPlace turns daylight saving on, so one click turns it off.
    edit.findViewById(R.id.daylightSavings).performClick();
    assertFalse(BaseActivity.daylightsavings);

    edit.findViewById(R.id.editText6).performClick();
    TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
    // 14:30 shows as 2:30 PM and applies as 14 + 30 / 60 = 14.5 hours.
    time.updateTime(14, 30);
    time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("2:30 PM", text(edit, R.id.editText6));

    edit.findViewById(R.id.editText5).performClick();
    DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // Months are zero-based in DatePickerDialog, so 11 is December; December 31 of 2026, not a
    // leap year, is day 365. The shown text keeps a trailing space.
    date.updateDate(2026, 11, 31);
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("12-31-2026 ", text(edit, R.id.editText5));
    edit.findViewById(R.id.apply_button).performClick();
    assertEquals(14.5f, BaseActivity.g_timeofday, 0);
    assertEquals(365, BaseActivity.g_dayofyear);

    // With the quantum sensor chosen, help opens the definitions for quantum inputs.
    BaseActivity.sensorType = SensorType.Quantum;
    edit.findViewById(R.id.HelpButton).performClick();
    Definitions definitions = Robolectric.buildActivity(Definitions.class, shadowOf(edit).getNextStartedActivity()).setup().get();
    assertTrue(shadowOf((WebView) definitions.findViewById(R.id.webView1)).getLastLoadData().data.contains("Inputs (quantum)"));
  }

  @Test
  public void zipLookupFillsLocationTimeZoneAndWeather() throws Exception {
    StubServices.use();
    EditScreen edit = open();
    View zipLayout = edit.findViewById(R.id.zipLayout);
    assertEquals(View.GONE, zipLayout.getVisibility());
    // The zip row stays hidden until the zip button is pressed.
    edit.findViewById(R.id.buttonZip).performClick();
    assertEquals(View.VISIBLE, zipLayout.getVisibility());

    type(edit, R.id.editTextZip, "99999");
    edit.findViewById(R.id.go_button).performClick();
    // Idling lets the background lookup's result reach the main thread; for 99999 the fields keep
    // their values.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("41.75", text(edit, R.id.editText1));

    type(edit, R.id.editTextZip, "10115,de");
    edit.findViewById(R.id.go_button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("52.532", text(edit, R.id.editText1));
    // The reply's east longitude is shown in degrees west: 346.615 is 360 - 13.385.
    assertEquals("346.615", text(edit, R.id.editText2));
    // A zip lookup carries no elevation, so this comes from the separate elevation lookup.
    assertEquals("34.0", text(edit, R.id.editText4));
    assertTrue(text(edit, R.id.editText3).startsWith("345 (GMT "));
    assertEquals("9.0", text(edit, R.id.editText8));
    assertEquals("75.0", text(edit, R.id.editText9));
  }

  @Test
  public void aTapOnTheTimeZoneStripSetsTheTimeZoneByItsBand() {
    EditScreen edit = open();
    tapMap(edit, R.id.MapButton, MapScreen.class, 420, 80);
    // Meridian 90 is GMT -6 standard; daylight saving from knownPlace shows it as GMT -5.
    assertEquals("90 (GMT -5)", text(edit, R.id.editText3));
  }

  @Test
  public void aTapOnTheWorldMapSetsTheLocationAndTheLookupTheRest() throws Exception {
    StubServices.use();
    EditScreen edit = open();
    BaseActivity.daylightsavings = false;
    tapMap(edit, R.id.WorldMapButton, WorldMapScreen.class, 1900, 900);
    // y 900 is 215 px below the equator at 6.5 px a degree; x 1900 is 50 px short of 180 degrees east.
    assertEquals(-215 / 6.5f, Float.parseFloat(text(edit, R.id.editText1)), 0.001);
    // x 1900 lies 50 / 5.277777, about 9.47 degrees, short of 180 east, so about 170.53 east,
    // which the field shows as 189.47 degrees west.
    assertEquals(180 + 50 / 5.277777f, Float.parseFloat(text(edit, R.id.editText2)), 0.001);
    assertEquals("58.0", text(edit, R.id.editText4));
    // 210 west is 150 east, the UTC+10 meridian.
    assertTrue(text(edit, R.id.editText3).startsWith("210 (GMT "));
    assertEquals("23.0", text(edit, R.id.editText8));
  }
}
