/*
 * Shows the menu_screen layout with no title bar; its instructions button opens NoticeScreen on
 * top of this menu, and its back button, highlighted on touch by ButtonHighlightListener, closes
 * the menu.
 */
package com.calsario.clearsky;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

// The info menu: opens the instructions.
public class MenuScreen extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which is why this call comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.menu_screen);

    Button instructionsButton = (Button)findViewById(R.id.instructions_button);
    instructionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(v.getContext(), NoticeScreen.class));
      }
    });

    // Wire up the back button
    ImageButton BackButton = (ImageButton)findViewById(R.id.BackButton);
    BackButton.setOnTouchListener(new ButtonHighlightListener(BackButton));
    BackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishing returns to the activity that started this menu.
        finish();
      }
    });
  }
}
