/*
 * Stores downloaded routes in two SQLite tables, one waypoint row per point and one route row with
 * summary values. It reads them back either as per-route metadata or as point lists grouped by
 * route id. open() must run before any other method, because it sets the database that all of them
 * use. Rows are removed when the same route id is saved again, or by creation time in
 * deleteRoutes.
 */
package net.torrenia.navi.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.torrenia.navi.beans.Coordinate;
import net.torrenia.navi.beans.RouteMetaData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutesDAO {

	private static final Logger logger = LoggerFactory.getLogger(RoutesDAO.class);
	
	/**
	 * Null until open() is called; every query and statement below uses it.
	 */
	private SQLiteDatabase database;
	private DatabaseStorageHelper dbHelper;
	private Context ctx;
	
	public RoutesDAO(Context c) {
		dbHelper = new DatabaseStorageHelper(c);
		ctx = c;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
		database.close();
	}

	/**
	 * Replaces any stored copy of the route with the given Id and inserts each point of the
	 * "Route" array as a waypoint. A route row is added only when Up, Down and Distance are
	 * present, and the method returns the center of the points' bounding box.
	 */
	public Coordinate saveRoute(JSONObject jsonRoute) throws JSONException {
		String insertSQL = "insert into waypoint (route,lat,lng,creation) values (?,?,?,?)";
		SQLiteStatement stmt = database.compileStatement(insertSQL);
		int id = jsonRoute.getInt("Id");
		// Deleting from both tables first means saving the same Id twice leaves a single copy
		// rather than duplicate waypoints.
		database.execSQL("delete from waypoint where route = " + id);
		database.execSQL("delete from route where route = " + id);
		// These start values lie outside any valid latitude or longitude, so the first point
		// replaces them; with an empty array they stay, and the returned center is (999 + -999) /
		// 2 = 0 on both axes.
		double minlat = 999;
		double maxlat = -999;
		double minlon = 999;
		double maxlon = -999;
		double mediumlon = 0;
		double mediumlat = 0;
		int medianLocation = 0;
		// All rows of one save share this timestamp, so deleteRoutes removes a route's waypoints
		// and its route row together.
		long timeNow = new GregorianCalendar().getTimeInMillis();
		JSONArray route = jsonRoute.getJSONArray("Route");
		try {
			// Index of the middle point: 5 points give 2.5, cast to 2, and 4 points also give 2.
			medianLocation = (int) (route.length() / 2.0);
		} catch (RuntimeException e) {
			// not valid
		}
		for (int i = 0; i < route.length(); i++) {
			JSONObject coord = route.getJSONObject(i);
			double lon = coord.getDouble("lon");
			double lat = coord.getDouble("lat");
			stmt.bindLong(1, id);
			stmt.bindDouble(2, lat);
			stmt.bindDouble(3, lon);
			stmt.bindLong(4, timeNow);
			stmt.executeInsert();
			if (lat < minlat) {
				minlat = lat;
			}
			if (lat > maxlat) {
				maxlat = lat;
			}
			if (lon < minlon) {
				minlon = lon;
			}
			if (lon > maxlon) {
				maxlon = lon;
			}
			if (i == medianLocation) {
				mediumlat = lat;
				mediumlon = lon;
			}
		}
		stmt.close();
		// meta data
		try {
			// If any of these keys is missing, the catch below skips the route row while the
			// waypoints stay stored.
			int up = jsonRoute.getInt("Up");
			int down = jsonRoute.getInt("Down");
			int distance = jsonRoute.getInt("Distance");
			String insertSQLMeta = "insert into route (route,lat,lng,up, down, distance, creation) values (?,?,?,?,?,?,?)";
			SQLiteStatement stmt2 = database.compileStatement(insertSQLMeta);
			stmt2.bindLong(1, id);
			// The route row holds the middle waypoint, not the bounding-box center that is
			// returned.
			stmt2.bindDouble(2, mediumlat);
			stmt2.bindDouble(3, mediumlon);
			stmt2.bindLong(4, up);
			stmt2.bindLong(5, down);
			stmt2.bindLong(6, distance);
			stmt2.bindLong(7, timeNow);
			stmt2.executeInsert();
			stmt2.close();
		} catch (JSONException e) {
			// no metadata - just ignore it
		}
		// For latitudes 10 and 20 and longitudes 5 and 7, this returns (15, 6).
		return new Coordinate((minlat + maxlat) / 2, (minlon + maxlon) / 2);
	}

	public List<RouteMetaData> getAllRoutesMetaData() {
		List<RouteMetaData> routes = new ArrayList<RouteMetaData>();

		String[] allColumns = { "route", "lat", "lng", "up", "down", "distance" };

		Cursor cursor = database.query("route", allColumns, null, null, null,
				null, "route");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RouteMetaData route = new RouteMetaData();
			route.setId(cursor.getLong(0));
			route.setLat(cursor.getDouble(1));
			route.setLon(cursor.getDouble(2));
			route.setUp(cursor.getInt(3));
			route.setDown(cursor.getInt(4));
			route.setDistance(cursor.getInt(5));
			routes.add(route);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return routes;
	}

	
	public List<List<GeoPoint>> getAllRoutes() {
		List<List<GeoPoint>> routes = new ArrayList<List<GeoPoint>>();

		String[] allColumns = { "route", "lat", "lng" };

		// Sorting by route keeps each route's waypoints adjacent, which the grouping loop relies
		// on.
		Cursor cursor = database.query("waypoint", allColumns, null, null, null,
				null, "route");

		int currentRouteId = 0;
		List<GeoPoint> route = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int routeId = cursor.getInt(0);
			// A change of id starts a new list: ids 3, 3, 5 yield one list of two points and one
			// list of one point.
			if (routeId == currentRouteId) {
				route.add(new GeoPoint(cursor.getDouble(1), cursor
						.getDouble(2)));
			} else {
				currentRouteId = routeId;
				route = new ArrayList<GeoPoint>();
				routes.add(route);
				route.add(new GeoPoint(cursor.getDouble(1), cursor
						.getDouble(2)));
			}
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return routes;
	}

	public void deleteRoutes(int olderThanDays) {
		GregorianCalendar cal = new GregorianCalendar();
		// With zero or fewer days the cutoff stays at the current time, so every row created
		// before now is deleted; 7 moves the cutoff back seven days.
		if (olderThanDays > 0) {
			cal.add(Calendar.DATE, -olderThanDays);
		}
		long time = cal.getTimeInMillis();
		database.execSQL("delete from waypoint where creation < " + time);
		database.execSQL("delete from route where creation < " + time);

		logger.debug("DELETING oder than " + time);
	}

}
