package net.torrenia.navi.views;

import android.content.Context;
import android.util.AttributeSet;

import net.torrenia.navi.tiles.GeneralTilesProvider;
import net.torrenia.navi.tiles.SummerAlpenkarteOnlineTilesProvider;
import net.torrenia.navi.util.Configuration;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;

/**
 * Contains the settings to shows the map as a MapView
 */
public class WinterTorreniaOfflineView extends MapView {
		  
	  /**
	   * Matches WinterTorreniaOfflineEnlargedView with 256 instead of 512; max_zoom must parse
	   * as an integer, or construction throws.
	   */
	  public WinterTorreniaOfflineView(Context context, AttributeSet attrs) {
	    super(context, 256, new DefaultResourceProxyImpl(context), new GeneralTilesProvider(context, new SummerAlpenkarteOnlineTilesProvider(1,
	    		Integer.parseInt(Configuration.getInstance().getSettings().getProperty("max_zoom")), false), false  , false), null, attrs);
	  }
	  
	  /**
	   * Does nothing; the season cannot change after construction.
	   */
	  public void setSeason(boolean isSummer) { }
	  
}
