/*
 * Path overlay for a recording, drawn as a semi-transparent, rounded, dashed line whose paint is
 * set once in the constructor.
 */
package net.torrenia.navi.overlay;

import android.content.Context;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

public class RecordingOverlay extends TorreniaPathOverlay{
	
	public RecordingOverlay(Context context){
		super(context);
		setPaint(getDesign());
	}

	private Paint getDesign(){
		Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG);
		pa.setColor(0x00D2691E);
		pa.setStyle(Paint.Style.STROKE);
		pa.setStrokeWidth(7f);
		// setAlpha must follow setColor, because setColor takes its alpha from the color's top
		// byte, which is zero here. 85 of 255 gives about one third opacity.
		pa.setAlpha(85);
		PathEffect effects[] = { 
				new CornerPathEffect(10),
			    new DashPathEffect(new float[] { 12, 5 }, 10)
			};
		// ComposePathEffect applies its second effect first, so the path is cut into 12-pixel
		// dashes with 5-pixel gaps and then the corners are rounded.
		pa.setPathEffect(new ComposePathEffect(effects[0], effects[1]));
		return pa;
	}
	
}
