package net.torrenia.navi.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Gives the location icons, named by their file name, from the app's drawables.
 */
public class TorreniaResourceProxy {

	private Context ctx;

	public TorreniaResourceProxy(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * "center3.png" is the drawable center3.
	 */
	public Bitmap getBitmap(String fileName) {
		String name = fileName.substring(0, fileName.lastIndexOf('.'));
		int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
		return BitmapFactory.decodeResource(ctx.getResources(), id);
	}
}
