/*
 * Stores position fixes in the recording table and rebuilds them into tracks. The constructor
 * opens the database and compiles one insert statement that saveRecording reuses for every fix, so
 * close must be called to release both. getRecordings reads fixes after a cutoff in time order and
 * starts a new track when the gap to the previous fix exceeds the distance or time limits from
 * ShowMap. deleteRecordings prunes fixes by age.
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

import net.torrenia.navi.ShowMap;
import net.torrenia.navi.beans.Coordinate;

import org.osmdroid.util.GeoPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecorderDAO {
	
	private DatabaseStorageHelper dbHelper;
	private SQLiteDatabase database;

	private SQLiteStatement insertStmt;
	private static final Logger logger = LoggerFactory.getLogger(RecorderDAO.class);

	private Context ctx;
	
	/**
	 * Opening here makes the object usable as soon as it is built, and the statement compiled
	 * below needs database to be set already.
	 */
	public RecorderDAO(Context context) {
		dbHelper = new DatabaseStorageHelper(context);
		this.ctx = context;
		this.open();
		String insertSQL = "insert into recording (lat,lng,creation) values (?,?,?)";
		logger.debug("DB: " + insertSQL);
		insertStmt = database.compileStatement(insertSQL);
	}

	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		// The compiled statement is closed before the database it belongs to.
		this.insertStmt.close();
		dbHelper.close();
		database.close();
	}
	
	public void saveRecording(GeoPoint p){
		// The E6 integers are scaled back to degrees, so 52520000 becomes 52.52. Each call rebinds
		// all three parameters before executing.
		this.insertStmt.bindDouble(1, p.getLatitudeE6()/1E6);
		this.insertStmt.bindDouble(2, p.getLongitudeE6()/1E6);
		this.insertStmt.bindLong(3, new GregorianCalendar().getTimeInMillis());
		this.insertStmt.executeInsert();
	}


	public List<List<GeoPoint>> getRecordings(){
		// Integer.MAX_VALUE moves the cutoff back by that many days, so the query reaches far into
		// the past and in effect takes every stored fix.
		return this.getRecordings(Integer.MAX_VALUE);
	}

	public List<List<GeoPoint>> getRecordings(int previousDays){
		GregorianCalendar cal = new GregorianCalendar();
		// Zero or negative keeps the cutoff at now, so only fixes with a later creation time are
		// returned.
		if( previousDays > 0 ){
			cal.add(Calendar.DATE, -previousDays);
		}
		long time = cal.getTimeInMillis();
		final String[] allColumns = { "lat", "lng", "creation" };    	
		final String constraint = "creation > ?";
		final String parameters[] = {String.valueOf(time)};
		// Ordering by creation lets the loop compare each fix only with the one before it.
		final Cursor cursor = database.query("recording", allColumns, constraint, parameters, null, null, "creation");

		GeoPoint currentPoint = null;
		long currentPointTime = 0;
		List<GeoPoint> route = null; 
		List<List<GeoPoint>> routes = new ArrayList<List<GeoPoint>>();
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			final GeoPoint newPoint = new GeoPoint( cursor.getDouble(0) , cursor.getDouble(1) );
			final long newPointTime = cursor.getLong(2);	

			// The first fix always opens a track. After that, a new track starts when the jump
			// from the previous fix is longer than DISTANCE_START_NEW_TRACK meters or the time
			// between them exceeds MILLISECONDS_START_NEW_TRACK. For fixes A, B and C where only B
			// to C is too far, the result is [[A, B], [C]].
			if( currentPoint == null ||
					(getDistanceInMeters(new Coordinate(currentPoint), new Coordinate(newPoint)) > ShowMap.DISTANCE_START_NEW_TRACK) ||
					Math.abs(newPointTime - currentPointTime) > ShowMap.MILLISECONDS_START_NEW_TRACK){
				//Starting new route
				route = new ArrayList<GeoPoint>();
				routes.add(route);
			}
			// route is never null here, because the first pass through the loop always creates it.
			route.add(newPoint);
			currentPoint = newPoint;
			currentPointTime = newPointTime;

			cursor.moveToNext();
		}
		cursor.close();				
		return routes;
	}

	public void deleteRecordings(int olderThanDays){
		GregorianCalendar cal = new GregorianCalendar();
		// Same cutoff rule as getRecordings: zero or negative deletes every fix created before
		// now.
		if( olderThanDays > 0 ){
			cal.add(Calendar.DATE, -olderThanDays);
		}
		long time = cal.getTimeInMillis();
		database.execSQL("delete from recording where creation < " + time);
		logger.debug("DELETING oder than "+time);
	}

	/**
	 * Uses the spherical law of cosines with an Earth radius of 6370 km, and a null first point
	 * yields 0. For two points one degree of latitude apart on one meridian, rad is cos 1°, the
	 * angle is 1°, and the result is about 111,177 m.
	 */
	private double getDistanceInMeters(Coordinate waypoint1, Coordinate waypoint2){

		if(waypoint1 == null){
			return 0;
		}

		double lat1 = waypoint1.getLatitude();
		double lon1 = waypoint1.getLongitude();
		double lat2 = waypoint2.getLatitude();
		double lon2 = waypoint2.getLongitude();

		double theta = lon1 - lon2;
		double rad = Math.cos(Math.toRadians(theta))* 
				Math.cos(Math.toRadians(lat1))* 
				Math.cos(Math.toRadians(lat2))+ 
				Math.sin(Math.toRadians(lat1))* 
				Math.sin(Math.toRadians(lat2));

		// Rounding can push rad slightly above 1 for nearly identical points, and Math.acos
		// returns NaN for any value above 1, so rad is clamped.
		rad = (rad > 1) ? 1 : rad;

		double d = Math.toDegrees(Math.acos(rad));
		// Multiplying by PI / 180 turns the angle back into radians, undoing the toDegrees call
		// above.
		double km = (d * Math.PI / 180) * 6370;
		return km * 1000;
	}
}
