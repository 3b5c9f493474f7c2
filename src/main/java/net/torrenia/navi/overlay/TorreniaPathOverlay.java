/*
 * Base path overlay that stores its creation time as text. It identifies itself by the string
 * forms of selected points, and equals uses that id to treat overlays with matching points as the
 * same path. RouteOverlay and RecordingOverlay replace the black default paint.
 */
package net.torrenia.navi.overlay;

import android.content.Context;
import android.graphics.Color;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.osmdroid.views.overlay.PathOverlay;

public class TorreniaPathOverlay extends PathOverlay {
	
	protected String creationDate;

	
	/**
	 * Package-private, so only classes in this package can build one directly.
	 */
	TorreniaPathOverlay(Context context) {
		super(Color.BLACK, context);
		setCreationDate();
	}
	
	private void setCreationDate(){
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.creationDate = df.format(new Date(new GregorianCalendar().getTimeInMillis()));		
	}
	@Override
	public String toString(){
		return getClass().getName() + " created: " + creationDate;
	}

	/**
	 * One point gives an id from that point alone. Two to four points use the first and last, and
	 * five or more use the first, middle and last; with seven points the middle is index 3. An
	 * empty path throws at get(0).
	 */
	public String getId(){
		String pointId;
		int size = this.getPoints().size();
		if(size == 1){
			pointId = this.getPoints().get(0).toString();
		}else if(size >= 5){
			pointId = this.getPoints().get(0).toString() +"-"+ this.getPoints().get(size/2).toString()+"-"+ this.getPoints().get(size-1).toString();
		}else{
			pointId = this.getPoints().get(0).toString() +"-"+ this.getPoints().get(size-1).toString();
		}
		return pointId;
	}
	@Override
	public boolean equals(Object obj) {
		// Two overlays are equal when their ids match, whatever their subclass or creation time.
		if(obj instanceof TorreniaPathOverlay){
			TorreniaPathOverlay temp = (TorreniaPathOverlay)obj;
			if(temp.getId().equals(this.getId())){
				return true;
			}
		}
		return false;
	}
}
