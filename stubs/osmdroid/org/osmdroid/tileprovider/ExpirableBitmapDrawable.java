/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class ExpirableBitmapDrawable extends BitmapDrawable {

	@SuppressWarnings("deprecation")
	public ExpirableBitmapDrawable(final Bitmap pBitmap) {
		super(pBitmap);
	}
}
