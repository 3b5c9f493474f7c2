package net.torrenia.navi.views;

import android.content.Context;
import android.util.AttributeSet;

import net.torrenia.navi.tiles.GeneralTilesProvider;
import net.torrenia.navi.tiles.WinterAlpenkarteOnlineTilesProvider;
import net.torrenia.navi.util.Configuration;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;

/**
 * Contains the settings to shows the map as a MapView
 */
public class WinterTorreniaOnlineView extends MapView {
		  
	  public WinterTorreniaOnlineView(Context context, AttributeSet attrs, boolean isSummer) {
	    // The only view built on WinterAlpenkarteOnlineTilesProvider. It is online like
	    // SummerTorreniaOnlineView but passes false as the last GeneralTilesProvider argument,
	    // and max_zoom must parse as an integer.
	    super(context, 256, new DefaultResourceProxyImpl(context), new GeneralTilesProvider(context, new WinterAlpenkarteOnlineTilesProvider(1,
	    		Integer.parseInt(Configuration.getInstance().getSettings().getProperty("max_zoom")), false), true  , false), null, attrs);	
	  }
		  
}
