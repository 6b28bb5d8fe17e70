/*
 * Shows one of two HTML definition texts in a transparent WebView, picked by an int extra, with a
 * back button that closes the screen.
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

public class CalculationDefinitions extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.calculation_defs);

    String htmlString =  "";

    // A missing extra counts as 1, so the pyranometer text shows unless the caller sends some
    // other int, as CalculationDetails does with 0.
    boolean isPyranometer = getIntent().getIntExtra("pyranometer", 1) == 1;
    if (isPyranometer)
      htmlString = getResources().getText(R.string.calcDefsP).toString();
    else
      htmlString = getResources().getText(R.string.calcDefsQ).toString();

    WebView myWebView = (WebView) findViewById(R.id.webView1);
    myWebView.setBackgroundColor(Color.TRANSPARENT);
    // Each clicked link loads inside this same WebView rather than leaving the app.
    myWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        webview.loadUrl(url);
        return true;
      }
    });

    // Plain loadData has no base URL, so the text cannot reach relative asset files.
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
