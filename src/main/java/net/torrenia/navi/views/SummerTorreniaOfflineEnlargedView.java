package net.torrenia.navi.views;

import android.content.Context;
import android.util.AttributeSet;

import net.torrenia.navi.tiles.GeneralTilesProvider;
import net.torrenia.navi.tiles.SummerAlpenkarteOnlineTilesProvider;
import net.torrenia.navi.util.Configuration;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.views.MapView;

/**
 * Contains the settings to shows the map as an enlarged MapView loading tiles offline
 */
public class SummerTorreniaOfflineEnlargedView extends MapView {

	  /**
	   * Same as SummerTorreniaOfflineView except that it passes 512 where that view passes 256.
	   */
	  public SummerTorreniaOfflineEnlargedView(Context context, AttributeSet attrs) {
	    // max_zoom must be present and numeric, or parseInt throws NumberFormatException and the
	    // view cannot be built.
	    super(context, 512, new DefaultResourceProxyImpl(context), new GeneralTilesProvider(context, new SummerAlpenkarteOnlineTilesProvider(1,
	    		Integer.parseInt(Configuration.getInstance().getSettings().getProperty("max_zoom")), false), false  , true), null, attrs);
	  }
	  
	  public void setSeason(boolean isSummer) { }
	  
}
