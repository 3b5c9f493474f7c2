/*
 * Shows an osmdroid map of one area, either online with a summer or winter tile source or offline
 * from a local SQLite tile archive whose center is computed in a background task. Once a map view
 * exists, LoadDataTask reads routes, markers and recordings into the overlay lists held in fields,
 * and addDataToMap attaches any that the current view lacks. Several paths call setContentView and
 * look up mOsmv again, so those lists carry the overlays across views. A GPS toggle starts
 * location updates; each fix goes through updatePosition, which throttles by distance and age,
 * redraws the location marker, extends or starts a recording and saves the point. Map center and
 * zoom are written to default shared preferences on back press and destroy, and read back for the
 * next online start.
 */
package net.torrenia.navi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelbetor.navi.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.torrenia.navi.beans.Coordinate;
import net.torrenia.navi.beans.Marker;
import net.torrenia.navi.beans.RouteMetaData;
import net.torrenia.navi.dialogs.RouteInfo;
import net.torrenia.navi.http.Feedback;
import net.torrenia.navi.http.Register;
import net.torrenia.navi.messaging.Click;
import net.torrenia.navi.messaging.ClickStream;
import net.torrenia.navi.messaging.GeoLocation;
import net.torrenia.navi.options.GeneralOptions;
import net.torrenia.navi.overlay.TorreniaLocationOverlay;
import net.torrenia.navi.overlay.RecordingOverlay;
import net.torrenia.navi.overlay.RouteOverlay;
import net.torrenia.navi.storage.MarkerDAO;
import net.torrenia.navi.storage.RecorderDAO;
import net.torrenia.navi.storage.RoutesDAO;
import net.torrenia.navi.tiles.SummerAlpenkarteOnlineTilesProvider;
import net.torrenia.navi.tiles.WinterAlpenkarteOnlineTilesProvider;
import net.torrenia.navi.util.Configuration;
import net.torrenia.navi.views.SummerTorreniaOfflineEnlargedView;
import net.torrenia.navi.views.WinterTorreniaOfflineEnlargedView;

import org.apache.http.client.ClientProtocolException;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one map screen; the overlay lists below outlive any single MapView instance
 * because several methods replace the content view and reattach them.
 */
public class ShowMap extends FragmentActivity {

	/**
	 * Set by the waypoint tap listener in LoadDataTask just before it hands the marker to a
	 * RouteInfo dialog.
	 */
	Marker currentMarkerMeta;

	/**
	 * Set by the route-marker tap listener in LoadDataTask from routeMeta, keyed by the tapped
	 * item's title.
	 */
	RouteMetaData currentRouteMeta;

	/**
	 * Static and not final: onCreate overwrites these three from the configuration, and the
	 * override stays for later instances in the same process.
	 */
	private static float DEFAULT_LOC_LAT = 47.070000f;
	private static float DEFAULT_LOC_LON = 11.233f;
	private static int DEFAULT_ZOOM = 12;

	/** Get the Configuration information */
	private static Configuration config;

	private static final Logger logger = LoggerFactory.getLogger(ShowMap.class);
	private LocationManager locationManager;
	private LocationListener locationListener;

	/**
	 * Zoom used instead of the saved one when the intent carries a position to show.
	 */
	private static int DEFAULT_ZOOM_SHOWMARKER = 14;

	private static final int DIALOG_ENABLE_GPS = 1;
	private static final int DIALOG_ROUTE_INFO = 2;
	private SharedPreferences pref;

	/**
	 * Recordings read by loadRecordingsFromDatabase; addDataToMap adds each one the current view
	 * does not already contain.
	 */
	protected LinkedList<RecordingOverlay> recordingOverlays = new LinkedList<RecordingOverlay>();
	protected LinkedList<RouteOverlay> routesOverlays = new LinkedList<RouteOverlay>();
	protected LinkedList<ItemizedIconOverlay<OverlayItem>> markerOverlays = new LinkedList<ItemizedIconOverlay<OverlayItem>>();
	/**
	 * Items for one ItemizedIconOverlay built in LoadDataTask; each title is a route id that
	 * doubles as the key into routeMeta.
	 */
	protected LinkedList<OverlayItem> routeMarkerOverlayItems = new LinkedList<OverlayItem>();
	protected LinkedList<OverlayItem> markerOverlayItems = new LinkedList<OverlayItem>();

	protected MapView mOsmv;
	protected ResourceProxy mResourceProxy;

	private RecorderDAO recorder;

	/**
	 * Last fix drawn by updateLocationLayer; updatePosition measures distance and age against it.
	 */
	protected Location lastLocation;
	protected TorreniaLocationOverlay locationOverlay;

	private ProgressDialog mapLoadingDialog;

	/**
	 * The default time difference to restart the tracking from scratch is 3 hours
	 */
	public static final int MILLISECONDS_START_NEW_TRACK = 3 * 3600 * 1000;

	/**
	 * The default distance difference that results in a new track.
	 */
	public static final int DISTANCE_START_NEW_TRACK = 2000;

	/**
	 * Passed to the online tile providers and to the enlarged offline views; only startMapRemote
	 * changes it.
	 */
	private boolean enlarged = false;

	/**
	 * Both maps are keyed by the id string that is also the OverlayItem title, which lets the tap
	 * listeners find the metadata for a tapped item.
	 */
	private Map<String, RouteMetaData> routeMeta = new HashMap<String, RouteMetaData>();
	private Map<String, Marker> markerMeta = new HashMap<String, Marker>();

