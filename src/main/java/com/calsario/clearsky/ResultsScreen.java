/*
 * Compares the sensor reading g_D18 with the calculated solar value g_K9 from BaseActivity and
 * shows both with their percentage difference. The result is marked as passed when that difference
 * is within 5% either way; otherwise a warning is shown. Labels use fixed watt text for the
 * pyranometer and format resources for the quantum types. Buttons return to a cleared MainScreen,
 * go back, start an email, or open a dialer after confirmation, the last only when a SIM is ready.
 */
package com.calsario.clearsky;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResultsScreen extends BaseActivity {
  /**
   * An instance field read through getClass(), so a subclass would log under its own name.
   */
  private final String LOG_TAG = getClass().getSimpleName();
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(LOG_TAG, "onCreate");

    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.results_screen);

    // Difference relative to the solar value: D18 = 105 and K9 = 100 give +5.0% and pass, while
    // D18 = 94 gives -6.0% and fails.
    double percentError = (g_D18 - g_K9) / g_K9 * 100.0;
    // Written as not-greater-than, so exactly 5.0 passes. A K9 of 0 makes the error infinite
    // (fail) or, with D18 also 0, NaN, which compares false and so passes.
    boolean passed = !(Math.abs(percentError) > 5.0);
    Log.d(LOG_TAG, "onCreate 2");

    if (sensorType == SensorType.Pyranometer) {
      String outputText = String.format("Sensor Output: %.2f W/m\u00b2", g_D18);
      ((TextView) findViewById(R.id.textSensor)).setText(outputText);
      Log.d(LOG_TAG, "onCreate 2b");

      outputText = String.format("Solar Output: %.2f W/m\u00b2", g_K9);
      ((TextView) findViewById(R.id.textSolar)).setText(outputText);
      Log.d(LOG_TAG, "onCreate 2c");

      outputText = String.format("%.2f %%", percentError);
      ((TextView) findViewById(R.id.textView2)).setText(outputText);
    } else {
      // test3 and test4 are format strings that take the one double value.
      String outputText = String.format(getResources().getText(R.string.test3).toString(), g_D18);
      ((TextView) findViewById(R.id.textSensor)).setText(outputText);

      outputText = String.format(getResources().getText(R.string.test4).toString(), g_K9);
      ((TextView) findViewById(R.id.textSolar)).setText(outputText);

      outputText = String.format("%.2f %%", percentError);
      ((TextView) findViewById(R.id.textView2)).setText(outputText);
    }
    Log.d(LOG_TAG, "onCreate 3");

    LinearLayout llWarning = (LinearLayout)findViewById(R.id.llWarning);
    TextView textView3 = (TextView)findViewById(R.id.textView3);
    ImageView imageView = (ImageView)findViewById(R.id.WarningIcon);
    ImageView imageViewOkay = (ImageView)findViewById(R.id.iconokay);
    // INVISIBLE keeps the warning icon's space in the layout, while GONE on the other views
    // removes theirs.
    if (passed) {
      llWarning.setVisibility(View.GONE);
      imageViewOkay.setVisibility(View.VISIBLE);
      textView3.setVisibility(View.VISIBLE);
      imageView.setVisibility(View.INVISIBLE);
    } else {
      llWarning.setVisibility(View.VISIBLE);
      imageViewOkay.setVisibility(View.GONE);
      textView3.setVisibility(View.GONE);
      imageView.setVisibility(View.VISIBLE);
    }

    Log.d(LOG_TAG, "onCreate 4");
    // Wire up the "Home/Back" button
    Button BackButton = (Button)findViewById(R.id.back_to_main_button);
    BackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent myIntent = new Intent(v.getContext(), MainScreen.class);
        // NEW_TASK with CLEAR_TASK, from API 11, empties the task so MainScreen starts as its only
        // activity. Below that, CLEAR_TOP only removes activities above an existing MainScreen,
        // and finish() closes this screen in either case.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_CLEAR_TASK is defined from Honeycomb (API 11). Not available before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(myIntent);
        finish();
      }
    });
    Log.d(LOG_TAG, "onCreate 5");

    // Wire up the back button
    ImageButton BackButton2 = (ImageButton)findViewById(R.id.BackButton);
    BackButton2.setOnTouchListener(new ButtonHighlightListener(BackButton2));
    BackButton2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    Log.d(LOG_TAG, "onCreate 6");

    ImageButton MailButton = (ImageButton)findViewById(R.id.MailButton);
    MailButton.setOnTouchListener(new ButtonHighlightListener(MailButton));
    MailButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent email = new Intent(Intent.ACTION_SEND);
        final String[] theaddresses = {"info@company.example", ""};
        email.putExtra(Intent.EXTRA_EMAIL, theaddresses);
        email.putExtra(Intent.EXTRA_SUBJECT, "Sensor recalibration");
        email.setType("text/plain");
        // The chooser lets the user pick which app sends the message, with recipients and subject
        // prefilled.
        startActivity(Intent.createChooser(email, "Send mail client :"));
      }
    });

    Log.d(LOG_TAG, "onCreate 7");
    // Wire up the phone button
    ImageButton PhoneButton = (ImageButton)findViewById(R.id.PhoneButton);
    // Without a ready SIM the phone button and its spacer are hidden, so the row closes up around
    // the gap.
    if (isTelephonyEnabled()) {
      PhoneButton.setOnTouchListener(new ButtonHighlightListener(PhoneButton));
      PhoneButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          callPhone();
        }
      });
    } else {
      PhoneButton.setVisibility(View.GONE);
      LinearLayout myLinearLayout = (LinearLayout)findViewById(R.id.spacer1);
      myLinearLayout.setVisibility(View.GONE);
    }

    Log.d(LOG_TAG, "onCreate done");
  } // end onCreate


  private boolean isTelephonyEnabled() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // Any SIM state other than READY, such as absent or locked, counts as no telephony.
    return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
  }

  private void callPhone() {
    // Not cancelable, so the dialog closes only through its two buttons.
    AlertDialog.Builder alertExitBuilder = new AlertDialog.Builder(this);
    alertExitBuilder.setMessage("Call 1 (555) 010-0100 ?").setCancelable(false)
            .setPositiveButton("Call", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + "15550100100"));
                startActivity(callIntent);
              }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
    AlertDialog alertExit = alertExitBuilder.create();
    alertExit.show();
  }


} // end class ResultsScreen
