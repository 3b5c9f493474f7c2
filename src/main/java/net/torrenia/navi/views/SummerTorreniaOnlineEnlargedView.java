/*
 * Online map view that passes 512 as MapView's size argument, with tiles from
 * SummerAlpenkarteOnlineTilesProvider capped at the configured max_zoom.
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
 * Contains the settings to shows the map as an enlarged MapView
 */
public class SummerTorreniaOnlineEnlargedView extends MapView {

	  public SummerTorreniaOnlineEnlargedView(Context context, AttributeSet attrs) {
	    // Unlike SummerTorreniaOnlineView, the tile provider gets true as its last argument; a
	    // missing or non-numeric max_zoom makes parseInt throw.
	    super(context, 512, new DefaultResourceProxyImpl(context), new GeneralTilesProvider(context, new SummerAlpenkarteOnlineTilesProvider(1,
	    		Integer.parseInt(Configuration.getInstance().getSettings().getProperty("max_zoom")), true), true  , true), null, attrs);
	  }
	  
	  public SummerTorreniaOnlineEnlargedView(Context context) {
		    this(context, null);		  
	  }
	  
	  
}