	// We assume to get started online
	private boolean online = true;

	// Default to summer Map
	private boolean summer = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds the progress dialog first, because StartOfflineMapTask shows it in onPreExecute.
		createActivityBar();

		getActionBar().setDisplayShowTitleEnabled(false);

		config = Configuration.getInstance();

		// Override default values
		DEFAULT_LOC_LAT = Float.parseFloat(config.getSettings().getProperty("default_lat", String.valueOf(DEFAULT_LOC_LAT)));
		// Properties hold strings, so a non-numeric value makes parseFloat or parseInt throw; an
		// absent key keeps the built-in default, e.g. no default_zoom leaves 12.
		DEFAULT_LOC_LON = Float.parseFloat(config.getSettings().getProperty("default_lon", String.valueOf(DEFAULT_LOC_LON)));
		DEFAULT_ZOOM = Integer.parseInt(config.getSettings().getProperty("default_zoom", String.valueOf(DEFAULT_ZOOM)));

		Intent i = getIntent();
		// getExtras must be non-null; a missing "online" key reads as false and takes the offline
		// path.
		online = i.getExtras().getBoolean("online");

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		recorder = new RecorderDAO(getApplicationContext());

		if (online) {
			setContentView(R.layout.show_online_map);
			double lat = i.getExtras().getDouble("lat");
			double lon = i.getExtras().getDouble("lon");
			// getDouble returns 0.0 for a missing key, so zero in either coordinate means no
			// position was passed; e.g. lat 47.2 with lon 0 still falls back to the saved center.
			if (lat != 0 && lon != 0) {
				// We want to show a marker
				createMapView(DEFAULT_ZOOM_SHOWMARKER, new GeoPoint(lat, lon));
			} else {
				createMapView();
			}
		} else {
			// summer stays true unless this extra is false; offline the season is fixed by the
			// archive opened here.
			boolean summerMap = i.getExtras().getBoolean("summer");
			if (summerMap) {
				setContentView(R.layout.show_offline_map_summer);
			} else {
				summer = false;
				setContentView(R.layout.show_offline_map_winter);
			}
			String mapName = i.getExtras().getString("mapName");
			// The archive is read off the UI thread, so mOsmv stays null until this task's
			// onPostExecute builds the view.
			StartOfflineMapTask mapStartTask = new StartOfflineMapTask(mapName, summer);
			mapStartTask.execute();
		}

