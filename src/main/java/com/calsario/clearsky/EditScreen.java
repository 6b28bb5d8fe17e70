/*
 * Lets the user view and edit the site settings (latitude, longitude, elevation, timezone,
 * temperature, humidity, date and time) and commit them to the shared g_ values. onCreate copies
 * the g_ values into private working fields, fills the form and wires every button. Zip lookup,
 * the two map screens and the date and time pickers change the working fields and form text. Apply
 * runs checkVars, parses the form back into the g_ values and finishes, while Back finishes
 * without writing them. Lookups go through ServerCommunicator, which answers through
 * onInfoObtained; the nested AsyncTask classes fetch JSON with readJSONFeed and update the same
 * fields in onPostExecute.
 */
package com.calsario.clearsky;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Implements ServerCommunicatorCallback so that the ServerCommunicator built in the constructor
 * can hand lookup results back to onInfoObtained.
 */
public class EditScreen extends BaseActivity implements ServerCommunicatorCallback{

    /**
     * Taken from the runtime class, so it reads EditScreen here but would follow the name of any
     * subclass.
     */
    private final String LOG_TAG = getClass().getSimpleName();
    /**
     * Built in the constructor with this activity as its callback; getInfoByZipcode and the 2000
     * branch of onActivityResult send their requests through it.
     */
    private ServerCommunicator mServerCommunicator;
    private EditText latitudeField,longitudeField,timezoneField,elevationField,temperatureField,humidityField,zipField;
    private Button applyButton;
    /**
     * Working copies edited on this screen; they reach the g_ values only through the apply
     * button. The form shows longitude360, and longitude180 is derived from it by
     * convertLongitudeTo180.
     */
    private float latitude, longitude180, longitude360, elevation, temperature, humidity;
    private int timezone, dayOfYear;
    /**
     * Decimal hours, hour plus minute/60, so 14:30 is stored as 14.5.
     */
    private float timeOfDay;
    /**
     * month is zero-based as Calendar and DatePickerDialog use it, so it is shown as month+1; hour
     * runs 0 to 23.
     */
    private int year, month, day, hour, minute;


    public EditScreen() {
        mServerCommunicator = new ServerCommunicator(this);
    }

