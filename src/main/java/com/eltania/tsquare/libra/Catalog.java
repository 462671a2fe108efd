/*
 * Shows catalog pages one at a time in a WebView. Each navigation, by arrow tap or horizontal
 * fling, moves the zero-based page within 0 to maxPage-1 and restarts an AsyncTask. That task
 * fetches the whole list of image URLs from TSquareAPI, sets maxPage to its length and renders the
 * URL at index page as a full-screen image. Any touch shows the overlay controls, and lifting the
 * finger schedules them to hide three seconds later through a shared Handler.
 */
package com.eltania.tsquare.libra;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.libra.api.TSquareAPI;
import com.eltania.tsquare.libra.util.TSUtility;

/**
 * This class is the class to display the catalog of the car
 * 
 */
public class Catalog extends Activity {

	private WebView catalogImage;
	private ProgressBar mLoadProgessBar;

	/**
	 * page indexes the fetched URL array; maxPage is 1 until the first fetch, so both arrows clamp
	 * to page 0 before then.
	 */
	private int page = 0;
	private int maxPage = 1;
	private TextView pageText;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private ImageView exit;
	private GestureDetector gestureDetector;

	private GetCatalogImageAsync mGetCatalogImageAsync;
	private Handler mImgFadeOutHandler;
	private ImageView tutorialImage;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setTitle("Toyota Libra - News & Information");
		setContentView(R.layout.activity_catalog);
		mLoadProgessBar = (ProgressBar) findViewById(R.id.loadProgressBar);
		mLoadProgessBar.setVisibility(View.VISIBLE);

