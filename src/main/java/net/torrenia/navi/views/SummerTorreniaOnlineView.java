/*
 * Online map view passing 256 as MapView's size argument, with tiles from
 * SummerAlpenkarteOnlineTilesProvider limited to the configured max_zoom.
 */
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
public class SummerTorreniaOnlineView extends MapView {
		  
	  public SummerTorreniaOnlineView(Context context, AttributeSet attrs) {
	    // max_zoom must parse as an integer, or construction throws NumberFormatException.
	    super(context, 256, new DefaultResourceProxyImpl(context), new GeneralTilesProvider(context, new SummerAlpenkarteOnlineTilesProvider(1,
	    		Integer.parseInt(Configuration.getInstance().getSettings().getProperty("max_zoom")), false), true  , true), null, attrs);
	  }
	  
	  /**
	   * Constructor for creating the view in code, delegating with null attributes.
	   */
	  public SummerTorreniaOnlineView(Context context) {
		    this(context, null);		  
	  }
		  
}
