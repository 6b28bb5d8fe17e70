/*
 * Opens a full-screen map image in a TouchImageView capped at 4x zoom. It hands that view this
 * activity along with its whichmap and returncode values, then calls reinit once everything is
 * set; a back button closes the screen.
 */
package com.calsario.clearsky;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

public class MapScreen extends Activity {

	TouchImageView touchimageview;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_screen);
		touchimageview = (TouchImageView) findViewById(R.id.mapimg);
		touchimageview.setMaxZoom(4f);
		touchimageview.activity = this;
		loadMap(0);
		touchimageview.whichmap = 0;
		touchimageview.returncode = 1000;
		touchimageview.reinit();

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


	// Only one map exists; the index is ignored.
	private void loadMap(int whichmap) {
			// decodeResource decodes the full-size drawable on every call, here once per onCreate.
			touchimageview.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.map));
	}

}
