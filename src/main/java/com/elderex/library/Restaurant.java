/*
 * Holds one restaurant's listing data (identity, map position, distance, rating, price, contact
 * text, flags, reviews and promotions) and carries it between Android components as a Parcel. It
 * is filled from a Place, from a JSON result through jsonToRestaurant, or by reading a Parcel.
 * writeToParcel and readFromParcel must keep the same field order, because a Parcel is read back
 * by position. Reviews, CommonalityList, Promotions, GoogleId and the marker are not written, so a
 * restored copy has them null.
 */
package com.elderex.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Restaurant implements Parcelable, Promotion.IPromotions {

    private String id = "";
    private String icon = "";
    private String name = "";
    private String vicinity = "";
    private String description = "";
    private String promotion = "";
    public String ResturantImageUrl = "http://images.example/uploads/restaurant-front.jpg";
    public List<String> CuisineTags = new ArrayList<String>();
    public int Rating = 0;
    /**
     * Defaults to 2, and the Place constructor sets it to 2 again, so neither constructor here
     * produces another price level.
     */
    public int Price = 2;
    public int Comminalities;

    public int NewCommonalities;
    public boolean IsElderexResturant;
    public boolean HasPromotion;
    public int ElderexCount;
    public String PhoneNumber = "01632 960000";
    public String OpeningTimes = "9:00 am \ufffd 11:00 pm";
    public List<Review> Reviews;
    public boolean InFridge;

    public List<Commonality> CommonalityList;

    // Other
    private Double latitude;
    private Double longitude;
    /**
     * Runtime-only map handle: it is never parceled, and readFromParcel clears it to null.
     */
    private Marker marker;
    private double distance;

    public String GoogleId;

    public boolean Neebbled;
    public List<com.elderex.library.Promotion> Promotions;

    /**
     * Used by jsonToRestaurant; fields keep their declared defaults, so latitude and longitude
     * stay null until they are set.
     */
    public Restaurant() {

        
    }

    /**
     * Used by CREATOR; works only while readFromParcel reads fields in exactly the order
     * writeToParcel wrote them.
     */
    public Restaurant(Parcel parcel) {
    	readFromParcel(parcel);
    }

    /**
     * Required by Parcelable so that Android can rebuild Restaurant objects, and arrays of them,
     * from a Parcel.
     */
    public static final Parcelable.Creator<Restaurant> CREATOR = new Parcelable.Creator<Restaurant>() {
        public Restaurant createFromParcel(Parcel in) {
            return new Restaurant(in);
        }

        public Restaurant[] newArray(int size) {
            return new Restaurant[size];
        }
    };

    /**
     * Phone and opening times become empty strings instead of the placeholder defaults. Reviews
     * takes the Place's list reference itself. The Place id goes into GoogleId while id stays "".
     */
    public Restaurant(Place place) {
    	
    	icon = place.getIcon();
        name = place.getName();
        vicinity = place.getVicinity();
        latitude = place.getLatitude();
        longitude = place.getLongitude();
        distance = place.getDistance();
    	Rating = place.score;
    	HasPromotion = place.hasPromotions();
    	GoogleId = place.getId();
    	PhoneNumber = "";
        OpeningTimes = "";
    	Price = 2;
    	Reviews = place.reviews;
    	IsElderexResturant = place.isElderexRestaurant();
    	
    	
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    /**
     * Expects geometry.location.lat/lng plus icon, name, vicinity and id. A missing key raises
     * JSONException, which is logged and makes the result null, so callers must check for null.
     * lat and lng must arrive as Double for the casts to succeed.
     */
    static Restaurant jsonToRestaurant(JSONObject json) {
        Restaurant c = null;
        try {
            c = new Restaurant();

            JSONObject geometry = (JSONObject) json.get("geometry");
            JSONObject location = (JSONObject) geometry.get("location");
            c.setLatitude((Double) location.get("lat"));
            c.setLongitude((Double) location.get("lng"));
            c.setIcon(json.getString("icon"));
            c.setName(json.getString("name"));
            c.setVicinity(json.getString("vicinity"));
            c.setId(json.getString("id"));

            c.setIcon(json.getString("icon"));

            
        } catch (JSONException ex) {
            Logger.getLogger(Restaurant.class.getName()).log(Level.SEVERE, null, ex);
            c = null;
        }
        return c;
    }

    @Override
    public String toString() {
        return "Place{" + "id=" + id + ", icon=" + icon + ", name=" + name + ", latitude=" + latitude + ", longitude=" + longitude + '}';
    }

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPromotion() {
		return promotion;
	}

	public void setPromotion(String promotion) {
		this.promotion = promotion;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Returns 0 because no file descriptors are written into the Parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// This write sequence is the wire format that readFromParcel mirrors. latitude and
		// longitude are unboxed by writeDouble, so both must be set before parceling.
		dest.writeString(id);
    	dest.writeString(icon);
    	dest.writeString(name);
    	dest.writeString(vicinity);
    	dest.writeDouble(latitude);
    	dest.writeDouble(longitude);
    	dest.writeString(description);
  
    	dest.writeString(promotion);
    	dest.writeDouble(distance);
    	
    	dest.writeString(ResturantImageUrl);
    	// Paired with createStringArrayList on the read side, which builds a new ArrayList.
    	dest.writeStringList(CuisineTags);
    	dest.writeInt(Rating);
    	dest.writeInt(Price);
    	
    	dest.writeInt(Comminalities);
    	dest.writeInt(NewCommonalities);
    	
    	// Each boolean is stored as one byte, 1 or 0; the reader treats any nonzero byte as true.
    	dest.writeByte((byte) (IsElderexResturant ? 1 : 0));
    	dest.writeByte((byte) (HasPromotion ? 1 : 0));
    	dest.writeInt(ElderexCount);
    	dest.writeString(PhoneNumber);
    	
    	dest.writeString(OpeningTimes);
    	dest.writeByte((byte) (Neebbled ? 1 : 0));
    	dest.writeByte((byte) (InFridge ? 1 : 0));

	}
	
	  // Using the `in` variable, we can retrieve the values that
	  // we originally wrote into the `Parcel`.  This raises a subtle
	  // point: The order in which you write things into the `Parcel`
	  // matters!  When you read from a `Parcel`, you must do so in
	  // the order that you wrote to it.
	  private void readFromParcel(Parcel in) {
		  id = in.readString();
		  icon = in.readString();
		  name = in.readString();
		  vicinity = in.readString();
		  latitude = in.readDouble();
		  longitude = in.readDouble();
		  // The marker is not in the Parcel, so it is reset rather than read.
		  marker = null;
		  description = in.readString();
		  promotion = in.readString();
		  distance = in.readDouble();
		  
		  ResturantImageUrl = in.readString();
		  CuisineTags = in.createStringArrayList();
		  Rating = in.readInt();
		  Price = in.readInt();
	    	
		  Comminalities = in.readInt();
		  NewCommonalities = in.readInt();
			IsElderexResturant = in.readByte() != 0;
		    	HasPromotion = in.readByte() != 0;
		    	ElderexCount = in.readInt();
		    	PhoneNumber = in.readString();
		    	OpeningTimes = in.readString();
		    	
		    	Neebbled = in.readByte() != 0;
		    	InFridge = in.readByte() != 0;
		  
	  }

	/**
	 * Returns the public field itself; no constructor or parcel read fills it, so it is null
	 * unless assigned from outside.
	 */
	@Override
	public List<Promotion> getPromotions() {
		return Promotions;
	}
}
