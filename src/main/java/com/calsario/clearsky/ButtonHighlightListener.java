/*
 * Gives an image button a yellow tint while it is pressed and removes the tint when the finger
 * lifts.
 */
package com.calsario.clearsky;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ButtonHighlightListener implements View.OnTouchListener {
	final ImageButton imageButton;
	public ButtonHighlightListener(ImageButton imageButton) {
		this.imageButton = imageButton;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			imageButton.setColorFilter(Color.argb(255, 250, 250, 0));   // opaque yellow highlight
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			imageButton.setColorFilter(Color.argb(0, 250, 250, 0));  // fully transparent, no highlight
		}
		// Returning false leaves the touch unconsumed, so the button still gets its click.
		return false;
	}
}
