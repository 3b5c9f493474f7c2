/*
 * Opens the MAP_ROUTES SQLite database through SQLiteOpenHelper and creates four tables on first
 * use. recording holds raw position fixes, waypoint holds route points with elevation, route holds
 * per-route rows with up, down and distance columns, and marker holds named points. Schema changes
 * go through DATABASE_VERSION and onUpgrade.
 */
package net.torrenia.navi.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseStorageHelper extends SQLiteOpenHelper{
	
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file and calls
	 * onUpgrade when this one is higher, so raising it is how a schema change reaches existing
	 * databases.
	 */
	private static final int DATABASE_VERSION = 4;
	
	private static final String ROUTE_META_TABLE_CREATER = "CREATE TABLE IF NOT EXISTS route ("+
			"route int NOT NULL,lat double NOT NULL,lng double NOT NULL, up int, down int, distance int,creation integer);";
	
	public static final String TABLE_NAME_ROUTE_META = "route";
	
	public static final String TABLE_NAME_ROUTE = "waypoint";	
	/**
	 * Rows are tied to a route only by the route number column; no key or constraint links them to
	 * the route table.
	 */
	private static final String ROUTE_TABLE_CREATER = "CREATE TABLE IF NOT EXISTS waypoint ("+
			"route int NOT NULL,lat double NOT NULL,lng double NOT NULL,elevation double, creation integer);";

	private static final String RECORDING_TABLE_CREATER = "CREATE TABLE IF NOT EXISTS recording ("+
			"lat double NOT NULL,lng double NOT NULL,creation integer);";
	
	public static final String TABLE_NAME_REC = "recording";
	
	private static final String MARKER_META_TABLE_CREATER = "CREATE TABLE IF NOT EXISTS marker ("+
			"id int, name text,lat double NOT NULL,lng double NOT NULL,creation integer);";
	
	public static final String TABLE_NAME_MARKER = "marker";

	private static final String DATABASE_NAME = "MAP_ROUTES";
	
	 /**
	  * The file is not opened here. SQLiteOpenHelper opens or creates it on the first
	  * getReadableDatabase or getWritableDatabase call, which runs onCreate or onUpgrade as
	  * needed.
	  */
	 public DatabaseStorageHelper(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	 }

	@Override
	public void onCreate(SQLiteDatabase db) {
	    db.execSQL(RECORDING_TABLE_CREATER);
	    db.execSQL(ROUTE_TABLE_CREATER);
	    db.execSQL(ROUTE_META_TABLE_CREATER);
	    db.execSQL(MARKER_META_TABLE_CREATER);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// From versions 1 and 2, the route and marker tables are added. From version 3, only marker
		// is added. Any other upgrade re-runs the table statements. Every statement is IF NOT
		// EXISTS, so existing tables and their rows are kept.
		if((oldVersion <= 2) & (newVersion >= 3)){
		    db.execSQL(ROUTE_META_TABLE_CREATER);
		    db.execSQL(MARKER_META_TABLE_CREATER);
		}else if(oldVersion <=3 & newVersion > 3){
		    db.execSQL(MARKER_META_TABLE_CREATER);
		}else{
		    // This branch never creates the marker table.
		    db.execSQL(ROUTE_META_TABLE_CREATER);
		    db.execSQL(RECORDING_TABLE_CREATER);
		    db.execSQL(ROUTE_TABLE_CREATER);
		}
	}
}
