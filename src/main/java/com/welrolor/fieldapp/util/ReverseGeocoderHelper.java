/*
 * Looks up a street address for a location by sending its coordinates to a geocoding web service
 * in a background AsyncTask, fills an android.location.Address from the JSON reply and passes it
 * to the caller's Callback on the main thread. Any error during the request or parsing yields null
 * instead. A static running flag, set before the task starts and cleared just before the callback,
 * makes lookup ignore new calls while one is in flight.
 */
package com.welrolor.fieldapp.util;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReverseGeocoderHelper {

	private static final AndroidHttpClient ANDROID_HTTP_CLIENT = AndroidHttpClient.newInstance(GeocoderHelper.class.getName());
	private static boolean running = false;

	public static void lookup (final Context context, final Location location, final Callback callback) {

		// An ignored call never reaches its callback, so the caller gets no answer for it.
		if(running) {
			return;
		}

		AsyncTask<Void,Void,Address> task = new AsyncTask<Void,Void,Address>() {

			@Override
			protected void onPreExecute() {
				running = true;
			}
			@Override
			protected Address doInBackground(Void... params) {

				// Coordinates are joined as doubles, e.g. 48.85,2.35, and language=fr asks for
				// French names.
				String geocodeUri ="http://maps.googleapis.com/maps/api/geocode/json?latlng="+ location.getLatitude() + "," + location.getLongitude() + "&sensor=false&language=fr";
				try
				{
					Address returnedAddress = new Address(null);

					HttpGet httpGet = new HttpGet(geocodeUri);

					JSONObject response = new JSONObject(ANDROID_HTTP_CLIENT.execute(httpGet, new BasicResponseHandler()));
					JSONArray results = (JSONArray) response.get("results");

					// Every result is scanned and each matching type overwrites its field, so a
					// field keeps the value from the last result that carries that type.
					for(int i = 0; i<results.length(); i++)
					{
						JSONObject result =  results.getJSONObject(i);

						if(result.has("address_components")) {
							JSONArray addressComponents = result.getJSONArray("address_components");

							for(int j = 0; j<addressComponents.length(); j++) {

								JSONObject component =  addressComponents.getJSONObject(j);

								String name = component.getString("long_name");
								String shortName = component.getString("short_name");

								JSONArray types = component.getJSONArray("types");

								for(int k = 0; k<types.length(); k++) {

									if("street_number".equals(types.getString(k))) {
										returnedAddress.setSubThoroughfare(name);
									}

									if("route".equals(types.getString(k))) {
										returnedAddress.setThoroughfare(name);
									}

									if("locality".equals(types.getString(k))) {
										returnedAddress.setLocality(name);
									}

									if("administrative_area_level_1".equals(types.getString(k))) {
										returnedAddress.setAdminArea(name);
									}

									if("country".equals(types.getString(k))) {
										returnedAddress.setCountryName(name);
										returnedAddress.setCountryCode(shortName);
									}

									if("postal_code".equals(types.getString(k))) {
										returnedAddress.setPostalCode(name);
									}
								}
							}
						}
					}

					// With an empty results array this is an Address with no fields set, not null.
					return returnedAddress;

				}
				catch (Exception e) {
					e.printStackTrace();
				} 
				return null;
			}

			@Override
			protected void onPostExecute(Address address) {
				running = false;
				callback.geocodedAddressIs(address);
			}
		};

		task.execute();

	}

	public interface Callback {
		public void geocodedAddressIs(Address address);
	}


}
