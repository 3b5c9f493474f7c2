/*
 * Entry screen of the app. onCreate first checks that three default tile images and the winter
 * archive folder exist. If any is missing, it shows a non-cancelable spinner and runs
 * AppInitializer, which copies the tile images from the app's assets into the tiles folder off the
 * UI thread and then closes the spinner. It then lays out the branded background, the credits and
 * two styled buttons. The handlers open ShowMap online, the offline map chooser or the general
 * options. A "NEWS" preference can be checked and read once through isNewsAvailable and getNews.
 */
package net.torrenia.navi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbetor.navi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.torrenia.navi.beans.Coordinate;
import net.torrenia.navi.dialogs.DownloadChoice;
import net.torrenia.navi.options.GeneralOptions;
import net.torrenia.navi.util.Configuration;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Start extends FragmentActivity
{
	private static final Logger logger = LoggerFactory.getLogger(Start.class);

	private SharedPreferences storagePrefs;
	public static final String START_BUTTON_TEXT = "net.torrenia.start_button_text";
	Configuration config;

	DownloadChoice downloadChoice;
	ProgressDialog initProgressBar;
	ProgressDialog routeDownloadProgressBar;

	/**
	 * Default shared preferences, set in onCreate; isNewsAvailable and getNews read it, so they
	 * must not be called before onCreate.
	 */
	SharedPreferences pref;

	/**
	 * Opens ShowMap online centred on the given point, passed as lat and lon extras.
	 */
	public void showOnlineMap(Coordinate point)
	{
		Intent intentToStartMap = new Intent(this, ShowMap.class);
		intentToStartMap.putExtra("online", true);
		intentToStartMap.putExtra("lat", point.getLatitude());
		intentToStartMap.putExtra("lon", point.getLongitude());
		startActivity(intentToStartMap);
	}

	/**
	 * Has the public void (View) shape that a layout onClick attribute needs; opens ShowMap online
	 * with no position extras.
	 */
	public void showOnlineMap(View view)
	{

		Intent intentToStartMap = new Intent(this, ShowMap.class);
		intentToStartMap.putExtra("online", true);
		startActivity(intentToStartMap);

	}
	public void showOfflineMap(View view)
	{
		Intent intentToStartMap = new Intent(this, OfflineMapOptions.class);

		startActivity(intentToStartMap);

	}
	
	public void startOptions(View view)
	{
		Intent intentToStartOptions = new Intent(this, GeneralOptions.class);
		startActivity(intentToStartOptions);
		// Replaces the default transition with the app's own enter and exit animations.
		overridePendingTransition(R.anim.activity_to_in, R.anim.activity_to_out);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.getActionBar().setDisplayShowTitleEnabled(false);
		this.getActionBar().setDisplayUseLogoEnabled(false);
		config = Configuration.getInstance();
		// First startup. Show Progress Dialog Box and initialize all the
		// necessary paths.
		if (!isInitialized())
		{

			// The spinner is shown before the layout is set and stays until AppInitializer
			// dismisses it; being not cancelable, it blocks the screen during the copy.
			initProgressBar = new ProgressDialog(Start.this);
			initProgressBar.setCancelable(false);
			initProgressBar.setMessage("This app is new or has been updated. Initializing Map ...");
			initProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			initProgressBar.setProgress(0);
			initProgressBar.setMax(100);
			initProgressBar.show();
			// Create an instance of the AppInitializer Class to run as an async
			// task in background
			AppInitializer initializer = new AppInitializer();
			// Runs the copy on a background thread; onCreate goes on to lay out the screen
			// meanwhile.
			initializer.execute("");
		}

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.start);

		ImageView imgview = (ImageView) findViewById(R.id.imageView1);
		TextView credits = (TextView) findViewById(R.id.textView1);
		// The credits string is a format with one placeholder, filled with the domain setting.
		credits.setText(String.format(this.getResources().getString(R.string.creditsInfo), this.config.getSettings().getProperty("domain")));
		// Picks the background by configuration context; any other context keeps the layout's own
		// image.
		if (config.getContext() == Configuration.CONTEXT_TORRENIA)
		{
			imgview.setImageDrawable(getResources().getDrawable(R.drawable.app_back_torrenia));
		}
		else
		{
			if (config.getContext() == Configuration.CONTEXT_PELBETOR)
			{
				imgview.setImageDrawable(getResources().getDrawable(R.drawable.app_back_carib));
			}

		}

		imgview.setScaleType(ImageView.ScaleType.FIT_XY);
		Button startOnlineButton = (Button) this.findViewById(R.id.startOnlineMap);
		// Html.fromHtml turns the markup into styled text: a large green first line and a small
		// second line.
		String styledText = "<big> <font color='#008000'>" + getString(R.string.startOnline1) + "</font> </big><br /><small>" + getString(R.string.startOnline2) + "</small>";
		startOnlineButton.setText(Html.fromHtml(styledText));

		Button startOfflineButton = (Button) this.findViewById(R.id.startOfflineMap);
		String styledText2 = "<big> <font color='#008000'>" + getString(R.string.startOffline1) + "</font> </big><br /><small>" + getString(R.string.startOffline2) + "</small>";
		startOfflineButton.setText(Html.fromHtml(styledText2));

	}

	protected boolean isNewsAvailable()
	{
		boolean result = false;
		// "NONE" doubles as the missing-value default, so news counts as available only when a
		// different value is stored.
		String news = pref.getString("NEWS", "NONE");
		logger.debug("NEWS from Store: " + news);
		if (!news.equals("NONE"))
		{
			result = true;
		}
		return result;
	}

	/**
	 * Returns the number after the first dot: "tiles.3.png" splits into "tiles", "3" and "png",
	 * and gives 3. A string with no dot throws ArrayIndexOutOfBoundsException, and a non-numeric
	 * part throws NumberFormatException.
	 */
	protected int getFileVersion(String str)
	{
		String[] parts = str.split("\\.");
		return Integer.parseInt(parts[1]);
	}

	protected String getNews()
	{

		String news = pref.getString("NEWS", "NONE");
		logger.debug("NEWS: " + news);

		// Resets the stored news to "NONE" after reading, so each piece of news is returned once;
		// commit writes it synchronously.
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("NEWS", "NONE");
		editor.commit();

		return news;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.start, menu);
		final MenuItem title = menu.findItem(R.id.menue_title);

		// Sets the title item by context; other contexts keep the title from the menu resource.
		if (config.getContext() == Configuration.CONTEXT_TORRENIA)
		{
			title.setTitle("ALPENKARTE");
		}
		else
		{
			if (config.getContext() == Configuration.CONTEXT_PELBETOR)
			{
				title.setTitle("CARIBBEAN TRAVEL MAP");
			}
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return super.onCreateDialog(id);
	}

	/**
	 * Logs each key with the value looked up by the key's string form.
	 */
	private void logMap(Map map)
	{
		logger.debug("Current NEWS store:");
		Iterator it = map.keySet().iterator();
		while (it.hasNext())
		{
			Object key = it.next();
			logger.debug(key.toString() + " - " + map.get(key.toString()));
		}
	}

	/**
	 * Checks every listed path without stopping early and returns false if any one is missing,
	 * which makes onCreate run the initializer.
	 */
	private boolean isInitialized()
	{
		boolean result = true;
		ArrayList<String> necessaryFiles = new ArrayList<String>();
		necessaryFiles.add(OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/" + ResourceProxy.string.alpenkarte + "/alpenkarteOnlineDefaultTile.png");
		necessaryFiles.add(OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/" + ResourceProxy.string.alpenkarte + "/alpenkarteOfflineDefaultTile.png");
		necessaryFiles.add(OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/" + ResourceProxy.string.alpenkarte + "/alpenkarteUnsupportedZoomTile.png");
		// The winter archive folder counts too, so that folder missing on its own triggers
		// initialization.
		necessaryFiles.add(OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/archives/" + ResourceProxy.string.alpenkarte + "/winter");

		Iterator<String> it = necessaryFiles.iterator();

		while (it.hasNext())
		{
			File f = new File(it.next());
			if (!f.exists())
			{
				result = false;
			}
		}
		return result;
	}

	// ///////////////// Initialize the App /////////////////////////////
	class AppInitializer extends AsyncTask<Object, Object, Void>
	{

		protected void onPostExecute()
		{
			initProgressBar.dismiss();
		}

		@Override
		protected Void doInBackground(Object... params)
		{

			// Copy failures are only logged. The finally block dismisses the spinner in every
			// case, so the start screen does not stay blocked.
			try
			{
				copyDefaultTiles();
			}
			catch (SQLiteException e)
			{
				logger.debug("ARCHIVE not found", e);
			}
			catch (IOException e)
			{
				logger.debug("ARCHIVE not found", e);
			}
			finally
			{
				initProgressBar.dismiss();
			}
			return null;
		}

		private void copyDefaultTiles() throws IOException
		{
			// Move everything from asset to OSMDROID_PATH
			StorageServiceProvider sp = new StorageServiceProvider();
			// Creates the map path before the copies; each moveTile call repeats this.
			sp.createAlpenkarteMapPath();
			moveTile("alpenkarteOnlineDefaultTile.png");
			moveTile("alpenkarteOfflineDefaultTile.png");
			moveTile("alpenkarteUnsupportedZoomTile.png");
		}

		/**
		 * Copies one asset into the tiles folder under the same name, replacing any existing file.
		 */
		private void moveTile(String tileName) throws IOException
		{
			StorageServiceProvider sp = new StorageServiceProvider();
			sp.createAlpenkarteMapPath();
			// Open the tile asset as the input stream
			InputStream myInput = getApplicationContext().getAssets().open(tileName);

			// Set the output stream;
			String outFileName = OpenStreetMapTileProviderConstants.OSMDROID_PATH + "/tiles/" + ResourceProxy.string.alpenkarte + "/" + tileName;
			OutputStream myOutput = new FileOutputStream(outFileName);

			// Transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			// Holds the count from each read; the loop stops when read returns -1 at the end of
			// the asset.
			int length;

			try
			{
				// We need to know how may bytes have been read to write them to the
				// byte array
				while ((length = myInput.read(buffer)) > 0)
				{
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			}
			finally
			{
				// Close the streams, also after a failed read or write
				myOutput.close();
				myInput.close();
			}
		}
	}
}
