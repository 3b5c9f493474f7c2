/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.torrenia.navi.ShowMap;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

/**
 * A plain map: the tiles that cover the view, then the overlays. A drag moves the map; a tap goes
 * to the overlays. An enlarged map shows the tiles of one zoom level less at twice their size.
 */
public class MapView extends View {

	private static final int TAP_SLOP = 10;

	private final MapTileProviderBase mTileProvider;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController();
	private int mTileSizePixels;
	private int mZoomLevel;
	private GeoPoint mMapCenter = new GeoPoint(0, 0);
	private boolean mEnlarged;
	private ShowMap mShowMap;
	private float mDownX, mDownY, mLastX, mLastY;

	protected MapView(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy, final MapTileProviderBase tileProvider,
			final Handler tileRequestCompleteHandler, final AttributeSet attrs) {
		super(context, attrs);
		mTileSizePixels = tileSizePixels;
		mTileProvider = tileProvider;
		mZoomLevel = tileProvider.getTileSource().getMinimumZoomLevel();
	}

	public MapView(final Context context, final AttributeSet attrs) {
		this(context, 256, new DefaultResourceProxyImpl(context),
				new MapTileProviderArray(TileSourceFactory.DEFAULT_TILE_SOURCE, new SimpleRegisterReceiver(context)), null, attrs);
	}

	/** The map activity that takes over when a zoom change needs the enlarged map, or leaves it. */
	public void setController(final ShowMap showMap) {
		mShowMap = showMap;
	}

	public void setEnlargedZoomLevel(final boolean enlarged) {
		mEnlarged = enlarged;
	}

	public void setTileSource(final ITileSource aTileSource) {
		mTileProvider.setTileSource(aTileSource);
		mTileSizePixels = aTileSource.getTileSizePixels();
		invalidate();
	}

	/** This map draws no zoom buttons. */
	public void setBuiltInZoomControls(final boolean on) {
	}

	/** This map takes no pinch. */
	public void setMultiTouchControls(final boolean on) {
	}

	public MapController getController() {
		return mController;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public GeoPoint getMapCenter() {
		return mMapCenter;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapTileProviderBase getTileProvider() {
		return mTileProvider;
	}

	public Projection getProjection() {
		return new Projection();
	}

	/**
	 * Past the tile source's last zoom level a map hands over to the enlarged map, and an enlarged
	 * map back at that level or below hands over to the normal one.
	 */
	private void setZoom(final int zoomLevel) {
		final int maxZoom = mTileProvider.getTileSource().getMaximumZoomLevel();
		if (mShowMap != null && mEnlarged == (zoomLevel <= maxZoom)) {
			mShowMap.startMapRemote(zoomLevel, mMapCenter, !mEnlarged);
			return;
		}
		final int lastZoom = mEnlarged ? maxZoom + 1 : maxZoom;
		mZoomLevel = Math.max(mTileProvider.getTileSource().getMinimumZoomLevel(), Math.min(lastZoom, zoomLevel));
		invalidate();
	}

	private int getTileZoomLevel() {
		return mEnlarged ? mZoomLevel - 1 : mZoomLevel;
	}

	private long getWorldSize() {
		return (long) mTileSizePixels << getTileZoomLevel();
	}

	/** The point's place in the whole world's pixels (Web Mercator). */
	private void toWorldPixels(final GeoPoint in, final Point out) {
		final double lat = Math.toRadians(in.getLatitudeE6() / 1E6);
		out.x = (int) ((in.getLongitudeE6() / 1E6 + 180) / 360 * getWorldSize());
		out.y = (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * getWorldSize());
	}

	private GeoPoint fromWorldPixels(final int x, final int y) {
		final double n = Math.PI - 2 * Math.PI * y / getWorldSize();
		return new GeoPoint(Math.toDegrees(Math.atan(Math.sinh(n))), (double) x / getWorldSize() * 360 - 180);
	}

	/** The map centre's place in the whole world's pixels. */
	private Point getCenterPixels() {
		final Point p = new Point();
		toWorldPixels(mMapCenter, p);
		return p;
	}

	@Override
	protected void onDraw(final Canvas c) {
		final Point center = getCenterPixels();
		final int left = center.x - getWidth() / 2;
		final int top = center.y - getHeight() / 2;
		final int tileCount = 1 << getTileZoomLevel();
		for (int x = Math.floorDiv(left, mTileSizePixels); x * mTileSizePixels < left + getWidth(); x++) {
			for (int y = Math.max(0, Math.floorDiv(top, mTileSizePixels)); y < tileCount && y * mTileSizePixels < top + getHeight(); y++) {
				final Drawable tile = mTileProvider.getMapTile(new MapTile(getTileZoomLevel(), Math.floorMod(x, tileCount), y));
				if (tile != null) {
					tile.setBounds(x * mTileSizePixels - left, y * mTileSizePixels - top, (x + 1) * mTileSizePixels - left, (y + 1) * mTileSizePixels - top);
					tile.draw(c);
				}
			}
		}
		for (final Overlay overlay : mOverlays) {
			overlay.draw(c, this);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (mOverlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			final Point center = getCenterPixels();
			center.offset((int) (mLastX - event.getX()), (int) (mLastY - event.getY()));
			mMapCenter = fromWorldPixels(center.x, center.y);
			mLastX = event.getX();
			mLastY = event.getY();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - mDownX) < TAP_SLOP && Math.abs(event.getY() - mDownY) < TAP_SLOP) {
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onSingleTapUp(event, this)) {
						return true;
					}
				}
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	public class MapController {

		public void setZoom(final int zoomLevel) {
			MapView.this.setZoom(zoomLevel);
		}

		public void setCenter(final GeoPoint point) {
			mMapCenter = point;
			invalidate();
		}

		public boolean zoomIn() {
			setZoom(mZoomLevel + 1);
			return true;
		}

		public boolean zoomOut() {
			setZoom(mZoomLevel - 1);
			return true;
		}
	}

	/** Places points on the view as the map stands when the projection is made. */
	public class Projection {

		private final int mOffsetX;
		private final int mOffsetY;

		Projection() {
			final Point center = getCenterPixels();
			mOffsetX = getWidth() / 2 - center.x;
			mOffsetY = getHeight() / 2 - center.y;
		}

		/** The point's place on the view. */
		public Point toMapPixels(final GeoPoint in, final Point reuse) {
			final Point out = reuse != null ? reuse : new Point();
			toWorldPixels(in, out);
			out.offset(mOffsetX, mOffsetY);
			return out;
		}
	}
}
