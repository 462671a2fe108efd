package com.eltania.tsquare.libra.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.eltania.tsquare.libra.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * Shows a placeholder, then the image at the url, loaded off the UI thread and kept in
 * TSquare_Libra/imgcache (SplashScreen clears it at start). With noCache (live CCTV pictures)
 * the image is always loaded afresh and not kept.
 */
public class ImageManager {

	private File mCacheDir;
	private boolean mNoCache;

	public ImageManager(Context context) {
		this(context, false);
	}

	public ImageManager(Context context, boolean noCache) {
		mNoCache = noCache;
		mCacheDir = new File(Environment.getExternalStorageDirectory() + "/TSquare_Libra/imgcache");
		if (!mNoCache && !mCacheDir.exists())
			mCacheDir.mkdirs();
	}

	public void displayImage(final String url, int placeholderResId, final Activity activity, final ImageView imageView) {
		imageView.setImageResource(placeholderResId);
		// A recycled row may be given another url before the load ends.
		imageView.setTag(url);
		if (url == null || url.length() == 0)
			return;

		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap == null)
					return;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	public void displayImageMsg(Activity activity, ImageView imageView, int read) {
		imageView.setImageResource(read == 0 ? R.drawable.ic_msg_unread : R.drawable.ic_msg_read);
	}

	private Bitmap getBitmap(String url) {
		try {
			if (mNoCache) {
				InputStream is = new URL(url).openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return bitmap;
			}

			File file = new File(mCacheDir, String.valueOf(url.hashCode()));
			if (!file.exists()) {
				InputStream is = new URL(url).openStream();
				FileOutputStream fos = new FileOutputStream(file);
				StreamUtils.copy(is, fos);
				fos.close();
				is.close();
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
