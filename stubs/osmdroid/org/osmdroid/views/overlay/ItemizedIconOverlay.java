/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

/** A marker at each item; a tap on a marker goes to the listener. */
public class ItemizedIconOverlay<Item extends OverlayItem> extends Overlay {

	private static final int MARKER_RADIUS = 12;

	private final List<Item> mItemList;
	private final OnItemGestureListener<Item> mOnItemGestureListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point mCurScreenCoords = new Point();

	public ItemizedIconOverlay(final List<Item> pList, final OnItemGestureListener<Item> pOnItemGestureListener, final ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		mItemList = pList;
		mOnItemGestureListener = pOnItemGestureListener;
		mPaint.setColor(Color.RED);
	}

	public ItemizedIconOverlay(final Context pContext, final List<Item> pList, final OnItemGestureListener<Item> pOnItemGestureListener) {
		this(pList, pOnItemGestureListener, (ResourceProxy) null);
	}

	@Override
	protected void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		if (shadow) {
			return;
		}
		final MapView.Projection projection = osmv.getProjection();
		for (final Item item : mItemList) {
			projection.toMapPixels(item.getPoint(), mCurScreenCoords);
			// Items show as red circles of radius 12, unlike osmdroid, which draws each item's
			// marker drawable.
			c.drawCircle(mCurScreenCoords.x, mCurScreenCoords.y, MARKER_RADIUS, mPaint);
		}
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e, final MapView mapView) {
		final MapView.Projection projection = mapView.getProjection();
		for (int i = mItemList.size() - 1; i >= 0; i--) {
			final Item item = mItemList.get(i);
			projection.toMapPixels(item.getPoint(), mCurScreenCoords);
			// A hit is any tap within 24 pixels of the point on each axis, not the marker's bounds
			// as in osmdroid.
			if (Math.abs(e.getX() - mCurScreenCoords.x) <= 2 * MARKER_RADIUS && Math.abs(e.getY() - mCurScreenCoords.y) <= 2 * MARKER_RADIUS) {
				return mOnItemGestureListener.onItemSingleTapUp(i, item);
			}
		}
		return false;
	}

	public interface OnItemGestureListener<T> {

		boolean onItemSingleTapUp(int index, T item);

		boolean onItemLongPress(int index, T item);
	}
}
