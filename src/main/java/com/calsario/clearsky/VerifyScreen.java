package com.calsario.clearsky;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Takes the selected sensor's reading, in the units the main screen shows for it, as g_D18 and
 * opens ResultsScreen, which compares it with the calculated g_K9.
 */
public class VerifyScreen extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.verify_screen);

    String units = (sensorType == SensorType.Pyranometer) ? "W/m\u00b2" : "\u00b5mol m\u207b\u00b2 s\u207b\u00b9";
    ((TextView) findViewById(R.id.textUnits)).setText("Sensor reading (" + units + ")");

    final EditText readingField = (EditText) findViewById(R.id.editReading);
    Button checkButton = (Button) findViewById(R.id.check_button);
    checkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An empty entry, or one that is no number such as ".", starts nothing.
        try {
          g_D18 = Double.parseDouble(readingField.getText().toString());
        } catch (NumberFormatException e) {
          return;
        }
        startActivity(new Intent(v.getContext(), ResultsScreen.class));
      }
    });

    // Wire up the back button
    ImageButton BackButton = (ImageButton)findViewById(R.id.BackButton);
    BackButton.setOnTouchListener(new ButtonHighlightListener(BackButton));
    BackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }
}
