/*
 * Path overlay for a route, drawn as a wide, semi-transparent blue line with rounded corners.
 */
package net.torrenia.navi.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;

public class RouteOverlay extends TorreniaPathOverlay{

	public RouteOverlay(Context context) {
		super(context);
		setPaint(getDesign());
	}
	
	private Paint getDesign(){
		Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);
		pa.setColor(Color.BLUE);
		pa.setStyle(Paint.Style.STROKE);
		pa.setStrokeWidth(15f);
		// setAlpha follows setColor, so it overrides the full opacity of Color.BLUE; 70 of 255 is
		// just over a quarter.
		pa.setAlpha(70);
		pa.setPathEffect(new CornerPathEffect(20));
		return pa;
	}	
}
