/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/** A line through its points, which it keeps as (latitude E6, longitude E6). */
public class PathOverlay extends Overlay {

	private final List<Point> mPoints = new ArrayList<Point>();
	private Paint mPaint = new Paint();
	private final Point mScreenPoint = new Point();

	public PathOverlay(final int color, final Context ctx) {
		super(ctx);
		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setPaint(final Paint pPaint) {
		mPaint = pPaint;
	}

	public void addPoint(final GeoPoint pt) {
		mPoints.add(new Point(pt.getLatitudeE6(), pt.getLongitudeE6()));
	}

	public List<Point> getPoints() {
		return mPoints;
	}

	@Override
	protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		if (shadow || mPoints.isEmpty()) {
			return;
		}
		final Path path = new Path();
		final MapView.Projection projection = mapView.getProjection();
		for (final Point point : mPoints) {
			projection.toMapPixels(new GeoPoint(point.x / 1E6, point.y / 1E6), mScreenPoint);
			if (path.isEmpty()) {
				path.moveTo(mScreenPoint.x, mScreenPoint.y);
			} else {
				path.lineTo(mScreenPoint.x, mScreenPoint.y);
			}
		}
		canvas.drawPath(path, mPaint);
	}
}
