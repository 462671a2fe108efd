/*
 * Starts the splash activity through a launcher intent and waits until it shows an alert dialog.
 * It then renders the activity's window into one PNG bitmap, with the dialog centred over it when
 * one is showing. The visible texts of both view trees are printed in screen order under their
 * headings, so a run leaves both an image and a text record of the first screen.
 */
package com.eltania.tsquare.libra;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start command: opens the launcher as Android does, draws the screen into target/splash.png and prints its texts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSplash extends AppTest {
	@Test
	public void start() throws Exception {
		// Built as the home-screen icon builds it, so the activity sees the MAIN action and
		// LAUNCHER category in its intent.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.eltania.tsquare.libra", SplashScreen.class.getName());
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
		// The result is not asserted: if no dialog appears within the wait, the image holds the
		// screen alone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing();
			}
		});
		View screen = splash.getWindow().getDecorView();
		// Sized from the laid-out decor view, so the PNG has the window's pixel size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		System.out.println("== screen");
		print(screen);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			// Centres the dialog: a 480×800 screen and a 400×300 dialog shift the canvas by (40,
			// 250), and integer division drops any half pixel.
			canvas.translate((screen.getWidth() - d.getWidth()) / 2, (screen.getHeight() - d.getHeight()) / 2);
			d.draw(canvas);
			System.out.println("== dialog");
			print(d);
		}
		// The path is relative to the working directory, and the target directory must already
		// exist for the stream to open.
		FileOutputStream out = new FileOutputStream("target/splash.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== drawn into target/splash.png");
	}

	/**
	 * Walks the tree depth first; a view that isn't VISIBLE is skipped with all its children, and
	 * empty texts are not printed.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