		// Load data in background; offline, StartOfflineMapTask starts it once the map view exists
		if (online) {
			// Online the map view already exists at this point, so data can load at once.
			LoadDataTask loadDataTask = new LoadDataTask(this, getApplicationContext());
			loadDataTask.execute();
		}

	}

	/**
	 * Restores the center and zoom stored by saveMapStatus, using the configured defaults on the
	 * first run; the stored floats widen to double.
	 */
	public void createMapView() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		double lat = preferences.getFloat("CENTERLAT", DEFAULT_LOC_LAT);
		double lon = preferences.getFloat("CENTERLON", DEFAULT_LOC_LON);
		int zoom = preferences.getInt("ZOOM", DEFAULT_ZOOM);

		createMapView(zoom, new GeoPoint(lat, lon));
	}

	/**
	 * Clamps the configured zoom to at least 10 around the archive center: a default of 8 becomes
	 * 10, while 12 stays 12.
	 */
	private void createMapViewForOfflineMap(double lat, double lon) {
		int zoom = DEFAULT_ZOOM;
		if (zoom < 10){
			zoom = 10;
		}
		createMapView(zoom, new GeoPoint(lat, lon));
	}
	

	/**
	 * Records the view as a Click in ClickStream, then configures the view for this zoom and
	 * center.
	 */
	private void createMapView(int zoom, GeoPoint location) {
		// Register the "click"
		Click click = new Click();
		// GeoPoint keeps microdegrees as integers; dividing by 1e6 gives degrees, e.g. 47070000
		// becomes 47.07.
		double latitude = location.getLatitudeE6() / 1000000.0;
		double longitude = location.getLongitudeE6() / 1000000.0;
		logger.debug("Send lat to Broker: " + latitude);
		click.setLat(latitude);
		click.setLon(longitude);
		click.setZoom(zoom);
		ClickStream.getInstance().add(click, true);

		// A new resource proxy per call; LoadDataTask only creates one when this has not yet run.
		mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		configureMapView(zoom, location);

	}

	/**
	 * Looks up the mapview in the current layout on every call, so it must run after any
	 * setContentView that replaces the view.
	 */
	private void configureMapView(int zoom, GeoPoint location) {

		mOsmv = (MapView)findViewById(R.id.mapview);

		mOsmv.setController(this);
		if (online) {
			if (summer) {
				// max_zoom must be present and numeric, since parseInt throws on null or text; the
				// provider's upper bound is max_zoom + 1, e.g. 15 gives 16. Offline no tile source
				// is set here.
				mOsmv.setTileSource(new SummerAlpenkarteOnlineTilesProvider(1, Integer.parseInt(Configuration.getInstance().getSettings().getProperty("max_zoom")) + 1, enlarged));
			} else {
				mOsmv.setTileSource(new WinterAlpenkarteOnlineTilesProvider(1, Integer.parseInt(Configuration.getInstance().getSettings().getProperty("max_zoom")) + 1, enlarged));
			}
		}
		mOsmv.setBuiltInZoomControls(true);
		mOsmv.setMultiTouchControls(true);

		// Zoom is set before centering, in the same order as every other path that builds the
		// view.
		mOsmv.getController().setZoom(zoom);
		mOsmv.getController().setCenter(location);

	}

	/**
	 * Rebuilds the content view for the given zoom, center and enlarged flag, then re-adds the
	 * location marker and all data overlays so they show on the new view.
	 */
	public void startMapRemote(int zoom, GeoPoint p, boolean enl) {
		enlarged = enl;
		if (online) {
			setContentView(R.layout.show_online_map);
			
			mOsmv = (MapView)findViewById(R.id.mapview);
			
			// enlarged was assigned above, so the tile provider made in configureMapView receives
			// the same flag.
			mOsmv.setEnlargedZoomLevel(enl);

			configureMapView(zoom, p);

			if (locationOverlay != null) {
				if (!mOsmv.getOverlays().contains(locationOverlay)) {
					mOsmv.getOverlays().add(locationOverlay);
				}
			}

			addDataToMap();
		} else {
			if (summer) {
				// Only the enlarged layouts are cast to their own view classes and told about the
				// enlarged zoom; the plain offline layouts get mOsmv through createMapView below.
				if(enlarged) { 
					setContentView(R.layout.show_offline_map_summer_enlarged);
					mOsmv = (SummerTorreniaOfflineEnlargedView)findViewById(R.id.mapview);
					mOsmv.setEnlargedZoomLevel(true);
				}
				else { 
					setContentView(R.layout.show_offline_map_summer);
				}
			} else {
				if(enlarged) { 
					setContentView(R.layout.show_offline_map_winter_enlarged);
					mOsmv = (WinterTorreniaOfflineEnlargedView)findViewById(R.id.mapview);
					mOsmv.setEnlargedZoomLevel(true);
				}
				else { 
					setContentView(R.layout.show_offline_map_winter);
				}				
			}
			// Unlike the online branch, this goes through createMapView and so also registers a
			// Click.
			createMapView(zoom, p);
			if (locationOverlay != null) {
				if (!mOsmv.getOverlays().contains(locationOverlay)) {
					mOsmv.getOverlays().add(locationOverlay);
				}
			}
			addDataToMap();
		}
	}

	/**
	 * Recenters on the fix, swaps in a new location marker and, for an exact fix, extends or
	 * starts a recorded track before reattaching the data overlays.
	 */
	private void updateLocationLayer(Location loc, boolean exact, double distanceToLastLocation) {
		GeoPoint geoPoint = new GeoPoint(loc.getLatitude(), loc.getLongitude());
		
		// Only zoom when we are of out the normal day zoomLevel
		int oldZoom = mOsmv.getZoomLevel();
		// Zoom is raised to 13 when below it and kept when above: 11 becomes 13, 15 stays 15.
		int newZoom = 13;
		if (oldZoom > newZoom){
			newZoom = oldZoom;
		}
		
		// createMapView looks up the view again and sends a Click for this position.
		createMapView(newZoom, geoPoint);
		
		lastLocation = loc;

		// The old marker is removed before a new one is added, so at most one location overlay
		// from here is on the map.
		mOsmv.getOverlays().remove(locationOverlay);
		locationOverlay = new TorreniaLocationOverlay(
				getApplicationContext(), exact);
		locationOverlay.setLocation(geoPoint);
		mOsmv.getOverlays().add(locationOverlay);
		
		// Inexact positions (the map-center fallback) draw the marker but never extend a track.
		if (exact) {
			// A jump of 2000 m or more starts a new RecordingOverlay; shorter moves extend the
			// newest one, e.g. 2500 m starts a track and 40 m extends. Calls from
			// onGPSPositioningKlicked pass 0 and so extend.
			if (distanceToLastLocation >= DISTANCE_START_NEW_TRACK) {
				RecordingOverlay currentRecorderOverlay = new RecordingOverlay(
						getApplicationContext());
				currentRecorderOverlay.addPoint(geoPoint);
				mOsmv.getOverlays().add(currentRecorderOverlay);
			} else {
				RecordingOverlay mostCurrentPath = getMostCurrentRecordingOverlay();
				// getMostCurrentRecordingOverlay removed this overlay from the map, so adding it
				// back puts it on top.
				mostCurrentPath.addPoint(geoPoint);
				mOsmv.getOverlays().add(mostCurrentPath);
			}
		}
		// The contains checks in addDataToMap keep the recording just re-added from being added
		// twice.
		addDataToMap();
		
		mOsmv.postInvalidate();
		
		logOverlay(mOsmv.getOverlays());

	}

	/**
	 * Scans the overlay stack from the top, removes the last RecordingOverlay and returns it for
	 * the caller to re-add; with none it returns a new empty overlay that is in no list.
	 */
	private RecordingOverlay getMostCurrentRecordingOverlay() {
		List<Overlay> overlaysStack = mOsmv.getOverlays();
		logOverlay(mOsmv.getOverlays());
		int index = overlaysStack.size() - 1;
		while (index >= 0) {
			if (overlaysStack.get(index) instanceof RecordingOverlay) {
				return (RecordingOverlay) overlaysStack.remove(index);
			}
			index--;
		}
		// We did not find any RecordingOverlay in the list
		return new RecordingOverlay(getApplicationContext());
	}

	/**
	 * Reads the throttle settings on each fix, defaulting to 10 m, 10000 ms and 60000 ms.
	 */
	private void updatePosition(Location loc) {
		int distanceDeltaToUpdateLocation = Integer.parseInt(Configuration.getInstance().getSettings().getProperty("distanceDeltaToUpdateLocation","10"));
		int timeDeltaToUpdateLocation = Integer.parseInt(Configuration.getInstance().getSettings().getProperty("timeDeltaToUpdateLocation","10000"));
		int timeDeltaToGuaranteeUpdateLocation = Integer.parseInt(Configuration.getInstance().getSettings().getProperty("timeDeltaToGuaranteeUpdateLocation", "60000"));

		double distance = getDistanceInMeters(lastLocation, loc);
		// lastLocation must already be set; onGPSPositioningKlicked sets it through
		// updateLocationLayer before registering the listener.
		double age = System.currentTimeMillis() - lastLocation.getTime();
		// && binds tighter than ||, so the map updates when the fix moved at least 10 m and is
		// over 10 s past the last one, or is over 60 s past it: 50 m after 5 s is skipped, 5 m
		// after 70 s is drawn.
		if ((distance >= distanceDeltaToUpdateLocation) && age > timeDeltaToUpdateLocation || age > timeDeltaToGuaranteeUpdateLocation) {
			updateLocationLayer(loc, true, distance);
			// Stored points are what loadRecordingsFromDatabase reads back into recordingOverlays.
			recorder.saveRecording(new GeoPoint(loc));
		}
		// Every fix reaches GeoLocation, whether or not the map was updated.
		GeoLocation locationWriter = GeoLocation.getInstance(getApplicationContext());
		locationWriter.add(loc);
	}

	/**
	 * Opens the season's archive read-only, reads the tile bounds at one level and returns the
	 * midpoint of their outer edges in degrees.
	 */
	private Coordinate getOfflineMapCenterRMaps(String mapName, boolean summer) {

		int minx = 0, maxx = 0, miny = 0, maxy = 0;
		// Level 7 in the archive's numbering; 17 - zoom below turns it into level 10 for tile2lat
		// and tile2lon.
		int zoom = 7;
		
		Cursor cur;
		
		StorageServiceProvider ssp = new StorageServiceProvider();
		String mapDir;
		if (summer) {
			mapDir = ssp.getAlpenkarteArchivePathSummer();
		} else {
			mapDir = ssp.getAlpenkarteArchivePathWinter();
		}
		String mapPath = mapDir + mapName + ".sqlite";

		logger.debug("Opening DB to find Center: "+mapPath);
		long start = System.currentTimeMillis();
		// openDatabase throws if the file cannot be opened, which ends the background task with an
		// exception.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mapPath, null, SQLiteDatabase.OPEN_READONLY); // open
		logger.debug("TIME: Open DB "+(System.currentTimeMillis()-start)+"ms");
		start = System.currentTimeMillis();
		// zoom is a local int, so the concatenated query holds no outside text.
		cur = db.rawQuery("select min(x), max(x), min(y), max(y)  from tiles where z = " + zoom, null); // perform
	
		// With a row, the four columns are read in the select's order; otherwise all bounds stay
		// 0.
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			minx = cur.getInt(0);
			maxx = cur.getInt(1);
			miny = cur.getInt(2);
			maxy = cur.getInt(3);

		}
		cur.close();
		db.close();
		logger.debug("TIME: Process SQL "+(System.currentTimeMillis()-start)+"ms");
		start = System.currentTimeMillis();
		// very fancy calculation of the centre of the Alpenkarte
		zoom = 17 - zoom;

		// miny gives the north edge of the first tile row and maxy + 1 the south edge of the last,
		// as maxx + 1 gives the east edge of the last column. For example, at level 10,
		// tile2lon(544, 10) = 544 / 1024 * 360 - 180 = 11.25.
		double lat = (tile2lat(miny, zoom) + tile2lat(maxy + 1, zoom)) / 2.0;
		// Averaging the edges gives the middle: minx = maxx = 544 at level 10 gives (11.25 +
		// 11.6015625) / 2 = 11.42578125.
		double lon = (tile2lon(minx, zoom) + tile2lon(maxx + 1, zoom)) / 2.0;
		Coordinate c = new Coordinate(lat, lon);
		logger.debug("TIME: caclulate "+(System.currentTimeMillis()-start)+"ms");

		return c;
	}

	/**
	 * Get longitude from tile.
	 */
	static double tile2lon(int x, int z) {
		// The tile's share of 2^z columns times 360, shifted to start at -180: x = 512 at z = 10
		// gives 0.5 * 360 - 180 = 0.
		return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	/**
	 * Get latitude from tile.
	 */
	static double tile2lat(int y, int z) {
		// Inverse Web Mercator, lat = atan(sinh(pi - 2*pi*y / 2^z)): y = 0 gives about 85.0511 and
		// y = 2^(z-1) gives 0.
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/**
	 * Returns null when the properties file cannot be read, since the Properties stays empty, or
	 * when the key is absent.
	 */
	private String getOfflineProperty(String propName, String mapName) {
		String mapPath = OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/archives/" + ResourceProxy.string.alpenkarte + "/" + mapName + ".properties";
		Properties prop = new Properties();

		try {
			prop.load(new FileInputStream(new File(mapPath)));
		} catch (IOException e) {
			logger.error("Cannot open properties file");
		}

		return prop.getProperty(propName);
	}

	public void onGPSPositioningKlicked() {
		// Get the Mapview Object
		MapView map = (MapView) findViewById(R.id.mapview);
		logger.debug("LOCATION STARTED, current zoom: " + map.getZoomLevel());
		// Wir pruefen erst, ob das GPS ueberhaupt angeschaltet ist
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// If GPS is off, the toggle is unchecked again and the enable dialog is shown; nothing
		// else changes.
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!enabled) {
			// Wenn GPS inaktiv ist, dann Dialog zeigen
			logger.debug("LOCATION: GPS IS DISABLED, SHOW DIALOG");
			((ToggleButton) findViewById(R.id.positionButton)).setChecked(false);
			showDialog(DIALOG_ENABLE_GPS);

		} else {

			// Wenn GPS aktiv ist,
			// dann Karte neu darstellen

			// RESET MAP VIEW:
			if (online) {
				mOsmv.postInvalidate();
				// Swapping the layout gives a fresh view; updateLocationLayer looks it up and
				// reattaches the stored overlays through addDataToMap.
				setContentView(R.layout.show_online_map);

			} else {
				if (summer) {
					setContentView(R.layout.show_offline_map_summer);
				} else {
					setContentView(R.layout.show_offline_map_winter);
				}

			}

			Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			logLocation(loc);
			// A fix under two minutes old is drawn as exact and registered online: 90 s old is
			// used, 3 minutes old falls back to the map center.
			if (loc != null && age(loc.getTime()) < 120000) {
				// The location is less than two minutes old
				// create the map with the last known location
				registerOnlineUsage(loc);
				updateLocationLayer(loc, true, 0);
			} else {
				// The location has expired, so use the last location from the map view.
				Location mapCenter = new Location("gps");

				// Determine current map center
				double latMicro = map.getMapCenter().getLatitudeE6();
				double lonMicro = map.getMapCenter().getLongitudeE6();
				// latMicro is a double, so the division keeps fractions: 47070000 gives 47.07.
				double lat = latMicro / 1000000;
				double lon = lonMicro / 1000000;
				mapCenter.setLatitude(lat);
				mapCenter.setLongitude(lon);
				// The map center is passed as inexact, so no track point is recorded for it.
				updateLocationLayer(mapCenter, false, 0);
			}
			// Registered last, after lastLocation is set, so updatePosition has a point to compare
			// with.
			registerLocationListener();
			logger.debug("LOCATION: GPS IS ENABLED, REARANGE MAP");
		}
	}

	/**
	 * Milliseconds between now and the given epoch timestamp.
	 */
	private long age(long timestamp) {
		return System.currentTimeMillis() - timestamp;
	}

	private void logLocation(Location loc) {
		logger.debug("LOCATION DETECTED:");
		if (loc == null) {
			logger.debug("   LOCATION NULL ");
		} else {
			logger.debug("   LOCATION " + loc.getLatitude() + " - " + loc.getLongitude());
		}

	}

	/**
	 * Zero minimum time and distance deliver every GPS fix; throttling is left to updatePosition.
	 * Callbacks arrive on the calling thread's looper, here the UI thread.
	 */
	public void registerLocationListener() {
		// Define a listener that responds to location updates
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				updatePosition(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
				// Turning GPS off in settings stops tracking and unchecks the toggle.
				deregisterLocationListener();
			}
		};

		// Register the listener with the Location Manager to receive location updates
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	}

	/**
	 * locationListener is cleared before the toggle is unchecked, so if unchecking re-enters this
	 * method through a change listener it returns at once.
	 */
	public void deregisterLocationListener() {
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
			locationListener = null;

			mOsmv.getOverlays().remove(locationOverlay);
			mOsmv.invalidate();

			ToggleButton toggle = (ToggleButton) findViewById(R.id.positionButton);
			toggle.setChecked(false);
		}
	}

	/** Menue und Touch Events */

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_ENABLE_GPS:
			// preparation to build the dialog
			builder = new AlertDialog.Builder(this);

			builder.setMessage("Du musst zunächst den GPS Empfaenger aktivieren");
			builder.setCancelable(true);
			// OK opens the system location settings; the negative button does nothing beyond
			// closing the dialog.
			builder.setPositiveButton("OK", new OkOnClickListener());
			builder.setNegativeButton("Zuruck", new CancelOnClickListener());
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}
		return super.onCreateDialog(id);
	}

	private final class CancelOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
		}
	}

	private final class OkOnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_menue, menu);

		// Activate season switch
		MenuItem sw = menu.findItem(R.id.action_seasonswitch);

		 // The season switch is shown only online and in the configuration context that supports
		 // it; offline the season comes from the archive.
		 if (online) {
		 if (config.getContext() == Configuration.CONTEXT_TORRENIA){
			 ToggleButton mySwitch = (ToggleButton) (((RelativeLayout)(sw.getActionView())).findViewById(R.id.seasonSwitch));
			 registerSeasonChangeListener(mySwitch);
		 } else{
			 sw.setVisible(false);
		 }
		
		 } else {
		 sw.setVisible(false);
		 }

		// Active Switch GSM
		MenuItem ps = menu.findItem(R.id.action_gpsswitch);
		// Checking the toggle runs onGPSPositioningKlicked; unchecking stops location updates.
		ToggleButton toggle = (ToggleButton) ((RelativeLayout) MenuItemCompat.getActionView(ps)).findViewById(R.id.positionButton);

		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					onGPSPositioningKlicked();
				} else {
					deregisterLocationListener();
				}
			}
		});

		return true;
	}

	/**
	 * Starts unchecked, meaning summer; each change clears the tile cache so tiles of the other
	 * season are not reused, then sets a provider with a fixed 1 to 16 zoom range.
	 */
	private void registerSeasonChangeListener(ToggleButton mySwitch) {
		mySwitch.setChecked(false);

		mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The summer field also steers later configureMapView calls, so a rebuilt view
					// keeps the chosen season.
					summer = false;
					mOsmv.getTileProvider().clearTileCache();
					mOsmv.setTileSource(new WinterAlpenkarteOnlineTilesProvider(1, 16, enlarged));
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.winterMapActivated), Toast.LENGTH_SHORT).show();
				} else {
					summer = true;
					mOsmv.getTileProvider().clearTileCache();
					mOsmv.setTileSource(new SummerAlpenkarteOnlineTilesProvider(1, 16, enlarged));
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.summerMapActivated), Toast.LENGTH_SHORT).show();
				}
				mOsmv.postInvalidate();
			}
		});
	}

	/**
	 * The settings case has no return after starting GeneralOptions, so control reaches default
	 * and the superclass result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.seasonSwitch:
			return true;

		case R.id.action_settings:
			Intent intentToStartOptions = new Intent(
					this, GeneralOptions.class);
			startActivity(intentToStartOptions);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Saves the center in degrees as floats under CENTERLAT and CENTERLON, plus ZOOM, once
		// the map exists.
		saveMapStatus();
		// locationManager is only set once GPS positioning was tried, and locationListener is
		// non-null only after that.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		saveMapStatus();
		super.onBackPressed();
	}

	private void saveMapStatus() {
		// an offline map is made only when its loading task ends
		if (mOsmv == null) {
			return;
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = preferences.edit();
		// save the settings
		edit.putFloat("CENTERLAT", mOsmv.getMapCenter().getLatitudeE6() / (float) 1000000);
		edit.putFloat("CENTERLON", mOsmv.getMapCenter().getLongitudeE6() / (float) 1000000);
		edit.putInt("ZOOM", mOsmv.getZoomLevel());

		// commit writes synchronously, so the values are stored before the activity goes away.
		edit.commit();
	}

	/**
	 * Great-circle distance by the spherical law of cosines with an Earth radius of 6370 km; a
	 * null first point returns 0.
	 */
	public static double getDistanceInMeters(Coordinate waypoint1, Coordinate waypoint2) {

		if (waypoint1 == null) {
			return 0;
		}
		double lat1 = waypoint1.getLatitude();
		double lng1 = waypoint1.getLongitude();
		double lat2 = waypoint2.getLatitude();
		double lng2 = waypoint2.getLongitude();

		double cosPhi = Math.cos(Math.toRadians(lng1 - lng2)) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				+ Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2));

		// clamp rounding errors so acos stays defined
		if (cosPhi > 1)
			cosPhi = 1;

		// The angle goes to degrees and back via pi/180, so this is arc length: 0.01 degree of
		// latitude on one meridian gives pi * 0.01 / 180 * 6370 = 1.1118 km, about 1112 m.
		double phi = Math.toDegrees(Math.acos(cosPhi));
		double distance = Math.PI * phi / 180 * 6370;
		return distance * 1000;
	}

	/**
	 * Wraps both Locations in Coordinate objects and delegates to the Coordinate overload.
	 */
	private double getDistanceInMeters(Location waypoint1, Location waypoint2) {

		return getDistanceInMeters(new Coordinate(waypoint1), new Coordinate(waypoint2));
	}

	/**
	 * Calls start() on a Register built from the fix, then logs every shared preference entry.
	 */
	public void registerOnlineUsage(Location loc) {
		Register reg = new Register(loc, getApplicationContext());
		reg.start();

		// Proof
		logger.debug("NEWS after registration:");
		logMap(pref.getAll());
	}

	private void logMap(Map map) {

		Iterator it = map.keySet().iterator();

		while (it.hasNext()) {
			Object key = it.next();
			// Looks values up by the key's string form, which matches the String keys that
			// SharedPreferences.getAll returns.
			logger.debug(key.toString() + " - " + map.get(key.toString()));
		}
	}

	/**
	 * Logs the list size and each non-null entry with its index.
	 */
	private void logOverlay(List list) {

		logger.debug("OVERLAY SIZE (" + list.size() + ") ------------------");

		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (o != null) {
				logger.debug("      OVERLAY " + i + " " + o.toString());
			}
		}
	}

	/**
	 * Expects a non-empty list: it logs only the first element, and next() throws
	 * NoSuchElementException on an empty one.
	 */
	private void logList(List list) {

		Iterator it = list.iterator();
		logger.debug("OVERLAY: " + it.next().toString());

	}

	/**
	 * Clears the tile cache of one season through StorageServiceProvider off the UI thread; its
	 * own summer field shadows the activity's.
	 */
	class CacheClearTask extends AsyncTask<String, Integer, String> {
		boolean summer;

		public CacheClearTask(boolean summer) {
			this.summer = summer;
		}

		protected String doInBackground(String... arg0) {
			if (summer) {
				new StorageServiceProvider().clearSummerTilesCache();
			} else {
				new StorageServiceProvider().clearWinterTilesCache();
			}
			return null;
		}
	}

	/**
	 * Builds the offline-loading spinner without showing it; it is not cancelable, so the user
	 * cannot dismiss it while StartOfflineMapTask runs.
	 */
	private void createActivityBar() {

		 mapLoadingDialog = new ProgressDialog(this);
		 mapLoadingDialog.setMessage("Laden der Offline Karte.");
		 mapLoadingDialog.setIndeterminate(true);
		 mapLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 mapLoadingDialog.setCancelable(false);

	}

	/**
	 * Needs mOsmv to be set. The contains checks let it run repeatedly without duplicates;
	 * recordings, then routes, then markers are added, so newly added markers draw above the
	 * lines.
	 */
	private void addDataToMap() {

		if (recordingOverlays.size() > 0) {
			Iterator<RecordingOverlay> it = recordingOverlays.iterator();
			while (it.hasNext()) {
				RecordingOverlay current = it.next();
				if (!mOsmv.getOverlays().contains(current)) {
					mOsmv.getOverlays().add(current);
				}
			}
		}

		if (routesOverlays.size() > 0) {
			Iterator<RouteOverlay> it = routesOverlays.iterator();
			while (it.hasNext()) {
				RouteOverlay current = it.next();
				if (!mOsmv.getOverlays().contains(current)) {
					mOsmv.getOverlays().add(current);
				}
			}
		}

		for (ItemizedIconOverlay<OverlayItem> current : markerOverlays) {
			if (!mOsmv.getOverlays().contains(current)) {
				mOsmv.getOverlays().add(current);
			}
		}
	}
	/**
	 * Computes the archive center in the background, then builds the map and starts LoadDataTask
	 * on the UI thread.
	 */
	private class StartOfflineMapTask extends AsyncTask<String, Integer, String> {
		private Coordinate center;
		private String mapName;
		/**
		 * Shadows the activity's field; onCreate passes the value the field holds at that point.
		 */
		private boolean summer;

		public StartOfflineMapTask(String map, boolean sum) {
			this.mapName = map;
			this.summer = sum;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the spinner is visible while the
			// archive is read.
			mapLoadingDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(String... sUrl) {
			center = getOfflineMapCenterRMaps(mapName, summer);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Data loading starts only here, after the offline map view exists for addDataToMap to
			// use.
			createMapViewForOfflineMap(center.getLatitude(), center.getLongitude());
			mapLoadingDialog.dismiss();
			new LoadDataTask(ShowMap.this, getApplicationContext()).execute();
		}
	}


	/**
	 * Loads routes, markers and recordings and builds their overlays in the background, then
	 * attaches them on the UI thread. On any failure it
	 * shows a toast on the UI thread and posts the stack trace to the server; errors from that
	 * post are dropped.
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, String> {
		/**
		 * The enclosing ShowMap instance; the task reaches its members both through this field and
		 * directly.
		 */
		private ShowMap activity;

		private Context ctx;

		public LoadDataTask(ShowMap act, Context context) {
			this.activity = act;
			this.ctx = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected String doInBackground(String... sUrl) {
			// These loaders run before the try, so its catch covers only the overlay building
			// below.
			loadRoutesFromDatabase();
			loadMarkersFromDatabase();
			loadRecordingsFromDatabase();

			try {

				long start = System.currentTimeMillis();

				// A tap on a route marker looks up its metadata by the item title and opens a
				// RouteInfo dialog; long presses are consumed without action.
				ItemizedIconOverlay.OnItemGestureListener<OverlayItem> routeMarkerClickListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return true;
					}

					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						activity.currentRouteMeta = routeMeta.get(item.getTitle());
						RouteInfo routeInfoDialog = new RouteInfo();
						routeInfoDialog.setMeta(activity.currentRouteMeta);
						routeInfoDialog.show(getSupportFragmentManager(), "routeMetaData");
						return true;
					}
				};
				ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerClickListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return true;
					}

					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						activity.currentMarkerMeta = markerMeta.get(item.getTitle());
						RouteInfo routeInfoDialog = new RouteInfo();
						routeInfoDialog.setMarkerMeta(activity.currentMarkerMeta);
						routeInfoDialog.show(getSupportFragmentManager(), "routeMetaData");
						return true;
					}
				};
				// Needed when no createMapView call has made a proxy yet.
				if (activity.mResourceProxy == null) {
					activity.mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
				}

				// Empty item lists produce no overlay.
				if (activity.routeMarkerOverlayItems.size() > 0) {
					final ItemizedIconOverlay<OverlayItem> routeMarkersOverlay = new ItemizedIconOverlay<OverlayItem>(activity.routeMarkerOverlayItems, routeMarkerClickListener,
							activity.mResourceProxy);
					// markerOverlays is filled here in the background and read by addDataToMap in
					// onPostExecute, which AsyncTask runs after doInBackground completes.
					markerOverlays.addLast(routeMarkersOverlay);
				}

				if (activity.markerOverlayItems.size() > 0) {
					final ItemizedIconOverlay<OverlayItem> waypointMarkersOverlay = new ItemizedIconOverlay<OverlayItem>(activity.markerOverlayItems, markerClickListener, activity.mResourceProxy);
					markerOverlays.addLast(waypointMarkersOverlay);

				}

				logger.debug("TIME: Building Overlays takes "+(System.currentTimeMillis()-start)+"ms");
			} catch (final Exception e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, getResources().getString(R.string.routesNotInMap), Toast.LENGTH_SHORT).show();
					}
				});
				try {
					// Posts the text from formatStackTrace with the package name; network errors
					// from this post are swallowed.
					Feedback.postFeedbackToServer(formatStackTrace(e), getApplicationContext().getPackageName());
				} catch (ClientProtocolException e1) {
				} catch (IOException e1) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The overlays go onto the map here, on the UI thread that draws it.
			addDataToMap();
			// onPostExecute already runs on the UI thread, so runOnUiThread executes this runnable
			// immediately.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ctx, getResources().getString(R.string.routesInMap), Toast.LENGTH_SHORT).show();
					activity.mOsmv.postInvalidate();
				}
			});
		}
	}
	/**
	 * Turns each stored route into one RouteOverlay and each route's metadata into one marker item
	 * at its lat/lon, keyed by id in routeMeta.
	 */
	private void loadRoutesFromDatabase() {

		long start  = System.currentTimeMillis();

		RoutesDAO db = new RoutesDAO(getApplicationContext());
		db.open();

		List<List<GeoPoint>> routes = db.getAllRoutes();
		Iterator<List<GeoPoint>> it = routes.iterator();
		while (it.hasNext()) {
			RouteOverlay route = new RouteOverlay(getApplicationContext());
			List<GeoPoint> points = it.next();
			Iterator<GeoPoint> waypoints = points.iterator();
			while (waypoints.hasNext()) {
				route.addPoint(waypoints.next());
			}
			routesOverlays.addLast(route);
		}

		List<RouteMetaData> markerPoints = db.getAllRoutesMetaData();
		Iterator<RouteMetaData> metaData = markerPoints.iterator();
		while (metaData.hasNext()) {
			RouteMetaData meta = metaData.next();

			routeMeta.put(meta.getId().toString(), meta);

			// The title carries the id that the tap listener uses as the routeMeta key; the
			// snippet is left null.
			OverlayItem olItem = new OverlayItem(meta.getId().toString(), null, new GeoPoint(meta.getLat().doubleValue(), meta.getLon().doubleValue()));
			logger.debug("ADD MARKER: " + meta.getId().toString());

			routeMarkerOverlayItems.add(olItem);
		}
		db.close();
		logger.debug("TIME: Loading Routes takes "+(System.currentTimeMillis()-start)+"ms");

	}

	/**
	 * Builds one marker item per stored marker, keyed by id in markerMeta so a tap can find the
	 * full Marker.
	 */
	private void loadMarkersFromDatabase() {
		long start  = System.currentTimeMillis();
		MarkerDAO db = new MarkerDAO(getApplicationContext());
		db.open();

		List<Marker> markers = db.getAllMarkers();
		Iterator<Marker> it = markers.iterator();
		while (it.hasNext()) {
			Marker marker = it.next();
			markerMeta.put(marker.getId().toString(), marker);
			OverlayItem olItem = new OverlayItem(marker.getId().toString(), null, new GeoPoint(marker.getLatitude(), marker.getLongitude()));
			logger.debug("ADD MARKER: " + marker.getId().toString());
			markerOverlayItems.add(olItem);
		}
		db.close();
		logger.debug("TIME: Loading Markers takes "+(System.currentTimeMillis()-start)+"ms");

	}

	/**
	 * Reads points saved by updatePosition through the recorder created in onCreate; each stored
	 * list becomes one RecordingOverlay.
	 */
	private void loadRecordingsFromDatabase() {
		long start  = System.currentTimeMillis();

		List<List<GeoPoint>> recordedRoute = recorder.getRecordings();
		Iterator<List<GeoPoint>> it = recordedRoute.iterator();
		while (it.hasNext()) {
			RecordingOverlay recording = new RecordingOverlay(getApplicationContext());
			List<GeoPoint> points = it.next();
			Iterator<GeoPoint> waypoints = points.iterator();
			while (waypoints.hasNext()) {
				recording.addPoint(waypoints.next());
			}
			recordingOverlays.addLast(recording);
		}
		logger.debug("TIME: Loading Recordings takes "+(System.currentTimeMillis()-start)+"ms");

	}

	/**
	 * Builds the text of the exception message, the cause's message, a blank line, then one line
	 * per stack frame, taken from the cause when there is one. For a RuntimeException wrapping
	 * IOException("x"), the lines are "java.io.IOException: x", "x", blank, then the IOException's
	 * frames.
	 */
	protected String formatStackTrace(Exception e) {

		StringBuffer buff = new StringBuffer();
		if (e.getMessage() != null) {
			buff.append(e.getMessage()).append(System.getProperty("line.separator"));
		}
		if (e.getCause() != null && e.getCause().getMessage() != null) {
			buff.append(e.getCause().getMessage()).append(System.getProperty("line.separator"));
		}
		buff.append(System.getProperty("line.separator"));

		StackTraceElement[] els;

		if (e.getCause() != null) {
			els = e.getCause().getStackTrace();
		} else {
			els = e.getStackTrace();
		}

		for (int i = 0; i < els.length; i++) {
			buff.append(els[i]).append(System.getProperty("line.separator"));
		}
		return buff.toString();
	}
}
