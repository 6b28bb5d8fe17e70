/*
 * Drives a screen that finds the device's position, gathers time zone and weather for it, and
 * estimates solar radiation both now and at solar noon, either as shortwave flux in W/m² or as
 * photon flux for one of two quantum sensor kinds. locate opens the autoFill window and feeds the
 * last known fix to onLocationChanged, which stores the position in the g_ values and asks the
 * ServerCommunicator for data. onInfoObtained then closes the window, redraws the fields through
 * updateDisplay and recomputes through set_variables. While the window is open, pressure readings
 * replace the elevation. Listeners are registered by locate and onResume and removed in onPause.
 */
package com.calsario.clearsky;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.pow;
import static java.lang.Math.sin;

/**
 * Location fixes, pressure events and the server reply all arrive on this activity through the
 * three implemented interfaces, and each checks autoFill or clears it.
 */
public class MainScreen extends BaseActivity implements LocationListener, SensorEventListener, ServerCommunicatorCallback {
    /**
     * Multiplier applied to every degree value before it goes into sin or cos, since the Math
     * functions work in radians.
     */
    private static final double GRAD_TO_RAD = 0.017453292519943295;

    private final String LOG_TAG = this.getClass().getSimpleName();
    private WebView myWebView;
    private TextView latitudeField;
    private TextView longitudeField;
    private TextView elevationField;
    private TextView timezoneField;
    private TextView temperatureField;
    private TextView humidityField;
    private LocationManager locationManager = null;
    private SensorManager sensorManager = null;
    private Sensor sensor = null;
    private String provider;
    private boolean autoFill;
    /**
     * Scratch results shared by calculate, calculateQuantum and the details button; a slot's
     * meaning depends on which calculation ran last, e.g. the distance correction lands in Q11 for
     * calculate but in Q9 for calculateQuantum, and slots a calculation does not set keep earlier
     * values (zero before any run).
     */
    private double Q9, Q10, Q11, Q12, Q13, Q14, Q15, Q16;
    private double T9, T10, T11, T12, T13, T14, T15, T16;
    /**
     * Latest radiation result; each calculation copies its current-time value into g_K9 before
     * reusing K9 for the noon pass.
     */
    private double K9;
    /**
     * Built with this activity as its callback, so replies to getInfoFromCoords come back through
     * onInfoObtained.
     */
    private ServerCommunicator mServerCommunicator = new ServerCommunicator(this);

