/*
 * Map overlay that draws nothing and only watches touches on the map. Each move gesture builds a
 * Click from the map's current center and zoom level and hands it to the shared ClickStream.
 * ClickStream then applies its own zoom and timing filters before queueing the click.
 */
package net.torrenia.navi.location;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import net.torrenia.navi.messaging.Click;
import net.torrenia.navi.messaging.ClickStream;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageStatisticsOverlay extends Overlay {

	private static final Logger logger = LoggerFactory.getLogger(UsageStatisticsOverlay.class);
	private ClickStream clickStream;
	
	
	public UsageStatisticsOverlay(Context ctx) {
		super(ctx);
		clickStream = ClickStream.getInstance();
	}

	
	@Override
	protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		logger.debug("TOUCH registered");
		
		if (event.getAction() == MotionEvent.ACTION_MOVE){
			logger.debug("MOVING MAP registered");
			Click click = new Click();
			// Dividing the microdegree integer by 1E6 gives degrees; for example, 48123456 becomes
			// 48.123456.
			click.setLat(mapView.getMapCenter().getLatitudeE6() / 1E6);
			click.setLon(mapView.getMapCenter().getLongitudeE6() / 1E6 );
			click.setZoom(mapView.getZoomLevel());
			// Passing false marks the click as not an initial page, so ClickStream drops it when
			// the zoom is below 13.
			clickStream.add(click, false);
		}
		
		
		// the map itself still moves with the touch
		return false;
	}

	
}
