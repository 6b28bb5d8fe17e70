/*
 * Drives the verify flow under Robolectric: MainScreen from MainScreenTest.launch, a sensor
 * button, the verify screen and the results screen, each built from the intent the previous
 * activity started. The tests cover readings on each side of the five per cent limit, an empty
 * reading, the phone, mail and home buttons on the results screen, and the path from the info
 * button through the menu to the instructions page.
 */
package com.calsario.clearsky;

import static com.calsario.clearsky.MainScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VerifyScreenTest {

  // Enters the reading on the verify screen that MainScreen's verify button opens, and opens the results.
  private static ResultsScreen verify(SensorType type, double calculated, String reading) {
    MainScreen main = MainScreenTest.launch(true).get();
    main.findViewById(type == SensorType.Pyranometer ? R.id.buttonP : R.id.buttonQ).performClick();
    // The calculated value goes straight into this shared static field; the first test shows it
    // reaching the results screen as Solar Output.
    BaseActivity.g_K9 = calculated;
    main.findViewById(R.id.verify_button).performClick();
    // getNextStartedActivity returns the intent the click started, so each screen is built with
    // the extras the previous one put in it.
    VerifyScreen verify = Robolectric.buildActivity(VerifyScreen.class, shadowOf(main).getNextStartedActivity()).setup().get();
    ((EditText) verify.findViewById(R.id.editReading)).setText(reading);
    verify.findViewById(R.id.check_button).performClick();
    return Robolectric.buildActivity(ResultsScreen.class, shadowOf(verify).getNextStartedActivity()).setup().get();
  }

  @Test
  public void aReadingWithinFivePerCentPassesAndOneBeyondFails() {
    // A reading of 840 against 800 gives (840 - 800) / 800 = 5.00 %, exactly at the limit, and it
    // still passes: the okay icon shows and the warning is gone.
    ResultsScreen pass = verify(SensorType.Pyranometer, 800, "840");
    assertEquals("Sensor Output: 840.00 W/m\u00b2", text(pass, R.id.textSensor));
    assertEquals("Solar Output: 800.00 W/m\u00b2", text(pass, R.id.textSolar));
    assertEquals("5.00 %", text(pass, R.id.textView2));
    assertEquals(View.VISIBLE, pass.findViewById(R.id.iconokay).getVisibility());
    assertEquals(View.GONE, pass.findViewById(R.id.llWarning).getVisibility());

    // A reading of 1899 against 2000 gives -101 / 2000 = -5.05 %, just past the limit, so the
    // warning icon shows instead.
    ResultsScreen fail = verify(SensorType.Quantum, 2000, "1899");
    assertEquals("Sensor Output: 1899.00 \u00b5mol m\u207b\u00b2 s\u207b\u00b9", text(fail, R.id.textSensor));
    assertEquals("-5.05 %", text(fail, R.id.textView2));
    assertEquals(View.GONE, fail.findViewById(R.id.iconokay).getVisibility());
    assertEquals(View.VISIBLE, fail.findViewById(R.id.WarningIcon).getVisibility());
  }

  @Test
  public void anEmptyReadingStartsNothing() {
    // Built without an intent and with the reading left empty, so the check click must start
    // nothing.
    VerifyScreen verify = Robolectric.buildActivity(VerifyScreen.class).setup().get();
    verify.findViewById(R.id.check_button).performClick();
    assertNull(shadowOf(verify).getNextStartedActivity());
    verify.findViewById(R.id.BackButton).performClick();
    assertTrue(verify.isFinishing());
  }

  @Test
  public void resultsHomeMailAndPhone() {
    TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    // With no SIM, the results screen hides the phone button.
    shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
    ResultsScreen withoutSim = verify(SensorType.Pyranometer, 800, "800");
    assertEquals(View.GONE, withoutSim.findViewById(R.id.PhoneButton).getVisibility());

    shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
    ResultsScreen results = verify(SensorType.Pyranometer, 800, "800");
    results.findViewById(R.id.PhoneButton).performClick();
    // The phone button first asks in a dialog; the dial intent is started only after its positive
    // button is clicked and the main looper is drained.
    AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
    dial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Intent.ACTION_DIAL, shadowOf(results).getNextStartedActivity().getAction());

    results.findViewById(R.id.MailButton).performClick();
    Intent chooser = shadowOf(results).getNextStartedActivity();
    // The mail button starts a chooser, and the send intent is wrapped inside it as EXTRA_INTENT.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("info@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

    results.findViewById(R.id.back_to_main_button).performClick();
    Intent home = shadowOf(results).getNextStartedActivity();
    assertEquals(MainScreen.class.getName(), home.getComponent().getClassName());
    // Home returns to MainScreen with the task cleared and finishes the results screen.
    assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertTrue(results.isFinishing());
  }

  @Test
  public void infoOpensTheMenuAndTheMenuTheInstructions() {
    MainScreen main = MainScreenTest.launch(true).get();
    main.findViewById(R.id.InfoButton).performClick();
    MenuScreen menu = Robolectric.buildActivity(MenuScreen.class, shadowOf(main).getNextStartedActivity()).setup().get();
    menu.findViewById(R.id.instructions_button).performClick();
    NoticeScreen notice = Robolectric.buildActivity(NoticeScreen.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    WebView page = notice.findViewById(R.id.webView1);
    // The instructions arrive through loadDataWithBaseURL, so the test looks for the heading in
    // the loaded data.
    assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("How to use ClearSky"));

    // an http link opens outside the app
    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.clearsky.example/model");
    assertEquals(Intent.ACTION_VIEW, shadowOf(notice).getNextStartedActivity().getAction());
  }
}
