package net.torrenia.navi.views;

import android.content.Context;
import android.util.AttributeSet;

import net.torrenia.navi.tiles.GeneralTilesProvider;
import net.torrenia.navi.tiles.SummerAlpenkarteOnlineTilesProvider;
import net.torrenia.navi.util.Configuration;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;

/**
 * Contains the settings to shows the map as a MapView loading tiles offline
 */
public class SummerTorreniaOfflineView extends MapView {
		  
	  /**
	   * Differs from SummerTorreniaOnlineView only in passing false as the first boolean to
	   * GeneralTilesProvider.
	   */
	  public SummerTorreniaOfflineView(Context context, AttributeSet attrs) {
	    super(context, 256, new DefaultResourceProxyImpl(context), new GeneralTilesProvider(context, new SummerAlpenkarteOnlineTilesProvider(1,
	    		Integer.parseInt(Configuration.getInstance().getSettings().getProperty("max_zoom")), false), false  , true), null, attrs);
	  }
	  
	  /**
	   * Has no effect; the tile source is fixed in the constructor.
	   */
	  public void setSeason(boolean isSummer) { }
	  
}
