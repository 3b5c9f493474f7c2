package net.torrenia.navi.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import net.torrenia.navi.location.TorreniaResourceProxy;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay drawing an icon at the current location. The icon depends on
 * whether the location is exact or not.
 */
public class TorreniaLocationOverlay extends Overlay{

    /**
     * The icon is fixed when the overlay is built because LOCATION_ICON is final. Showing the
     * other fix state needs a new overlay.
     */
    public TorreniaLocationOverlay(Context ctx, boolean locationFix) {
        super(ctx);
        this.resProxy = new TorreniaResourceProxy(ctx);
        if(locationFix){
            this.LOCATION_ICON = resProxy.getBitmap("center3.png");
        }else{
            this.LOCATION_ICON = resProxy.getBitmap("signal2.png");
        }
    }

    private TorreniaResourceProxy resProxy;

    protected final Paint mPaint = new Paint();
    /**
     * Moves the bitmap's top-left corner 16 px left and up, which centres it on the location only
     * if the icon is 32 px square.
     */
    protected final int ICON_OFFSET_PIX_X = 16;
    protected final int ICON_OFFSET_PIX_Y = 16;

    /**
     * Reused on every draw so that no Point is allocated per frame.
     */
    private final Point screenCoords = new Point();

    protected final Bitmap LOCATION_ICON;
    protected GeoPoint mLocation;

    /**
     * Sets location for overlay
     * @param mp GeoPoint
     */
    public void setLocation(GeoPoint mp){
        mLocation = mp;
    }

    /**
     * Returns current location for overlay
     * @return GeoPoint
     */
    public GeoPoint getMyLocation(){
        return mLocation;
    }

    @Override
    public void draw(Canvas c, MapView osmv, boolean shadow) {
        // Draws only in the non-shadow pass, and nothing until setLocation has been given a
        // non-null point.
        if (shadow == false && mLocation != null) {

            final MapView.Projection pj = osmv.getProjection();
            // Writes the pixel position into screenCoords and overwrites the previous frame's
            // values.
            pj.toMapPixels(mLocation, screenCoords);

            //Draws directly first location on the view
            c.drawBitmap(LOCATION_ICON, screenCoords.x - ICON_OFFSET_PIX_X,
                    screenCoords.y - ICON_OFFSET_PIX_Y, mPaint);
        }
    }
}
