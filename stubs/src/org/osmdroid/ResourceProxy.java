// Stand-in for osmdroid's ResourceProxy (the fork's bitmap set includes taxi): bitmaps the map classes draw.
package org.osmdroid;

import android.graphics.Bitmap;

public interface ResourceProxy {
	enum bitmap {
		person, marker_default, taxi
	}

	Bitmap getBitmap(bitmap pResId);
}
