/*
 * Mutable latitude/longitude pair in decimal degrees that can be built from an Android Location,
 * an osmdroid GeoPoint or raw values.
 */
package net.torrenia.navi.beans;

import android.location.Location;

import org.osmdroid.util.GeoPoint;

public class Coordinate {

private double latitude;
private double longitude;

/**
 * Leaves both values at their default of 0.0.
 */
public Coordinate(){
	
}

public Coordinate(Location l){
	latitude = l.getLatitude();
	longitude = l.getLongitude();
}

public Coordinate(GeoPoint p){
	// GeoPoint stores microdegrees as ints, so dividing by 1E6 gives degrees: 48123456 becomes
	// 48.123456.
	latitude = p.getLatitudeE6()/1E6;
	longitude = p.getLongitudeE6()/1E6;
}

public Coordinate(double latitude, double longitude) {
	super();
	this.latitude = latitude;
	this.longitude = longitude;
}

public double getLatitude() {
	return latitude;
}

public void setLatitude(double latitude) {
	this.latitude = latitude;
}

public double getLongitude() {
	return longitude;
}

public void setLongitude(double longitude) {
	this.longitude = longitude;
}

}
