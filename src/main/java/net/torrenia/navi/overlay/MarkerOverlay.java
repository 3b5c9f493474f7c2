/*
 * Passes the context, item list and gesture listener unchanged to osmdroid's ItemizedIconOverlay,
 * adding no behavior of its own.
 */
package net.torrenia.navi.overlay;

import android.content.Context;

import java.util.List;

import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class MarkerOverlay extends ItemizedIconOverlay{
	
	public MarkerOverlay(Context pContext, List pList, ItemizedIconOverlay.OnItemGestureListener pOnItemGestureListener) {
		super(pContext, pList, pOnItemGestureListener);
	}

}
