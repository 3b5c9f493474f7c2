/*
 * Holds one marker's id, name, latitude and longitude. The id is an Integer, so it stays null
 * until set, while both coordinates default to 0.
 */
package net.torrenia.navi.beans;

public class Marker {

private Integer id;
private String name;
private double latitude;
private double longitude;

public Integer getId() {
	return id;
}

public void setId(Integer id) {
	this.id = id;
}

public String getName() {
	return name;
}

public void setName(String name) {
	this.name = name;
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