    public static final int  MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Static, so it starts true and only becomes false once checkLocationPermissions or
     * onRequestPermissionsResult sees a grant.
     */
    public static boolean permissionsDenied = true;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_screen);
        Log.d(LOG_TAG, "onCreate---------------");
        myWebView = (WebView) findViewById(R.id.webView1);
        myWebView.setBackgroundColor(Color.TRANSPARENT);
        myWebView.setInitialScale(100);
        // Returning true after loading the URL keeps followed links inside this WebView.
        myWebView.setWebViewClient(new WebViewClient(){
            public boolean shouldOverrideUrlLoading(WebView view, String url){

                view.loadUrl(url);
                return true;
            }
        });
        latitudeField = (TextView) findViewById(R.id.textView1);
        longitudeField= (TextView) findViewById(R.id.textView2);
        elevationField = (TextView) findViewById(R.id.textView3);
        timezoneField = (TextView) findViewById(R.id.textView4);
        temperatureField = (TextView) findViewById(R.id.textView5);
        humidityField = (TextView) findViewById(R.id.textView6);
        // Get the location manager
        if (checkLocationPermissions()) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
                Log.e(LOG_TAG, "GPS NOT AVAILABLE");
            }
        }
        autoFill = false;
        // Pyranometer is the starting mode, so only the Q and E buttons are greyed with green text
        // here.
        sensorType = SensorType.Pyranometer;
        findViewById(R.id.buttonQ).setBackgroundColor(Color.LTGRAY);
        ((Button)findViewById(R.id.buttonQ)).setTextColor(Color.rgb(0,122,51));
        findViewById(R.id.buttonE).setBackgroundColor(Color.LTGRAY);
        ((Button)findViewById(R.id.buttonE)).setTextColor(Color.rgb(0,122,51));
        ImageButton myButton = (ImageButton) findViewById(R.id.InfoButton);
        myButton.setOnTouchListener(new ButtonHighlightListener(myButton));
        myButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), MenuScreen.class);
            setResult(Activity.RESULT_OK, intent);
            startActivity(intent);
            }
        });
        ImageButton myLocationButton = (ImageButton) findViewById(R.id.LocationButton);
        myLocationButton.setOnTouchListener(new ButtonHighlightListener(myLocationButton));
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                locate();
            }
        });

        Button verifyButton = (Button) findViewById(R.id.verify_button);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), VerifyScreen.class);
                setResult(Activity.RESULT_OK, intent);
                startActivity(intent);
            }
        });
        Button detailsButton = (Button) findViewById(R.id.details_button);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), CalculationDetails.class);
                // Each value is a two-decimal string in the default locale, so in some locales the
                // decimal separator is a comma.
                intent.putExtra("Q9", String.format(Locale.getDefault(), "%.2f",Q9));
                intent.putExtra("Q10", String.format(Locale.getDefault(), "%.2f",Q10));
                intent.putExtra("Q11", String.format(Locale.getDefault(), "%.2f",Q11));
                intent.putExtra("Q12", String.format(Locale.getDefault(), "%.2f",Q12));
                intent.putExtra("Q13", String.format(Locale.getDefault(), "%.2f",Q13));
                intent.putExtra("Q14", String.format(Locale.getDefault(), "%.2f",Q14));
                intent.putExtra("Q15", String.format(Locale.getDefault(), "%.2f",Q15));
                intent.putExtra("Q16", String.format(Locale.getDefault(), "%.2f",Q16));
                intent.putExtra("T9", String.format(Locale.getDefault(), "%.2f",T9));
                intent.putExtra("T10", String.format(Locale.getDefault(), "%.2f",T10));
                intent.putExtra("T11", String.format(Locale.getDefault(), "%.2f",T11));
                intent.putExtra("T12", String.format(Locale.getDefault(), "%.2f",T12));
                intent.putExtra("T13", String.format(Locale.getDefault(), "%.2f",T13));
                intent.putExtra("T14", String.format(Locale.getDefault(), "%.2f",T14));
                intent.putExtra("T15", String.format(Locale.getDefault(), "%.2f",T15));
                intent.putExtra("T16", String.format(Locale.getDefault(), "%.2f",T16));
                setResult(Activity.RESULT_OK, intent);
                startActivity(intent);
            }
        });
        Button editButton = (Button) findViewById(R.id.edit_button);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), EditScreen.class);
                setResult(Activity.RESULT_OK, intent);
                startActivity(intent);
            }
        });
        Log.d(LOG_TAG, "here 3");

        Button pyr = (Button) findViewById(R.id.buttonP);
        pyr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each of the three sensor buttons follows the same pattern: pick the mode,
                // highlight itself, grey the other two, then recompute so the outputs match the
                // new mode.
                sensorType = SensorType.Pyranometer;
                v.setBackgroundColor(Color.rgb(0, 122, 51));
                ((Button)findViewById(R.id.buttonP)).setTextColor(Color.WHITE);
                findViewById(R.id.buttonQ).setBackgroundColor(Color.LTGRAY);
                ((Button)findViewById(R.id.buttonQ)).setTextColor(Color.rgb(0, 122, 51));
                findViewById(R.id.buttonE).setBackgroundColor(Color.LTGRAY);
                ((Button)findViewById(R.id.buttonE)).setTextColor(Color.rgb(0,122,51));
                set_variables();
            }
        });
        Button quant = (Button) findViewById(R.id.buttonQ);
        quant.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sensorType = SensorType.Quantum;
                v.setBackgroundColor(Color.rgb(0, 122, 51));
                ((Button)findViewById(R.id.buttonQ)).setTextColor(Color.WHITE);
                findViewById(R.id.buttonP).setBackgroundColor(Color.LTGRAY);
                ((Button)findViewById(R.id.buttonP)).setTextColor(Color.rgb(0, 122, 51));
                findViewById(R.id.buttonE).setBackgroundColor(Color.LTGRAY);
                ((Button)findViewById(R.id.buttonE)).setTextColor(Color.rgb(0,122,51));
                set_variables();
            }
        });
        Button extended = (Button) findViewById(R.id.buttonE);
        extended.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sensorType = SensorType.ExtendedQuantum;
                v.setBackgroundColor(Color.rgb(0, 122, 51));
                ((Button)findViewById(R.id.buttonE)).setTextColor(Color.WHITE);
                findViewById(R.id.buttonP).setBackgroundColor(Color.LTGRAY);
                ((Button)findViewById(R.id.buttonP)).setTextColor(Color.rgb(0, 122, 51));
                findViewById(R.id.buttonQ).setBackgroundColor(Color.LTGRAY);
                ((Button)findViewById(R.id.buttonQ)).setTextColor(Color.rgb(0,122,51));
                set_variables();
            }
        });
        // Called last so that every field and button locate and onLocationChanged touch is already
        // bound.
        locate();
	 	Log.d(LOG_TAG, "-------------onCreate done");
    }

    public boolean checkLocationPermissions() {
        // The branch runs only when both coarse and fine are denied; either one granted counts as
        // permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // If the user has denied before, a dialog explains first and the request is only made
            // from its OK button.
            if  (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION))
                 {

                     final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                     alertBuilder.setTitle(R.string.title_location_permission)
                             .setMessage(R.string.text_location_permission)
                             .setPositiveButton(R.string.ok,
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             // Show the permission request
                                             ActivityCompat.requestPermissions(MainScreen.this,
                                                     new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                                             Manifest.permission.ACCESS_FINE_LOCATION},
                                                     MY_PERMISSIONS_REQUEST_LOCATION);
                                         }
                                     });
                     // Cancel dismisses with no request, leaving permissionsDenied as it was.
                     alertBuilder.setNegativeButton(R.string.cancel, null);
                     alertBuilder.create().show();
                 }
                 else
                 {
                    // No explanation needed, we can request the permission.
                     ActivityCompat.requestPermissions(this,
                             new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                          Manifest.permission.ACCESS_FINE_LOCATION},
                                          MY_PERMISSIONS_REQUEST_LOCATION);
                 }

            // False means no permission yet, even though a request may now be pending; its answer
            // arrives in onRequestPermissionsResult.
            return false;

        } else {
            permissionsDenied = false;
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager != null && locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
                        Log.e(LOG_TAG, "GPS NOT AVAILABLE");
                    }
                    permissionsDenied = false;
                    // Retries the lookup now that permission exists, since the one from onCreate
                    // found no location.
                    locate();
                } else {
                     permissionsDenied = true;
                }
            }
        }
    }

    /**
     * Starts a lookup: shows the spinner in place of the location button and takes the last known
     * fix; the button comes back when a reply arrives, when there is no fix, or when there is no
     * network.
     */
    private void locate(){
        Log.d(LOG_TAG, "locate");
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ImageButton locationButton = (ImageButton) findViewById(R.id.LocationButton);

        progressBar.setVisibility(View.VISIBLE);
        locationButton.setVisibility(View.GONE);

        // Opens the window in which location and pressure events may overwrite position and
        // elevation.
        autoFill = true;
        Location location = null;
        // Refreshes date, day of year and time of day before any fix can trigger a calculation.
        setCurrentTimeAndDateOnView();
        // Get the sensor manager
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // May be null on devices without a barometer; elevation then comes only from the
            // location fix.
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        } else {
            sensor = null;
        }

        // Get the location manager
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();

            // Empty Criteria with enabledOnly false lets any provider be chosen, including a
            // disabled one.
            provider = locationManager.getBestProvider(criteria, false);
            location = locationManager.getLastKnownLocation(provider);
        }
        // Without a fix the fields show a placeholder and the window closes at once, so later
        // events change nothing until the button is pressed again.
        if (location != null) {
            System.out.println("Provider " + provider + " has been selected.");
            onLocationChanged(location);
        } else {
            System.out.println("location failed.....");
            latitudeField.setText("0.1");
            longitudeField.setText("0.1");
            autoFill = false;
            progressBar.setVisibility(View.GONE);
            locationButton.setVisibility(View.VISIBLE);

     }
        // Runs whether or not a fix was found; with autoFill false the events it delivers are
        // ignored.
        registerListeners();
    }

    /**
     * Requests a static map centred on the signed longitude, sized to the WebView's current pixel
     * width and height, with a red marker on the same point.
     */
    private void mapIt() {
        int density = getResources().getDisplayMetrics().densityDpi;
        myWebView.getSettings().setUseWideViewPort(true);
        String url="https://maps.googleapis.com/maps/api/staticmap?center=" + g_latitude +"," + g_longitude180 +"&zoom=7&size=" + myWebView.getWidth() +"x" + myWebView.getHeight() + "&markers=|color:red|" + g_latitude + "," + g_longitude180 + "&key=YOUR_GOOGLE_MAPS_API_KEY";
        myWebView.loadUrl(url);
    }

    /**
     * Location updates are asked for at most every 400 ms and every 1 m of movement, from the
     * provider chosen in locate.
     */
    private void registerListeners() {
        Log.d(LOG_TAG, "registerListeners");
        // Initialize the location listener
        if (locationManager != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))  {
            locationManager.requestLocationUpdates(provider, 400, 1, this);
        }
        // Register the sensor listener.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Listeners are re-registered only while a lookup is in progress; the redraw and recompute
     * always run, so changed g_ values show when the screen comes back.
     */
    protected void onResume(){
        super.onResume();
        if (autoFill) {
            if (locationManager != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))  {
                locationManager.requestLocationUpdates(provider, 400, 1, this);
            }
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        updateDisplay();
        set_variables();

    }

    /**
     * Drops both listeners whether or not a lookup is running, balancing registerListeners and
     * onResume.
     */
    protected void onPause(){
        super.onPause();
        if (locationManager != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeUpdates(this);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        Log.d(LOG_TAG, "onLocationChanged");
        // autoFill is true from locate until server info arrives. Outside that window, fixes
        // leave the fields and globals unchanged.
        if (autoFill) {
            // Each fix inside the window stores the position, shows longitude in its 360 form and
            // sends another server request.
            g_latitude  = (float) location.getLatitude();
            g_longitude180  = (float) location.getLongitude();
            g_longitude360 = convertLongitudeTo360(g_longitude180);
            g_elevation = (float) location.getAltitude();
            latitudeField.setText(String.valueOf(g_latitude));
            longitudeField.setText(String.valueOf(g_longitude360));
            elevationField.setText(String.valueOf(g_elevation));

            if (connectedToInternet()) {
                // The reply comes back through onInfoObtained, which closes the window and hides
                // the spinner.
                mServerCommunicator.getInfoFromCoords(g_longitude180, g_latitude, g_elevation);
            } else {
                Log.e(LOG_TAG, "Not connected to internet.");
                Toast.makeText(this, "Not connected to internet.", Toast.LENGTH_LONG).show();
                // No reply will come, so the location button comes back for a retry.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.LocationButton).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rewrites every field from the g_ values, so it shows whatever was last stored, from a fix,
     * the server or elsewhere.
     */
    void updateDisplay() {
        latitudeField.setText(String.valueOf(g_latitude));
        longitudeField.setText(String.valueOf(g_longitude360));
        elevationField.setText(String.valueOf(g_elevation));
        // g_timezone counts degrees west, 15 per hour; e.g. 75 gives -5, -15 gives 1, and 300
        // gives 12 - (20 - 12) = 4, all by integer division, then daylight saving adds one hour.
        int hours;
        if (g_timezone < 180) {
            hours = - (g_timezone / 15);
        } else {
            hours = 12 - (g_timezone / 15 - 12);
        }
        if (daylightsavings) {
                hours++;
        }

        timezoneField.setText(String.format(Locale.getDefault(), "%d (GMT %d)", g_timezone, hours));
        temperatureField.setText(String.format(Locale.getDefault(), "%.1fC", g_temperature));
        humidityField.setText(String.format(Locale.getDefault(), "%.1f%%", g_humidity));
        TextView d = (TextView) findViewById(R.id.textView7);
        // 24-hour to 12-hour: 0 becomes 12 AM, 12 stays 12 PM, 13 becomes 1 PM.
        int hour = g_hour;
        String newTime = "AM";
        if (g_hour > 11) {
            if (g_hour > 12) {
                hour = g_hour - 12;
            }
            newTime = "PM";
        } else if (g_hour == 0) {
            hour = 12;
        }
        d.setText(String.format(Locale.getDefault(),"%02d/%02d/%04d %d:%02d %s",g_month + 1, g_day, g_year, hour, g_minute, newTime));
        TextView ds = (TextView) findViewById(R.id.textView8);
        if (daylightsavings) {
            ds.setText(R.string.yes);
        } else {
            ds.setText(R.string.no);
        }
        // Posted, so that on the first resume the map waits for the WebView's layout and its size.
        myWebView.post(new Runnable() {
            public void run() {
                mapIt();
            }
        });
    }

    /**
     * Sends the user to the location settings screen whenever the provider is turned off.
     */
    public void onProviderDisabled(String provider) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        Toast.makeText(getBaseContext(), "Gps is turned off!! ",
                Toast.LENGTH_SHORT).show();
    }

    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled new provider " + provider,
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (autoFill) {
            // The event's first value is the pressure, converted to altitude against standard
            // sea-level pressure; it overwrites the altitude from the fix for as long as the
            // window is open.
            g_elevation =  SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, event.values[0]);
            elevationField.setText(String.valueOf(g_elevation));
            Log.d(LOG_TAG, "elevation changed..........");
        }
    }

    // display current time
    private void setCurrentTimeAndDateOnView() {
        // Fills the date and time g_ values the calculations depend on, then shows them.
        Calendar calendar = Calendar.getInstance();

        g_year     = calendar.get(Calendar.YEAR);
        g_month    = calendar.get(Calendar.MONTH);
        g_day      = calendar.get(Calendar.DAY_OF_MONTH);
        g_hour    = calendar.get(Calendar.HOUR_OF_DAY);
        g_minute     = calendar.get(Calendar.MINUTE);

        Calendar myDay = Calendar.getInstance(TimeZone.getDefault());
        // set changes only year, month and day, so reading DAY_OF_YEAR back gives 1 to 366 for
        // today.
        myDay.set(g_year, g_month, g_day);
        g_dayofyear = myDay.get(Calendar.DAY_OF_YEAR);

        // Decimal hours, e.g. 14:30 gives 14.5; float division keeps the fraction.
        g_timeofday = g_hour + g_minute/60f;


        // set current time into TextView
        TextView d = (TextView) findViewById(R.id.textView7);
        String newTime = "AM";
        int hour = g_hour;
        if (g_hour > 11) {
            if (g_hour > 12) {
                hour = g_hour - 12;
            }
            newTime = "PM";
        } else if (g_hour == 0) {
            hour = 12;
        }
        // Minutes are not zero-padded here, so 9:05 shows as 9:5; updateDisplay later writes the
        // same view with padding.
        d.setText(g_month + 1 + "/" + g_day + "/" + g_year + "  " + hour +":" + g_minute + " " + newTime);

    }

    /**
     * Runs the same chain twice: first at the current time of day for tvSolarOutput, then at solar
     * noon for tvDailyMax with the noon time appended.
     */
    private void calculate(){
        double lat = g_latitude;
        double longit = g_longitude360;
        double timez = g_timezone;
        double elev = g_elevation;
        double day = g_dayofyear;
        double timeday = g_timeofday;
        double temperature = g_temperature;
        double humidity = g_humidity;
        int dst = daylightsavings ? 1 : 0;
        Log.d(LOG_TAG,   "latitude: " + g_latitude + "\n" + "longitude: " + g_longitude360 + "\n" +
                            "timezone: " + g_timezone + "\n" + "elevation: " + g_elevation + "\n" +
                            "day of year: " + g_dayofyear + "\n" + "time of day: " + g_timeofday + "\n" +
                            "daylight savings: " + dst + "\n" + "temperature: " + g_temperature + "\n" +
                               "humidity: " + g_humidity);
        Q11 = (1 + 0.033 * cos(day * 0.01721420632103996)); // Earth-sun distance correction
        double dayDegrees = day * .9856;
        Q12 = asin(.39785 * sin((dayDegrees + 278.97 + 1.9165 * sin((dayDegrees + 356.6) * GRAD_TO_RAD)) * GRAD_TO_RAD)) * 180 / PI;	// solar declination in degrees
        double A = 2.0 * PI * day / 366 + 4.8718;
        Q13 = (5.0323-430.847*cos(A) + 12.5024*cos(2*A) + 18.25*cos(3*A) -100.976*sin(A) + 595.275*sin(2*A) + 3.6858*sin(3*A) - 12.47*sin(4*A)) / 60.0; // equation of time
        // Example: no daylight saving, Q13 = 3, timezone 75 and longitude 80 give 12 - 0.05 + (80
        // - 75) / 15 = 12.28, so noon falls later for a point west of its zone's meridian.
        Q14 = 12 + dst - Q13/60.0 - (timez - longit) / 15; // solar noon
        Q15 = acos((sin(lat * GRAD_TO_RAD) * sin(Q12 * GRAD_TO_RAD)) + (cos(lat * GRAD_TO_RAD) * cos(Q12 * GRAD_TO_RAD) * (cos((timeday - Q14) * 0.2617993877991494)))) * 57.29577951308232; // solar zenith angle in degrees
        Q16 = .61121 * exp((18.678 - (temperature) / 234.5) * (temperature) /
                (temperature + 257.14));	// Saturation Vapor Pressure aka Esat, temperature in degrees C
        T11 = 101.325 * exp(-9.80665 * elev / (287.0299581644962 * (temperature + 273.15))); // Mean Atmospheric Pressure
        T12 = Q16 * (humidity / 100);
        T13 = T12 * .15 * T11 + .6;
        T14 = .98 * exp(-.00146 * T11 / (1 * sin((90 - Q15) * GRAD_TO_RAD)) - .075 * pow((T13 / sin((90 - Q15) * GRAD_TO_RAD)), .4));
        // The fraction added to T14 switches formula at 0.15; e.g. T14 = 0.7 gives 0.35 - 0.252 =
        // 0.098, while 0.1 gives 0.18 + 0.082 = 0.262.
        T15 = (T14 > .15 ) ? .35 - .36 * T14 : .18 + .82 * T14;
        T16 = 1361 * Q11 * cos(Q15 * GRAD_TO_RAD);
        K9 = (T15 + T14) * T16;
        g_K9 = K9;
        String result;
        // With the sun below the horizon (zenith over 90), sin(90 - Q15) is negative, pow of a
        // negative base to 0.4 is NaN in Java, and the output falls back to 0.0.
        if (Double.isNaN(T14) || Double.isNaN(T15) || Double.isNaN(K9)) {
            result =  "0.0 W/m\u00b2";
        } else {
            result =  String.format(Locale.getDefault(),"%.2f W/m\u00b2",K9);
        }
        ((TextView) findViewById(R.id.tvSolarOutput)).setText(result);
        // The second pass reads fresh inputs but takes the longitude as an absolute value.
        lat = g_latitude;
        longit = abs(g_longitude360);
        timez = g_timezone;
        elev = g_elevation;
        day = g_dayofyear;
        // noon keeps the first pass's solar noon, so with unchanged inputs the recomputed Q14
        // equals it and the hour-angle cosine below is cos(0) = 1, giving the zenith at solar
        // noon.
        double noon = Q14;
        temperature = g_temperature;
        humidity = g_humidity;
        dst = daylightsavings ? 1 : 0;
        Q11 = (1 + 0.033 * cos(day * 0.01721420632103996)); // Earth-sun distance correction
        dayDegrees = day * .9856;
        Q12 = asin(.39785 * sin((dayDegrees + 278.97 + 1.9165 * sin((dayDegrees + 356.6) * GRAD_TO_RAD)) * GRAD_TO_RAD)) * 180 / PI;	// solar declination in degrees
        A = 2.0 * PI * day / 366 + 4.8718;
        Q13 = (5.0323-430.847*cos(A) + 12.5024*cos(2*A) + 18.25*cos(3*A) -100.976*sin(A) + 595.275*sin(2*A) + 3.6858*sin(3*A) - 12.47*sin(4*A)) / 60.0; // equation of time
        Q14 = 12 + dst - Q13/60.0 - (timez - longit) / 15; // solar noon
        Q15 = acos((sin(lat * GRAD_TO_RAD) * sin(Q12 * GRAD_TO_RAD)) + (cos(lat * GRAD_TO_RAD) * cos(Q12 * GRAD_TO_RAD) * (cos((noon - Q14) * 0.2617993877991494)))) * 57.29577951308232; // solar zenith angle in degrees
        Q16 = .61121 * exp((18.678 - (temperature) / 234.5) * (temperature) /
                (temperature + 257.14));	// Saturation Vapor Pressure aka Esat, temperature in degrees C
        T11 = 101.325 * exp(-9.80665 * elev / (287.0299581644962 * (temperature + 273.15))); // Mean Atmospheric Pressure
        T12 = Q16 * (humidity / 100);
        T13 = T12 * .15 * T11 + .6;
        T14 = .98 * exp(-.00146 * T11 / (1 * sin((90 - Q15) * GRAD_TO_RAD)) - .075 * pow((T13 / sin((90 - Q15) * GRAD_TO_RAD)), .4));
        T15 = (T14 > .15 ) ? .35 - .36 * T14 : .18 + .82 * T14;
        T16 = 1361 * Q11 * cos(Q15 * GRAD_TO_RAD);
        result = "";
        if (!Double.isNaN(T14) && !Double.isNaN(T15)) {
            K9 = (T14 + T15) * T16;
            result = String.format(Locale.getDefault(),"%.2f W/m\u00b2",K9);
        } else {
            result = "0.0 W/m\u00b2";
        }
        // The noon time from the first pass is appended, e.g. 12.28 gives "  12:16 PM".
        result += convertTimeToString(noon);
        ((TextView) findViewById(R.id.tvDailyMax)).setText(result);
    }

    /**
     * Splits decimal hours into whole hours and truncated minutes, e.g. 13.5 gives 1:30 PM and
     * 12.75 gives 12:45 PM; hours 0 to 11 are AM and stay as they are.
     */
    private String convertTimeToString(double noon) {
        int hours = (int) noon;
        int minutes = (int) ((noon - (hours) ) * 100 * 0.6);
        String newTime = "AM";
        if (hours > 11) {
            if (hours > 12) {
                hours -= 12;
            }
            newTime = "PM";
        }
        return String.format(Locale.getDefault(),"  %d:%02d %s",hours,minutes,newTime);
    }

    /**
     * Same two-pass chain as calculate, with slots shifted two places, a different constant in
     * T11, and the result scaled from shortwave flux to photon flux.
     */
    private void calculateQuantum(boolean extended){
        double lat = g_latitude;
        double longit = abs(g_longitude360);
        double timez = g_timezone;
        double elev = g_elevation;
        double day = g_dayofyear;
        double timeday = g_timeofday;
        double temperature = g_temperature;
        double humidity = g_humidity;
        // The two constants set the scale factor A / (B * 0.000001): 0.45 / 0.219 is about 2.05
        // for Quantum and 0.51 / 0.211 about 2.42 for ExtendedQuantum.
        double A = extended ? .51: .45;
        double B = extended ? 211000: 219000;
        int dst = daylightsavings ? 1 : 0;
        Log.d(LOG_TAG,   "latitude: " + g_latitude + "\n" + "longitude: " + g_longitude360 + "\n" +
                        "timezone: " + g_timezone + "\n" + "elevation: " + g_elevation + "\n" +
                        "day of year: " + g_dayofyear + "\n" + "time of day: " + g_timeofday + "\n" +
                        "daylight savings: " + dst + "\n" + "temperature: " + g_temperature + "\n" +
                        "humidity: " + g_humidity);
        Q9 = (1 + 0.033 * cos(day * 0.01721420632103996)); // Earth-sun distance correction
        double dayDegrees = day * .9856;
        Q10 = asin(.39785 * sin((dayDegrees + 278.97 + 1.9165 * sin((dayDegrees + 356.6) * GRAD_TO_RAD)) * GRAD_TO_RAD)) * 180 / PI;	// solar declination in degrees
        double A2 = 2.0 * PI * day / 366 + 4.8718;
        Q11 = (5.0323-430.847*cos(A2) + 12.5024*cos(2*A2) + 18.25*cos(3*A2) -100.976*sin(A2) + 595.275*sin(2*A2) + 3.6858*sin(3*A2) - 12.47*sin(4*A2)) / 60.0; // equation of time
        Q12 = 12 + dst - Q11/60.0 - (timez - longit) / 15; // solar noon
        Q13 = acos((sin(lat * GRAD_TO_RAD) * sin(Q10 * GRAD_TO_RAD)) + (cos(lat * GRAD_TO_RAD) * cos(Q10 * GRAD_TO_RAD) * (cos((timeday - Q12) * 0.2617993877991494)))) * 57.29577951308232; // solar zenith angle in degrees
        Q14 = .61121 * exp((18.678 - (temperature) / 234.5) * (temperature) /
                (temperature + 257.14));	// Saturation Vapor Pressure aka Esat, temperature in degrees C
        T9 = 101.325 * exp(-9.80665 * elev / (287.0299581644962 * (temperature + 273.15))); // Mean Atmospheric Pressure
        T10 = Q14 * (humidity / 100);
        // Adds 0.5 where calculate adds 0.6, so the two modes feed slightly different values into
        // the transmittance below.
        T11 = T10 * .15 * T9 + .5;
        T12 = .98 * exp(-.00146 * T9 / (1 * sin((90 - Q13) * GRAD_TO_RAD)) - .075 * pow((T11 / sin((90 - Q13) * GRAD_TO_RAD)), .4));
        T13 = (T12 > .15 ) ? .35 - .36 * T12 : .18 + .82 * T12;
        T14 = 1361 * Q9 * cos(Q13 * GRAD_TO_RAD);
        // converts shortwave radiation into photon flux for the chosen sensor
        double conversion = A / (B * .000001) * (T13 + T12);
        K9 = T14 * conversion;
        g_K9 = K9;
        String result;
        if (Double.isNaN(T12) || Double.isNaN(T13) || (Double.isNaN(K9))) {
            // The format string comes from a resource, and NaN cases print 0.0 through it.
            result =  String.format(getResources().getText(R.string.test).toString(),0.0f);
        } else {
            result =  String.format(getResources().getText(R.string.test).toString(),K9);
        }
        ((TextView) findViewById(R.id.tvSolarOutput)).setText(result);
        lat = g_latitude;
        longit = abs(g_longitude360);
        timez = g_timezone;
        elev = g_elevation;
        day = g_dayofyear;
        // As in calculate, holding the first pass's noon makes the second pass's hour angle zero.
        double noon = Q12;
        temperature = g_temperature;
        humidity = g_humidity;
        A =  extended ? .51: .45;
        B = extended ? 211000: 219000;
        dst = daylightsavings ? 1 : 0;
        Q9 = (1 + 0.033 * cos(day * 0.01721420632103996)); // Earth-sun distance correction
        dayDegrees = day * .9856;
        Q10 = asin(.39785 * sin((dayDegrees + 278.97 + 1.9165 * sin((dayDegrees + 356.6) * GRAD_TO_RAD)) * GRAD_TO_RAD)) * 180 / PI;	// solar declination in degrees
        A2 = 2.0 * PI * day / 366 + 4.8718;
        Q11 = (5.0323-430.847*cos(A2) + 12.5024*cos(2*A2) + 18.25*cos(3*A2) -100.976*sin(A2) + 595.275*sin(2*A2) + 3.6858*sin(3*A2) - 12.47*sin(4*A2)) / 60.0; // equation of time
        Q12 = 12 + dst - Q11/60.0 - (timez - longit) / 15; // solar noon
        Q13 = acos((sin(lat * GRAD_TO_RAD) * sin(Q10 * GRAD_TO_RAD)) + (cos(lat * GRAD_TO_RAD) * cos(Q10 * GRAD_TO_RAD) * (cos((noon - Q12) * 0.2617993877991494)))) * 57.29577951308232; // solar zenith angle in degrees
        Q14 = .61121 * exp((18.678 - (temperature) / 234.5) * (temperature) /
                (temperature + 257.14));	// Saturation Vapor Pressure aka Esat, temperature in degrees C
        T9 = 101.325 * exp(-9.80665 * elev / (287.0299581644962 * (temperature + 273.15))); // Mean Atmospheric Pressure
        T10 = Q14 * (humidity / 100);
        T11 = T10 * .15 * T9 + .5;
        T12 = .98 * exp(-.00146 * T9 / (1 * sin((90 - Q13) * GRAD_TO_RAD)) - .075 * pow((T11 / sin((90 - Q13) * GRAD_TO_RAD)), .4));
        T13 = (T12 > .15 ) ? .35 - .36 * T12 : .18 + .82 * T12;
        T14 = 1361 * Q9 * cos(Q13 * GRAD_TO_RAD);
        conversion = A / (B * .000001) * (T13 + T12);
        K9 = T14 * conversion;
        result = "";
        if (!Double.isNaN(T12) && !Double.isNaN(T13) && !Double.isNaN(K9)) {
            result = String.format(getResources().getText(R.string.test).toString(),K9);
        } else {
            result = String.format(getResources().getText(R.string.test).toString(),0.0f);
        }
        result += convertTimeToString(noon);
        ((TextView) findViewById(R.id.tvDailyMax)).setText(result);
    }

    /**
     * Asks a weather service for the current conditions at the stored coordinates; the network
     * call runs off the main thread and the parsing and display run back on it in onPostExecute.
     */
    private class getMoreInfoFromServer extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {
            String jsonURL = "https://api.openweathermap.org/data/2.5/weather?lat=" + g_latitude + "&lon=" + g_longitude180 + "&APPID=YOUR_OPENWEATHERMAP_APP_ID";
            return readJSONFeed(jsonURL);
        }

        protected void onPostExecute(String result) {
            String TAG_MAIN = "main";
            String TAG_HUMIDITY = "humidity";
            String TAG_TEMPERATURE = "temp";
            String TAG_DATE = "dt";
            String  humidity = "";
            String  temperature = "";

            if (result != null) {
                try{
                    JSONObject jsonObj;
                    jsonObj = new JSONObject(result);
                    JSONObject main = jsonObj.getJSONObject(TAG_MAIN);
                    humidity = main.getString(TAG_HUMIDITY);
                    temperature = main.getString(TAG_TEMPERATURE);
                    // The value is discarded, but getString throws when "dt" is missing, so such a
                    // reply is rejected by the catch below.
                    jsonObj.getString(TAG_DATE);

                    g_humidity = Float.parseFloat(humidity);
                    // The service reports Kelvin here, so 273.15 is subtracted to get degrees C
                    // for the calculations.
                    g_temperature = Float.parseFloat(temperature) - 273.15f;
                    updateDisplay();
                    // Cleared only after the redraw, so late fixes during parsing are ignored from
                    // here on; on a parse failure the window stays open and the spinner stays up.
                    autoFill = false;
                    set_variables();
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                    ImageButton locationButton = (ImageButton) findViewById(R.id.LocationButton);

                    progressBar.setVisibility(View.GONE);
                    locationButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
            } else {
                Log.e(LOG_TAG, "server info result is null");
            }
        }
    }

    @Override
    public void onInfoObtained(ServerCommunicator.Info info) {
        g_timezone = info.timezone;
        daylightsavings = info.daylightsavings;
        g_humidity = (float)info.humidity;
        g_temperature = (float)info.temperature;
        updateDisplay();
        autoFill = false;
        set_variables();
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ImageButton locationButton = (ImageButton) findViewById(R.id.LocationButton);
        progressBar.setVisibility(View.GONE);
        locationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the UTC offset and daylight-saving flag for the stored coordinates and stores them,
     * without redrawing.
     */
    class getInfoFromServer extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... urls) {
            String jsonURL = "https://api.timezonedb.com/?lat=" + g_latitude + "&lng=" + g_longitude180 + "&format=json&key=YOUR_TIMEZONEDB_KEY";
            return readJSONFeed(jsonURL);
        }

        protected void onPostExecute(String result) {
            String TAG_ISDST = "dst";
            String TAG_TIMEZONE = "gmtOffset";
            int dst;

            if (result != null) {
                try{
                    JSONObject jsonObj;
                    jsonObj = new JSONObject(result);
                    dst =  jsonObj.getInt(TAG_ISDST);
                    // Seconds to whole hours, then to degrees west; e.g. -18000 gives -5 and then
                    // 75, while 19800 truncates to 5 and gives -75.
                    g_timezone = (jsonObj.getInt(TAG_TIMEZONE) / 3600) * -15;
                    daylightsavings = (dst == 1);
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
            } else {
                Log.e(LOG_TAG, "server info result is null");
            }
        }
    }

    /**
     * Pyranometer and any mode other than the two quantum ones go to calculate.
     */
    private void set_variables(){
        switch (sensorType){
            case Quantum:
                calculateQuantum(false);
                break;
            case ExtendedQuantum:
                calculateQuantum(true);
                break;
            default:
                calculate();
                break;
        }

    }

    /**
     * True only when the active network exists and reports itself connected; a missing
     * ConnectivityManager counts as offline.
     */
    private boolean connectedToInternet() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        }
        return false;
    }

    /**
     * Returns the whole response body as one string, or null on any failure, which the
     * onPostExecute methods check for.
     */
    private String readJSONFeed(String urlString) {
        // the query carries the service key, so it is kept out of the log
        String loggedUrl = (urlString != null && urlString.indexOf('?') >= 0) ? urlString.substring(0, urlString.indexOf('?')) : urlString;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // For error statuses HttpURLConnection throws from getInputStream, so those usually
            // end in the catch; the status check handles any other non-200 reply.
            InputStream returnFile = connection.getInputStream();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(returnFile));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without separators, which is harmless for JSON.
                    stringBuilder.append(line);
                }
                returnFile.close();
            } else {
                Log.e(LOG_TAG, "readJSONFeed - Failed to download file: " + loggedUrl);
                return null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Can't find: " + loggedUrl);
            Log.e(LOG_TAG,e.getLocalizedMessage());
            return null;
        }
        return stringBuilder.toString();
    }

    /**
     * Inverse of convertLongitudeTo360: 75 gives -75 and 330 gives 30, back to signed degrees
     * east.
     */
    private float convertLongitudeTo180(float f) {
        return f < 180.0F ? -f : 360.0F - f;
    }

    /**
     * Signed degrees east to 0-360 degrees west: -75 gives 75, 30 gives 330, and 0 gives 360.
     */
    private float convertLongitudeTo360(float f) {
        return f < 0.0F ? -f : 360.0F - f;
    }

}
