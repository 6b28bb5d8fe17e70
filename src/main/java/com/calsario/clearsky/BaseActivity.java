/*
 * Holds static fields shared by every screen that extends this activity, so a value set on one
 * screen stays readable on the next without intent extras. CalculationDetails and ResultsScreen
 * read sensorType, and ResultsScreen reads the two result values.
 */
package com.calsario.clearsky;

import android.app.Activity;

// Common data that all Activities can use.
public class BaseActivity extends Activity {
	protected static String zipcode = "";
	protected static SensorType sensorType = SensorType.Pyranometer;
	protected static int currentScreen;

	protected static float g_latitude = 0;
	protected static float g_longitude180 = 0;
	protected static float g_longitude360 = 0;
	protected static float g_elevation = 0;
	protected static float g_temperature = 0;
	protected static float g_humidity = 0;
	protected static int g_timezone = 0;
	protected static int g_dayofyear = 0;
	protected static float g_timeofday = 0;
	protected static int g_day = 0;
	protected static int g_month = 0;
	protected static int g_year = 0;
	protected static int g_hour = 0;
	protected static int g_minute = 0;
	protected static boolean daylightsavings = false;

	/**
	 * ResultsScreen shows g_K9 as the solar output and g_D18 as the sensor output.
	 */
	protected static double g_K9 = 0;
	protected static double g_D18 = 0;
}
