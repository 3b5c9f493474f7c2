/*
 * Holds a latitude/longitude rectangle given by two corner coordinates and tests whether a
 * location lies strictly inside it.
 */
package net.torrenia.navi.beans;

import android.location.Location;

public class BBox {

private Coordinate from;
private Coordinate to;

public BBox(Coordinate from, Coordinate to) {
	super();
	this.from = from;
	this.to = to;
}

public BBox(double latFrom, double lonFrom, double latTo, double lonTo) {
	super();
	this.from = new Coordinate(latFrom, lonFrom);
	this.to = new Coordinate(latTo, lonTo);
}

/**
 * Strict comparisons put points exactly on an edge outside the box. from must be the south-west
 * corner, because if from lies north or east of to, no point can match. A box that crosses the
 * 180° meridian cannot be expressed.
 */
public boolean isCoordinateInBox(Location c){
	
	return c.getLatitude() > from.getLatitude() && 
		   c.getLatitude() < to.getLatitude() &&
		   c.getLongitude() > from.getLongitude() &&
		   c.getLongitude() < to.getLongitude(); 
}

public Coordinate getFrom() {
	return from;
}

public void setFrom(Coordinate from) {
	this.from = from;
}

public Coordinate getTo() {
	return to;
}

public void setTo(Coordinate to) {
	this.to = to;
}

public static void main(String[] args) {
	
	Location c = new Location("gps");
	c.setLatitude(12.04143266d);
	c.setLongitude(-61.73019619d);
	
	
	BBox me = new BBox(-61.81d, 11.93d, -61.30d, 12.75d);
	
	System.out.println(me.isCoordinateInBox(c));
	
}


}
