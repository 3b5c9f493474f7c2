/*
 * Tests of the SQLite storage behind the DAOs: recordings split into tracks, deletion by age in
 * days, saves that replace an earlier row with the same id, upgrades from older schema versions,
 * path overlay identity, and the bounding-box check. Rows are often inserted straight through
 * DatabaseStorageHelper's writable database, with creation times set relative to now, so the day
 * cut-offs are tested against known ages. RoutesDAO and MarkerDAO are opened before use;
 * RecorderDAO is used without open.
 */
package net.torrenia.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;

import java.util.GregorianCalendar;
import java.util.List;

import net.torrenia.navi.beans.BBox;
import net.torrenia.navi.beans.Coordinate;
import net.torrenia.navi.overlay.RecordingOverlay;
import net.torrenia.navi.overlay.RouteOverlay;
import net.torrenia.navi.overlay.TorreniaPathOverlay;
import net.torrenia.navi.storage.DatabaseStorageHelper;
import net.torrenia.navi.storage.MarkerDAO;
import net.torrenia.navi.storage.RecorderDAO;
import net.torrenia.navi.storage.RoutesDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	static final long HOUR = 3600000L;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Each call goes through the helper, which creates or upgrades the schema before handing out
	 * the database.
	 */
	static SQLiteDatabase database() {
		return new DatabaseStorageHelper(app()).getWritableDatabase();
	}

	/**
	 * Longitude is fixed at 11.0; creation is now minus ageMillis.
	 */
	static void recording(SQLiteDatabase db, double lat, long ageMillis) {
		db.execSQL("insert into recording (lat, lng, creation) values (?, 11.0, ?)", new Object[] { lat, new GregorianCalendar().getTimeInMillis() - ageMillis });
	}

	/** A track ends after a jump of over 2000 m or a pause of over 3 h; older days are left out. */
	@Test
	public void recordingsSplitIntoTracksWithinTheDays() {
		SQLiteDatabase db = database();
		recording(db, 47.0, 72 * HOUR);
		recording(db, 47.0, 5 * HOUR);
		recording(db, 47.001, 5 * HOUR - 60000);
		recording(db, 47.002, HOUR);
		recording(db, 47.03, HOUR - 60000);
		RecorderDAO recorder = new RecorderDAO(app());

		// Within 2 days the 72 h row is dropped. The first two rows, 111 m and 1 min apart, form
		// one track. A gap of about 4 h (over 3 h) starts the 47.002 track, and the 0.028° jump of
		// about 3.1 km (over 2000 m) starts the 47.03 one.
		List<List<GeoPoint>> tracks = recorder.getRecordings(2);
		assertEquals(3, tracks.size());
		assertEquals(2, tracks.get(0).size());
		assertEquals(47002000, tracks.get(1).get(0).getLatitudeE6());
		assertEquals(47030000, tracks.get(2).get(0).getLatitudeE6());
		// With no day limit the 72 h row comes back as a fourth track.
		assertEquals(4, recorder.getRecordings().size());
	}

	/** Each store deletes what is older than the days, and all of it for 0 days. */
	@Test
	public void deleteCutOffs() {
		SQLiteDatabase db = database();
		long now = new GregorianCalendar().getTimeInMillis();
		for (long age : new long[] { 48 * HOUR, 12 * HOUR }) {
			// The age doubles as the route and marker id, so the two rows get different ids.
			Object[] row = { age, 47.0, 11.0, now - age };
			db.execSQL("insert into waypoint (route, lat, lng, creation) values (?, ?, ?, ?)", row);
			db.execSQL("insert into route (route, lat, lng, creation) values (?, ?, ?, ?)", row);
			db.execSQL("insert into marker (id, lat, lng, creation) values (?, ?, ?, ?)", row);
			recording(db, 47.0, age);
		}
		RecorderDAO recorder = new RecorderDAO(app());
		RoutesDAO routes = new RoutesDAO(app());
		routes.open();
		MarkerDAO markers = new MarkerDAO(app());
		markers.open();

		// With 1 day, the 48 h rows go and the 12 h rows stay in every table.
		recorder.deleteRecordings(1);
		routes.deleteRoutes(1);
		markers.deleteMarkers(1);
		for (String table : new String[] { "recording", "waypoint", "route", "marker" }) {
			assertEquals(table, 1, DatabaseUtils.queryNumEntries(database(), table));
		}
		recorder.deleteRecordings(0);
		routes.deleteRoutes(0);
		markers.deleteMarkers(0);
		for (String table : new String[] { "recording", "waypoint", "route", "marker" }) {
			assertEquals(table, 0, DatabaseUtils.queryNumEntries(database(), table));
		}
	}

	/** A route or marker downloaded again replaces the old one; a route without its data keeps its waypoints. */
	@Test
	public void savingReplacesTheSameIdAndReturnsTheCentre() throws Exception {
		RoutesDAO routes = new RoutesDAO(app());
		routes.open();
		routes.saveRoute(new JSONObject("{Id: 1, Up: 1, Down: 1, Distance: 1, Route: [{lat: 46.0, lon: 11.0}, {lat: 46.5, lon: 11.2}]}"));
		// The centre is the middle of the bounding box: latitude (46.0 + 47.0) / 2 = 46.5 and
		// longitude (11.0 + 11.4) / 2 = 11.2.
		Coordinate centre = routes.saveRoute(new JSONObject("{Id: 1, Up: 900, Down: 800, Distance: 9,"
				+ " Route: [{lat: 46.0, lon: 11.0}, {lat: 47.0, lon: 11.1}, {lat: 46.2, lon: 11.4}]}"));
		routes.saveRoute(new JSONObject("{Id: 2, Route: [{lat: 45.0, lon: 10.0}, {lat: 45.1, lon: 10.1}]}"));

		assertEquals(46.5, centre.getLatitude(), 1e-9);
		assertEquals(11.2, centre.getLongitude(), 1e-9);
		// Route 1 now has the three new waypoints instead of the two old ones, and route 2 has its
		// two.
		assertEquals(List.of(3, 2), routes.getAllRoutes().stream().map(List::size).toList());
		// Route 2 has no Up, Down or Distance, so it gets waypoints but no metadata row.
		assertEquals(1, routes.getAllRoutesMetaData().size());
		assertEquals(900, routes.getAllRoutesMetaData().get(0).getUp());
		// the middle waypoint marks the route
		assertEquals(47.0, routes.getAllRoutesMetaData().get(0).getLat(), 1e-9);
		routes.close();

		MarkerDAO markers = new MarkerDAO(app());
		markers.open();
		markers.saveMarker(new JSONObject("{Id: 5, Name: 'Alt', Lat: 47.0, Lon: 11.0}"));
		// Same Id 5, so the second save replaces the first instead of adding a row.
		markers.saveMarker(new JSONObject("{Id: 5, Name: 'Neu', Lat: 47.1, Lon: 11.1}"));
		assertEquals(1, markers.getAllMarkers().size());
		assertEquals("Neu", markers.getAllMarkers().get(0).getName());
		markers.close();
	}

	/** Stores of versions 1 to 3 keep their rows and gain the tables they lack. */
	@Test
	public void upgradeFromVersionsOneToThreeKeepsTheRows() throws Exception {
		for (int version : new int[] { 1, 2, 3 }) {
			// Each pass deletes the database and builds the old schema again by hand, then sets
			// the old version so the DAOs trigger the upgrade.
			app().deleteDatabase("MAP_ROUTES");
			SQLiteDatabase old = app().openOrCreateDatabase("MAP_ROUTES", 0, null);
			old.execSQL("CREATE TABLE recording (lat double NOT NULL,lng double NOT NULL,creation integer)");
			old.execSQL("CREATE TABLE waypoint (route int NOT NULL,lat double NOT NULL,lng double NOT NULL,elevation double, creation integer)");
			old.execSQL("insert into recording values (47.0, 11.0, ?)", new Object[] { new GregorianCalendar().getTimeInMillis() });
			old.execSQL("insert into waypoint (route, lat, lng) values (3, 46.0, 10.0)");
			if (version == 3) {
				old.execSQL("CREATE TABLE route (route int NOT NULL,lat double NOT NULL,lng double NOT NULL, up int, down int, distance int,creation integer)");
				old.execSQL("insert into route (route, lat, lng, up) values (3, 46.0, 10.0, 700)");
			}
			old.setVersion(version);
			old.close();

			assertEquals(1, new RecorderDAO(app()).getRecordings().size());
			RoutesDAO routes = new RoutesDAO(app());
			routes.open();
			assertEquals(1, routes.getAllRoutes().size());
			// Only version 3 had a route table with a row; for versions 1 and 2 the table is
			// created empty.
			assertEquals(version == 3 ? 1 : 0, routes.getAllRoutesMetaData().size());
			MarkerDAO markers = new MarkerDAO(app());
			markers.open();
			// No old version has a marker table, so a successful save shows that the upgrade
			// created it.
			markers.saveMarker(new JSONObject("{Id: 5, Name: 'Neu', Lat: 47.1, Lon: 11.1}"));
			assertEquals(1, markers.getAllMarkers().size());
		}
	}

	/**
	 * Builds a RecordingOverlay or a RouteOverlay with one point per latitude, all at longitude
	 * 11.0.
	 */
	static TorreniaPathOverlay path(boolean recording, double... lats) {
		TorreniaPathOverlay path = recording ? new RecordingOverlay(app()) : new RouteOverlay(app());
		for (double lat : lats) {
			path.addPoint(new GeoPoint(lat, 11.0));
		}
		return path;
	}

	/** A path is known by its first, middle (from five points) and last point, whatever its kind. */
	@Test
	public void pathIdentity() {
		// A single point's id is the Point of its E6 latitude and longitude.
		assertEquals(new Point(47000000, 11000000).toString(), path(false, 47.0).getId());
		// With three points only the first and last count, so a different middle gives the same
		// id.
		assertEquals(path(false, 47.0, 47.5, 48.0).getId(), path(false, 47.0, 47.7, 48.0).getId());
		// Of seven points the first, the fourth (index 3) and the last count. Both paths share 1,
		// 4 and 7, so they are equal even though one is a recording and the other a route.
		assertEquals(path(false, 1, 2, 3, 4, 5, 6, 7), path(true, 1, 9, 9, 4, 9, 9, 7));
		// A different fourth point alone makes them unequal.
		assertNotEquals(path(false, 1, 2, 3, 4, 5, 6, 7), path(false, 1, 2, 3, 8, 5, 6, 7));
		assertNotEquals(path(false, 47.0, 48.0), path(false, 47.0, 48.5));
	}

	@Test
	public void boxCheck() {
		BBox grenada = new BBox(11.93, -61.81, 12.75, -61.30);
		Location inside = new Location("gps");
		inside.setLatitude(12.04143266);
		inside.setLongitude(-61.73019619);
		Location outside = new Location("gps");
		outside.setLatitude(13.1);
		outside.setLongitude(-61.2);

		// The inside point lies between both latitudes and both longitudes; the outside one is
		// north of 12.75 and east of -61.30.
		assertTrue(grenada.isCoordinateInBox(inside));
		assertFalse(grenada.isCoordinateInBox(outside));
	}
}
