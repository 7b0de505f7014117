/*
 * Builds request URLs and runs blocking HTTP GETs to find restaurants near a point. findPlaces can
 * first turn a chosen location name into coordinates through the place-details endpoint, using the
 * id stored in SearchActivity.recentIds. It then queries the finder endpoint built by makeUrl and
 * converts each element of the returned JSON array into a Place. Network and parse failures are
 * printed or logged instead of thrown, so callers see an empty response, unchanged coordinates or
 * a null list.
 */
package com.elderex.library;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantFinder {

    /**
     * Appended to the place-details requests; can be replaced after construction through
     * setApiKey.
     */
    private String API_KEY;
    public static String FINDER_ENDPOINT = "http://api.finder.example";
    public static String PLACES_ENDPOINT = "https://maps.googleapis.com";

    public static String GenerateJSONString(double lat, double lng, double radius, String s) {
        return "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=" + lat + "," + lng + "&radius=" + radius + "&sensor=true&types=restuarant&key=YOUR_API_KEY";
    }

    /**
     * The reference is concatenated without URL encoding, so it must already be URL-safe.
     */
    public String GenerateGoogleImageJSONString(String id) {
        return "https://maps.googleapis.com/maps/api/place/details/json?reference=" + id + "&sensor=true&key=" + API_KEY;
    }

    public RestaurantFinder(String apikey) {
        this.API_KEY = apikey;
    }

    public void setApiKey(String apikey) {
        this.API_KEY = apikey;
    }
    
    /**
     * Only builds the details URL; no request is made here.
     */
    public String returnPhoto(String ref){
    	return GenerateGoogleImageJSONString(ref);
    }

    /**
     * Performs network I/O on the calling thread, so it must not run on the Android main thread.
     * It returns null when the finder response does not parse as a JSON array. Elements that fail
     * to convert are skipped, so the list can be shorter than the array.
     */
    public ArrayList<Place> findPlaces(double latitude, double longitude, String searchstring, String cuisine, String price, String time, String location) {

    	// Resolve a previously selected location to coordinates via its place id
    	if(!"".equals(location) && !"NONE".equals(location)){
    		   StringBuilder urlString = new StringBuilder();
    	       urlString.append(PLACES_ENDPOINT + "/maps/api/place/details/json?key=" + API_KEY);
    	    	try {
    	    		urlString.append("&placeid=");
    				urlString.append(com.elderex.android.SearchActivity.recentIds.get(location));
    				System.out.println("FINDER " +  location + " " + com.elderex.android.SearchActivity.recentIds.get(location) + " " + com.elderex.android.SearchActivity.recentIds.size());
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    				
    				// The details lookup runs only when the location maps to an id; otherwise the
    				// caller's coordinates are used unchanged.
    				if(com.elderex.android.SearchActivity.recentIds.get(location) != null){
	    				String resp = getUrlContents(urlString.toString());
	    		        
	    		        try {
	    					JSONObject json = new JSONObject(resp);
	    					JSONObject result = json.getJSONObject("result");
	    					JSONObject geometry = result.getJSONObject("geometry");
	    					JSONObject loc = geometry.getJSONObject("location");
								// If "lat" parses but "lng" is missing, only latitude has been
								// replaced when the exception is logged.
								latitude = loc.getDouble("lat");
								longitude = loc.getDouble("lng");
	    				} catch (JSONException ex) {
	    		            Logger.getLogger(RestaurantFinder.class.getName()).log(Level.SEVERE, null, ex);
	    				}	    				
    				}
    	}
    	

        String urls = makeUrl(latitude, longitude, searchstring, cuisine, price, time);

        ArrayList<Place> list = null;
        try {

            String json = getJSON(urls);
            // An empty body from a failed fetch throws JSONException here, which leaves list null.
            JSONArray jArray = new JSONArray(json);
            list = new ArrayList<Place>();

            for (int i = 0; i < jArray.length(); i++) {
            	try {
            		// A per-element catch so that one bad entry does not discard the rest of the
            		// results.
            		list.add(Place.jsonToPlace((JSONObject) jArray.get(i)));
            	} catch (Exception e) {
					e.printStackTrace();
				}
            }

        } catch (JSONException ex) {
            Logger.getLogger(RestaurantFinder.class.getName()).log(Level.SEVERE, null, ex);
        }

        return list;
    }

    /**
     * Uses a fixed range of 2000. For example, lat 51.5, lon -0.12, keyword "thai food", cuisine
     * "Any+Cuisine", price "2", time "now" gives
     * lat=51.5&lon=-0.12&range=2000&keyword=thai+food&price=2&time=now. A null argument throws
     * inside the try, is printed, and the URL is returned cut off at that point.
     */
    private String makeUrl(double latitude, double longitude, String keyword, String cuisine, String price, String time) {
        StringBuilder urlString = new StringBuilder();
        urlString.append(FINDER_ENDPOINT + "/find_restaurants.php?");

        try {
            urlString.append("lat=");
            urlString.append(Double.toString(latitude));
            urlString.append("&lon=");
            urlString.append(Double.toString(longitude));
            urlString.append("&range=2000");
            
            urlString.append("&keyword=");
            urlString.append(URLEncoder.encode(keyword, "UTF-8"));

            // Skips the filter for an empty cuisine or the literal "Any+Cuisine", which is
            // compared in its already plus-joined form.
            if (!cuisine.equals("Any+Cuisine") && !cuisine.isEmpty()) {
                urlString.append("&cuisine=");
                urlString.append(URLEncoder.encode(cuisine, "UTF-8"));
            }
            
            //Other Params

            urlString.append("&price=");
            urlString.append(URLEncoder.encode(price, "UTF-8"));

            urlString.append("&time=");
            urlString.append(URLEncoder.encode(time, "UTF-8"));
            
            System.out.println("FINDER " + urlString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return urlString.toString();
    }

    /**
     * Protected so that a subclass can replace where the JSON comes from.
     */
    protected String getJSON(String url) {
        return getUrlContents(url);
    }

    /**
     * Reads the whole body line by line, adding "\n" after each line. Any exception returns
     * whatever was read so far, often an empty string.
     */
    private String getUrlContents(String theUrl) {
        StringBuilder content = new StringBuilder();

        try {
            URL url = new URL(theUrl);
            URLConnection urlConnection = url.openConnection();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8)) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    content.append(line + "\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content.toString();
    }
}
