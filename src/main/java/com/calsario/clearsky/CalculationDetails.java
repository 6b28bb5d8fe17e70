/*
 * Builds a calculation-details page from an HTML template chosen by the shared sensorType,
 * replaces its VAR01..VAR12 placeholders with string values passed as intent extras, and shows the
 * result in a WebView. The pyranometer and the quantum types read different slices of the Q and T
 * extras. A help button opens CalculationDefinitions with a flag derived from sensorType, and a
 * back button closes the screen.
 */
package com.calsario.clearsky;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class CalculationDetails extends BaseActivity {
  /**
   * Q9..Q16 and T9..T16 copy the string extras of the same names; each branch below reads only six
   * of each.
   */
  String Q9;
  String Q10;
  String Q11;
  String Q12;
  String Q13;
  String Q14;
  String Q15;
  String Q16;

  String T9;
  String T10;
  String T11;
  String T12;
  String T13;
  String T14;
  String T15;
  String T16;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.calculation_details);

    // Build HTML string filling in appropriate values.
    String htmlString;

    // ExtendedQuantum gets its own template but is filled from the same extras as Quantum.
    switch (sensorType) {
      case Pyranometer:
        htmlString = getResources().getText(R.string.detailsP).toString();
        break;
      case Quantum:
        htmlString = getResources().getText(R.string.detailsQ).toString();
        break;
      case ExtendedQuantum:
        htmlString = getResources().getText(R.string.detailsEPAR).toString();
        break;
      default:
        htmlString = getResources().getText(R.string.detailsP).toString();
        break;
    }

    // getStringExtra gives null for a key that was not sent, and String.replace throws
    // NullPointerException on a null replacement, so the caller must send every extra the chosen
    // branch uses.
    Q9 = getIntent().getStringExtra("Q9");
    Q10 = getIntent().getStringExtra("Q10");
    Q11 = getIntent().getStringExtra("Q11");
    Q12 = getIntent().getStringExtra("Q12");
    Q13 = getIntent().getStringExtra("Q13");
    Q14 = getIntent().getStringExtra("Q14");
    Q15 = getIntent().getStringExtra("Q15");
    Q16 = getIntent().getStringExtra("Q16");

    T9 = getIntent().getStringExtra("T9");
    T10 = getIntent().getStringExtra("T10");
    T11 = getIntent().getStringExtra("T11");
    T12 = getIntent().getStringExtra("T12");
    T13 = getIntent().getStringExtra("T13");
    T14 = getIntent().getStringExtra("T14");
    T15 = getIntent().getStringExtra("T15");
    T16 = getIntent().getStringExtra("T16");

    // Every replace swaps all occurrences of its placeholder; since the names are fixed two-digit
    // codes, none is a prefix of another and the order of the calls does not change the result.
    switch (sensorType) {
      case Pyranometer:
        // VAR01..VAR06 = Q11..Q16
        // VAR07..VAR12 = T11..T16
        htmlString = htmlString.replace("VAR01", Q11);
        htmlString = htmlString.replace("VAR02", Q12);
        htmlString = htmlString.replace("VAR03", Q13);
        htmlString = htmlString.replace("VAR04", Q14);
        htmlString = htmlString.replace("VAR05", Q15);
        htmlString = htmlString.replace("VAR06", Q16);

        htmlString = htmlString.replace("VAR07", T11);
        htmlString = htmlString.replace("VAR08", T12);
        htmlString = htmlString.replace("VAR09", T13);
        htmlString = htmlString.replace("VAR10", T14);
        htmlString = htmlString.replace("VAR11", T15);
        htmlString = htmlString.replace("VAR12", T16);
        break;
      // ExtendedQuantum falls through here, so both quantum templates take the same values.
      case Quantum:
      case ExtendedQuantum:
        // VAR01..VAR06 = Q9..Q14
        // VAR07..VAR12 = T9..T14
        htmlString = htmlString.replace("VAR01", Q9);
        htmlString = htmlString.replace("VAR02", Q10);
        htmlString = htmlString.replace("VAR03", Q11);
        htmlString = htmlString.replace("VAR04", Q12);
        htmlString = htmlString.replace("VAR05", Q13);
        htmlString = htmlString.replace("VAR06", Q14);

        htmlString = htmlString.replace("VAR07", T9);
        htmlString = htmlString.replace("VAR08", T10);
        htmlString = htmlString.replace("VAR09", T11);
        htmlString = htmlString.replace("VAR10", T12);
        htmlString = htmlString.replace("VAR11", T13);
        htmlString = htmlString.replace("VAR12", T14);
        break;
    }

    WebView myWebView = (WebView) findViewById(R.id.webView1);
    myWebView.setBackgroundColor(Color.TRANSPARENT);
    // Clicked links open in this same WebView.
    myWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        webview.loadUrl(url);
        return true;
      }
    });
    // The asset-folder base URL lets relative references in the template resolve to files bundled
    // in the app's assets.
    myWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null);

    // Wire up the help button
    ImageButton HelpButton = (ImageButton)findViewById(R.id.HelpButton);
    HelpButton.setOnTouchListener(new ButtonHighlightListener(HelpButton));
    HelpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent myIntent = new Intent(v.getContext(), CalculationDefinitions.class);
        // CalculationDefinitions reads the key "pyranometer" with getIntExtra: 1 selects the
        // pyranometer text, any other int the quantum text.
        myIntent.putExtra("pyranometer", sensorType == SensorType.Pyranometer ? 1 : 0);
        // setResult only records this intent as the result for whoever started this screen; the
        // screen is not finished, so closing CalculationDefinitions returns here.
        setResult(Activity.RESULT_OK, myIntent);
        startActivity(myIntent);
      }
    });

    // Wire up the back button
    ImageButton BackButton = (ImageButton)findViewById(R.id.BackButton);
    BackButton.setOnTouchListener(new ButtonHighlightListener(BackButton));
    BackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closing returns to the screen that started this one.
        finish();
      }
    });
  }
}
