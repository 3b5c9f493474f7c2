package net.torrenia.navi.messaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One look at the map: its centre and zoom, stamped with the time the click is made.
 */
public class Click {

	private double lat;
	private double lon;
	private int zoom;
	private long timestamp = System.currentTimeMillis();

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public byte[] getPayload() {
		JSONObject json = new JSONObject();
		try {
			json.put("lat", lat);
			json.put("lon", lon);
			json.put("zoom", zoom);
			json.put("timestamp", timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString().getBytes();
	}
}