    /**
     * Ids passed to showDialog and matched in onCreateDialog to choose which picker to build.
     */
    static final int DATE_DIALOG_ID = 998;
    static final int TIME_DIALOG_ID = 999;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, since the framework throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_screen);

        final Button zipButton = (Button) findViewById(R.id.buttonZip);
        zipButton.setVisibility(View.VISIBLE);

        zipButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // show the zip code entry and hide the view clicked
                LinearLayout zipLayout = (LinearLayout) findViewById(R.id.zipLayout);
                zipLayout.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
            }
        });

        // The zip entry starts hidden; the zip button's click reveals it and hides the button, so
        // the reveal happens once per visit.
        LinearLayout zipLayout = (LinearLayout) findViewById(R.id.zipLayout);
        zipLayout.setVisibility(View.GONE);

        final Button goButton = (Button) findViewById(R.id.go_button);

        goButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // The zip text is read on every tap into zipcode, which getInfoByZipcode then
                // sends, so the latest entry is always the one looked up.
                zipField = (EditText) findViewById(R.id.editTextZip);
                zipcode = zipField.getText().toString();
                Log.d(LOG_TAG, "zipcode = " + zipcode);
                getInfoByZipcode();
            }
        });

        // initialize edittext fields and add listener to them
        latitudeField = (EditText) findViewById(R.id.editText1);
        longitudeField = (EditText) findViewById(R.id.editText2);
        timezoneField = (EditText) findViewById(R.id.editText3);
        elevationField = (EditText) findViewById(R.id.editText4);
        temperatureField = (EditText) findViewById(R.id.editText8);
        humidityField = (EditText) findViewById(R.id.editText9);

        // add listener to check for empty fields and enable apply button if needed
        latitudeField.setOnEditorActionListener(new OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                checkFields();
                return false;
            }
        });
        longitudeField.setOnEditorActionListener(new OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                checkFields();
                return false;
            }
        });
        timezoneField.setOnEditorActionListener(new OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                checkFields();
                return false;
            }
        });
        elevationField.setOnEditorActionListener(new OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                checkFields();
                return false;
            }
        });
        temperatureField.setOnEditorActionListener(new OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                checkFields();
                return false;
            }
        });
        humidityField.setOnEditorActionListener(new OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                checkFields();
                return false;
            }
        });

        // retrieve global variables
        latitude=g_latitude;
        longitude180=g_longitude180;
        longitude360=g_longitude360;
        elevation=g_elevation;
        temperature=g_temperature;
        humidity=g_humidity;
        timezone=g_timezone;
        dayOfYear=g_dayofyear;
        timeOfDay=g_timeofday;
        year=g_year;
        month=g_month;
        day=g_day;
        hour=g_hour;
        minute=g_minute;

        Log.d(LOG_TAG, "year = " + year);
        Log.d(LOG_TAG, "month = " + month);
        Log.d(LOG_TAG, "day = " + day);

        // populate the editText elements
        latitudeField.setText(String.valueOf(latitude));
        longitudeField.setText(String.valueOf(longitude360));
        elevationField.setText(String.valueOf(elevation));
        // convert timezone longitude to GMT
        int timezone_gmt;
        // Turns the timezone longitude into a GMT hour with integer division: 75 gives -(75/15) =
        // -5, and 345 gives 12-((345/15)-12) = 12-11 = 1.
        if (timezone < 180){
            timezone_gmt = -(timezone/15);
        }
        else{
            timezone_gmt = 12-((timezone/15)-12);
        }
        // With daylight saving on, the GMT hour moves up by one, so 75 shows as GMT -4.
        if (daylightsavings) timezone_gmt += 1;
        // Gives text such as "75 (GMT -5)"; checkVars and Apply read the number back from the
        // first three characters of this text.
        String gmtString = String.format(Locale.getDefault(), "%d (GMT %d)", timezone, timezone_gmt);
        timezoneField.setText(gmtString);
        temperatureField.setText(String.valueOf(temperature));
        humidityField.setText(String.valueOf(humidity));

        final CheckBox daylightSavingsCB = (CheckBox) findViewById(R.id.daylightSavings);
        daylightSavingsCB.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Perform action on clicks, depending on whether it's now checked
                daylightsavings = ((CheckBox) v).isChecked();
            }
        });
        // setChecked does not fire the click listener, so setting the initial state here does not
        // touch daylightsavings.
        daylightSavingsCB.setChecked(daylightsavings);

        // showTimeOnView also recomputes timeOfDay and showDateOnView recomputes dayOfYear, so
        // both derived values match the loaded hour, minute and date before any edit.
        showTimeOnView();
        showDateOnView();

        ImageButton buttonBack = (ImageButton) findViewById(R.id.BackButton);
        buttonBack.setOnTouchListener(new ButtonHighlightListener(buttonBack));
        buttonBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Finishing without touching the g_ values throws away every edit made on this
                // screen.
                finish();
            }
        });

        ImageButton buttonHelp = (ImageButton) findViewById(R.id.HelpButton);
        buttonHelp.setOnTouchListener(new ButtonHighlightListener(buttonHelp));
        buttonHelp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), Definitions.class);
                // The sensor type travels under the "pyranometer" extra for the definitions
                // screen.
                myIntent.putExtra("pyranometer", sensorType);
                setResult(Activity.RESULT_OK, myIntent);
                startActivity(myIntent);
            }
        });

        applyButton = (Button) findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // On success every value is parsed and copied to the g_ values before finish; the
                // float parses get valid numbers because checkVars has just read the same text.
                if (checkVars()) {
                    g_latitude = Float.parseFloat(latitudeField.getText().toString());
                    g_longitude360 = Float.parseFloat(longitudeField.getText().toString());
                    // Derived each time from the 0 to 360 value so the two longitude forms stay in
                    // step.
                    g_longitude180 = convertLongitudeTo180(g_longitude360);
                    g_elevation = Float.parseFloat(elevationField.getText().toString());

                    String s = timezoneField.getText().toString();
                    // Keeps at most three characters, then strips "(", G, M, T and spaces: "75
                    // (GMT -5)" becomes "75 " then "75", and "0 (GMT 0)" becomes "0 (" then "0".
                    String str = s.substring(0, Math.min(s.length(), 3));
                    // To cut out parenthesis next to number, if there
                    String newStr = str.replace("(", "");
                    newStr = newStr.replace("G", "");
                    newStr = newStr.replace("M", "");
                    newStr = newStr.replace("T", "");
                    newStr = newStr.replace(" ", "");

                    // checkVars has parsed this same stripped text and rejected it when it failed,
                    // so parseInt here receives a number from 0 to 359.
                    int tzNum = Integer.parseInt(newStr);

                    g_timezone = tzNum;
                    g_temperature = Float.parseFloat(temperatureField.getText().toString());
                    g_humidity = Float.parseFloat(humidityField.getText().toString());
                    // Date and time come from the working fields set by the pickers or lookups,
                    // not from the form text.
                    g_dayofyear = dayOfYear;
                    g_timeofday = timeOfDay;
                    g_year = year;
                    g_month = month;
                    g_day = day;
                    g_hour = hour;
                    g_minute = minute;

                    finish();
                }
                else{
                    // checkVars has already shown an alert or stopped at an empty field; the
                    // button stays off until checkFields turns it on again.
                    applyButton.setEnabled(false);
                }
            }
        });

        Button button_startWorldMapActivity = (Button) findViewById(R.id.WorldMapButton);

        button_startWorldMapActivity.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), WorldMapScreen.class);

                setResult(Activity.RESULT_OK, myIntent);

                // Both map screens use request code 1000, so onActivityResult tells them apart by
                // the result code each screen sets.
                startActivityForResult(myIntent, 1000);

            }
        });

        // add button listener to go to map screen
        ImageButton buttonMap = (ImageButton) findViewById(R.id.MapButton);
        buttonMap.setOnTouchListener(new ButtonHighlightListener(buttonMap));
        buttonMap.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(v.getContext(), MapScreen.class);
                setResult(Activity.RESULT_OK, myIntent);
                startActivityForResult(myIntent, 1000);
            }
        });

        // add button listener for choosing a date
        final Button datebutton = (Button) findViewById(R.id.editText5);

        datebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // showDialog returns before the user picks anything, so checkFields runs at once
                // against the current form.
                showDialog(DATE_DIALOG_ID);
                checkFields();
            }
        });

        // add button listener for choosing a time
        final Button timebutton = (Button) findViewById(R.id.editText6);

        timebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(TIME_DIALOG_ID);
                checkFields();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1000 carries a single x position that only picks a timezone; 2000 carries x
        // and y positions that set latitude and longitude.
        if (resultCode == 1000){
            String s = data.getStringExtra("xcoords");
            int x = Integer.parseInt(s);

            // Each 80-pixel column selects one table entry: x = 400 gives index 5 and timezone 90,
            // and x = 900 gives index 11 and timezone 0.
            int index = x / 80;
            // Twenty-five entries counting down by 15 from 165 to 0 and wrapping to 345 down to
            // 180, with 165 again at the end, so x from 0 to 1999 stays in the table.
            int tz[] = {165,150,135,120,105,90,75,60,45,30,15,0,345,330,315,300,285,270,255,240,225,210,195,180,
                    165};
            int timezone;
            timezone = tz[index];
            // convert timezone longitude to GMT
            int timezone_gmt;
            // Same GMT conversion as in onCreate: 90 gives -6 and 345 gives 1, plus one hour when
            // daylight saving is on.
            if (timezone < 180){
                timezone_gmt = -(timezone/15);
            }
            else{
                timezone_gmt = 12-((timezone/15)-12);
            }
            if (daylightsavings) timezone_gmt += 1;

            String str = String.format(Locale.getDefault(), "%d (GMT %d)", timezone, timezone_gmt);
            timezoneField.setText(str);
        }
        else if (resultCode == 2000){
            String sx = data.getStringExtra("xcoords");
            String sy = data.getStringExtra("ycoords");
            float mapx = Float.parseFloat(sx);
            float mapy = Float.parseFloat(sy);
            Log.d(LOG_TAG, "mapx = " + mapx);
            Log.d(LOG_TAG, "mapy = " + mapy);

            float xLong, yLat;

            // map is not exactly to scale, so we must stretch it manually
            if (mapy > 105 && mapy <= 685){
                mapy -= 105;
                yLat = (580 - mapy)/6.444444f;
            }
            else if (mapy > 685 && mapy < 1140){
                mapy -= 685;
                yLat = - mapy/6.5f;
            }
            else{
                yLat = mapy;
            }

            // Each half of the x range spans 180 degrees: x = 525 gives (950-475)/5.277777 = 90,
            // and x = 1475 gives 180 + 90 = 270. An x outside both halves is used unchanged.
            if (mapx >= 50 && mapx <= 1000){
                xLong = (950 - (mapx - 50))/5.277777f;
            }
            else if (mapx > 1000 && mapx < 1950){
                xLong = 180 + (950 - (mapx - 1000))/5.277777f;
            }
            else{
                xLong = mapx;
            }

            latitude = yLat;
            longitude360 = xLong;
            // 270 becomes 360-270 = 90 and 90 becomes -90, the form the coordinate lookup takes.
            longitude180 = convertLongitudeTo180(xLong);
            Log.d(LOG_TAG, "latitude = " + latitude);
            Log.d(LOG_TAG, "longitude180 = " + longitude180);
            // The form is not updated here; it changes only when the lookup answers through
            // onInfoObtained.
            mServerCommunicator.getInfoFromCoords(longitude180, latitude);
        }
    }

    // check to see if edittext elements are empty
    private void checkFields() {
        // Disabling first means any early return leaves Apply off; it turns on only when all six
        // fields hold text, whether or not that text is valid.
        applyButton.setEnabled(false);
        if (latitudeField.getText().toString().equals("")) return;
        if (longitudeField.getText().toString().equals("")) return;
        if (timezoneField.getText().toString().equals("")) return;
        if (elevationField.getText().toString().equals("")) return;
        if (temperatureField.getText().toString().equals("")) return;
        if (humidityField.getText().toString().equals("")) return;
        applyButton.setEnabled(true);
    }

    // check to see if entered values are out of range
    private boolean checkVars(){
        float lat, lng, elev, temp, rh;
        int tz;
        Log.d(LOG_TAG, "checkVars....");
        String s;

        // Empty fields fail silently. A value outside its range, or text that is no number, shows
        // an alert. Bounds are exclusive except humidity's upper one: latitude (-90, 90),
        // longitude (0, 360), timezone [0, 360), elevation (-86, 8848), temperature (-40, 66),
        // humidity (0, 100].
        if (latitudeField.getText().toString().equals("")) return false;
        // Fields are checked top to bottom and the first failure returns, so at most one alert
        // shows per tap.
        lat = parseOrInfinity(latitudeField.getText().toString());
        if (lat >= 90 || lat <=-90){
            s = "Latitude is out of range.";
            showAlertDialog(s);
            return false;
        }
        if (longitudeField.getText().toString().equals("")) return false;
        lng = parseOrInfinity(longitudeField.getText().toString());
        if (lng >= 360 || lng <=0){
            s = "Longitude is out of range.";
            showAlertDialog(s);
            return false;
        }

        // Same three-character strip as the apply handler, so the two always agree on the number
        // they read.
        String str = timezoneField.getText().toString();
        String newStr = str.substring(0, Math.min(str.length(), 3));
        // To cut out parenthesis next to number, if there
        newStr = newStr.replace("(", "");
        newStr = newStr.replace("G", "");
        newStr = newStr.replace("M", "");
        newStr = newStr.replace("T", "");
        newStr = newStr.replace(" ", "");
        // A field holding only "(", G, M, T or spaces strips to nothing and fails silently like an
        // empty field.
        if (newStr.equals("")) return false;

        try {
            tz = Integer.parseInt(newStr);
        }
        catch (NumberFormatException nfe) {
            // -1 fails the range test below, so text that is no number gets the timezone alert.
            tz = -1;
        }

        if (tz >= 360 || tz <0){
            s = "Longitude timezone is out of range.";
            showAlertDialog(s);
            return false;
        }
        if (elevationField.getText().toString().equals("")) return false;
        elev = parseOrInfinity(elevationField.getText().toString());
        if (elev >= 8848 || elev <=-86){
            s = "Elevation is out of range.";
            showAlertDialog(s);
            return false;
        }
        if (temperatureField.getText().toString().equals("")) return false;
        temp = parseOrInfinity(temperatureField.getText().toString());
        if (temp >= 66 || temp <=-40){
            s = "Air temperature is out of range.";
            showAlertDialog(s);
            return false;
        }
        if (humidityField.getText().toString().equals("")) return false;
        rh = parseOrInfinity(humidityField.getText().toString());
        if (rh > 100 || rh <=0){
            s = "Humidity percentage is out of range.";
            showAlertDialog(s);
            return false;
        }
        else
            return true;
    }


    // Text that is no number, such as "-" or ".", reads as infinity, which each range check in
    // checkVars refuses.
    private float parseOrInfinity(String text) {
        try {
            // Float.parseFloat also takes forms such as "1e3" and ignores surrounding spaces, so
            // such text passes as its numeric value.
            return Float.parseFloat(text);
        }
        catch (NumberFormatException nfe) {
            return Float.POSITIVE_INFINITY;
        }
    }

    // updates the time on the info screen
    public void showTimeOnView() {

        int setHour;
        String tod;

        // Hours 13 to 23 drop 12 and show PM, 12 shows as 12 PM, and 0 shows as 12 AM.
        setHour = hour;
        if (setHour > 11){
            if (setHour > 12) setHour -= 12;
            tod = "PM";
        }
        else{
            tod = "AM";
            if (setHour == 0) setHour = 12;
        }

        // %02d pads minutes, so 9:05 shows as "9:05 AM" and not "9:5 AM".
        String str = String.format(Locale.getDefault(), "%d:%02d %s", setHour, minute, tod);
        Button btnTime = (Button) findViewById(R.id.editText6);
        btnTime.setText(str);

        // The float cast keeps the fraction; integer minute/60 would be 0 for any minute below 60.
        timeOfDay = hour + (float)minute / 60;
    }


    // updates the date on the info screen
    public void showDateOnView() {
        int setYear;

        // Shown without padding, so a year ending in 07 appears as 7.
        setYear = year - 2000;

        // the + marks are used to make string a string otherwise it thinks its a number
        Button btnDate = (Button) findViewById(R.id.editText5);
        // Evaluation runs left to right, so month+1 is added as numbers before the first string
        // join: month 0 shows as 1.
        btnDate.setText(month+1 + "/" + day + "/" + setYear + "");

        // set changes only the date fields of the current calendar; DAY_OF_YEAR is then
        // recomputed, so month 1 and day 1 give 32.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.set(year, month, day);

        dayOfYear = c.get(Calendar.DAY_OF_YEAR);
    }

    // register to call a new time after this function has been called
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        // Repeats the 12-hour formatting of showTimeOnView on the picked hour and minute and
        // recomputes timeOfDay the same way.
        public void onTimeSet(TimePicker view, int hourOfDay, int min) {
            hour = hourOfDay;
            minute = min;
            String tod; // time of day - AM or PM
            // Display the new time to the TextView
            int setHour = hour;
            if (setHour > 11){
                if (setHour > 12) setHour -= 12;
                tod = "PM";
            }
            else{
                tod = "AM";
                if (setHour == 0) setHour = 12;
            }
            String str = String.format(Locale.getDefault(), "%d:%02d %s", setHour, minute, tod);
            Button btnTime = (Button) findViewById(R.id.editText6);
            btnTime.setText(str);
            timeOfDay = hour + (float)minute / 60;
        }
    };

    // register to call a new date after this function has been called
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;

            // set selected date into text view
            Button btnDate = (Button) findViewById(R.id.editText5);
            // Writes month-day-full year with a trailing space, which differs from the slash and
            // two-digit-year format of showDateOnView until that runs again.
            btnDate.setText(new StringBuilder().append(month + 1).append("-").append(day).append("-").append(year)
                    .append(" "));

            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            c.set(year, month, day);
            // dayOfYear is refreshed here, so Apply copies a day number that matches the picked
            // date.
            dayOfYear = c.get(Calendar.DAY_OF_YEAR);
        }
    };

    // creates the dialog for date and time
    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework calls this only the first time each id is shown and reuses the dialog
        // afterward, so its starting values come from the fields at that first showing.
        switch (id) {
            case TIME_DIALOG_ID:
                return new TimePickerDialog(this, timePickerListener, hour, minute,false);
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, datePickerListener, year, month, day);
        }
        // Unknown ids give no dialog.
        return null;
    }

    private void showAlertDialog(String msg){
        // Creating AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(EditScreen.this);
        builder.setMessage(msg);
        // Set the alert dialog yes button click listener
        builder.setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // dont do anything
            }
        });

        AlertDialog alertDialog = builder.create();

        // Display the alert dialog on interface
        alertDialog.show();



    }

    void getInfoByZipcode(){
        // Without an active connection nothing is sent and a long toast reports the problem.
        if (connectedToInternet()){
            mServerCommunicator.getInfoFromZipcode(zipcode);
        }
        else{
            String str = "Not connected to internet.";
            Log.e(LOG_TAG, str);
            Toast.makeText(this, str, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInfoObtained(ServerCommunicator.Info info){
        // Copies every value from the lookup result into the working fields; year, month and day
        // are left as they were.
        this.latitude = (float)info.latitude;
        this.longitude180 = (float)info.longitude180;
        this.longitude360 = (float)info.longitude360;
        this.elevation = (float)info.elevation;
        this.timeOfDay = (float)info.time_of_day;
        this.timezone = info.timezone;
        this.temperature = (float)info.temperature;
        this.humidity = (float)info.humidity;
        daylightsavings = info.daylightsavings;
        hour = info.hour;
        minute = info.minute;

        // populate the editText elements
        temperatureField.setText(String.valueOf(temperature));
        humidityField.setText(String.valueOf(humidity));

        // Same GMT conversion as in onCreate, using the timezone and daylight flag just received.
        int timezone_gmt;
        if (timezone < 180){
            timezone_gmt = -(timezone/15);
        }
        else{
            timezone_gmt = 12-((timezone/15)-12);
        }
        if (daylightsavings) timezone_gmt += 1;

        String gmtString = String.format(Locale.getDefault(), "%d (GMT %d)", this.timezone, timezone_gmt);
        timezoneField.setText(gmtString);
        Log.d(LOG_TAG, "running callback");
        latitudeField.setText(String.valueOf(latitude));
        longitudeField.setText(String.valueOf(longitude360));
        elevationField.setText(String.valueOf(elevation));

        showTimeOnView();
        // showDateOnView redraws the unchanged date and recomputes dayOfYear; showTimeOnView picks
        // up the new hour and minute.
        showDateOnView();
        CheckBox daylightSavingsCB = (CheckBox) findViewById(R.id.daylightSavings);
        // Keeps the checkbox in line with the daylight saving flag from the lookup.
        daylightSavingsCB.setChecked(daylightsavings);
    }

    private boolean connectedToInternet(){
        // Reports false when the service is unavailable or there is no active network, and true
        // only for a connected one.
        ConnectivityManager check = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (check != null){
            NetworkInfo activeNetwork = check.getActiveNetworkInfo();
            return (activeNetwork != null) && (activeNetwork.isConnected());
        }
        return false;
    }

    private String readJSONFeed(String urlString) {
        // Returns the whole response body on HTTP 200 and null on any other status or on any
        // exception.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection throws here for error statuses such as 404, so those end in the
            // catch block and return null.
            InputStream inputStream = urlConnection.getInputStream();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // Lines are joined with no separator, which is enough for a JSON body but drops
                // line breaks.
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
            else {
                // query string is left out of the log since it carries the api key
                Log.e(LOG_TAG, "readJSONFeed - Failed to download file: " + urlString.split("\\?")[0]);
                return null;
            }
            inputStream.close();
        }
        catch (Exception e) {
            // Logs only the part of the URL before the query string, as in the non-200 branch
            // above.
            Log.e(LOG_TAG, "Can't find: " + urlString.split("\\?")[0]);
            Log.e(LOG_TAG, e.getLocalizedMessage());
            return null;
        }
        return stringBuilder.toString();
    }

    // convert longitude in range 0 to 360 to range -180 to +180
    private float convertLongitudeTo180(float start){
        // Values below 180 are negated and the rest become 360 minus the value: 90 gives -90 and
        // 270 gives 90.
        if (start < 180){
            return -start;
        }
        else{
            return 360 - start;
        }
    }

    // convert longitude in range -180 to +180 to range 0 to 360
    private float convertLongitudeTo360(float start){
        // Inverse of convertLongitudeTo180 on that range: -90 gives 90 and 90 gives 270, so 270
        // goes to 90 and back to 270.
        if (start < 0){
            return -start;
        }
        else{
            return 360 - start;
        }
    }

    /**
     * Fetches weather for the current zipcode and writes humidity, temperature, coordinates,
     * elevation and time into the working fields and the form.
     */
    private class getWeatherInfoFromServer extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String basicURL = "https://api.openweathermap.org/data/2.5/weather?";
            String apiKey = "YOUR_OPENWEATHERMAP_APP_ID";

            // The zip code goes into the query as typed.
            String UrlString = basicURL + "zip=" + zipcode + "&APPID=" + apiKey;
            return readJSONFeed(UrlString);
        }

        @Override
        protected void onPostExecute(String result) {
            String rh;
            String t;
            String lat, lng, elev;

            // A null result from readJSONFeed leaves every field unchanged and is only logged.
            if (result != null){
                try{
                    JSONObject feed = new JSONObject(result);
                    JSONObject weather = feed.getJSONObject("main");
                    rh = weather.getString("humidity");
                    t = weather.getString("temp");

                    Log.d(LOG_TAG, "rh = " + rh);
                    Log.d(LOG_TAG, "t = " + t);

                    humidity = Float.parseFloat(rh);
                    temperature = Float.parseFloat(t);
                    // Subtracts 273.15, the Kelvin to Celsius offset, so 300 K shows as 26.85.
                    temperature -= 273.15F;

                    temperatureField.setText(String.valueOf(temperature));
                    humidityField.setText(String.valueOf(humidity));

                    int timezone_gmt;
                    // Rebuilds the timezone text with the same GMT conversion as onCreate, from
                    // the timezone already held.
                    if (timezone < 180){
                        timezone_gmt = -(timezone/15);
                    }
                    else{
                        timezone_gmt = 12-((timezone/15)-12);
                    }
                    if (daylightsavings) timezone_gmt += 1;

                    String str = String.format(Locale.getDefault(), "%d (GMT %d)", timezone, timezone_gmt);
                    timezoneField.setText(str);

                    JSONObject location = weather.getJSONObject("coord");
                    // Any missing key throws into the catch block; fields set before that point
                    // keep their new values.
                    lat = location.getString("lat");
                    lng = location.getString("lon");
                    elev = location.getString("elevation");

                    Log.d(LOG_TAG, "lat = " + lat);
                    Log.d(LOG_TAG, "lng = " + lng);
                    Log.d(LOG_TAG, "elev = " + elev);

                    latitude = Float.parseFloat(lat);
                    longitude180 = Float.parseFloat(lng);
                    elevation = Float.parseFloat(elev);
                    // The service gives the -180 to +180 form, so the 0 to 360 form shown in the
                    // form is derived from it.
                    longitude360 = convertLongitudeTo360(longitude180);

                    latitudeField.setText(String.valueOf(latitude));
                    longitudeField.setText(String.valueOf(longitude360));
                    elevationField.setText(String.valueOf(elevation));

                    // Hour and minute come from a nested current_time object and also set
                    // timeOfDay.
                    weather =  feed.getJSONObject("moon_phase");
                    weather =  weather.getJSONObject("current_time");
                    String sHour = weather.getString("hour");
                    String sMinute = weather.getString("minute");

                    hour = Integer.parseInt(sHour);
                    minute = Integer.parseInt(sMinute);
                    timeOfDay = hour + (float)minute / 60;

                    // Redraws the time and date buttons so they match the new hour and minute.
                    showTimeOnView();
                    showDateOnView();
                }
                catch(Exception e){
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
            }
            else{
                Log.e(LOG_TAG, "server info result is null");
            }
        }
    }

    /**
     * Same update as the zip task, but the query uses the working latitude and longitude180, read
     * on the background thread.
     */
    private class getWeatherInfoFromServerByCoords extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String basicURL = "https://api.openweathermap.org/data/2.5/weather?";
            String apiKey = "YOUR_OPENWEATHERMAP_APP_ID";
            String lat = String.valueOf(latitude);
            String lng = String.valueOf(longitude180);
            String UrlString = basicURL + "lat=" + lat + "&lon=" + lng + "&APPID=" + apiKey;
            // Logs the URL without the key parameter.
            Log.d(LOG_TAG, "url = " + basicURL + "lat=" + lat + "&lon=" + lng);
            return readJSONFeed(UrlString);
        }

        @Override
        protected void onPostExecute(String result) {
            String rh;
            String t;
            String lat, lng, elev;

            if (result != null){
                try{
                    JSONObject feed = new JSONObject(result);
                    JSONObject weather = feed.getJSONObject("main");
                    rh = weather.getString("humidity");
                    t = weather.getString("temp");
                    // Throws when the response has no dt field, which ends the update in the catch
                    // block before any field is written.
                    feed.getString("dt");

                    humidity = Float.parseFloat(rh);
                    temperature = Float.parseFloat(t);
                    temperature -= 273.15F;

                    temperatureField.setText(String.valueOf(temperature));
                    humidityField.setText(String.valueOf(humidity));

                    int timezone_gmt;
                    if (timezone < 180){
                        timezone_gmt = -(timezone/15);
                    }
                    else{
                        timezone_gmt = 12-((timezone/15)-12);
                    }
                    if (daylightsavings) timezone_gmt += 1;

                    String str = String.format(Locale.getDefault(), "%d (GMT %d)", timezone, timezone_gmt);
                    timezoneField.setText(str);

                    // Location values are read from a nested display_location object under main.
                    JSONObject location = weather.getJSONObject("display_location");
                    lat = location.getString("latitude");
                    lng = location.getString("longitude");
                    elev = location.getString("elevation");

                    Log.d(LOG_TAG, "lat = " + lat);
                    Log.d(LOG_TAG, "lng = " + lng);
                    Log.d(LOG_TAG, "elev = " + elev);

                    latitude = Float.parseFloat(lat);
                    longitude180 = Float.parseFloat(lng);
                    elevation = Float.parseFloat(elev);
                    // Converted as in the zip task, so the form keeps showing the 0 to 360 value.
                    longitude360 = convertLongitudeTo360(longitude180);

                    latitudeField.setText(String.valueOf(latitude));
                    longitudeField.setText(String.valueOf(longitude360));
                    elevationField.setText(String.valueOf(elevation));

                    // Time comes from the same nested current_time object as in the zip task.
                    weather =  feed.getJSONObject("moon_phase");
                    weather =  weather.getJSONObject("current_time");
                    String sHour = weather.getString("hour");
                    String sMinute = weather.getString("minute");

                    hour = Integer.parseInt(sHour);
                    minute = Integer.parseInt(sMinute);
                    timeOfDay = hour + (float)minute / 60;

                    showTimeOnView();
                    showDateOnView();
                }
                catch(Exception e){
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
            }
            else{
                Log.e(LOG_TAG, "server info result is null");
            }
        }
    }


    /**
     * Asks the timezone service about the working coordinates and uses only its dst value,
     * updating the daylight flag and checkbox.
     */
    private class getMoreInfoFromServer extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            String basicURL = "https://api.timezonedb.com/?";
            String lat = String.valueOf(latitude);
            String lng = String.valueOf(longitude180);
            String UrlString = basicURL + "lat=" + lat + "&" + "lng=" + lng + "&format=json&key=YOUR_TIMEZONEDB_KEY";

            return readJSONFeed(UrlString);
        }

        @Override
        protected void onPostExecute(String result) {
            String dst;

            if (result != null){
                try{
                    JSONObject feed = new JSONObject(result);

                    // dst is read as an int and compared as text, so only 1 turns daylight saving
                    // on and 0 turns it off.
                    dst = feed.getInt("dst") + "";

                    Log.d(LOG_TAG, "dst = " + dst);

                    daylightsavings = dst.equalsIgnoreCase("1");

                    CheckBox daylightSavingsCB = (CheckBox) findViewById(R.id.daylightSavings);
                    daylightSavingsCB.setChecked(daylightsavings);
                }
                catch(Exception e){
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
            }
            else{
                Log.e(LOG_TAG, "server info result is null");
            }
        }
    }

    /**
     * Unlike the tasks above, this one reads the committed g_ coordinates and writes g_timezone
     * directly, so its result skips the Apply step.
     */
    class getTimezoneInfoFromServer extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            String basicURL = "https://api.timezonedb.com/?";
            String lat = String.valueOf(g_latitude);
            String lng = String.valueOf(g_longitude180);
            String UrlString = basicURL + "lat=" + lat + "&" + "lng=" + lng + "&format=json&key=YOUR_TIMEZONEDB_KEY";

            return readJSONFeed(UrlString);
        }

        @Override
        protected void onPostExecute(String result) {
            String dst;
            String gmtOffset;
            if (result != null){
                try{
                    JSONObject feed = new JSONObject(result);

                    dst = feed.getInt("dst") + "";
                    gmtOffset = feed.getInt("gmtOffset") + "";

                    // Seconds are cut down to whole hours and turned into a longitude 15 degrees
                    // per hour with the sign flipped: -18000 gives -5 and then 75.
                    int result_i = Integer.parseInt(gmtOffset);
                    // 3600 seconds per hour, 15 degrees in longitude per hour
                    result_i /= 3600;
                    result_i *= -15;

                    g_timezone = result_i;
                    // Only the flag is set; this task updates neither the checkbox nor the
                    // timezone text.
                    daylightsavings = dst.equalsIgnoreCase("1");
                }
                catch(Exception e){
                    Log.e(LOG_TAG, e.getLocalizedMessage());
                }
            }
            else{
                Log.e(LOG_TAG, "server info result is null");
            }
        }
    }
}