		catalogImage = (WebView)findViewById(R.id.imageView);
		catalogImage.setHorizontalScrollBarEnabled(false);
		catalogImage.setVerticalScrollBarEnabled(false);
		catalogImage.clearCache(true);
		catalogImage.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// Grants geolocation to the requesting origin for this request only; the third
				// argument false means the choice is not remembered.
				callback.invoke(origin, true, false);

			};

			public void onProgressChanged(WebView view, int progress) {
				Catalog.this.setTitle("Loading...");
				// Window progress runs 0 to 10000 while WebView reports 0 to 100, so multiplying
				// by 100 maps 100 to a full bar.
				Catalog.this.setProgress(progress * 100);
				if (progress == 100) {
					Catalog.this.setTitle("Toyota Libra - News & Information");
				}
			}

		});
		catalogImage.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public void onPageFinished(WebView view, String  url) {
				super.onPageFinished(view, url);
				// On success the spinner stays visible until the page finishes rendering, not
				// merely until the URL list arrives.
				Catalog.this.mLoadProgessBar.setVisibility(View.GONE);
			}
		});


		gestureDetector = new GestureDetector(new MyGestureDetector());
		pageText = (TextView) this.findViewById(R.id.pageText);
		pageText.setText("Loading");

		catalogImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {

				return gestureDetector.onTouchEvent(e);
			}
		});

		leftArrow = (ImageView) this.findViewById(R.id.leftArrowImage);
		leftArrow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clamps at the first page: from page 0 a tap gives -1, reset to 0, and the same
				// page is fetched again.
				page--;
				if(page < 0)
					page = 0;

				displayCatalogImage();
			}

		});

		rightArrow =  (ImageView) this.findViewById(R.id.rightArrowImage);
		rightArrow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				page++;
				// Clamps at the last page, e.g. with maxPage 5, page 4 becomes 5, then is reset to
				// 4.
				if(page > maxPage -1)
					page = maxPage - 1;

				displayCatalogImage();
			}


		});

		exit =  (ImageView) this.findViewById(R.id.exitImage);
		exit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mImgFadeOutHandler = new Handler();
		displayCatalogImage();
	}

	public boolean dispatchTouchEvent(MotionEvent ev){

		// Calls super first so child views still receive the event before the controls are shown.
		super.dispatchTouchEvent(ev);
		if(ev.getAction() == MotionEvent.ACTION_DOWN){

			// Cancels a pending hide so the controls stay up while a finger is down.
			mImgFadeOutHandler.removeCallbacks(disLaunchTask);

			// The left arrow appears only off the first page and the right arrow only off the
			// last; with maxPage 1, neither appears.
			if(page != 0){
				ImageView iv = (ImageView) this.findViewById(R.id.leftArrowImage);
				iv.setVisibility(View.VISIBLE);
			}

			if(page != maxPage - 1){
				ImageView iv = (ImageView) this.findViewById(R.id.rightArrowImage);
				iv.setVisibility(View.VISIBLE);
			}

			exit.setVisibility(View.VISIBLE);
			pageText.setVisibility(View.VISIBLE);

		} else if(ev.getAction() == MotionEvent.ACTION_UP){

			// Hides the controls 3000 ms after the finger lifts, unless another touch cancels it
			// first.
			mImgFadeOutHandler.postDelayed(disLaunchTask, 3000);

		}
		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Hides all four overlay controls regardless of page.
	 */
	private Runnable disLaunchTask = new Runnable(){

		public void run() {

			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			pageText.setVisibility(View.GONE);
			exit.setVisibility(View.GONE);

		}

	};

	@Override
	protected void onResume() {

		super.onResume();
		if (TSUtility.getInstance().getAppContext() == null) {

			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Removes a pending hide so it cannot run after the activity stops.
		mImgFadeOutHandler.removeCallbacks(disLaunchTask);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mGetCatalogImageAsync != null){
			// Stops an in-flight fetch so its result is never delivered to a destroyed activity.
			mGetCatalogImageAsync.cancel(true);
		}
	}

	/**
	 * Takes no real arguments; returns the catalog's image URLs, or null on failure.
	 */
	private class GetCatalogImageAsync extends AsyncTask<String, Void, String[]> {

		@Override
		protected void onPreExecute() {

			Catalog.this.mLoadProgessBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String[] doInBackground(String... arg0) {
			String catalog[] = null;
			try {
				catalog = TSquareAPI.getInstance().getCatalog();
			} catch (Exception e) {

				e.printStackTrace();
				// A cancelled AsyncTask never calls onPostExecute, so after an exception no toast
				// appears; the else branch runs only when getCatalog returns null.
				this.cancel(true);
			}

			return catalog;
		}

		@Override
		protected void onPostExecute(String[] pResult) {
			if (pResult != null) {
				// The whole list is fetched on every navigation; page must already be a valid
				// index into it.
				Catalog.this.maxPage = pResult.length;
				// Zero body margin and 100% width and height stretch the image to fill the
				// WebView.
				String summary = "<html><body style=\"margin: 0; padding: 0\"><img src=\""
						+ pResult[page]
								+ "\" height=\"100%\" width=\"100%\"/></body></html>";
				// With a null base URL, the image source must be an absolute URL.
				catalogImage.loadDataWithBaseURL(null, summary, "text/html", null, null);
				// The label is one-based, e.g. page 2 of 5 shows "3/5".
				pageText.setText(String.valueOf(page + 1) + "/"	+ String.valueOf(maxPage));

				leftArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.GONE);
				exit.setVisibility(View.GONE);
				pageText.setVisibility(View.GONE);
			} else {
				Catalog.this.mLoadProgessBar.setVisibility(View.GONE);
				makeToast(Catalog.this.getResources().getString(
						R.string.network_problem_warning), Toast.LENGTH_LONG);
			}
		}
	}

	/*this method is to navigate the images*/
	public void displayCatalogImage() {

		if(mGetCatalogImageAsync != null){
			// Cancelling the previous task means a slower, older fetch cannot overwrite the page
			// the user just moved to.
			mGetCatalogImageAsync.cancel(true);
			mGetCatalogImageAsync = null;
		}
		mGetCatalogImageAsync = new GetCatalogImageAsync();
		mGetCatalogImageAsync.execute();
	}

	private void makeToast(String pMsg, int pLength) {
		Toast.makeText(this, pMsg, pLength).show();
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Distances are in pixels and velocity in pixels per second, as MotionEvent and the fling
		 * callback report them.
		 */
		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Rejects mostly vertical flings, e.g. a drift from y 100 to y 400 is 300, above 250.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			// right to left swipe
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				page++;
				if(page > maxPage -1)
					page = maxPage - 1;

				displayCatalogImage();
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				page--;
				if(page < 0)
					page = 0;

				displayCatalogImage();
			}
			// The superclass returns false, so the fling is never reported as consumed.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

}
