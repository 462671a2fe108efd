// Stand-in for osmdroid's IMapTileProviderCallback: how a tile module reports a finished request.
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

public interface IMapTileProviderCallback {
	void mapTileRequestCompleted(MapTileRequestState aState, Drawable aDrawable);

	void mapTileRequestFailed(MapTileRequestState aState);

	boolean useDataConnection();
}
