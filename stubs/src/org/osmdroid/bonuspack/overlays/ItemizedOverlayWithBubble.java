// Stand-in for osmbonuspack's ItemizedOverlayWithBubble: an ItemizedIconOverlay whose tapped item opens its bubble.
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {
	protected final InfoWindow mBubble;

	public ItemizedOverlayWithBubble(final Context context, final List<Item> aList, final MapView mapView,
			final ResourceProxy resourceProxy, final InfoWindow bubble) {
		super(context, aList, resourceProxy);
		mBubble = bubble;
	}

	@Override
	protected boolean onItemSingleTapUp(final int index, final Item item, final MapView mapView) {
		// Only opens the bubble; osmbonuspack also makes the item the focused one and pans the map
		// to it.
		item.showBubble(mBubble, mapView);
		return true;
	}

	@Override
	public void removeAllItems() {
		mBubble.close();
		super.removeAllItems();
	}
}
