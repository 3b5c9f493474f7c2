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
public class WinterTorreniaOfflineEnlargedView extends MapView {

	  /**
	   * Same tiles as SummerTorreniaOfflineEnlargedView except that the last
	   * GeneralTilesProvider argument is false.
	   */
	  public WinterTorreniaOfflineEnlargedView(Context context, AttributeSet attrs) {
	    super(context, 512, new DefaultResourceProxyImpl(context), new GeneralTilesProvider(context, new SummerAlpenkarteOnlineTilesProvider(1,
	    		Integer.parseInt(Configuration.getInstance().getSettings().getProperty("max_zoom")), false), false  , false), null, attrs);
	  }
	  
	  /**
	   * Has no effect; the provider is fixed at construction.
	   */
	  public void setSeason(boolean isSummer) { }
	  
	  
}
