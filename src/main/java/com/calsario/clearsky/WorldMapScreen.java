package com.calsario.clearsky;

import android.graphics.BitmapFactory;
import android.os.Bundle;

/**
 * MapScreen with the world map: a tap returns its point under result code 2000, which EditScreen
 * turns into latitude and longitude.
 */
public class WorldMapScreen extends MapScreen {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		touchimageview.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.worldmap));
		touchimageview.whichmap = 1;
		touchimageview.returncode = 2000;
		touchimageview.reinit();
	}
}
