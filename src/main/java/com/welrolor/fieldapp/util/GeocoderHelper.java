package com.welrolor.fieldapp.util;

import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Forward twin of ReverseGeocoderHelper: turns an address into a Location through the geocoding
 * web service and calls back on the main thread.
 */
public class GeocoderHelper {

	private static final AndroidHttpClient ANDROID_HTTP_CLIENT = AndroidHttpClient.newInstance(GeocoderHelper.class.getName());
	private static boolean running = false;

	public static void geocode(final String address, final Callback callback) {

		// Only one lookup runs at a time, as in ReverseGeocoderHelper.
		if(running) {
			return;
		}

		AsyncTask<Void,Void,Location> task = new AsyncTask<Void,Void,Location>() {

			@Override
			protected void onPreExecute() {
				running = true;
			}

			@Override
			protected Location doInBackground(Void... params) {
				try {
					String geocodeUri = "http://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(address, "UTF-8") + "&sensor=false";
					JSONObject response = new JSONObject(ANDROID_HTTP_CLIENT.execute(new HttpGet(geocodeUri), new BasicResponseHandler()));
					JSONArray results = response.getJSONArray("results");

					// The first result is the best match.
					if(results.length() > 0) {
						JSONObject point = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
						Location location = new Location("geocoder");
						location.setLatitude(point.getDouble("lat"));
						location.setLongitude(point.getDouble("lng"));
						return location;
					}
				}
				catch (Exception e) {
					// Any network or JSON failure means nothing was found.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Location location) {
				running = false;
				// The callers place a marker at once, so only a found location is handed on.
				if(location != null) {
					callback.geocodedLocationIs(location);
				}
			}
		};

		task.execute();
	}

	/**
	 * Called on the main thread with the location found.
	 */
	public interface Callback {
		public void geocodedLocationIs(Location location);
	}
}
