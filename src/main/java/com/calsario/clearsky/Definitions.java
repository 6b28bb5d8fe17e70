/*
 * Shows either the pyranometer or the quantum definitions as HTML in a transparent WebView, chosen
 * by a SensorType sent as an extra, with a back button that closes the screen.
 */
package com.calsario.clearsky;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class Definitions extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.definitions);

    String htmlString = null;

    // The key is the same one CalculationDefinitions reads as an int, but here it holds a
    // serialized SensorType; an Integer sent under it would fail this cast with
    // ClassCastException.
    SensorType sensorType = (SensorType) getIntent().getSerializableExtra("pyranometer");
    // A missing extra gives null and, like Quantum and ExtendedQuantum, selects the quantum text.
    if (sensorType == SensorType.Pyranometer)
      htmlString = getResources().getText(R.string.definitionsP).toString();
    else
      htmlString = getResources().getText(R.string.definitionsQ).toString();

    WebView myWebView = (WebView) findViewById(R.id.webView1);
    myWebView.setBackgroundColor(Color.TRANSPARENT);
    myWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        webview.loadUrl(url);
        return true;
      }
    });
    myWebView.loadData(htmlString, "text/html", "utf-8");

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
