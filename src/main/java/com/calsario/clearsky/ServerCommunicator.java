package com.calsario.clearsky;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Looks up the weather (OpenWeatherMap), the time zone (TimezoneDB) and, where none is given, the
 * elevation (Google's elevation service) of a place in the background, then hands them to the
 * callback on the main thread. A failed lookup is logged and calls nothing back. The system
 * property clearsky.server, such as http://localhost:8090, replaces the scheme and host of all
 * three services.
 */
public class ServerCommunicator {
	private final String LOG_TAG = getClass().getSimpleName();
	private final ServerCommunicatorCallback callback;

	public static class Info {
		public double latitude, longitude180, longitude360, elevation, time_of_day, temperature, humidity;
		public int timezone, hour, minute;
		public boolean daylightsavings;
	}

	public ServerCommunicator(ServerCommunicatorCallback callback) {
		this.callback = callback;
	}

	public void getInfoFromCoords(float longitude180, float latitude, float elevation) {
		new Lookup(null, latitude, longitude180, elevation).execute();
	}

	public void getInfoFromCoords(float longitude180, float latitude) {
		new Lookup(null, latitude, longitude180, Float.NaN).execute();
	}

	public void getInfoFromZipcode(String zipcode) {
		new Lookup(zipcode, 0, 0, Float.NaN).execute();
	}

	/**
	 * gmtOffset is seconds east of UTC with daylight saving included. The result is the standard
	 * time meridian in degrees west, 0..359: UTC-7 gives 105, UTC+1 gives 345 and UTC gives 0.
	 */
	static int timezoneMeridian(int gmtOffset, boolean dst) {
		int hours = (gmtOffset - (dst ? 3600 : 0)) / 3600;
		return hours > 0 ? 360 - hours * 15 : -hours * 15;
	}

	private class Lookup extends AsyncTask<Void, Void, Info> {
		private final String zipcode;
		private final float latitude, longitude180, elevation;

		// A null zipcode looks the place up by its coordinates; a NaN elevation is looked up too.
		Lookup(String zipcode, float latitude, float longitude180, float elevation) {
			this.zipcode = zipcode;
			this.latitude = latitude;
			this.longitude180 = longitude180;
			this.elevation = elevation;
		}

		@Override
		protected Info doInBackground(Void... unused) {
			try {
				Info info = new Info();
				String place = (zipcode != null) ? "zip=" + zipcode : "lat=" + latitude + "&lon=" + longitude180;
				JSONObject weather = readJSONFeed("https://api.openweathermap.org/data/2.5/weather?" + place + "&APPID=YOUR_OPENWEATHERMAP_APP_ID");
				info.latitude = (zipcode != null) ? weather.getJSONObject("coord").getDouble("lat") : latitude;
				info.longitude180 = (zipcode != null) ? weather.getJSONObject("coord").getDouble("lon") : longitude180;
				info.longitude360 = info.longitude180 < 0 ? -info.longitude180 : 360 - info.longitude180;
				info.temperature = weather.getJSONObject("main").getDouble("temp") - 273.15;
				info.humidity = weather.getJSONObject("main").getDouble("humidity");

				JSONObject zone = readJSONFeed("https://api.timezonedb.com/?lat=" + info.latitude + "&lng=" + info.longitude180 + "&format=json&key=YOUR_TIMEZONEDB_KEY");
				info.daylightsavings = zone.getInt("dst") == 1;
				info.timezone = timezoneMeridian(zone.getInt("gmtOffset"), info.daylightsavings);
				long timestamp = zone.getLong("timestamp");
				info.hour = (int) Math.floorMod(timestamp / 3600, 24L);
				info.minute = (int) Math.floorMod(timestamp / 60, 60L);
				info.time_of_day = info.hour + info.minute / 60.0;

				if (Float.isNaN(elevation)) {
					JSONObject height = readJSONFeed("https://maps.googleapis.com/maps/api/elevation/json?locations=" + info.latitude + "," + info.longitude180 + "&key=YOUR_GOOGLE_MAPS_API_KEY");
					info.elevation = height.getJSONArray("results").getJSONObject(0).getDouble("elevation");
				} else {
					info.elevation = elevation;
				}
				return info;
			} catch (Exception e) {
				Log.e(LOG_TAG, "lookup failed: " + e.getLocalizedMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Info info) {
			if (info != null) {
				callback.onInfoObtained(info);
			}
		}
	}

	// Throws on no reply or an error status; the query, which carries the service key, is kept out of the message.
	private JSONObject readJSONFeed(String urlString) throws Exception {
		String server = System.getProperty("clearsky.server");
		if (server != null && !server.isEmpty()) {
			urlString = urlString.replaceFirst("^https://[^/]+", server);
		}
		String loggedUrl = urlString.split("\\?")[0];
		HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("status " + connection.getResponseCode() + " from " + loggedUrl);
		}
		StringBuilder stringBuilder = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		}
		return new JSONObject(stringBuilder.toString());
	}
}
