/*
 * Holds a route's summary: a Long id, and boxed Double lat and lon that stay null until set. Up,
 * down and distance are ints that start at 0.
 */
package net.torrenia.navi.beans;

public class RouteMetaData {

private Long id;
private Double lat;
private Double lon;
private int up;
private int down;
private int distance;

public Long getId() {
	return id;
}

public void setId(Long id) {
	this.id = id;
}

public Double getLat() {
	return lat;
}

public void setLat(Double lat) {
	this.lat = lat;
}

public Double getLon() {
	return lon;
}

public void setLon(Double lon) {
	this.lon = lon;
}

public int getUp() {
	return up;
}

public void setUp(int up) {
	this.up = up;
}

public int getDown() {
	return down;
}

public void setDown(int down) {
	this.down = down;
}

public int getDistance() {
	return distance;
}

public void setDistance(int distance) {
	this.distance = distance;
}

}
