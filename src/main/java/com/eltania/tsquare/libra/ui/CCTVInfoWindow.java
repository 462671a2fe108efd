/*
 * Shows a map bubble for a selected point of interest. Tapping the bubble opens a full-screen
 * dialog that downloads every camera image listed in the point's comma-separated URL field and
 * then loops through them as an animation. onOpen fills the bubble and stores the related POI that
 * the tap handler later reads, so onOpen must run before any tap. Downloads are chained: each
 * CCTVImageAsync saves one file named after the shared count index, and its onPostExecute starts
 * the next download. Once all files are saved, display and updateTask post each other on
 * mCCTVHandler every 800 ms. The handler given to setDirectionteHandler gets message 0 when the
 * dialog opens and 1 when it closes, so it must be set before the first tap.
 */
package com.eltania.tsquare.libra.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.util.TSUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class CCTVInfoWindow extends InfoWindow{
    /**
     * These static fields are shared by every instance; setResIds fills them the first time an
     * instance is built while mTitleId is still 0.
     */
    static Context mContext;
    static GeoPoint mPoint;

    /**
     * Resource ids are looked up by name; 0 means they are not yet resolved or were not found.
     */
    static int mTitleId=0;
    static int mDescriptionId=0;
    static int mSubDescriptionId=0;
    static int mImageId=0;
    private TextView mTextView;
    private int mIconId;

    private ImageView mExitButton;
    private ImageView mCameraImage;
    private ProgressBar mProgressBar;
    private TextView mProgressNumber;
    private Button mRetryButton;

    private Handler mHandler;
    private Handler mCCTVHandler;
    
    private CCTVImageAsync mCCTVImageAsync;
    /**
     * The image for URL index i is saved as this prefix followed by i, for example cctv_temp_2 for
     * the third URL.
     */
    private String mTempFileName = "cctv_temp_";
    /**
     * The cache folder is emptied on each tap before new downloads start, so frames from a
     * previously viewed camera are not shown.
     */
    private String cctvPath = Environment.getExternalStorageDirectory() + "/TSquare_Libra/cctvcache/";
    private String[] mURL;
    /**
     * Shared index: while downloading it is the URL being fetched, and during playback it is the
     * frame on screen.
     */
    private int count = 0;
    private POI mSelectedPOI;
    private boolean mClick;
    
    public CCTVInfoWindow(int iconId, int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        // The ids are static, so only the first instance looks them up.
        if (mTitleId==0)
            setResIds(mapView.getContext());

        mView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View v) {
            	// Downloading restarts at the first URL, and the outside handler is told that the
            	// dialog is opening.
            	count = 0;
                mHandler.sendEmptyMessage(0);
                TSUtility.getInstance().deleteFiles(cctvPath);
            	final Dialog dialog = new Dialog(v.getContext(),android.R.style.Theme_Translucent_NoTitleBar);
		 		
		 		dialog.setContentView(R.layout.dialog_cctv);
		 		// A field of "a,b,c" gives three URLs and, later, three cached files.
		 		mURL = mSelectedPOI.mUrl.split(",");
		 	
		 		mExitButton = (ImageView) dialog.findViewById(R.id.exitButton);
		 		mExitButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mCCTVImageAsync!=null)
							mCCTVImageAsync.cancel(true);
						// Removing the pending updateTask stops the animation loop, which would
						// otherwise keep reposting itself after the dialog is gone.
						mCCTVHandler.removeCallbacks(updateTask);
						dialog.dismiss();
					}
				});
		 		mProgressNumber = (TextView) dialog.findViewById(R.id.progressNumber);
		 		mProgressNumber.setText("0 %");
		 		mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressbar);
		 		mRetryButton = (Button) dialog.findViewById(R.id.retryButton);
		 		mRetryButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Retry restarts the whole sequence from the first URL, not from the one
						// that failed.
						count = 0;
						mProgressNumber.setText("0 %");
						mProgressNumber.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.VISIBLE);
						mRetryButton.setVisibility(View.GONE);
						
						// Any running download is cancelled before it is replaced, so two chains
						// do not write the shared count at once.
						if(mCCTVImageAsync!=null){
							mCCTVImageAsync.cancel(true);
							mCCTVImageAsync = null;
						}
						mCCTVImageAsync = new CCTVImageAsync();
						mCCTVImageAsync.execute(mURL[count],mTempFileName + count);
					}
				});
		 		mRetryButton.setVisibility(View.GONE);
		 		mCameraImage = (ImageView) dialog.findViewById(R.id.cctvImage);
		 		
		 		// A fresh Handler is made for each dialog on the UI thread, so display runs there.
		 		mCCTVHandler = new Handler();
		 	
				mCCTVImageAsync = new CCTVImageAsync();
				mCCTVImageAsync.execute(mURL[count],mTempFileName + count);
		 		
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(mCCTVImageAsync!=null)
							mCCTVImageAsync.cancel(true);
						mCCTVHandler.removeCallbacks(updateTask);
						// Message 1 tells the outside handler that the dialog has closed.
						mHandler.sendEmptyMessage(1);
					}
				});
		 		
		 		dialog.show();
            	
            }
        });
        mIconId = iconId;
    }    

    private static void setResIds(Context context){
        String packageName = context.getPackageName();
        mTitleId = context.getResources().getIdentifier("id/bubble_title", null, packageName);
        mDescriptionId = context.getResources().getIdentifier("id/bubble_description", null, packageName);
        mSubDescriptionId = context.getResources().getIdentifier("id/bubble_subdescription", null, packageName);
        mImageId = context.getResources().getIdentifier("id/bubble_image", null, packageName);
        if (mTitleId==0 || mDescriptionId==0){
            Log.e("BONUSPACK", "DefaultInfoWindow: unable to get res ids in "+packageName);
        }
        mContext = context;
    }
    public void setDirectionteHandler(Handler pHandler){
    	mHandler = pHandler;
    }
    
    /**
     * Places the bubble bottom-centred on the position and returns the geographic box the bubble
     * covers on screen. Its left and top are clamped to 0 and its right to the map width. If any
     * step throws, a zero box is returned instead.
     */
    public BoundingBoxE6 open(GeoPoint position){
        GeoPoint anchor = position;
        MapView.LayoutParams lp = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
                anchor, MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
        // Removes any earlier bubble view before the view is added again.
        close();
        initSearchInfoWindow();
        mMapView.addView(mView, lp);
        mIsVisible = true;
        mPoint = position;
        BoundingBoxE6 box;
        
        try{
        Point pt = pointFromGeoPoint(position, mMapView);
        
        
        Point leftTopPoint = new Point();
        // For example, a pin at x=300 with a bubble 200 px wide and 120 px tall gives a top-left
        // of (200, pinY-120).
        leftTopPoint.x = pt.x - mView.getWidth() / 2;
        leftTopPoint.y = pt.y - mView.getHeight();
        if (leftTopPoint.x<0)
            leftTopPoint.x = 0;
        if (leftTopPoint.y<0)
            leftTopPoint.y = 0;
        GeoPoint  gp1 = geoPointFromScreenCoords(leftTopPoint.x, leftTopPoint.y, mMapView);
        
        Point rightBottomPoint = new Point ();
        rightBottomPoint.x = pt.x + mView.getWidth() / 2;
        // The bottom edge is the pin itself, so no vertical clamp is needed here.
        rightBottomPoint.y = pt.y;
        if (rightBottomPoint.x>mMapView.getWidth())
            rightBottomPoint.x = mMapView.getWidth();
        GeoPoint  gp2 = geoPointFromScreenCoords(rightBottomPoint.x, rightBottomPoint.y, mMapView);
        
        // The arguments are in the order north, east, south, west: gp1 supplies north and west,
        // gp2 supplies south and east.
        box = new BoundingBoxE6(gp1.getLatitudeE6(), gp2.getLongitudeE6(), gp2.getLatitudeE6(), gp1.getLongitudeE6());
        }catch (Exception ex) {
        	box = new BoundingBoxE6(0, 0, 0, 0);
		}
        
        return box;
    }
    
    /**
     * Hides the description and image; onOpen may show the description again.
     */
    private void initSearchInfoWindow() {
        mTextView = (TextView)mView.findViewById(mTitleId);
        mView.findViewById(mDescriptionId).setVisibility(View.GONE);
        mView.findViewById(mImageId).setVisibility(View.GONE);

    }    
    /**
     * Fills the bubble from the tapped item and hides any empty description lines. It also keeps
     * the item's POI for the tap handler.
     */
    @Override public void onOpen(ExtendedOverlayItem item) {
        //Title:
        String title = item.getTitle();
        if (title == null)
            title = "";
        TextView titleText = (TextView)mView.findViewById(mTitleId);
        titleText.setText(title);
        
        //Description:
        TextView descText = (TextView)mView.findViewById(mDescriptionId);
        String snippet = item.getDescription();
        if (snippet != null && !snippet.equals("")) {
        descText.setText(snippet);
        descText.setVisibility(TextView.VISIBLE);
        } else
        descText.setVisibility(TextView.GONE);

        TextView subDescText = (TextView)mView.findViewById(mSubDescriptionId);
        String subDesc = item.getSubDescription();
        if (subDesc != null && !"".equals(subDesc)){
            subDescText.setText(subDesc);
            subDescText.setVisibility(TextView.VISIBLE);
        } else
            subDescText.setVisibility(TextView.GONE);


        // The cast expects the item's related object to be a POI; the tap handler splits its URL
        // field.
        mSelectedPOI = (POI) item.getRelatedObject();
        //Image: 
        ImageView imageView = (ImageView)mView.findViewById(R.id.bubble_image);
        imageView.setImageResource(mIconId);
        mSelectedPOI.fetchThumbnailOnThread(imageView);
        TextView textView = (TextView)mView.findViewById(R.id.distance);
        if(mSelectedPOI.mDistance != 0){
        // For example, a distance of 1534 shows as "1.53 km."; a distance of zero hides the line.
        textView.setText(String.format("%.2f", mSelectedPOI.mDistance/1000)+" km.");
        textView.setVisibility(TextView.VISIBLE);
        } else
        textView.setVisibility(TextView.GONE);
    }
    // Cycles through the downloaded camera images
    private Runnable updateTask = new Runnable() {
		
		@Override
		public void run() {
			// The index wraps around: with three URLs, count runs 0, 1, 2, 0, and so on.
			if(count < mURL.length-1)
				count++;
			else
				count = 0;
			display();
		}
	};
	public void display(){
		// decodeFile returns null for a missing or unreadable file, which leaves the view empty
		// for that frame.
		Bitmap bmp = BitmapFactory.decodeFile(cctvPath + mTempFileName + count);
		mCameraImage.setImageBitmap(bmp);
		// Rescheduling here makes display and updateTask form a loop that runs until
		// removeCallbacks is called.
		mCCTVHandler.postDelayed(updateTask, 800);
	}
	private void makeToast(String pMsg,int pLength) {
        Toast.makeText(mContext, pMsg, pLength).show();
    }
    @Override public void onClose() {
    }
    
    private class CCTVImageAsync extends AsyncTask<String, Void, Boolean>{

    	@Override
		protected void onPreExecute() {
				// Shows the share of files already saved; with 2 of 4 done this reads "50 %".
				mProgressNumber.setText(Integer.toString((count*100)/mURL.length) + " %");
		}
		@Override
		protected Boolean doInBackground(String... params) {
			String imageURL = params[0];
			String fileName = params[1]; 
			try {
				URL url = new URL(imageURL);
				
				File tsquareDirectory = new File(cctvPath);
				tsquareDirectory.mkdir(); 
				File file = new File(cctvPath + fileName);
				long startTime = System.currentTimeMillis();
				Log.d("ImageManager", "download begining");
				Log.d("ImageManager", "download url:" + url);
				Log.d("ImageManager", "downloaded file name:" + fileName);
				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				int current = 0;
				try {
					// Reads one byte at a time into a growing buffer, so the whole image is held
					// in memory before it is written.
					while((current = bis.read())!= -1){
						baf.append((byte)current);
					}
				} finally {
					bis.close();
				}
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(baf.toByteArray());
				} finally {
					fos.close();
				}
				Log.d("ImageManager", "download ready in" + ((System.currentTimeMillis() - startTime)/ 1000) + " sec");
			
				// True only after the file is written; any IOException from connecting, reading or
				// writing leads to false.
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean bResult) {
			if(bResult){
				// On success the index advances and the next download is chained. After the last
				// one, count goes back to 0 so playback starts at the first frame.
				count++;
				if(count < mURL.length){	
					mCCTVImageAsync = new CCTVImageAsync();
					mCCTVImageAsync.execute(mURL[count],mTempFileName + count);
				}else{
					count = 0;
					mProgressNumber.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					display();
				}
			}else{
				
				// On failure the progress views are hidden and the retry button and a network
				// warning are shown.
				mProgressBar.setVisibility(View.GONE);
				mProgressNumber.setVisibility(View.GONE);
				mRetryButton.setVisibility(View.VISIBLE);
				makeToast(mContext.getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
			}
		}
    	
    }

}
