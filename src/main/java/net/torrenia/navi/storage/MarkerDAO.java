/*
 * Reads, writes and prunes rows of the marker table. Callers must call open before any other
 * method, since database is only assigned there, and close afterwards. Markers arrive as JSON
 * objects, are stored with the current time, and are read back as Marker beans.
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
import net.torrenia.navi.beans.Marker;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarkerDAO {

	private DatabaseStorageHelper dbHelper;
	private SQLiteDatabase database;

	private static final Logger logger = LoggerFactory.getLogger(MarkerDAO.class);

	@SuppressWarnings("unused")
	private Context ctx;

	public MarkerDAO(Context context) {
		dbHelper = new DatabaseStorageHelper(context);
		this.ctx = context;
	}

	/**
	 * Must run before saveMarker, getAllMarkers or deleteMarkers; until then database is null.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
		database.close();
	}

	/**
	 * Saving replaces any marker with the same Id. A missing Id, Lon, Lat or Name throws before
	 * anything is deleted.
	 */
	public Coordinate saveMarker(JSONObject jsonRoute) throws JSONException {
		String insertSQL = "insert into marker (id,name,lat,lng,creation) values (?,?,?,?,?)";
		SQLiteStatement stmt = database.compileStatement(insertSQL);

		int id = jsonRoute.getInt("Id");

		double lon = 0.0;
		double lat = 0.0;

		try {
			// Creation is stamped at save time, so deleteMarkers measures a marker's age from its
			// last save, not from any time in the JSON.
			long timeNow = new GregorianCalendar().getTimeInMillis();
			lon = jsonRoute.getDouble("Lon");
			lat = jsonRoute.getDouble("Lat");
			String name = jsonRoute.getString("Name");

			// Delete old marker with same ID.
			database.execSQL("delete from marker where id = " + id);
			// Id is read from the JSON again and matches the id used in the delete above.
			stmt.bindLong(1, jsonRoute.getInt("Id"));
			stmt.bindString(2, name);
			stmt.bindDouble(3, lat);
			stmt.bindDouble(4, lon);
			stmt.bindLong(5, timeNow);
			stmt.executeInsert();

		} finally {
			stmt.close();
		}

		// The returned coordinate is built from the parsed values, latitude first.
		return new Coordinate(lat, lon);
	}

	public List<Marker> getAllMarkers() {
		List<Marker> markers = new ArrayList<Marker>();

		// The cursor indexes below follow this array's order: 0 name, 1 lat, 2 lng, 3 id.
		String[] allColumns = { "name", "lat", "lng", "id" };
		Cursor cursor = database.query("marker", allColumns, null, null, null,
				null, null);
		// On an empty table moveToFirst finds no row and isAfterLast is true, so an empty list is
		// returned.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			Marker marker = new Marker();
			marker.setName(cursor.getString(0));
			marker.setLatitude(cursor.getDouble(1));
			marker.setLongitude(cursor.getDouble(2));
			marker.setId(cursor.getInt(3));

			markers.add(marker);

			cursor.moveToNext();
		}
		cursor.close();
		return markers;
	}

	public void deleteMarkers(int olderThanDays) {
		GregorianCalendar cal = new GregorianCalendar();
		// A zero or negative count leaves the cutoff at now, so every marker created before this
		// call is deleted. With 3, markers older than three days are deleted.
		if (olderThanDays > 0) {
			cal.add(Calendar.DATE, -olderThanDays);
		}
		long time = cal.getTimeInMillis();
		database.execSQL("delete from marker where creation < " + time);
		logger.debug("DELETING oder than " + time);
	}
}
