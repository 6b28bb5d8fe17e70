package com.calsario.clearsky;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class NoticeScreen extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.instructions_screen);

    String htmlString = getResources().getText(R.string.instructions_text).toString();

    WebView myWebView = (WebView) findViewById(R.id.webView1);
    myWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        webview.loadUrl(url);
        return true;
      }
    });
    myWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null);

    // This client handles the page's link clicks: returning true means the URL was dealt with
    // here, while false lets the WebView load it itself.
    myWebView.setWebViewClient(new WebViewClient() {
      // Open http links in an external app instead of this view.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ((url != null) && (url.startsWith("http://"))) {
          view.getContext().startActivity(
                  new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          return true;
        } else {
          return false;
        }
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
