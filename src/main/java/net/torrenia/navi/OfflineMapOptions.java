/*
 * Lets the user pick an offline map archive for the current season, or go to the store to get
 * more. onCreate starts a ListOfflineMapsTask that scans the season's archive folder off the UI
 * thread behind a shared spinner dialog. The scan keeps only archives whose properties file marks
 * them complete and hands the names to listOptions, which fills the list and routes clicks: row 0
 * opens the store, and any other row starts ShowMap offline with the map name and season. The
 * action-bar switch is shown in one configuration context only; it flips the season field and
 * reruns the scan.
 */
package net.torrenia.navi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.pelbetor.navi.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import net.torrenia.navi.util.Configuration;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineMapOptions extends Activity
{

	private final static Logger logger = LoggerFactory.getLogger(OfflineMapOptions.class);

	/**
	 * Current season, true for summer. It decides which folder getProperty reads, which store
	 * query redirectToStore uses and the "summer" extra handed to ShowMap.
	 */
	private boolean season;
	/**
	 * Named booleans compared against season; onCreate starts at SUMMER and the switch toggles
	 * between the two.
	 */
	private static boolean SUMMER = true;// season
	private static boolean WINTER = false;
	private static Configuration config;
	/**
	 * One dialog shared by every listing task: each task shows it in onPreExecute and dismisses it
	 * in onPostExecute.
	 */
	private ProgressDialog maplistingProgressDialog;
	private static final int DIALOG_NO_MAPS = 1;
	
	private boolean asyncMapListingFinished = false;

	public OfflineMapOptions()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.season = OfflineMapOptions.SUMMER;
		config = Configuration.getInstance();

            // Built before any task runs, since ListOfflineMapsTask.onPreExecute shows this field.
            // It is not cancelable, so the list cannot be used until the scan ends.
            maplistingProgressDialog = new ProgressDialog(this);
            maplistingProgressDialog.setMessage("Finding maps on SD card ...");
            maplistingProgressDialog.setIndeterminate(true);
            maplistingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            maplistingProgressDialog.setCancelable(false);
		
		getActionBar().setDisplayShowTitleEnabled(false);
		setContentView(R.layout.show_offline_options);
		
	    // The first scan is for summer, matching the season set above and the unchecked switch set
	    // up in onCreateOptionsMenu.
	    ListOfflineMapsTask listMapsTask = new ListOfflineMapsTask(OfflineMapOptions.this, true);
	    listMapsTask.execute();
		
		
	}

	/**
	 * Builds the list rows: a "- ... -" store entry, then the upper-cased names of complete
	 * .sqlite archives. Winter archives live in the "winter" subfolder. If the folder is absent
	 * the result is the store row alone.
	 */
	private List<String> offlineMaps(boolean summer) throws IOException
	{

		List<String> result = new ArrayList<String>();
		String mapPath;
		if (summer)
		{
			mapPath = OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/archives/" + ResourceProxy.string.alpenkarte; 
		}
		else
		{
			mapPath = OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/archives/" + ResourceProxy.string.alpenkarte + "/winter"; 
		}
		File folder = new File(mapPath);
		// The dashes mark this row. The click handler treats the first item as the store entry.
		result.add("- " +getString(R.string.options_BuyMap_1) + " -");  
		if (folder.exists())
		{
			File[] files = folder.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File f = files[i];
				if (f == null)
					continue;
				if (f.isFile())
				{
					if (f.getName().toLowerCase().endsWith("sqlite"))
					{
						// Drops the last seven characters, the length of ".sqlite": "Tirol.sqlite"
						// gives "tirol", which is later listed as "TIROL".
						String mapName = f.getName().toLowerCase().substring(0, f.getName().length() - 7);
						// Completeness is looked up in the properties file read by getProperty,
						// which picks its folder from the season field, not from the summer
						// argument.
						if (isFileComplete(f, mapName))
						{
							result.add(mapName.toUpperCase()); // TODO
																// remove
																// "toupper"
						}
					}
				}
			}
		}
		return result;
	}

	// Checks the "complete" flag in the map's properties file.
	private boolean isFileComplete(File f, String mapName)
	{

		boolean result = false;
		String filename = f.getName();
		String mapname = filename.substring(0, filename.indexOf(".")).trim();
		String isComplete = this.getProperty("complete", mapName);
		// Only the exact, case-sensitive value "true" counts; a missing file or key gives null and
		// so false.
		if ("true".equals(isComplete))
		{
			result = true;
		}
		return result;
	}

	/**
	 * Turns each byte into two upper-case hex digits. Adding 0x100 forces a three-digit string so
	 * that substring(1) keeps a leading zero: byte 0x0A gives 266, then "10a", then "0a", and
	 * finally "0A". The 0xff mask maps negative bytes such as -1 to 255, giving "FF".
	 */
	private static String convertHashToString(byte[] md5Bytes)
	{
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++)
		{
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return returnVal.toUpperCase();
	}

	/**
	 * Reads one key from the map's properties file in the season's archive directory and returns
	 * its value, or null when the file cannot be read or lacks the key.
	 */
	private String getProperty(String propName, String mapName)
	{
		StorageServiceProvider ssp = new StorageServiceProvider();
		String directory;
		if (this.season == OfflineMapOptions.SUMMER)
			directory = ssp.getAlpenkarteArchivePathSummer();
		else
			directory = ssp.getAlpenkarteArchivePathWinter();


		// The directory and map name are joined directly, so the directory string must end with a
		// path separator.
		String mapPath = directory + mapName + ".properties";
		Properties prop = new Properties();
		try
		{
			FileInputStream in = new FileInputStream(new File(mapPath));
			try
			{
				prop.load(in);
			}
			finally
			{
				// Closes the stream whether or not load succeeds.
				in.close();
			}
		}
		catch (IOException e)
		{
			// The failure is only logged; the empty Properties then yields null for any key.
			logger.error("Cannot open properties file " + mapPath);
		}

		return prop.getProperty(propName);
	}

	/**
	 * Sets a new adapter over the given rows each time a scan finishes, so a season switch fully
	 * swaps the rows; the click listener is registered again each time as well.
	 */
	private void listOptions(List<String> offlineMaps)
	{

		ListView listView = (ListView) findViewById(R.id.offlineOptionsList);
		final StableArrayAdapter adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, offlineMaps);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				String item = (String) parent.getItemAtPosition(position);
				logger.debug("SELECTED MAP: " + item);
				// The store row is always the first; a map's name may hold "-" too.
				if (position == 0)
				{
					redirectToStore(season);

				}
				else
				{
					// The row text is the upper-cased file name, and that is what ShowMap receives
					// as mapName.
					startOfflineMap(item);
				}

			}

		});
	}

	private void startOfflineMap(String mapName)
	{
		// Opens ShowMap in offline mode; the season flag goes with the name so ShowMap gets both
		// values.
		Intent intentToStartMap = new Intent(this, ShowMap.class);
		intentToStartMap.putExtra("online", false);
		intentToStartMap.putExtra("mapName", mapName);
		intentToStartMap.putExtra("summer", this.season);
		startActivity(intentToStartMap);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds and shows the dialog itself, then returns whatever the superclass gives. OK goes
		// to the store for the current season, and Back goes to the start screen.
		switch (id)
		{
		case DIALOG_NO_MAPS:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Du hast noch keine Offline Karten gekauft. Die gibt's in Google Play.");
			builder.setCancelable(true);
			builder.setNegativeButton("Back", new CancelOnClickListener());
			builder.setPositiveButton("OK", new StoreOnClickListener());
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.list_menue, menu);

		// The season switch lives in the action view of this menu item. In other contexts the item
		// is hidden and the screen stays on summer.
		MenuItem sw = menu.findItem(R.id.action_seasonswitch);
		if (config.getContext() == Configuration.CONTEXT_TORRENIA)
		{
			Switch mySwitch = (Switch) ((RelativeLayout) sw.getActionView()).findViewById(R.id.seasonSwitch);
			this.registerSeasonChangeListener(mySwitch);

		}
		else
		{
			sw.setVisible(false);
		}
		return true;
	}

	private void registerSeasonChangeListener(Switch mySwitch)
	{
		// Starts unchecked, meaning summer, to match onCreate; checking it means winter.
		mySwitch.setChecked(false);
		mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
			{
				if (isChecked)
				{
					// season is set before the task starts so that getProperty, run from the task,
					// reads the matching folder.
					season = WINTER;
				    ListOfflineMapsTask listMapsTask = new ListOfflineMapsTask(OfflineMapOptions.this, false);
				    listMapsTask.execute();
					
				}
				else
				{
					season = SUMMER;
				    ListOfflineMapsTask listMapsTask = new ListOfflineMapsTask(OfflineMapOptions.this, true);
				    listMapsTask.execute();
				}

			}

		});

	}

	private class StoreOnClickListener implements Dialog.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			redirectToStore(season);
		}
	}

	private class CancelOnClickListener implements Dialog.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			redirectToStart();
		}
	}
	
	/**
	 * Opens a store search for the season's maps: first the market: URI handled by a store app,
	 * and if no activity handles it, the same search on the web store page.
	 */
	protected void redirectToStore(boolean summer)
	{
		String marketUri;
		String playUri;
		if (summer)
		{
			// The summer search term comes from the settings key play_search_uri, with a fixed
			// fallback when the key is absent.
			String searchToken = config.getSettings().getProperty("play_search_uri", "mapmaker.example");
			marketUri = "market://search?q=" + searchToken;
			playUri = "http://play.google.com/store/search?q=pub:"+ searchToken;
		}
		else
		{
			marketUri = "market://search?q=torrenia%20winter";
			playUri = "http://play.google.com/store/search?q=torrenia%20winter";
		}

		
		
		try
		{

			Intent intentToStore = new Intent(
					Intent.ACTION_VIEW, Uri.parse(marketUri));
			this.startActivity(intentToStore);
		}
		catch (ActivityNotFoundException anfe)
		{

			Intent intentToStore = new Intent(
					Intent.ACTION_VIEW, Uri.parse(playUri));
			this.startActivity(intentToStore);
		}
	}
	

	/**
	 * Starts the Start activity afresh; this screen is not finished, so it stays on the back
	 * stack.
	 */
	protected void redirectToStart()
	{
		Intent intentToStartOver = new Intent(this, Start.class);
		this.startActivity(intentToStartOver);
	}
	
	
	  /** ASYNCHRONOUS LIST-OFFLINE-MAPS-TASK */
	   private class ListOfflineMapsTask extends AsyncTask<String, Integer, String> {

		/**
		 * Filled on the background thread in doInBackground and read on the UI thread in
		 * onPostExecute; AsyncTask runs these two in that order.
		 */
		private List<String> availableOfflineMaps;
		private Context context;
		/**
		 * Which season's folder to scan; fixed when the task is built.
		 */
		private boolean summer;
		public ListOfflineMapsTask(Context context, boolean summer) {
			this.context = context;
			this.summer=summer;
		}
		
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            maplistingProgressDialog.show();
	        }
	       
	         @Override
	        protected void onProgressUpdate(Integer... progress) {
	        	 
	        }
	 
	        @Override
	        protected String doInBackground(String... sUrl) {
	        	
	            try {
					availableOfflineMaps = offlineMaps(summer);
				} catch (IOException e) {
					logger.error("IOException during MD5 procession");
				}
	            return null;
	        }
	 
	        @Override
	        protected void onPostExecute(String result) {
	        	// Runs on the UI thread, so dismissing the dialog and building the list here may
	        	// touch views.
	        	maplistingProgressDialog.dismiss();
	        	listOptions(availableOfflineMaps);
	        	
	        	if(availableOfflineMaps.size() == 1)// only with the title
	        	{
		        	// Inflates the no-maps layout into a long toast rather than a dialog, so the
		        	// list with its store row stays usable.
		        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		        	View view = inflater.inflate(R.layout.no_offlinemaps_dialog, (ViewGroup) findViewById(R.id.noOfllineMapsLayout));
		        	Toast toast = new Toast(context);
		        	toast.setView(view);
		        	toast.setDuration(Toast.LENGTH_LONG);
		        	toast.show();
	        	}
	        }

		

	   }

	
	private class StableArrayAdapter extends ArrayAdapter<String>
	{

		/**
		 * Maps each row text to its index for getItemId; if two rows share text, the later index
		 * wins and both rows report it.
		 */
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects)
		{
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i)
			{
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		  View view = super.getView(position, convertView, parent);
		  // Row 0, the store entry, is green. Other even rows are dark grey (for example, row 2
		  // gets #313131), and odd rows are transparent.
		  if (position == 0) {
		    // change the row color based on position
			  view.setBackgroundColor(Color.parseColor("#098500"));
		  }
		  else
			  if(position%2 == 0)
			  {
			    view.setBackgroundColor(Color.parseColor("#313131"));
			  }
			  else
			  {
			    // a reused row loses the colour of its former place
			    view.setBackgroundColor(Color.TRANSPARENT);
			  }
		  return view;
		}
		
		@Override
		public long getItemId(int position)
		{
			String item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds()
		{
			// Ids come from mIdMap, so they stay tied to the row text across layout passes.
			return true;
		}

	}

}
