/*
 * Runs the main map screen: an osmdroid map view draws offline Mapsforge tiles from a map file in
 * external storage, and layers on top of it a label tile overlay, a traffic tile overlay,
 * point-of-interest overlays, nearby-taxi markers and a tracked taxi with its path. onCreate
 * builds all of this in a fixed order, and fixOverlayOrder is rerun whenever an overlay is
 * replaced or traffic is toggled, so the z-order stays traffic, labels, path, POIs, taxis, my
 * location. Network work runs in AsyncTasks whose results land on the UI thread. Handlers repeat
 * traffic (5 min), taxi (15 s), ad image (15 s) and ad text (120 s) refreshes. List fragments in a
 * ViewPager report back through Handler messages that rebuild overlays or open bubbles, while
 * shared fields such as mUsageStatus, mUserMode, isTrafficShowing and mTaxiID decide which paid
 * and tracking features may run.
 */
package com.eltania.tsquare.libra.map;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ZoomControls;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.astuetz.viewpager.extensions.ScrollingTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.eltania.tsquare.libra.About;
import com.eltania.tsquare.libra.AboutDealer;
import com.eltania.tsquare.libra.R;
import com.eltania.tsquare.libra.Setting;
import com.eltania.tsquare.libra.SplashScreen;
import com.eltania.tsquare.libra.api.TSquareAPI;
import com.eltania.tsquare.libra.poi.CCTV;
import com.eltania.tsquare.libra.poi.CCTVListView;
import com.eltania.tsquare.libra.poi.Junction;
import com.eltania.tsquare.libra.poi.JunctionListView;
import com.eltania.tsquare.libra.poi.POIOption;
import com.eltania.tsquare.libra.poi.WikiListView;
import com.eltania.tsquare.libra.poi.Wongnai;
import com.eltania.tsquare.libra.poi.WongnaiListView;
import com.eltania.tsquare.libra.tracker.TrackerService;
import com.eltania.tsquare.libra.ui.CCTVInfoWindow;
import com.eltania.tsquare.libra.ui.LibraInfoWindow;
import com.eltania.tsquare.libra.ui.MarqueeViewSingle;
import com.eltania.tsquare.libra.ui.POIInfoWindow;
import com.eltania.tsquare.libra.ui.ScrollingTabsAdapter;
import com.eltania.tsquare.libra.ui.SearchInfoWindow;
import com.eltania.tsquare.libra.ui.SlidingListFragment;
import com.eltania.tsquare.libra.ui.WikiInfoWindow;
import com.eltania.tsquare.libra.ui.WongnaiInfoWindow;
import com.eltania.tsquare.libra.ui.WrappingSlidingDrawer;
import com.eltania.tsquare.libra.util.TSUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.android.maps.MapsforgeOSMTileSource;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The activity is also the map's MapEventsReceiver, so the MapEventsOverlay added in setupMapView
 * routes single taps and long presses to singleTapUpHelper and longPressHelper below.
 */
public class Map extends SherlockFragmentActivity implements MapEventsReceiver
{
   private ImageButton               mSearchButton;
   private EditText                  destinationEdit;
   private ScrollingTabsView         mScrollingTabs;
   private TabsAdapter               mScrollingTabsAdapter;

   /**
    * Set by showTaxi and cleared by hideTaxi; the taxi-track button reads it to choose between
    * offering to start tracking and offering to cancel it.
    */
   private boolean                   isTaxiShowing           = false;
   /**
    * True between showTraffic and hideTraffic; fixOverlayOrder re-adds the traffic overlay only
    * while this is true, and the CCTV bubble handler only pauses or resumes traffic downloads
    * while it is true.
    */
   private boolean                   isTrafficShowing        = false;

   /**
    * The five pager fragments; ScrollingPagerAdapter.getItem overwrites these with each new
    * instance, so they always point at the most recently created fragment of each kind.
    */
   private WikiListView              wikiFragment;
   private WongnaiListView           wongnaiFragment;
   private JunctionListView          junctionFragment;
   private CCTVListView              cctvFragment;
   private POIOption                 poioptionFragment;

   /**
    * Tile source for the base map drawing, built in setupMapView(String); mapChangeMode swaps its
    * render theme between the day and night files.
    */
   private MapsforgeOSMTileSource    mapForgeTileSource;
   /**
    * Tile source for the label layer, rebuilt by each setMapLabelProvider call; mapChangeMode
    * swaps its theme together with the base source so labels and roads keep the same style.
    */
   private MapsforgeOSMTileSource    mapForgeTileSourceName;
   private MapLabelProvider          mMapLabelProvider;
   private TilesOverlay              mMapLabelOverlay;
   /**
    * Both boxes start as all-zero; searchInfoBBox is replaced with the box returned by each
    * opening of the search bubble.
    */
   private BoundingBoxE6             pointInfoBBox           = new BoundingBoxE6(0, 0, 0, 0);
   private BoundingBoxE6             searchInfoBBox          = new BoundingBoxE6(0, 0, 0, 0);
   /**
    * Orientation and screen size are refreshed in onResume and onConfigurationChanged and read by
    * the sliding drawer listeners when they resize the map.
    */
   private int                       mCurrentOrientation;
   private int                       mViewHeight             = 0;
   private int                       mViewWidth              = 0;

   /**
    * Counts taxi polls while in VIEWEE or VIEWER mode; TaxiDataAsync compares it with the limit
    * sent by the server and reports a monitor timeout once it reaches that limit. hideTaxi resets
    * it to 0.
    */
   private int                       mTaxiTrackingCount      = 0;
   private MyLocationOverlay         mMyLocationOverlay;
   private TSMapView                 mMapView;
   private MapController             mMapController;
   private ImageView                 mIVMyLocation;
   private LibraInfoWindow           mLibraInfoBubble;
   private WongnaiInfoWindow         mWongnaiInfoBubble;
   private WikiInfoWindow            mWikiInfoBubble;
   private POIInfoWindow             mJunctionInfoBubble;
   private CCTVInfoWindow            mCCTVInfoBubble;
   private ItemizedIconOverlay<ExtendedOverlayItem> mPOIWongnaiOverlay;
   private ItemizedIconOverlay<ExtendedOverlayItem> mPOIWikiOverlay;
   private ItemizedIconOverlay<ExtendedOverlayItem> mPOIJunctionOverlay;
   private ItemizedIconOverlay<ExtendedOverlayItem> mPOICCTVOverlay;
   private ItemizedIconOverlay<ExtendedOverlayItem> mLibraPoiOverlay;
   private ItemizedIconOverlay<OverlayItem> mNearTaxiOverlay;
   /**
    * Holds markers placed through the four-argument putMarkerItem, which removes the previous item
    * before adding the new one.
    */
   private ItemizedOverlayWithBubble<ExtendedOverlayItem> mMarkerOverlays;
   private SearchInfoWindow          mInfoBubble;
   private ResourceProxy             mResourceProxy;
   /**
    * Marker arrays rebuilt by the setupPOI*Overlay methods; the fragment handlers index them with
    * msg.arg1 - 1, so a list row number n opens the bubble of element n - 1.
    */
   private ExtendedOverlayItem[]     sWongnaiItem;
   private ExtendedOverlayItem[]     sWikiItem;
   private ExtendedOverlayItem[]     sJunctionItem;
   private ExtendedOverlayItem[]     sCCTVItem;
   private ExtendedOverlayItem       sHeadOfficeItem;
   private ExtendedOverlayItem       sWattcharapolOfficeItem;

   /**
    * Expiry date, key and status arrive as extras in initActivity; mUsageStatus is then
    * overwritten by every setTime call, so the date decides the status, not the extra.
    */
   private String                    mExpireDate;
   private String                    mKey;
   private int                       mUsageStatus;

   private TextView                  mExpTextView;
   private ImageView                 mPackageImageView;
   private TextView                  mMarquee;
   /**
    * Text of the last pushed message; registerNewMessageReceiver stores it before notification()
    * and the SHOW_NOTIFICATION_MESSAGE dialog read it.
    */
   private String                    mNotificationMessage;
   /**
    * Phone number chosen from contacts (onActivityResult) or taken from a received share request;
    * SHARE_CONFIRM sends the SMS to it.
    */
   private String                    mTelephoneRequest;

   private TextView                  mTVTimestamp;
   private TextView                  mTVTaxi;
   private RelativeLayout            taxiIDIcon;
   private ImageView                 mIVTaxiLocation;
   private Button                    mRefreshButton;
   private ToggleButton              mRefreshToggle;

   private TaxiLocationOverlay       mTaxiLocationOverlay;
   private PathOverlay               mPath;
   private WebView                   mWebView;
   private Handler                   mAdvertiseImageUpdateHandler;
   private Handler                   mAdvertiseTextUpdateHandler;
   private ImageView                 mIVProblem;
   /**
    * Both receivers are registered in onCreate and unregistered in onDestroy, so each is live for
    * the whole lifetime of the activity.
    */
   private BroadcastReceiver         mNetworkIntentReceiver;
   private BroadcastReceiver         mGPSOffReceiver;

   private Handler                   mImgFadeOutHandler;

   private ImageView                 mRefreshPOI;
   private BroadcastReceiver         mGCMMessageReceiver;
   private BroadcastReceiver         mAlarmReceiver;
   /**
    * A non-null value means a day/night switch alarm is pending; onResume only schedules a new one
    * when this is null, and onPause cancels it.
    */
   private PendingIntent             mAlarmIntent;
   private AlarmManager              mAlarmManager;

   // Navigate Drawer
   private SlidingMenu               mSlidingmenu;
   private ViewPager                 mViewPager;
   private PagerAdapter              mPagerAdapter;

   /**
    * Taxi identifier used by every taxi request; it is set from the list dialog, the SHOW_TAXI
    * input or a received share request.
    */
   private String                    mTaxiID;
   /**
    * Last taxi position parsed from the server; null until the first successful poll and again
    * after hideTaxi.
    */
   private GeoPoint                  mTaxiLocation;
   private ProgressDialog            mLoadingDialog;

   private Handler                   mTrafficUpdateHandler;
   private Handler                   mTaxiUpdateHandler;
   private Handler                   mRaderHandler;
   private TrafficTileProvider       mTrafficTileProvider;
   private TilesOverlay              mTrafficTilesOverlay;
   private Handler                   mTextAdsMovingHandler;

   /**
    * NORMAL while no taxi is tracked, VIEWEE after this user starts tracking a taxi from the list,
    * VIEWER after accepting a share request sent by SMS; it changes which checks TaxiDataAsync
    * applies.
    */
   private userMode                  mUserMode;

   /**
    * Each task field is cancelled and replaced before a new run starts, and all of them are
    * cancelled in onDestroy, so at most one task of each kind is referenced at a time.
    */
   private GetTimestampAsync         mGetTimeAsync;
   private SearchLocationAsync       mSearchLocationAsync;
   private TaxiDataAsync             mTaxiDataAsync;
   private GetListTaxiAsync          mGetListTaxiAsync;
   private GetAdvertiseImageAsync    mGetAdvertiseImageAsync;
   private GetAdvertiseTextAsync     mGetAdvertiseTextAsync;
   private GetUnreadMessageNumberAsync mGetUnreadMessageNumberAsync;
   private SignOutAsync              mSignOutAsync;

   /**
    * Request code passed to startActivityForResult by contactDialog and matched in
    * onActivityResult.
    */
   private static final int          REQUEST_CONTACTPICKER   = 0;

   private SlidingListFragment       mSlidingListFragment;
   /**
    * Kept so that pre-Honeycomb devices can retitle the five menu entries by position after a
    * language change.
    */
   SubMenu mSubMenu;
   
   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      // The layout must be set before the setup calls, since each looks up its views with
      // findViewById. The order matters too: setupMapView creates the overlays and bubbles that
      // setupLibraOverlay, the POI fragments and fixOverlayOrder use, and setTrafficTileProvider
      // and setupTaxi must run before fixOverlayOrder adds their overlays.
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_map);
      initActivity();
      setupActionBar();
      setupMapView();
      setupPOI();
      setupLibraOverlay();
      setupSlidingMenu();
      setupSlidingDrawer();
      setupViewPager();
      setupPOIListView();
      setTrafficTileProvider();
      setupTaxi();
      setupAdvertise();
      fixOverlayOrder();
      showAdsBasedOnPrefs();
      registerNetworkConnectionReceiver();
      registerNewMessageReceiver();
      registerSMSResponseReceiver();
      registerGPSOnOffStatusReceiver();
      registerMapModeAlarmReceiver();

      // Runs after setupMapView so that mMapView is already assigned.
      setHardwareAccelerationOff();

      // mUsageStatus here is the value set by setTime during initActivity and setupActionBar, so
      // an already expired package shows the warning dialog at startup.
      if (mUsageStatus == TSUtility.Status.EXPIRE.getCode())
      {
         final AlertDialog alert = new AlertDialog.Builder(this).create();
         DialogAciton(dialogActionState.EXPIRE_WARNING).show();
      }

   }

   /**
    * Forces software rendering of the map view on API 11 and above; older versions have no layer
    * types, so the call is skipped there.
    */
   private void setHardwareAccelerationOff()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
         mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
   }

   public TSMapView getMapView()
   {
      return mMapView;
   }

   public MyLocationOverlay getMyLocationOverlay()
   {
      return mMyLocationOverlay;
   }

   public SlidingMenu getSlidingMenu()
   {
      return mSlidingmenu;
   }

   /**
    * Horizontal scroll position of the text ad in pixels and the width of the text;
    * GetAdvertiseTextAsync sets the width from the measured text and resets the position to 0.
    */
   private int mScrollPos  = 0;
   private int mScrollLength = 0;

   /**
    * Moves the text ad one pixel per call and reposts itself 10 ms later, so the ad scrolls at
    * about 100 px per second. With a 500 px wide text the position climbs to 501, wraps to 0 and
    * starts again, a cycle of a little over 5 s.
    */
   public void moveTextAdvertise()
   {
      final HorizontalScrollView hScroll = (HorizontalScrollView) findViewById(R.id.textAdsScrollView);
      hScroll.scrollTo(mScrollPos, 0);
      mScrollPos++;

      if (mScrollPos > mScrollLength)
      {
         mScrollPos  = 0;
      }

      // Removing the pending callback before posting keeps a single scrolling chain even when this
      // method is started from several places.
      mTextAdsMovingHandler.removeCallbacks(moveTextTask);
      mTextAdsMovingHandler.postDelayed(moveTextTask, 10);
   }

   @Override
   public void onBackPressed()
   {
      // Back first closes the sliding menu; only when the menu is already closed does it ask
      // whether to quit through the EXIT dialog.
      if (mSlidingmenu.isMenuShowing())
      {
         mSlidingmenu.toggle();
      }
      else
      {
         final AlertDialog alert = DialogAciton(dialogActionState.EXIT);
         alert.show();
      }
   }

   /**
    * Resizes the map area so that the drawer content does not cover it: the map shrinks while the
    * drawer is open and returns to full size when it closes.
    */
   private void setupSlidingDrawer()
   {
      final ImageView handleView = (ImageView) findViewById(R.id.handle);
      final SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.contentSlidingDrawer);
      slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
      {
         @Override
         public void onDrawerOpened()
         {
            handleView.setImageResource(R.drawable.ic_popenarrow);
            final RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
            final LinearLayout adsImageLayout = (LinearLayout) findViewById(R.id.adsImageLayout);
            final HorizontalScrollView adsTextLayout = (HorizontalScrollView) findViewById(R.id.textAdsScrollView);
            final FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
                     ViewGroup.LayoutParams.MATCH_PARENT,
                     ViewGroup.LayoutParams.MATCH_PARENT);

            // In landscape the drawer takes the left 60 % of the screen, so the map gets the
            // remaining 40 % on the right. With a width of 1280 px the map is 512 px wide with a
            // 768 px left margin.
            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            {
               mapLayoutParams.width = (int) (mViewWidth * 0.4);
               mapLayoutParams.setMargins((int) (mViewWidth * 0.6), 0, 0, 0);
               mapLayoutParams.gravity = Gravity.LEFT;
            }
            else
            {
               // In portrait the map keeps 55 % of the screen height minus one and a half action
               // bar heights and the visible ad strips. With a height of 1920 px, a 112 px bar and
               // ads of 150 px and 60 px, the map is 1056 - 168 - 210 = 678 px high.
               int heightOffset = 0;
               final boolean adsImageVisible = PreferenceManager.getDefaultSharedPreferences(
                        TSUtility.getInstance().getAppContext())
                        .getBoolean("advertiseImage", true);
               final boolean adsTextVisible = PreferenceManager.getDefaultSharedPreferences(
                        TSUtility.getInstance().getAppContext())
                        .getBoolean("advertiseText", true);

               // Each ad strip only takes room when its preference is on; both prefs default to
               // true, and with both off the offset stays 0.
               if (adsImageVisible && adsTextVisible)
                  heightOffset = adsImageLayout.getHeight() + adsTextLayout.getHeight();
               else if (adsImageVisible && !adsTextVisible)
                  heightOffset = adsImageLayout.getHeight();
               else if (!adsImageVisible && adsTextVisible)
                  heightOffset = adsTextLayout.getHeight();

               mapLayoutParams.height = (int) (mViewHeight * 0.55 - getSupportActionBar().getHeight()
                        * 1.5 - heightOffset);
            }

            mapLayout.setLayoutParams(mapLayoutParams);
         }
      });

      slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
      {
         @Override
         public void onDrawerClosed()
         {
            handleView.setImageResource(R.drawable.ic_pclosearrow);
            final RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
            final FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
                     ViewGroup.LayoutParams.MATCH_PARENT,
                     ViewGroup.LayoutParams.MATCH_PARENT);

            // Closing undoes the open layout: full width and no margin in landscape, full height
            // in portrait.
            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
            {
               mapLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
               mapLayoutParams.setMargins(0, 0, 0, 0);
            }
            else
            {
               mapLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            mapLayout.setLayoutParams(mapLayoutParams);
         }
      });
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu)
   {
      // The five entries are added at positions 0 to 4 in this order; the preference listener
      // relies on this order when it retitles items through mSubMenu.getItem(index).
      super.onCreateOptionsMenu(menu);

      final SubMenu subMenu = menu.addSubMenu("Menu");
      subMenu.add(
               Menu.NONE,
               MENU_SEARCH,
               0,
               getResources().getString(R.string.search_menu_option)).setIcon(
               R.drawable.ic_search);
      subMenu.add(
               Menu.NONE,
               MENU_TAXI,
               1,
               getResources().getString(R.string.taxi_menu_option)).setIcon(
               R.drawable.taxi);

      subMenu.add(
               Menu.NONE,
               MENU_SETTING,
               2,
               getResources().getString(R.string.setting_menu_option)).setIcon(
               R.drawable.ic_setting);
      subMenu.add(
               Menu.NONE,
               MENU_ABOUT,
               3,
               getResources().getString(R.string.about_menu_option)).setIcon(
               R.drawable.ic_about);
      subMenu.add(
               Menu.NONE,
               MENU_SIGN_OUT,
               4,
               getResources().getString(R.string.sign_out_menu_option)).setIcon(
               R.drawable.ic_access);

      this.mSubMenu = subMenu;
      
      // The submenu appears as one always-visible action bar icon that expands into the five
      // entries.
      final MenuItem subMenuItem = subMenu.getItem();
      subMenuItem.setIcon(android.R.drawable.ic_menu_preferences);
      subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

      // Refreshes the remaining-time label each time the menu is built, because the action bar
      // view may already exist.
      setTime(mExpireDate);

      return super.onCreateOptionsMenu(menu);
   }

   private boolean mFirstOpen = true;

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // On the very first launch the POI option page (index 4) is shown in an opened drawer. The
      // global flag stops this on later launches, and the instance flag stops it on later calls in
      // the same activity, since this method runs each time the menu is prepared.
      if (TSUtility.getInstance().getFirstOpen() && mFirstOpen)
      {
         TSUtility.getInstance().setFirstOpen(false);
         mFirstOpen = false;
         mViewPager.setCurrentItem(4);
         final WrappingSlidingDrawer sliding = (WrappingSlidingDrawer) findViewById(R.id.contentSlidingDrawer);
         sliding.open();
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean dispatchTouchEvent(final MotionEvent ev)
   {
      // The event always goes to the views first; the handling below only adds side effects and
      // then reports it as consumed.
      super.dispatchTouchEvent(ev);

      // A touch shows the zoom controls and cancels any pending hide; lifting the finger hides
      // them again 3 s later through disLaunchTask.
      if (ev.getAction() == MotionEvent.ACTION_DOWN)
      {
         mImgFadeOutHandler.removeCallbacks(disLaunchTask);
         zoomControls.setVisibility(View.VISIBLE);
      }
      else if (ev.getAction() == MotionEvent.ACTION_UP)
      {
         mImgFadeOutHandler.postDelayed(disLaunchTask, 3000);
      }
      else if (ev.getAction() == MotionEvent.ACTION_MOVE)
      {
         // Dragging the map stops the taxi overlay from following the taxi, so a pan is not undone
         // by the next position update.
         if (mTaxiLocationOverlay.getFollowStatus())
         {
            mTaxiLocationOverlay.disableFollowLocation();
         }
      }

      return true;
   }

   /**
    * Shows the taxi IDs found by GetListTaxiAsync. Picking one stores it in mTaxiID and polls once
    * with VIEWEE as the next mode; when that poll succeeds in NORMAL mode, onPostExecute switches
    * mUserMode to VIEWEE and starts periodic tracking through showTaxi.
    */
   public void showListTaxi(final String[] items)
   {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getResources().getString(
               R.string.select_searched_taxi));
      builder.setItems(
               items,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(
                           final DialogInterface dialog,
                           final int item)
                  {
                     mTVTaxi.setText(Html.fromHtml(getResources().getString(
                              R.string.taxi_loading_text)));
                     mTVTaxi.setTextSize(10);
                     taxiIDIcon.setVisibility(View.VISIBLE);
                     mTaxiID = items[item];
                     mTaxiLocationOverlay.enableFollowLocation();
                     mTaxiDataAsync = new TaxiDataAsync(userMode.VIEWEE);
                     mTaxiDataAsync.execute();
                  }
               });
      final AlertDialog alert = builder.create();
      alert.show();
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      // Items handled entirely here return true; the search, taxi and setting cases and unknown
      // ids take their result from the superclass.
      boolean result = true;

      switch (item.getItemId())
      {
         case android.R.id.home:
         {
            mSlidingmenu.toggle();
            break;
         }
         case MENU_SEARCH:
         {
            // The search action view is inflated and wired only the first time; later selections
            // only swap which of the search and taxi bars is visible, because both share the
            // action bar space.
            if (item.getActionView() == null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
               item.setActionView(R.layout.collapsible_searchmenu);
               mSearchArea = item.getActionView();
               if (mTaxiArea != null)
               {
                  mTaxiArea.setVisibility(View.INVISIBLE);
               }

               destinationEdit = (EditText) mSearchArea.findViewById(R.id.searchEditText);
               destinationEdit.setOnKeyListener(new View.OnKeyListener()
               {
                  @Override
                  public boolean onKey(
                           final View v,
                           final int keyCode,
                           final KeyEvent event)
                  {
                     // Only the key-down of Enter starts a search, so the matching key-up does not
                     // start a second one; other keys fall through and return false so the text
                     // field handles them.
                     if (event.getAction() == KeyEvent.ACTION_DOWN)
                     {
                        switch (keyCode)
                        {
                           case KeyEvent.KEYCODE_ENTER:
                              final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                              imm.hideSoftInputFromWindow(
                                       destinationEdit.getWindowToken(),
                                       0);
                              final String destinationAddress = destinationEdit
                                       .getText().toString();
                              if (destinationAddress.length() > 0)
                              {
                                 // A running search is cancelled before a new one starts, so only
                                 // the latest query can show its result list.
                                 if (mSearchLocationAsync != null)
                                 {
                                    mSearchLocationAsync.cancel(true);
                                    mSearchLocationAsync = null;
                                 }

                                 mSearchLocationAsync = new SearchLocationAsync();
                                 mSearchLocationAsync.execute(destinationEdit.getText().toString());
                              }
                              else
                                 makeToast(
                                          getResources()
                                                   .getString(R.string.cannot_find_searched_location),
                                          Toast.LENGTH_SHORT);

                              return true;

                           default:
                              break;
                        }
                     }
                     return false;
                  }
               });

               mSearchButton = (ImageButton) mSearchArea.findViewById(R.id.searchButton);
               mSearchButton.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(final View v)
                  {
                     // The search button repeats the Enter-key path: an empty field shows a toast,
                     // otherwise any running search is replaced by a new one.
                     final String destinationAddress = destinationEdit
                              .getText().toString();
                     if (destinationAddress.length() > 0)
                     {
                        if (mSearchLocationAsync != null)
                        {
                           mSearchLocationAsync.cancel(true);
                           mSearchLocationAsync = null;
                        }

                        mSearchLocationAsync = new SearchLocationAsync();
                        mSearchLocationAsync.execute(destinationEdit.getText()
                                 .toString());
                     }
                     else
                        makeToast(
                                 getResources()
                                          .getString(R.string.cannot_find_searched_location),
                                 Toast.LENGTH_SHORT);
                  }
               });
            }
            else if (mTaxiArea != null)
            {
               mTaxiArea.setVisibility(View.INVISIBLE);
               mSearchArea.setVisibility(View.VISIBLE);
            }
            result = super.onOptionsItemSelected(item);
            break;
         }
         case MENU_TAXI:
         {
            // As with search, the taxi bar is inflated once; its three buttons are nearby-taxi
            // search, start or cancel tracking, and share by SMS.
            if (item.getActionView() == null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
               item.setActionView(R.layout.collapsible_taximenu);
               mTaxiArea = item.getActionView();
               if (mSearchArea != null)
               {
                  mSearchArea.setVisibility(View.INVISIBLE);
               }

               final ImageButton taxiSearchButton = (ImageButton) mTaxiArea.findViewById(R.id.taxiSearchButton);
               taxiSearchButton.setColorFilter(Color.argb(255, 0, 90, 146));
               taxiSearchButton.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(final View v)
                  {
                     // Finding nearby taxis needs a current fix and an active package. It centres
                     // on the user, starts findTaxiTask, starts the radar sweep on the location
                     // overlay and schedules disRadarTask to stop the sweep after 3 s.
                     if (mMyLocationOverlay.getMyLocation() != null)
                     {
                        if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode())
                        {
                           mMapView.getController()
                                    .animateTo(mMyLocationOverlay.getMyLocation());
                           new findTaxiTask().execute();
                           mRaderHandler.removeCallbacks(disRadarTask);
                           mRaderHandler.postDelayed(disRadarTask, 3000);

                           mMyLocationOverlay.startSweep();

                           mMapView.invalidate();
                        }
                        else
                           Toast.makeText(Map.this, getResources().getString(R.string.package_expired_warning), Toast.LENGTH_LONG).show();
                     }
                     else
                        Toast.makeText(Map.this, getResources().getString(R.string.mylocation_function_warning), Toast.LENGTH_LONG).show();
                  }
               });

               final ImageButton taxiTrackButton = (ImageButton) mTaxiArea.findViewById(R.id.taxiTrackButton);
               taxiTrackButton.setColorFilter(Color.argb(255, 0, 90, 146));
               taxiTrackButton.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(final View v)
                  {
                     // Tracking needs a known location because TaxiDataAsync reads the user's
                     // position in NORMAL and VIEWEE modes.
                     if (mMyLocationOverlay.getMyLocation() != null)
                     {
                        AlertDialog alert;
                        if (isTaxiShowing)
                           alert = DialogAciton(dialogActionState.CANCEL_SHOW_TAXI);
                        else
                           alert = DialogAciton(dialogActionState.SHOW_TAXI);
                        alert.show();
                     }
                     else makeToast(getResources().getString(R.string.taxi_cannot_detect_location), Toast.LENGTH_LONG);
                  }
               });

               final ImageButton taxiShareButton = (ImageButton) mTaxiArea.findViewById(R.id.taxiShareButton);
               taxiShareButton.setColorFilter(Color.argb(255, 0, 90, 146));
               taxiShareButton.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(final View v)
                  {
                     // Sharing needs a SIM card to send the SMS and is offered only in VIEWEE
                     // mode, that is after this user has started tracking a taxi; other modes get
                     // a warning toast.
                     if (TSUtility.getInstance().isSimAvailable())
                     {
                        if (mUserMode == Map.userMode.VIEWEE)
                        {
                           final AlertDialog alert = DialogAciton(dialogActionState.SHARE_LOCATION_SMS);
                           alert.show();
                        }
                        else
                        {
                           makeToast(
                                            getResources()
                                                     .getString(R.string.taxi_sharing_warning),
                                            Toast.LENGTH_LONG);
                        }
                     }
                     else
                     {
                        makeToast(
                                         getResources()
                                                  .getString(R.string.sim_card_warning),
                                         Toast.LENGTH_SHORT);
                     }
                  }
               });
            }
            else if (mSearchArea != null)
            {
               mSearchArea.setVisibility(View.INVISIBLE);
               mTaxiArea.setVisibility(View.VISIBLE);
            }
            result = super.onOptionsItemSelected(item);
            break;
         }
         case MENU_SETTING:
         {
            // The drawer is closed before leaving for the settings screen, so it is closed when
            // the user comes back.
            final WrappingSlidingDrawer sliding = (WrappingSlidingDrawer) findViewById(R.id.contentSlidingDrawer);
            if (sliding.isOpened())
            {
               sliding.close();
            }

            final Intent settingIntent = new Intent(this, Setting.class);
            startActivity(settingIntent);
            result = super.onOptionsItemSelected(item);
            break;
         }
         case MENU_ABOUT:
         {
            final Intent aboutIntent = new Intent(this, About.class);
            startActivity(aboutIntent);
            break;
         }
         case MENU_SIGN_OUT:
         {
            final AlertDialog alert = DialogAciton(dialogActionState.SIGN_OUT);
            alert.show();
            break;
         }
         default:
         {
            result = super.onOptionsItemSelected(item);
            break;
         }
      }

      return result;
   }

   /**
    * Shows both ad strips in either orientation, gives the map an 80 dp bottom margin and the
    * image strip a 30 dp one, then starts the ad image, ad text and scrolling cycles. At density
    * 2.0 the margins are 160 px and 60 px.
    */
   private void showAdsBasedOnPrefs()
   {
      final LinearLayout adsImageLayout = (LinearLayout) findViewById(R.id.adsImageLayout);
      final HorizontalScrollView adsTextLayout = (HorizontalScrollView) findViewById(R.id.textAdsScrollView);
      final FrameLayout mapLayout = (FrameLayout) findViewById(R.id.MapFrameLayout);
      final RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) mapLayout.getLayoutParams();
      final RelativeLayout.LayoutParams adsImglp = (RelativeLayout.LayoutParams) adsImageLayout.getLayoutParams();

      // ads
      adsImageLayout.setVisibility(View.VISIBLE);
      adsTextLayout.setVisibility(View.VISIBLE);

        int mapBottom_margin = 0;

      // Both branches give the same 80 dp margin, so the result does not depend on orientation.
      if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
      {
         mapBottom_margin = (int) (80 * getResources().getDisplayMetrics().density);
      }
      else
      {
         mapBottom_margin = (int) (80 * getResources().getDisplayMetrics().density);
      }
      llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, mapBottom_margin);

      int adsImgBottom_margin = (int) (30 * getResources().getDisplayMetrics().density);

      adsImglp.setMargins(adsImglp.leftMargin, adsImglp.topMargin, adsImglp.rightMargin, adsImgBottom_margin);

      // textAds Marquee
      showAdvertiseImage();
      showAdvertiseText();
      // The previous scroll callback is removed so that calling this again from onResume does not
      // add a second scrolling chain.
      mTextAdsMovingHandler.removeCallbacks(moveTextTask);
      mTextAdsMovingHandler.postDelayed(moveTextTask, 10);
      mapLayout.setLayoutParams(llp);
   }

   /**
    * Creates a marker item that is not added to any overlay; GeocodingTask fills its title and
    * description with the reverse-geocoded address and then opens the search bubble on it.
    */
   public ExtendedOverlayItem putMarkerItem(final GeoPoint p)
   {
      final ExtendedOverlayItem overlayItem = new ExtendedOverlayItem("", "", p, this);
      new GeocodingTask().execute(overlayItem);

      return overlayItem;
   }

   /**
    * Replaces the given marker, if any, with a new one at p that uses the drawable markerResId
    * anchored at its bottom centre, then geocodes it so the bubble shows the address. The returned
    * item should be passed back as item next time so the old marker is removed.
    */
   public ExtendedOverlayItem putMarkerItem(ExtendedOverlayItem item, final GeoPoint p, final String title, final int markerResId)
   {
      if (item != null)
         mMarkerOverlays.removeItem(item);

      final Drawable marker = getResources().getDrawable(markerResId);
      final ExtendedOverlayItem overlayItem = new ExtendedOverlayItem(title, "", p, this);
      overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
      overlayItem.setMarker(marker);
      mMarkerOverlays.addItem(overlayItem);
      mMapView.invalidate();

      new GeocodingTask().execute(overlayItem);

      return overlayItem;
   }

   /**
    * Reverse-geocodes one point with the Nominatim geocoder and asks for at most one address. It
    * returns null when the lookup throws an IOException, which GeocodingTask shows as "No info".
    * It blocks on the network, so it is only called from GeocodingTask's background thread.
    */
   public List<Address> getAddress(final GeoPoint p)
   {
      final GeocoderNominatim geocoder = new GeocoderNominatim(this);
      List<Address> list = null;
      try
      {
         // GeoPoint stores microdegrees, so 13743595 becomes 13.743595 degrees.
         final double dLatitude = p.getLatitudeE6() * 1E-6;
         final double dLongitude = p.getLongitudeE6() * 1E-6;
         list = geocoder.getFromLocation(dLatitude, dLongitude, 1);
      }
      catch (final IOException e)
      {
      }
      return list;
   }

   private void updatePackageImageView()
   {
      if (mPackageImageView != null)
      {
         mPackageImageView.setImageResource(R.drawable.ic_usage);
      }
   }

   /**
    * The activity handles rotation itself, so the layout is recomputed here: the info panel is 60
    * % of the width in landscape or 45 % of the height in portrait, and the map goes back to full
    * size.
    */
   @Override
   public void onConfigurationChanged(final Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      mCurrentOrientation = newConfig.orientation;
      mViewHeight = getWindow().getWindowManager().getDefaultDisplay()
               .getHeight();
      mViewWidth = getWindow().getWindowManager().getDefaultDisplay()
               .getWidth();

      final View contentInfoLayout = findViewById(R.id.contentInfoLayout);
      final ViewGroup.LayoutParams layoutParam = contentInfoLayout
               .getLayoutParams();
      if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
      {
         layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
         layoutParam.width = (int) (mViewWidth * 0.6);
      }
      else
      {
         layoutParam.height = (int) (mViewHeight * 0.45);
         layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
      }
      contentInfoLayout.setLayoutParams(layoutParam);

      // initial map
      final RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
      final FrameLayout.LayoutParams mapLayoutParams = (FrameLayout.LayoutParams) mapLayout
               .getLayoutParams();
      mapLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
      mapLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
      mapLayoutParams.setMargins(0, 0, 0, 0);
      mapLayout.setLayoutParams(mapLayoutParams);

      // The drawer matches the info panel and adds the handle height in portrait; with a height of
      // 1920 px it is 864 px plus the handle. It is then closed, so the full-size map set above
      // agrees with the drawer state.
      final WrappingSlidingDrawer sliding = (WrappingSlidingDrawer) findViewById(R.id.contentSlidingDrawer);
      final ViewGroup.LayoutParams slidingLayoutParam = sliding
               .getLayoutParams();
      final View handleView = findViewById(R.id.handle);
      if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
      {
         slidingLayoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
         slidingLayoutParam.width = (int) (mViewWidth * 0.6);
      }
      else
      {
         slidingLayoutParam.height = (int) (mViewHeight * 0.45)
                  + handleView.getHeight();
         slidingLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
      }
      sliding.setLayoutParams(slidingLayoutParam);
      sliding.close();

      // Reapplies the chosen language, since a configuration change can put the system locale
      // back.
      TSUtility.getInstance().updateLocale(
               TSUtility.getInstance().getLanguage(),
               this);
   }

   /**
    * Drops every in-memory tile cache and pending request map of the base, label and traffic
    * providers; the tiles are rendered or downloaded again when next needed.
    */
   @Override
   public void onLowMemory()
   {
      super.onLowMemory();
      mMapView.getTileProvider().clearTileCache();
      mMapLabelProvider.clearConcurrentHashMap();
      mMapLabelProvider.clearTileCache();
      
      mTrafficTileProvider.clearConcurrentHashMap();
      mTrafficTileProvider.clearTileCache();
   }

   /**
    * A new intent, such as the one from the message notification, may arrive while a share request
    * is waiting, so the request check runs again.
    */
   @Override
   protected void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
      registerSMSResponseReceiver();
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // A null application context means the process was restarted and the singleton lost its
      // state; the MEMORY_CLEAR dialog sends the user back to the splash screen to sign in again.
      if (TSUtility.getInstance().getAppContext() == null)
      {
         final AlertDialog alert = DialogAciton(dialogActionState.MEMORY_CLEAR);
         alert.show();
      }
      else
      {
         if (mGetUnreadMessageNumberAsync != null)
         {
            mGetUnreadMessageNumberAsync.cancel(true);
            mGetUnreadMessageNumberAsync = null;
         }

         mGetUnreadMessageNumberAsync = new GetUnreadMessageNumberAsync();
         mGetUnreadMessageNumberAsync.execute();
      }

      TSUtility.getInstance().setForceScreenOn(this, true);

      ((MapTileProviderArray) mMapView.getTileProvider()).clearConcurrentHashMap();
      mMapLabelProvider.clearConcurrentHashMap();
      
      mMapLabelProvider.clearTileCache();
      
      mMapView.getTileProvider().clearTileCache();

      mMyLocationOverlay.enableMyLocation();

      updatePackageImageView();
      // The expiry date is read again from the singleton, so a package change made elsewhere
      // updates the status before traffic is turned on below.
      mExpireDate = TSUtility.getInstance().getExpireDate();
      setTime(mExpireDate);

      if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode())
         showTraffic();

      mCurrentOrientation = getResources().getConfiguration().orientation;

      // ads
      showAdsBasedOnPrefs();

      mViewHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
      mViewWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();

      final View contentInfoLayout = findViewById(R.id.contentInfoLayout);
      final ViewGroup.LayoutParams layoutParam = contentInfoLayout.getLayoutParams();
      if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
      {
         layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
         layoutParam.width = (int) (mViewWidth * 0.6);
      }
      else
      {
         layoutParam.height = (int) (mViewHeight * 0.45);
         layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
      }

      contentInfoLayout.setLayoutParams(layoutParam);

      // Keeps the toggle in step with the stored refresh mode; the manual refresh button is hidden
      // while auto refresh is on.
      if (TSUtility.getInstance().getTrafficRefreshMode())
      {
         mRefreshToggle.setChecked(true);
         mRefreshButton.setVisibility(View.INVISIBLE);
      }
      else
      {
         mRefreshToggle.setChecked(false);
         mRefreshButton.setVisibility(View.VISIBLE);
      }

      // With auto day/night mode (the default) and no alarm pending, the theme is chosen from the
      // hour, with day being 07:00 to 18:59, and the next switch alarm is scheduled. At 18:30 the
      // map goes to day mode and an alarm is set for 19:00.
      if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("map_auto", true) && mAlarmIntent == null)
      {
         final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
         if (hour >= 7 && hour < 19)
         {
            mapChangeMode(false);
            addMapModeReceiver(false);
         }
         else
         {
            mapChangeMode(true);
            addMapModeReceiver(true);
         }
      }

      // The listener is registered on every resume but unregistered only in onDestroy.
      PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mPreferenceListener);
      
      // The tracker service runs only while the activity is in the foreground: it is started here
      // and stopped in onPause.
      startService(new Intent(this, TrackerService.class));
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      TSUtility.getInstance().setForceScreenOn(this, false);

      ((MapTileProviderArray) mMapView.getTileProvider()).clearConcurrentHashMap();
      mMapView.getTileProvider().clearTileCache();

      mMapLabelProvider.clearConcurrentHashMap();
      mMapLabelProvider.clearTileCache();

      mTrafficTileProvider.clearConcurrentHashMap();
      mTrafficTileProvider.clearTileCache();

      mMyLocationOverlay.disableMyLocation();
      mMyLocationOverlay.disableFollowLocation();

      // Cancelling the alarm here means onResume schedules a fresh one, because it only does so
      // when mAlarmIntent is null.
      if (mAlarmIntent != null)
      {
         mAlarmIntent.cancel();
         mAlarmIntent = null;
      }
      
      stopService(new Intent(this, TrackerService.class));
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // Stops the repeating traffic, zoom-hide, radar and ad callbacks while the activity is not
      // visible; the taxi poll callback is removed only in onDestroy.
      mTrafficUpdateHandler.removeCallbacks(updateTrafficTask);

      mImgFadeOutHandler.removeCallbacks(disLaunchTask);
      mRaderHandler.removeCallbacks(disRadarTask);
      mAdvertiseImageUpdateHandler.removeCallbacks(updateAdvertiseImageTask);
      mAdvertiseTextUpdateHandler.removeCallbacks(updateAdvertiseTextTask);
      mTextAdsMovingHandler.removeCallbacks(moveTextTask);
      FlurryAgent.onEndSession(this);
   }

   @Override
   protected void onDestroy()
   {
      // Cancels every task still referenced so none reports results to a destroyed activity, then
      // releases the tile providers and map view.
      super.onDestroy();

      if (mGetTimeAsync != null)
         mGetTimeAsync.cancel(true);
      if (mSearchLocationAsync != null)
         mSearchLocationAsync.cancel(true);
      if (mTaxiDataAsync != null)
         mTaxiDataAsync.cancel(true);
      if (mGetListTaxiAsync != null)
         mGetListTaxiAsync.cancel(true);
      if (mGetAdvertiseImageAsync != null)
         mGetAdvertiseImageAsync.cancel(true);
      if (mGetAdvertiseTextAsync != null)
         mGetAdvertiseTextAsync.cancel(true);
      if (mGetUnreadMessageNumberAsync != null)
         mGetUnreadMessageNumberAsync.cancel(true);
      if (mSignOutAsync != null)
         mSignOutAsync.cancel(true);

      mTaxiUpdateHandler.removeCallbacks(updateTaxiTask);

      TSUtility.getInstance().setForceScreenOn(this, false);

      ((MapTileProviderArray) mMapView.getTileProvider()).clearConcurrentHashMap();
      mMapView.getTileProvider().clearTileCache();
      mMapView.onDetach();

      mMapLabelProvider.clearConcurrentHashMap();
      mMapLabelProvider.clearTileCache();
      mMapLabelProvider.detach();

      mTrafficTileProvider.clearConcurrentHashMap();
      mTrafficTileProvider.clearTileCache();
      mTrafficTileProvider.detach();

      // All three global receivers were registered in onCreate; the message receiver lives on the
      // local broadcast manager and is removed by unReceiverGCM.
      unregisterReceiver(mNetworkIntentReceiver);
      unregisterReceiver(mGPSOffReceiver);
      unregisterReceiver(mAlarmReceiver);
      unReceiverGCM();

      PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
      System.gc();
   }

   private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
   {
      @Override
      public void onSharedPreferenceChanged(
               final SharedPreferences prefs,
               final String key)
      {
         // Any preference change first retitles the two fixed dealer markers, so they pick up the
         // current language.
         sHeadOfficeItem.setTitle(getResources().getString(R.string.dealer_head_office_title));
         sHeadOfficeItem.setDescription(getResources().getString(R.string.dealer_head_office_desc));
         sWattcharapolOfficeItem.setTitle(getResources().getString(R.string.dealer_wattcharapol_office_title));
         sWattcharapolOfficeItem.setDescription(getResources().getString(R.string.dealer_wattcharapol_office_desc));

         // The language keys act only when the changed key is now true, so switching from one
         // language to another does its work on the key that was turned on, not the one turned
         // off.
         if (key.equals("language_thai"))
         {
            if (prefs.getBoolean(key, false))
            {
               // Thai uses the Thai map file, while Japanese and English both use the English map
               // file; only the label layer is rebuilt, the base map source is left as it is.
               setMapLabelProvider("tsthaimap_th.map");
               TSUtility.getInstance().setLanguage("th");
            }

            // setMapLabelProvider removed the old label overlay but did not add the new one, so
            // fixOverlayOrder must run to place it in the right layer.
            fixOverlayOrder();
            mMapView.invalidate();
            if (TSUtility.getInstance().getWongnaiEnable() && wongnaiFragment != null)
            {
               wongnaiFragment.refresh();
            }
            if (TSUtility.getInstance().getWikiEnable() && wikiFragment != null)
            {
               wikiFragment.refresh();
            }
            if (TSUtility.getInstance().getJunctionEnable() && junctionFragment != null)
            {
               junctionFragment.refresh();
            }
            if (TSUtility.getInstance().getCCTVEnable() && cctvFragment != null)
            {
               cctvFragment.refresh();
            }

            // The pager adapter is told its data changed so the visible pages can redraw with new
            // text.
            final ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.getAdapter().notifyDataSetChanged();
         }
         else if (key.equals("language_japan"))
         {
            if (prefs.getBoolean(key, false))
            {
               setMapLabelProvider("tsthaimap_en.map");
               TSUtility.getInstance().setLanguage("jp");
            }

            fixOverlayOrder();
            mMapView.invalidate();

            if (TSUtility.getInstance().getWongnaiEnable() && wongnaiFragment != null)
            {
               wongnaiFragment.refresh();
            }
            if (TSUtility.getInstance().getWikiEnable() && wikiFragment != null)
            {
               wikiFragment.refresh();
            }
            if (TSUtility.getInstance().getJunctionEnable() && junctionFragment != null)
            {
               junctionFragment.refresh();
            }
            if (TSUtility.getInstance().getCCTVEnable() && cctvFragment != null)
            {
               cctvFragment.refresh();
            }

            final ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.getAdapter().notifyDataSetChanged();
         }
         else if (key.equals("language_english"))
         {
            if (prefs.getBoolean(key, false))
            {
               setMapLabelProvider("tsthaimap_en.map");

               TSUtility.getInstance().setLanguage("en");
            }

            fixOverlayOrder();
            mMapView.invalidate();
            if (TSUtility.getInstance().getWongnaiEnable() && wongnaiFragment != null)
            {
               wongnaiFragment.refresh();
            }
            if (TSUtility.getInstance().getWikiEnable() && wikiFragment != null)
            {
               wikiFragment.refresh();
            }
            if (TSUtility.getInstance().getJunctionEnable() && junctionFragment != null)
            {
               junctionFragment.refresh();
            }
            if (TSUtility.getInstance().getCCTVEnable() && cctvFragment != null)
            {
               cctvFragment.refresh();
            }
            final ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.getAdapter().notifyDataSetChanged();
         }
         else if (key.equals("map_day"))
         {
            // Choosing fixed day or night cancels the pending auto switch alarm, so the theme no
            // longer changes by time.
            if (prefs.getBoolean(key, false))
            {
               mapChangeMode(false);
               if (mAlarmIntent != null)
               {
                  mAlarmIntent.cancel();
                  mAlarmIntent = null;
               }
               final MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
               tv.setColor(0xFF26ACE2);
            }
            final ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.getAdapter().notifyDataSetChanged();
         }
         else if (key.equals("map_night"))
         {
            if (prefs.getBoolean(key, false))
            {
               mapChangeMode(true);
               if (mAlarmIntent != null)
               {
                  mAlarmIntent.cancel();
                  mAlarmIntent = null;
               }
               final MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
               tv.setColor(0xFFFFFFFF);
            }
            final ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.getAdapter().notifyDataSetChanged();
         }
         else if (key.equals("map_auto"))
         {
            // Turning auto mode on applies the theme for the current hour (day is 07:00 to 18:59)
            // and schedules the next switch, the same way onResume does.
            if (prefs.getBoolean(key, false))
            {
               final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
               if (hour >= 7 && hour < 19)
               {
                  mapChangeMode(false);
                  addMapModeReceiver(false);
                  final MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
                  tv.setColor(0xFF26ACE2);
               }
               else
               {
                  mapChangeMode(true);
                  addMapModeReceiver(true);
                  final MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
                  tv.setColor(0xFFFFFFFF);
               }
            }

            final ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.getAdapter().notifyDataSetChanged();
         }

         // The locale is applied after the language branches have stored the new language code.
         TSUtility.getInstance().updateLocale(
                  TSUtility.getInstance().getLanguage(),
                  Map.this);
         
         // From Honeycomb on, the menu is rebuilt so the labels use the new locale; earlier
         // versions retitle the five existing entries by the order they were added in
         // onCreateOptionsMenu.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            invalidateOptionsMenu();
         else
         {
            mSubMenu.getItem(0).setTitle(getResources().getString(R.string.search_menu_option));
            mSubMenu.getItem(1).setTitle(getResources().getString(R.string.taxi_menu_option));
            mSubMenu.getItem(2).setTitle(getResources().getString(R.string.setting_menu_option));
            mSubMenu.getItem(3).setTitle(getResources().getString(R.string.about_menu_option));
            mSubMenu.getItem(4).setTitle(getResources().getString(R.string.sign_out_menu_option));
         }
      }
   };

   private Runnable                  moveTextTask            = new Runnable()
                                                             {
                                                                public void run()
                                                                {
                                                                   moveTextAdvertise();
                                                                }
                                                             };

   /**
    * Reads the launch extras and prepares the ad views and handlers. setTime runs here before
    * setupActionBar has created mExpTextView, so only the status is updated and the label is
    * filled in later.
    */
   private void initActivity()
   {
      mAdvertiseImageUpdateHandler = new Handler();
      mAdvertiseTextUpdateHandler = new Handler();

      mWebView = (WebView) findViewById(R.id.webViewAds);
      mWebView.setHorizontalScrollBarEnabled(false);
      mWebView.setVerticalScrollBarEnabled(false);

      mMarquee = (TextView) findViewById(R.id.textViewAds);
      mMarquee.setSelected(true);
      mTextAdsMovingHandler = new Handler();

      mUserMode = userMode.NORMAL;

      // Get intent
      final Bundle extras = getIntent().getExtras();
      if (extras != null)
      {
         mKey = extras.getString("Key");
         mUsageStatus = extras.getInt("Status");
         mExpireDate = extras.getString("ExpireDate");

         setTime(mExpireDate);

         // Warns when between one second and 24 hours remain.
         warningToast(mExpireDate);
      }
   }

   /**
    * Installs a custom action bar view with the remaining-time label, the package icon, a manual
    * traffic refresh button and an auto refresh toggle.
    */
   private void setupActionBar()
   {
      getSupportActionBar().setDisplayUseLogoEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);

      getSupportActionBar().setBackgroundDrawable(
               getResources().getDrawable(R.drawable.bg_grey));

      final View customNav = LayoutInflater.from(Map.this).inflate(R.layout.mapbar_custom_view, null);

      // init view for action bar
      mExpTextView = (TextView) customNav.findViewById(R.id.expTimeTextView);
      mPackageImageView = (ImageView) customNav.findViewById(R.id.packageTimeImageView);
      mRefreshButton = (Button) customNav.findViewById(R.id.refresh_btn);
      mRefreshButton.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(final View v)
         {
            // Refreshing traffic needs an active package; otherwise the expiry dialog sends the
            // user to the dealer screen.
            if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode())
               showTraffic();
            else {
               AlertDialog alert = DialogAciton(dialogActionState.EXPIRE_WARNING);
               alert.show();
            }
         }
      }
      );

      mRefreshToggle = (ToggleButton) customNav.findViewById(R.id.toggle);
      mRefreshToggle.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(final View v)
         {
            // The explanation popup is shown unless the user ticked its do-not-show-again box. The
            // new mode is stored and traffic is reloaded, which starts or stops the 5-minute cycle
            // through updateTrafficTile.
            if (!TSUtility.getInstance().getDisablePopupTrafficRefresh())
            {
               AlertDialog alert = DialogAciton(dialogActionState.AUTO_REFRESH_TRAFFIC);
               alert.show();
            }
            
            TSUtility.getInstance().setTrafficRefreshMode(mRefreshToggle.isChecked());
            if (mRefreshToggle.isChecked())
            {
               mRefreshButton.setVisibility(View.INVISIBLE);
            }
            else
            {
               mRefreshButton.setVisibility(View.VISIBLE);
            }
            
            if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode())
               showTraffic();
         }
      }
      );

      updatePackageImageView();

      // set custom view for action bar
      getSupportActionBar().setCustomView(customNav);
      getSupportActionBar().setDisplayShowCustomEnabled(true);

      // Runs again now that mExpTextView exists, so the remaining time is shown.
      setTime(mExpireDate);
   }

   /**
    * Picks the map file from the language preference, checking Thai, then Japanese, then falling
    * back to English; Thai uses the Thai file and the other two the English file. The base map
    * view must be set up before the label provider, which reads the tile source fields.
    */
   private void setupMapView()
   {
      if (PreferenceManager
               .getDefaultSharedPreferences(this)
               .getBoolean(
                        "language_thai",
                        false))
      {
         setupMapView("tsthaimap_th.map");
         setMapLabelProvider("tsthaimap_th.map");
         TSUtility.getInstance().setLanguage("th");
      }
      else if (PreferenceManager
               .getDefaultSharedPreferences(this)
               .getBoolean(
                        "language_japan",
                        false))
      {
         setupMapView("tsthaimap_en.map");
         setMapLabelProvider("tsthaimap_en.map");
         TSUtility.getInstance().setLanguage("jp");
      }
      else
      {
         setupMapView("tsthaimap_en.map");
         setMapLabelProvider("tsthaimap_en.map");
         TSUtility.getInstance().setLanguage("en");
      }
      TSUtility.getInstance().updateLocale(
               TSUtility.getInstance().getLanguage(),
               this);

      mIVProblem = (ImageView) findViewById(R.id.problem);
      mIVProblem.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            makeToast(getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
         }
      });

      mIVMyLocation = (ImageView) findViewById(R.id.myloc);
      mIVMyLocation.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            // Both providers are checked: with both off, a dialog offers the location settings;
            // with no last fix from either, a toast says the location is still being found;
            // otherwise the map follows the user and stops following the taxi.
            final LocationManager locationManager = (LocationManager) Map.this.getSystemService(Context.LOCATION_SERVICE);
            final Boolean enableNetworkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            final Boolean enableGPSProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            final Location lastKnownLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            final Location lastKnownLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            
            if (!enableNetworkProvider && !enableGPSProvider)
            {
               final AlertDialog alert = DialogAciton(dialogActionState.ENABLE_GPS_ALERT);
               alert.show();
            }
            else if (lastKnownLocationNetwork == null && lastKnownLocationGPS == null)
            {
               makeToast(
                        getResources().getString(R.string.location_checking_text),
                        Toast.LENGTH_LONG);
            }
            else
            {
               mTaxiLocationOverlay.disableFollowLocation();
               mMyLocationOverlay.enableFollowLocation();
               mMapView.invalidate();
            }
         }
      });

      mImgFadeOutHandler = new Handler();
   }

   private void setupPOI()
   {
      // The POI refresh icon reloads each enabled category whose fragment exists, and it is
      // visible only while at least one category is enabled.
      mRefreshPOI = (ImageView) findViewById(R.id.refreshPoi);
      mRefreshPOI.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(final View view)
         {
            makeToast(getResources().getString(R.string.poi_refresh), Toast.LENGTH_LONG);
            if (TSUtility.getInstance().getWongnaiEnable() && wongnaiFragment != null)
            {
               wongnaiFragment.refresh();
            }
            if (TSUtility.getInstance().getWikiEnable() && wikiFragment != null)
            {
               wikiFragment.refresh();
            }
            if (TSUtility.getInstance().getJunctionEnable() && junctionFragment != null)
            {
               junctionFragment.refresh();
            }
            if (TSUtility.getInstance().getCCTVEnable() && cctvFragment != null)
            {
               cctvFragment.refresh();
            }
         }
      });
      
      if (TSUtility.getInstance().getWongnaiEnable() || TSUtility.getInstance().getWikiEnable() || TSUtility.getInstance().getJunctionEnable() || TSUtility.getInstance().getCCTVEnable())
         mRefreshPOI.setVisibility(View.VISIBLE);
      else
         mRefreshPOI.setVisibility(View.INVISIBLE);
   }

   /**
    * The menu slides in from the left over the whole window. TOUCHMODE_NONE turns off swipe
    * opening, so it opens only through the home button and closes through home or back.
    */
   private void setupSlidingMenu()
   {
      mSlidingmenu = new SlidingMenu(this);
      mSlidingmenu.setShadowWidthRes(R.dimen.shadow_width);
      mSlidingmenu.setShadowDrawable(R.drawable.shadow);
      mSlidingmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
      mSlidingmenu.setFadeDegree(0.35f);
      mSlidingmenu.setMode(SlidingMenu.LEFT);
      mSlidingmenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
      mSlidingmenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
      mSlidingmenu.setMenu(R.layout.menu_frame);
      mSlidingListFragment = new SlidingListFragment();
      getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mSlidingListFragment)
               .commit();
   }

   /**
    * Builds a new label tile provider and overlay for the given map file. The theme comes from
    * map_day first, then map_night, else from the hour, with 07:00 to 18:59 as day; at hour 19 the
    * night label theme is used.
    */
   private void setMapLabelProvider(final String mapFile)
   {
      String theme;

      if (PreferenceManager
               .getDefaultSharedPreferences(this)
               .getBoolean(
                        "map_day",
                        false))
         theme = "osmarender_label.xml";
      else if (PreferenceManager
               .getDefaultSharedPreferences(this)
               .getBoolean(
                        "map_night",
                        false))
         theme = "osmarender_label_night.xml";
      else
      {
         final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
         if (hour >= 7 && hour < 19)
            theme = "osmarender_label.xml";
         else
            theme = "osmarender_label_night.xml";
      }


      // The map file is read from the TSquare_Libra folder at the root of external storage.
      mapForgeTileSourceName = new MapsforgeOSMTileSource("MAPSTYLE_MAPSFORGE_LABEL", theme);
      mapForgeTileSourceName.setMapFile(new StringBuilder()
               .append(Environment.getExternalStorageDirectory().getPath())
               .append("/").append("TSquare_Libra")
               .append("/").append(mapFile)
               .toString());

      // The old provider is detached before replacement so its cache and pending work are
      // released.
      if (mMapLabelProvider != null)
      {
         mMapLabelProvider.clearConcurrentHashMap();
         mMapLabelProvider.clearTileCache();
         mMapLabelProvider.detach();
         mMapLabelProvider = null;
      }

      mMapLabelProvider = new MapLabelProvider(this);
      mMapLabelProvider.setTileSource(mapForgeTileSourceName);

      // The old overlay is removed from the map here, but the new one is not added;
      // fixOverlayOrder adds it in the correct layer.
      if (mMapLabelOverlay != null)
      {
         mMapView.getOverlays().remove(mMapLabelOverlay);
         mMapLabelOverlay.onDetach(mMapView);
         mMapLabelOverlay = null;
      }

      mMapLabelOverlay = new TilesOverlay(mMapLabelProvider, getBaseContext());
      // A transparent loading background lets the base map show through while label tiles render.
      mMapLabelOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
      mMapLabelOverlay.setOvershootTileCache(2);
   }

   /**
    * Creates the base tile source with the theme for the current mode, configures the map view and
    * creates every overlay and bubble that later setup methods use. Only in auto mode does it also
    * schedule the next day/night switch.
    */
   private void setupMapView(final String mapFile)
   {
      String theme;

      if (PreferenceManager
               .getDefaultSharedPreferences(this)
               .getBoolean(
                        "map_day",
                        false))
      {
         theme = "osmarender.xml";
         
         final MarqueeViewSingle tv = (MarqueeViewSingle) Map.this.findViewById(R.id.helpTextMarquee);
         tv.setColor(0xFF26ACE2);
      }
      else if (PreferenceManager
               .getDefaultSharedPreferences(this)
               .getBoolean(
                        "map_night",
                        false))
      {
         theme = "osmarender_night.xml";
         
         final MarqueeViewSingle tv = (MarqueeViewSingle) Map.this.findViewById(R.id.helpTextMarquee);
         tv.setColor(0xFFFFFFFF);
      }
      else
      {
         final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);            
         if (hour >= 7 && hour < 19)
         {
            theme = "osmarender.xml";
            addMapModeReceiver(false);
            
            final MarqueeViewSingle tv = (MarqueeViewSingle) Map.this.findViewById(R.id.helpTextMarquee);
            tv.setColor(0xFF26ACE2);
         }
         else
         {
            theme = "osmarender_night.xml";
            addMapModeReceiver(true);
            
            final MarqueeViewSingle tv = (MarqueeViewSingle) Map.this.findViewById(R.id.helpTextMarquee);
            tv.setColor(0xFFFFFFFF);
         }
      }

      mapForgeTileSource = new MapsforgeOSMTileSource("MAPSTYLE_MAPSFORGE_BACKGROUND", theme);
      mapForgeTileSource.setMapFile(new StringBuilder()
               .append(Environment.getExternalStorageDirectory().getPath())
               .append("/").append("TSquare_Libra")
               .append("/").append(mapFile)
               .toString());

      mMapView = (TSMapView) findViewById(R.id.mapview);
      mMapView.setTileSource(mapForgeTileSource);
      mMapView.setBuiltInZoomControls(false);
      mMapView.setMultiTouchControls(true);

      // Added first, and never removed by fixOverlayOrder, so it stays at the bottom of the
      // overlay list and receives taps the other overlays do not take.
      final MapEventsOverlay overlay = new MapEventsOverlay(this, this);
      this.mMapView.getOverlays().add(overlay);

      zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
      // The zoom buttons start hidden; dispatchTouchEvent shows them on touch and disLaunchTask
      // hides them again.
      zoomControls.setVisibility(View.GONE);
      zoomControls.setOnZoomInClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View arg0)
         {
            mMapView.getController().zoomIn();
         }
      });
      zoomControls.setOnZoomOutClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View arg0)
         {
            mMapView.getController().zoomOut();
         }
      });

      // Limits scrolling to the box with the arguments in north, east, south, west order.
      final BoundingBoxE6 bbox = new BoundingBoxE6(
               20.519644,
               105.644531,
               5.462896,
               97.163086);
      mMapView.setScrollableAreaLimit(bbox);

      mInfoBubble = new SearchInfoWindow(
               R.layout.bonuspack_bubble_white,
               mMapView);
      mLibraInfoBubble = new LibraInfoWindow(R.layout.libra_bubble, mMapView);
      mWongnaiInfoBubble = new WongnaiInfoWindow(
               R.drawable.wongnai_header,
               R.layout.poi_bubble_rate,
               mMapView);
      mWikiInfoBubble = new WikiInfoWindow(R.drawable.wiki_header, R.layout.poi_bubble,
               mMapView);
      mJunctionInfoBubble = new POIInfoWindow(
               R.drawable.junction_header,
               R.layout.poi_bubble,
               mMapView);
      mCCTVInfoBubble = new CCTVInfoWindow(
               R.drawable.cctv_header,
               R.layout.poi_bubble,
               mMapView);
      // Message 0 from the CCTV bubble stops traffic tile downloads and drops pending requests
      // while traffic is shown; any other message turns downloads back on only when traffic is
      // shown and auto refresh is on.
      mCCTVInfoBubble.setDirectionteHandler(new Handler()
      {
         @Override
         public void handleMessage(
                  final Message msg)
         {
            if (msg.what == 0)
            {
               if (isTrafficShowing)
               {
                  mTrafficTileProvider.setUseDataConnection(false);
                  mTrafficTileProvider.clearConcurrentHashMap();
               }
            }
            else
            {
               if (isTrafficShowing && TSUtility.getInstance().getTrafficRefreshMode())
               {
                  mTrafficTileProvider.setUseDataConnection(true);
               }
            }
         }
      });

      mMapController = mMapView.getController();
      // Starts at zoom 14 centred on the integer point, read as microdegrees.
      mMapController.setZoom(14);

      // center direction
      mMapController.setCenter(new GeoPoint(13743595, 100544171));
      mResourceProxy = new ResourceProxyImpl(this);

      // GPS
      mMyLocationOverlay = new MyLocationOverlay(getBaseContext(), mMapView, mResourceProxy);
      // Both following and location updates are turned on at start; onPause turns them off and
      // onResume turns location updates back on.
      mMyLocationOverlay.enableMyLocation();
      mMyLocationOverlay.enableFollowLocation();

      // poi overlay
      final ArrayList<ExtendedOverlayItem> poiWongnaiItems = new ArrayList<ExtendedOverlayItem>();
      // Each category overlay starts empty and is filled by its setupPOI*Overlay method when its
      // fragment sends a list. None is added to the map here; fixOverlayOrder does that.
      mPOIWongnaiOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(
               this,
               poiWongnaiItems,
               mMapView,
               mResourceProxy,
               mWongnaiInfoBubble);

      final ArrayList<ExtendedOverlayItem> poiWikiItems = new ArrayList<ExtendedOverlayItem>();
      mPOIWikiOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(
               this,
               poiWikiItems,
               mMapView,
               mResourceProxy,
               mWikiInfoBubble);

      final ArrayList<ExtendedOverlayItem> poiJunctionItems = new ArrayList<ExtendedOverlayItem>();
      mPOIJunctionOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(
               this,
               poiJunctionItems,
               mMapView,
               mResourceProxy,
               mJunctionInfoBubble);

      final ArrayList<ExtendedOverlayItem> poiCCTVItems = new ArrayList<ExtendedOverlayItem>();
      mPOICCTVOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(
               this,
               poiCCTVItems,
               mMapView,
               mResourceProxy,
               mCCTVInfoBubble);

      final ArrayList<ExtendedOverlayItem> libraLocItems = new ArrayList<ExtendedOverlayItem>();
      mLibraPoiOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(
               this,
               libraLocItems,
               mMapView,
               mResourceProxy,
               mLibraInfoBubble);

      final ArrayList<OverlayItem> nearTaxiItems = new ArrayList<OverlayItem>();
      // Plain icon overlay without bubbles, filled by findTaxiTask with the nearby taxis.
      mNearTaxiOverlay = new ItemizedIconOverlay<OverlayItem>(
               this,
               nearTaxiItems,
               mResourceProxy);
   }

   /**
    * Switches both the base and label themes together, then clears the tile caches so already
    * drawn tiles are rendered again in the new style.
    */
   public void mapChangeMode(boolean pNightMode)
   {
      if (pNightMode)
      {
         mapForgeTileSource.changeRenderTheme("osmarender_night.xml", 1f);
         mapForgeTileSourceName.changeRenderTheme("osmarender_label_night.xml", 1f);
         
         final MarqueeViewSingle tv = (MarqueeViewSingle) Map.this.findViewById(R.id.helpTextMarquee);
         tv.setColor(0xFFFFFFFF);
      }
      else
      {
         mapForgeTileSource.changeRenderTheme("osmarender.xml", 1f);
         mapForgeTileSourceName.changeRenderTheme("osmarender_label.xml", 1f);
         
         final MarqueeViewSingle tv = (MarqueeViewSingle) Map.this.findViewById(R.id.helpTextMarquee);
         tv.setColor(0xFF26ACE2);
      }

      ((MapTileProviderArray) mMapView.getTileProvider()).clearConcurrentHashMap();
      mMapLabelProvider.clearConcurrentHashMap();
      
      mMapLabelProvider.clearTileCache();
      
      mMapView.getTileProvider().clearTileCache();

      // Reruns the overlay order and redraws so the new tiles appear at once.
      fixOverlayOrder();
      mMapView.invalidate();
   }

   @Override
   public boolean singleTapUpHelper(IGeoPoint p)
   {
      // A tap on an empty part of the map closes every open bubble. It returns false so the tap is
      // not consumed.
      if (mInfoBubble.isOpen())
         mInfoBubble.close();
      if (mLibraInfoBubble.isOpen())
         mLibraInfoBubble.close();
      if (mWongnaiInfoBubble.isOpen())
         mWongnaiInfoBubble.close();
      if (mWikiInfoBubble.isOpen())
         mWikiInfoBubble.close();
      if (mJunctionInfoBubble.isOpen())
         mJunctionInfoBubble.close();
      if (mCCTVInfoBubble.isOpen())
         mCCTVInfoBubble.close();
      mMapView.invalidate();

      return false;
   }

   @Override
   public boolean longPressHelper(IGeoPoint p)
   {
      // The point is copied into a new GeoPoint so the marker and bubble do not share the object
      // passed in by the events overlay.
      final GeoPoint point = new GeoPoint((GeoPoint) p);
      showLocationDescription(point);

      return false;
   }

   /**
    * Opens the search bubble at the point and places a geocoded marker there; an open bubble is
    * closed first so only one is shown.
    */
   private void showLocationDescription(final GeoPoint pGeoPoint)
   {
      if (!mInfoBubble.isOpen())
      {
         searchInfoBBox = mInfoBubble.open(pGeoPoint);
         putMarkerItem(pGeoPoint);
      }
      else
      {
         mInfoBubble.close();
         searchInfoBBox = mInfoBubble.open(pGeoPoint);
         putMarkerItem(pGeoPoint);
      }
   }

   private void makeToast(final String pMsg, final int pLength)
   {
      Toast.makeText(this, pMsg, pLength).show();
   }

   /**
    * The tabs view is bound to the same pager, so selecting a tab and swiping stay in step.
    */
   private void setupViewPager()
   {
      mViewPager = (ViewPager) findViewById(R.id.pager);
      mPagerAdapter = new ScrollingPagerAdapter(getSupportFragmentManager());
      mViewPager.setAdapter(mPagerAdapter);
      mViewPager.setCurrentItem(0);
      mViewPager.setPageMargin(1);

      mScrollingTabs = (ScrollingTabsView) findViewById(R.id.scrolling_tabs);

      mScrollingTabsAdapter = new ScrollingTabsAdapter(this);
      mScrollingTabs.setAdapter(mScrollingTabsAdapter);
      mScrollingTabs.setViewPager(mViewPager);
   }

   /**
    * Creates the four list fragments and starts the initial fetch for each enabled category, so
    * the map markers can load before the pager first asks for the pages.
    */
   private void setupPOIListView()
   {
      setupWongnaiListView();
      setupWikiListView();
      setupJunctionListView();
      setupCCTVListView();

      if (TSUtility.getInstance().getWongnaiEnable())
         wongnaiFragment.getWongnaiTask();
      if (TSUtility.getInstance().getWikiEnable())
         wikiFragment.getWikiTask();
      if (TSUtility.getInstance().getJunctionEnable())
         junctionFragment.getJunctionTask();
      if (TSUtility.getInstance().getCCTVEnable())
         cctvFragment.getCCTVTask();
   }

   /**
    * Serves the five drawer pages: the four POI lists at positions 0 to 3 and POI options at 4.
    * Any other position returns null.
    */
   class ScrollingPagerAdapter extends FragmentPagerAdapter
   {
      private int mLength = 5;

      public ScrollingPagerAdapter(final FragmentManager fragmentManager)
      {
         super(fragmentManager);
      }

      @Override
      public Fragment getItem(final int position)
      {
         Fragment fragment = null;

         switch (position)
         {
            case 0:
               if (wongnaiFragment != null)
               {
                  wongnaiFragment = null;
               }

               setupWongnaiListView();
               fragment = wongnaiFragment;
               break;
            case 1:
               if (wikiFragment != null)
               {
                  wikiFragment = null;
               }

               setupWikiListView();

               fragment = wikiFragment;
               break;
            case 2:
               if (junctionFragment != null)
               {
                  junctionFragment = null;
               }

               setupJunctionListView();

               fragment = junctionFragment;
               break;
            case 3:
               if (cctvFragment != null)
               {
                  cctvFragment = null;
               }

               setupCCTVListView();

               fragment = cctvFragment;
               break;
            case 4:
               if (poioptionFragment != null)
               {
                  poioptionFragment = null;
               }

               setupPOIOptionListView();
               fragment = poioptionFragment;
               break;
            default:
               break;
         }

         return fragment;
      }

      @Override
      public int getCount()
      {
         return mLength;
      }
   }

   /**
    * The fragment's handler protocol is: what 0 carries a new list to turn into markers, what 1
    * opens the bubble of row arg1 (1-based), and anything else means the enabled state changed, so
    * the options page and refresh icon are updated.
    */
   private void setupWongnaiListView()
   {
      wongnaiFragment = WongnaiListView.newInstance(
               mMapView,
               mMyLocationOverlay,
               new Handler()
               {
                  @Override
                  public void handleMessage(final Message msg)
                  {
                     if (msg.what == 0)
                     {
                        ArrayList<Wongnai> wongnai = new ArrayList<Wongnai>();
                        wongnai = (ArrayList<Wongnai>) msg.obj;

                        setupPOIWongnaiOverlay(wongnai);
                        mMapView.invalidate();
                     }
                     else if (msg.what == 1)
                     {
                        if (mWongnaiInfoBubble.isOpen())
                        {
                           mWongnaiInfoBubble.close();
                        }

                        // arg1 is 1-based; arg1 = 3 opens the bubble of sWongnaiItem[2].
                        sWongnaiItem[msg.arg1 - 1].showBubble(
                                 mWongnaiInfoBubble,
                                 mMapView);
                     }
                     else
                     {
                        if (poioptionFragment != null)
                        {
                           poioptionFragment.updateStatus();
                        }

                        if (TSUtility.getInstance().getWongnaiEnable() || TSUtility.getInstance().getWikiEnable() || TSUtility.getInstance().getJunctionEnable() || TSUtility.getInstance().getCCTVEnable())
                           mRefreshPOI.setVisibility(View.VISIBLE);
                        else
                           mRefreshPOI.setVisibility(View.INVISIBLE);
                     }
                  }
               });
   }

   /**
    * Same message protocol as the Wongnai list: 0 rebuilds the wiki markers, 1 opens the bubble of
    * row arg1, anything else updates the enabled state.
    */
   private void setupWikiListView()
   {
      wikiFragment = WikiListView.newInstance(
               mMapView,
               mMyLocationOverlay,
               new Handler()
               {
                  @Override
                  public void handleMessage(final Message msg)
                  {
                     if (msg.what == 0)
                     {
                        ArrayList<POI> poi = new ArrayList<POI>();
                        poi = (ArrayList<POI>) msg.obj;

                        setupPOIWikiOverlay(poi);
                        mMapView.invalidate();
                     }
                     else if (msg.what == 1)
                     {
                        if (mWikiInfoBubble.isOpen())
                        {
                           mWikiInfoBubble.close();
                        }

                        sWikiItem[msg.arg1 - 1].showBubble(mWikiInfoBubble, mMapView);
                     }
                     else
                     {
                        if (poioptionFragment != null)
                        {
                           poioptionFragment.updateStatus();
                        }

                        if (TSUtility.getInstance().getWongnaiEnable() || TSUtility.getInstance().getWikiEnable() || TSUtility.getInstance().getJunctionEnable() || TSUtility.getInstance().getCCTVEnable())
                           mRefreshPOI.setVisibility(View.VISIBLE);
                        else
                           mRefreshPOI.setVisibility(View.INVISIBLE);
                     }
                  }
               });
   }

   /**
    * Same message protocol for junctions: 0 rebuilds the markers, 1 opens the bubble of row arg1,
    * anything else updates the enabled state.
    */
   private void setupJunctionListView()
   {
      junctionFragment = JunctionListView.newInstance(
               mMapView,
               mMyLocationOverlay,
               new Handler()
               {
                  @Override
                  public void handleMessage(final Message msg)
                  {
                     if (msg.what == 0)
                     {
                        ArrayList<Junction> junction = new ArrayList<Junction>();
                        junction = (ArrayList<Junction>) msg.obj;

                        setupPOIJunctionOverlay(junction);
                        mMapView.invalidate();
                     }
                     else if (msg.what == 1)
                     {
                        if (mJunctionInfoBubble.isOpen())
                        {
                           mJunctionInfoBubble.close();
                        }

                        sJunctionItem[msg.arg1 - 1].showBubble(
                                 mJunctionInfoBubble,
                                 mMapView);
                     }
                     else
                     {
                        if (poioptionFragment != null)
                        {
                           poioptionFragment.updateStatus();
                        }

                        if (TSUtility.getInstance().getWongnaiEnable() || TSUtility.getInstance().getWikiEnable() || TSUtility.getInstance().getJunctionEnable() || TSUtility.getInstance().getCCTVEnable())
                           mRefreshPOI.setVisibility(View.VISIBLE);
                        else
                           mRefreshPOI.setVisibility(View.INVISIBLE);
                     }
                  }
               });
   }

   /**
    * Like the other lists, except that 2 is the plain status update and any value above 2 also
    * shows a toast that the CCTV source is inactive.
    */
   private void setupCCTVListView()
   {
      cctvFragment = CCTVListView.newInstance(
               mMapView,
               mMyLocationOverlay,
               new Handler()
               {
                  @Override
                  public void handleMessage(
                           final Message msg)
                  {
                     if (msg.what == 0)
                     {
                        ArrayList<CCTV> cctv = new ArrayList<CCTV>();
                        cctv = (ArrayList<CCTV>) msg.obj;

                        setupPOICCTVOverlay(cctv);
                        mMapView.invalidate();
                     }
                     else if (msg.what == 1)
                     {
                        if (mCCTVInfoBubble.isOpen())
                        {
                           mCCTVInfoBubble.close();
                        }

                        sCCTVItem[msg.arg1 - 1].showBubble(mCCTVInfoBubble, mMapView);
                     }
                     else if (msg.what == 2)
                     {
                        if (poioptionFragment != null)
                           poioptionFragment.updateStatus();

                        if (TSUtility.getInstance().getWongnaiEnable() || TSUtility.getInstance().getWikiEnable() || TSUtility.getInstance().getJunctionEnable() || TSUtility.getInstance().getCCTVEnable())
                           mRefreshPOI.setVisibility(View.VISIBLE);
                        else
                           mRefreshPOI.setVisibility(View.INVISIBLE);
                     }
                     else
                     {
                        if (poioptionFragment != null)
                           poioptionFragment.updateStatus();

                        if (TSUtility.getInstance().getWongnaiEnable() || TSUtility.getInstance().getWikiEnable() || TSUtility.getInstance().getJunctionEnable() || TSUtility.getInstance().getCCTVEnable())
                           mRefreshPOI.setVisibility(View.VISIBLE);
                        else
                           mRefreshPOI.setVisibility(View.INVISIBLE);
                        makeToast(
                                 getResources().getString(R.string.cctv_inactive_warning),
                                 Toast.LENGTH_LONG);
                     }
                  }
               });
   }

   /**
    * The options page sends what 0 to 3 for the Wongnai, wiki, junction and CCTV switches. The
    * matching fragment updates its status, and a category that is now off has its markers removed.
    * The refresh icon is recomputed on every message.
    */
   private void setupPOIOptionListView()
   {
      poioptionFragment = POIOption.newInstance(mMapView, new Handler()
      {
         @Override
         public void handleMessage(final Message msg)
         {
            if (msg.what == 0)
            {
               if (wongnaiFragment != null)
               {
                  wongnaiFragment.updateStatus();
               }

               if (!(TSUtility.getInstance().getWongnaiEnable()))
               {
                  mPOIWongnaiOverlay.removeAllItems();
                  mMapView.invalidate();
               }
            }
            else if (msg.what == 1)
            {
               if (wikiFragment != null)
               {
                  wikiFragment.updateStatus();
               }
               if (!(TSUtility.getInstance().getWikiEnable()))
               {
                  mPOIWikiOverlay.removeAllItems();
                  mMapView.invalidate();
               }

            }
            else if (msg.what == 2)
            {
               if (junctionFragment != null)
               {
                  junctionFragment.updateStatus();
               }

               if (!(TSUtility.getInstance().getJunctionEnable()))
               {
                  mPOIJunctionOverlay.removeAllItems();
                  mMapView.invalidate();
               }

            }
            else if (msg.what == 3)
            {
               if (cctvFragment != null)
               {
                  cctvFragment.updateStatus();
               }

               if (!(TSUtility.getInstance().getCCTVEnable()))
               {
                  mPOICCTVOverlay.removeAllItems();
                  mMapView.invalidate();
               }
            }

            if (TSUtility.getInstance().getWongnaiEnable() || TSUtility.getInstance().getWikiEnable() || TSUtility.getInstance().getJunctionEnable() || TSUtility.getInstance().getCCTVEnable())
               mRefreshPOI.setVisibility(View.VISIBLE);
            else
               mRefreshPOI.setVisibility(View.INVISIBLE);
         }
      });
   }

   /**
    * Removes every managed overlay and adds them back in a fixed order, since osmdroid draws
    * overlays in list order with later ones on top. The result, from bottom to top, is traffic,
    * labels, taxi path, the four POI categories, dealer offices, nearby taxis, tracked taxi and my
    * location. Removing an overlay that is not in the list does nothing.
    */
   private void fixOverlayOrder()
   {
      // The traffic overlay is only removed here while traffic is shown; hideTraffic removes it
      // itself when traffic is turned off.
      if (isTrafficShowing)
         mMapView.getOverlays().remove(mTrafficTilesOverlay);
      mMapView.getOverlays().remove(mMapLabelOverlay);
      mMapView.getOverlays().remove(mPath);
      mMapView.getOverlays().remove(mMyLocationOverlay);
      mMapView.getOverlays().remove(mTaxiLocationOverlay);

      mMapView.getOverlays().remove(mPOIWongnaiOverlay);
      mMapView.getOverlays().remove(mPOIWikiOverlay);
      mMapView.getOverlays().remove(mPOIJunctionOverlay);
      mMapView.getOverlays().remove(mPOICCTVOverlay);
      mMapView.getOverlays().remove(mLibraPoiOverlay);
      mMapView.getOverlays().remove(mNearTaxiOverlay);

      // Traffic is drawn only with an active package while traffic is on, so expiry hides it at
      // the next reorder.
      if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode() && isTrafficShowing)
         mMapView.getOverlays().add(mTrafficTilesOverlay);

      mMapView.getOverlays().add(mMapLabelOverlay);
      mMapView.getOverlays().add(mPath);

      // POI Layer
      mMapView.getOverlays().add(mPOIWongnaiOverlay);
      mMapView.getOverlays().add(mPOIWikiOverlay);
      mMapView.getOverlays().add(mPOIJunctionOverlay);
      mMapView.getOverlays().add(mPOICCTVOverlay);
      mMapView.getOverlays().add(mLibraPoiOverlay);
      mMapView.getOverlays().add(mNearTaxiOverlay);

      mMapView.getOverlays().add(mTaxiLocationOverlay);
      mMapView.getOverlays().add(mMyLocationOverlay);
   }

   /**
    * Rebuilds the Wongnai markers from scratch. The array is sized to the list, so an empty list
    * leaves an empty array and an empty overlay. Each marker carries a POI with the rate,
    * distance, URL and thumbnail that the Wongnai bubble reads.
    */
   public void setupPOIWongnaiOverlay(final ArrayList<Wongnai> pPOIWongnai)
   {
      sWongnaiItem = new ExtendedOverlayItem[pPOIWongnai.size()];
      mPOIWongnaiOverlay.removeAllItems();

      for (int i = 0; i < pPOIWongnai.size(); i++)
      {
         final ExtendedOverlayItem wongnaiItem = new ExtendedOverlayItem(
                  pPOIWongnai.get(i).name,
                  pPOIWongnai.get(i).catagory,
                  new GeoPoint(pPOIWongnai.get(i).latitude, pPOIWongnai.get(i).longitude),
                  this);

         final POI poi = new POI(0);
         // The distance is copied unchanged here, while the wiki, junction and CCTV lists multiply
         // theirs by 1000.
         poi.mRate = pPOIWongnai.get(i).rate;
         poi.mDistance = pPOIWongnai.get(i).distance;
         poi.mUrl = pPOIWongnai.get(i).url;
         poi.mThumbnailPath = pPOIWongnai.get(i).thumbnail;

         sWongnaiItem[i] = wongnaiItem;
         sWongnaiItem[i].setMarker(getResources().getDrawable(
                  R.drawable.poi_wongnai));
         sWongnaiItem[i].setRelatedObject(poi);

         mPOIWongnaiOverlay.addItem(sWongnaiItem[i]);
      }
   }

   /**
    * Rebuilds the wiki markers; each marker is titled with the POI type, and the distance is
    * scaled by 1000, so 1.25 becomes 1250.0.
    */
   public void setupPOIWikiOverlay(final ArrayList<POI> pPOIWiki)
   {
      sWikiItem = new ExtendedOverlayItem[pPOIWiki.size()];
      mPOIWikiOverlay.removeAllItems();

      for (int i = 0; i < pPOIWiki.size(); i++)
      {
         final ExtendedOverlayItem wikiItem = new ExtendedOverlayItem(
                  pPOIWiki.get(i).mType,
                  "",
                  pPOIWiki.get(i).mLocation,
                  this);

         final POI poi = new POI(0);
         poi.mDistance = (pPOIWiki.get(i).mDistance * 1000.0);
         poi.mUrl = pPOIWiki.get(i).mUrl;
         poi.mThumbnailPath = pPOIWiki.get(i).mThumbnailPath;

         sWikiItem[i] = wikiItem;
         sWikiItem[i].setMarker(getResources().getDrawable(R.drawable.poi_wiki));
         sWikiItem[i].setRelatedObject(poi);

         mPOIWikiOverlay.addItem(sWikiItem[i]);
      }
   }

   /**
    * Rebuilds the junction markers; each related POI keeps the position and a distance scaled by
    * 1000, with an empty thumbnail path.
    */
   public void setupPOIJunctionOverlay(final ArrayList<Junction> pPOIJunction)
   {
      sJunctionItem = new ExtendedOverlayItem[pPOIJunction.size()];
      mPOIJunctionOverlay.removeAllItems();

      for (int i = 0; i < pPOIJunction.size(); i++)
      {
         final ExtendedOverlayItem junctionItem = new ExtendedOverlayItem(
                  pPOIJunction.get(i).name,
                  "",
                  new GeoPoint(pPOIJunction.get(i).latitude, pPOIJunction.get(i).longitude),
                  this);

         final POI poi = new POI(0);
         poi.mDistance = (pPOIJunction.get(i).distance * 1000.0);
         poi.mLocation = new GeoPoint(pPOIJunction.get(i).latitude, pPOIJunction.get(i).longitude);
         poi.mThumbnailPath = "";

         sJunctionItem[i] = junctionItem;
         sJunctionItem[i].setMarker(getResources().getDrawable(
                  R.drawable.poi_junction));
         sJunctionItem[i].setRelatedObject(poi);
         mPOIJunctionOverlay.addItem(sJunctionItem[i]);
      }
   }

   /**
    * Rebuilds the CCTV markers. The related POI is built with the second constructor argument true
    * and carries the camera name as its type, the list field as its URL and a distance scaled by
    * 1000.
    */
   public void setupPOICCTVOverlay(final ArrayList<CCTV> pPOIcctv)
   {
      sCCTVItem = new ExtendedOverlayItem[pPOIcctv.size()];
      mPOICCTVOverlay.removeAllItems();

      for (int i = 0; i < pPOIcctv.size(); i++)
      {
         final ExtendedOverlayItem cctvItem = new ExtendedOverlayItem(
                  pPOIcctv.get(i).name,
                  "",
                  new GeoPoint(pPOIcctv.get(i).latitude, pPOIcctv.get(i).longitude),
                  this);

         final POI poi = new POI(0, true);
         poi.mType = pPOIcctv.get(i).name;
         poi.mDistance = (pPOIcctv.get(i).distance * 1000.0);
         poi.mLocation = new GeoPoint(pPOIcctv.get(i).latitude, pPOIcctv.get(i).longitude);
         poi.mUrl = pPOIcctv.get(i).list;
         poi.mThumbnailPath = pPOIcctv.get(i).thumbnail;

         sCCTVItem[i] = cctvItem;
         sCCTVItem[i].setMarker(getResources().getDrawable(R.drawable.poi_cctv));
         sCCTVItem[i].setRelatedObject(poi);
         mPOICCTVOverlay.addItem(sCCTVItem[i]);
      }
   }

   /**
    * Adds the two fixed dealer office markers at integer microdegree positions. Both share one POI
    * object holding the same URL, and the preference listener retitles them when the language
    * changes.
    */
   public void setupLibraOverlay()
   {
      final POI poi = new POI(0);
      poi.mUrl = "http://www.dealer.example/";
      sHeadOfficeItem = new ExtendedOverlayItem(
               getResources().getString(R.string.dealer_head_office_title),
               getResources().getString(R.string.dealer_head_office_desc),
               new GeoPoint(13828642, 100624014),
               this);
      sHeadOfficeItem
               .setMarker(getResources().getDrawable(R.drawable.ic_librapoi));
      sHeadOfficeItem.setRelatedObject(poi);
      mLibraPoiOverlay.addItem(sHeadOfficeItem);

      sWattcharapolOfficeItem = new ExtendedOverlayItem(
               getResources().getString(R.string.dealer_wattcharapol_office_title),
               getResources().getString(R.string.dealer_wattcharapol_office_desc),
               new GeoPoint(13870205, 100647637),
               this);
      sWattcharapolOfficeItem
               .setMarker(getResources().getDrawable(R.drawable.ic_librapoi));
      sWattcharapolOfficeItem.setRelatedObject(poi);
      mLibraPoiOverlay.addItem(sWattcharapolOfficeItem);
   }

   /**
    * Marks traffic as shown, allows downloads and starts a refresh; updateTrafficTile then puts
    * the overlay in place through fixOverlayOrder.
    */
   private synchronized void showTraffic()
   {
      isTrafficShowing = true;
      mTrafficTileProvider.setUseDataConnection(true);
      updateTrafficTile();
   }

   /**
    * Removes the overlay, stops the 5-minute refresh and shows the offline text in the timestamp
    * label.
    */
   private synchronized void hideTraffic()
   {
      mMapView.getOverlays().remove(mTrafficTilesOverlay);
      isTrafficShowing = false;

      mTrafficUpdateHandler.removeCallbacks(updateTrafficTask);

      mTVTimestamp.setTextSize(15);
      mTVTimestamp.setText(Html.fromHtml(getResources().getString(
               R.string.timestamp_offline_text)));
   }

   /**
    * MENU_TIME and MENU_BUY are not added to the menu by onCreateOptionsMenu.
    */
   private static final int MENU_ABOUT        = 1;
   private static final int MENU_TIME         = 2;
   private static final int MENU_BUY          = 3;
   private static final int MENU_SEARCH       = 4;
   private static final int MENU_TAXI         = 5;
   private static final int MENU_SETTING      = 6;
   private static final int MENU_SIGN_OUT     = 7;

   private ZoomControls              zoomControls;

   private View mSearchArea;
   private View mTaxiArea;

   /**
    * Warns at once if GPS is off, then listens for the app's GPS provider broadcast: a value of 1
    * hides the help strip, any other value shows the GPS warning in the scrolling help text.
    */
   private void registerGPSOnOffStatusReceiver()
   {
      final boolean enable = TSUtility.getInstance().isGPSEnable(this);
      if (!enable)
      {
         Toast.makeText(this, getResources().getString(R.string.gps_enable_warning), Toast.LENGTH_LONG).show();
      }

      mGPSOffReceiver = new BroadcastReceiver()
      {
         public void onReceive(final Context context, final Intent intent)
         {
            final Bundle b = intent.getExtras();
            final RelativeLayout  helpLayout = (RelativeLayout) findViewById(R.id.helpTextRelative);
            final MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
            
            // Reads the extras without a null check, so the broadcast is expected to always carry
            // this value.
            if (b.getInt("com.eltania.tsquare.libra.GPS_PROVIDER_INTENT_VALUE") == 1)
            {
               helpLayout.setVisibility(View.GONE);
               tv.stopMarquee();
            }
            else
            {
               helpLayout.setVisibility(View.VISIBLE);
               tv.setText1(getResources().getString(R.string.gps_enable_warning));
               tv.startMarquee();
            }
         }
      };

      registerReceiver(mGPSOffReceiver, new IntentFilter("com.eltania.tsquare.libra.GPS_PROVIDER_INTENT"));
   }

   /**
    * Hides the zoom buttons; dispatchTouchEvent posts it 3 s after the finger lifts.
    */
   private Runnable disLaunchTask = new Runnable()
   {
      public void run()
      {
         zoomControls.setVisibility(View.GONE);
      }
   };

   /**
    * Stops the radar sweep that the nearby-taxi search started 3 s earlier.
    */
   private Runnable disRadarTask = new Runnable()
   {
      public void run()
      {
         mMyLocationOverlay.stopSweep();
      }
   };

   /**
    * The 5-minute traffic tick refreshes the remaining time and reloads the tiles;
    * updateTrafficTile reposts this task only while auto refresh is on.
    */
   private Runnable updateTrafficTask = new Runnable()
   {
      public void run()
      {
         setTime(mExpireDate);
         updateTrafficTile();
         mMapView.invalidate();
      }
   };

   /**
    * The 15-second taxi tick; updateTaxiPosition starts the next poll and reposts this task.
    */
   private Runnable updateTaxiTask = new Runnable()
   {
      public void run()
      {
         updateTaxiPosition();
         mMapView.invalidate();
      }
   };

   /**
    * Forces fresh traffic tiles by clearing the cache and pending requests, shows a loading text
    * and fetches the server time that labels the data. In auto mode it schedules the next run in 5
    * × 60 × 1000 = 300000 ms.
    */
   private void updateTrafficTile()
   {
      fixOverlayOrder();
      mTrafficTileProvider.clearTileCache();
      mTrafficTileProvider.clearConcurrentHashMap();
      mTVTimestamp.setTextSize(10);
      mTVTimestamp.setTextColor(Color.BLACK);
      mTVTimestamp.setText(getResources().getString(R.string.timestamp_loading_text));

      // A running timestamp request is cancelled so an older time cannot overwrite the newer one.
      if (mGetTimeAsync != null)
      {
         mGetTimeAsync.cancel(true);
         mGetTimeAsync = null;
      }

      mGetTimeAsync = new GetTimestampAsync();
      mGetTimeAsync.execute();

      if (TSUtility.getInstance().getTrafficRefreshMode())
         mTrafficUpdateHandler.postDelayed(updateTrafficTask, 5 * 60 * 1000);
   }

   private void setupTaxi()
   {
      mTaxiUpdateHandler = new Handler();
      mRaderHandler = new Handler();

      taxiIDIcon = (RelativeLayout) findViewById(R.id.TaxiIDView);
      taxiIDIcon.setVisibility(View.GONE);

      // Location
      final ResourceProxy resourceProxy = new ResourceProxyImpl(this);
      // The taxi overlay gets its own resource proxy; it is placed in the overlay order by
      // fixOverlayOrder.
      mTaxiLocationOverlay = new TaxiLocationOverlay(getBaseContext(), resourceProxy);

      // Path taxi location
      mPath = new PathOverlay(Color.BLUE, this);
      mIVTaxiLocation = (ImageView) findViewById(R.id.mytaxi);
      mIVTaxiLocation.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            // Only after a first position has arrived does the taxi icon centre the map on the
            // taxi, switching following from the user to the taxi.
            if (mTaxiLocation != null)
            {
               mTaxiLocationOverlay.enableFollowLocation();
               mMapView.getController().animateTo(mTaxiLocation);
               mMyLocationOverlay.disableFollowLocation();
            }
         }
      });

      mIVTaxiLocation.setVisibility(View.GONE);

      mTVTaxi = (TextView) findViewById(R.id.taxiIDText);
      mTVTaxi.setText(Html.fromHtml("OFF"));
      // Tapping the taxi label always offers to stop tracking.
      mTVTaxi.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            final AlertDialog alert = DialogAciton(dialogActionState.CANCEL_SHOW_TAXI);
            alert.show();
         }
      });
   }

   /**
    * Looks up the ad views again and creates new handlers, replacing the ones made in
    * initActivity; any callback posted on the old handlers would no longer be removed by onStop.
    */
   public void setupAdvertise()
   {
      mWebView = (WebView) findViewById(R.id.webViewAds);
      mWebView.setHorizontalScrollBarEnabled(false);
      mWebView.setVerticalScrollBarEnabled(false);

      mMarquee = (TextView) findViewById(R.id.textViewAds);
      mMarquee.setSelected(true);

      mAdvertiseImageUpdateHandler = new Handler();
      mAdvertiseTextUpdateHandler = new Handler();
      mTextAdsMovingHandler = new Handler();
   }

   /**
    * Shows the tracked taxi's ID and icons and starts the 15-second polling chain with an
    * immediate poll.
    */
   private synchronized void showTaxi()
   {
      isTaxiShowing = true;

      mTVTaxi.setTextColor(Color.BLACK);
      mTVTaxi.setTextSize(10);
      mTVTaxi.setText(mTaxiID);
      taxiIDIcon.setVisibility(View.VISIBLE);
      mIVTaxiLocation.setVisibility(View.VISIBLE);

      updateTaxiPosition();
   }

   /**
    * Maps the poll result to its dialog (2 meter off, 3 monitor timeout, 5 distance limit, 6 GPS
    * off), shows it and stops the polling chain. It is only called with those four codes.
    */
   private synchronized void pauseTaxi(final int result)
   {
      AlertDialog alert = null;
      if (result == 2)
         alert = DialogAciton(dialogActionState.PASSENGER_ARRIVALS);
      else if (result == 3)
         alert = DialogAciton(dialogActionState.MONITOR_TIMEOUT);
      else if (result == 5)
         alert = DialogAciton(dialogActionState.DISTANCE_LIMIT);
      else if (result == 6)
         alert = DialogAciton(dialogActionState.GPS_OFFLINE);

      alert.show();

      mTaxiUpdateHandler.removeCallbacks(updateTaxiTask);
      mMapView.invalidate();
   }

   /**
    * Ends tracking: it clears the shared SMS request state, the path, the taxi position and the
    * polling chain, restores the offline label and returns to NORMAL mode so new share requests
    * are accepted again.
    */
   private synchronized void hideTaxi()
   {
      isTaxiShowing = false;
      mTaxiTrackingCount = 0;

      TSUtility.getInstance().setSMSRequest(false);
      TSUtility.getInstance().setTelephoneRequest(null);
      TSUtility.getInstance().setTaxiIDRequest(null);

      mPath.clearPath();
      mTaxiLocation = null;
      mTaxiLocationOverlay.setLocation(null);
      mTaxiUpdateHandler.removeCallbacks(updateTaxiTask);
      mTVTaxi.setTextSize(15);
      mTVTaxi.setText(Html.fromHtml(getResources().getString(
               R.string.timestamp_offline_text)));
      taxiIDIcon.setVisibility(View.GONE);
      mIVTaxiLocation.setVisibility(View.GONE);

      mUserMode = userMode.NORMAL;

      mMapView.invalidate();
   }

   /**
    * Each tick starts a poll and schedules the next one 15 s later, whether or not the previous
    * poll has finished. The task is built without a next mode, so the current mode decides which
    * checks apply.
    */
   private void updateTaxiPosition()
   {
      mTaxiDataAsync = new TaxiDataAsync();
      mTaxiDataAsync.execute();
      mTaxiUpdateHandler.postDelayed(updateTaxiTask, 15 * 1000);
   }

   /**
    * Creates the traffic tile provider, its overlay and the timestamp label that toggles traffic.
    * Cached traffic tiles on disk are deleted at startup, so stale traffic is never shown from an
    * earlier session.
    */
   private void setTrafficTileProvider()
   {
      mTrafficUpdateHandler = new Handler();

      mTrafficTileProvider = new TrafficTileProvider(this);
      mTrafficTileProvider.setUseDataConnection(true);
      mTrafficTileProvider.clearTileCache();
      mTrafficTileProvider.setTileRequestCompleteHandler(new Handler()
      {
         @Override
         public void handleMessage(final Message msg)
         {
            switch (msg.what)
            {
               case 0:

                  // In manual mode, once all requested tiles have arrived, downloads are switched
                  // off, so panning shows the loaded snapshot instead of fetching newer tiles; a
                  // later refresh turns them back on.
                  if (!TSUtility.getInstance().getTrafficRefreshMode())
                  {
                     if (mTrafficTileProvider.isConcurrentHashMapEmpty())
                     {
                        mTrafficTileProvider.setUseDataConnection(false);
                        mTrafficTileProvider.clearConcurrentHashMap();
                     }
                  }
                  mMapView.invalidate();
                  break;
            }
         }
      });

      // Traffic tiles exist for zoom levels 12 to 18, are 256 px square and use the .png
      // extension.
      final OnlineTileSourceBase tileSource = new TSTileSource("RTICTraffic", null, 12, 18, 256, ".png", "https://tiles.traffic.example/apis/?api=tiles");
      mTrafficTileProvider.setTileSource(tileSource);
      mTrafficTilesOverlay = new TilesOverlay(mTrafficTileProvider, getBaseContext());
      mTrafficTilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
      mTrafficTilesOverlay.setOvershootTileCache(2);

      TSUtility.getInstance().deleteFiles(
               new StringBuilder()
                        .append(Environment.getExternalStorageDirectory().getPath())
                        .append("/").append("TSquare_Libra")
                        .append("/tiles/RTICTraffic")
                        .toString());

      mTVTimestamp = (TextView) findViewById(R.id.timeStampText);
      mTVTimestamp.setText(Html.fromHtml("OFF"));
      mTVTimestamp.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            // Tapping the timestamp toggles traffic: while shown it also deletes the disk cache
            // and cancels the time request before hiding; while hidden it shows traffic only with
            // an active package and otherwise greys the label and warns.
            mTrafficTileProvider.setUseDataConnection(true);
            if (isTrafficShowing)
            {
               mTrafficTileProvider.clearTileCache();
               mTrafficTileProvider.clearConcurrentHashMap();

               TSUtility.getInstance().deleteFiles(
                        new StringBuilder()
                                 .append(Environment.getExternalStorageDirectory()
                                          .getPath())
                                 .append("/").append("TSquare_Libra")
                                 .append("/tiles/RTICTraffic")
                                 .toString());

               if (mGetTimeAsync != null)
               {
                  mGetTimeAsync.cancel(true);
                  mGetTimeAsync = null;
               }

               hideTraffic();
            }
            else
            {
               if (mUsageStatus == TSUtility.Status.EXPIRE.getCode())
               {
                  try
                  {
                     mTVTimestamp.setTextColor(Color.GRAY);
                     makeToast(getResources().getString(R.string.package_expired_warning), Toast.LENGTH_SHORT);
                     hideTraffic();
                  }
                  catch (final Exception e)
                  {
                     e.printStackTrace();
                  }
               }
               else
               {
                  mTVTimestamp.setTextColor(Color.BLACK);
                  mTVTimestamp.setTextSize(10);
                  mTVTimestamp.setText(getResources().getString(R.string.timestamp_loading_text));
                  showTraffic();
               }
            }

            mMapView.invalidate();
         }
      });
   }

   private Runnable updateAdvertiseImageTask = new Runnable()
   {
      public void run()
      {
         updateAdvertiseImage();
      }
   };

   /**
    * The ad image cycle starts with an immediate fetch, and each fetch reposts the task after 15
    * s.
    */
   private synchronized void showAdvertiseImage()
   {
      updateAdvertiseImage();
   }

   /**
    * A new fetch replaces any running one, so only the latest result updates the web view.
    */
   private void updateAdvertiseImage()
   {
      if (mGetAdvertiseImageAsync != null)
      {
         mGetAdvertiseImageAsync.cancel(true);
         mGetAdvertiseImageAsync = null;
      }

      mGetAdvertiseImageAsync = new GetAdvertiseImageAsync();
      mGetAdvertiseImageAsync.execute();
      mAdvertiseImageUpdateHandler.postDelayed(updateAdvertiseImageTask, 15 * 1000);
   }

   private Runnable updateAdvertiseTextTask = new Runnable()
   {
      public void run()
      {
         updateAdvertiseText();
      }
   };

   public void setAdvertiseText(final String pMsg)
   {
      mMarquee.setText(pMsg);
   }

   /**
    * The text ad cycle starts with an immediate fetch, and each fetch reposts the task after 120
    * s.
    */
   private synchronized void showAdvertiseText()
   {
      updateAdvertiseText();
   }

   private void updateAdvertiseText()
   {
      if (mGetAdvertiseTextAsync != null)
      {
         mGetAdvertiseTextAsync.cancel(true);
         mGetAdvertiseTextAsync = null;
      }

      mGetAdvertiseTextAsync = new GetAdvertiseTextAsync();
      mGetAdvertiseTextAsync.execute();
      mAdvertiseTextUpdateHandler.postDelayed(
               updateAdvertiseTextTask,
               120 * 1000);
   }

   /**
    * Turns the remaining seconds into the action bar label and sets mUsageStatus, which gates
    * traffic, nearby-taxi search and the traffic overlay. With 200000 s left the label reads 2D
    * 7hr: 200000 / 86400 = 2 days and 27200 / 3600 = 7 hours. A zero remainder marks the package
    * expired.
    */
   private void setTime(final String pExpireDate)
   {
      long remainEpoch = 0L;

      remainEpoch = TSUtility.getInstance().calculateTimeRemaining(pExpireDate);

      if (remainEpoch!= 0)
      {
         mUsageStatus = TSUtility.Status.NOT_EXPIRE.getCode();
         // The status is also stored in the singleton, where GetTimestampAsync reads it.
         TSUtility.getInstance().setIDStatus(mUsageStatus);

         final int remainDay = (int) (remainEpoch / 86400);
         final int remainHour = (int) (remainEpoch % 86400) / 3600;

         final String dayStr = String.valueOf(remainDay);
         final String hourStr = String.valueOf(remainHour);

         if (mExpTextView != null)
         {
            mExpTextView.setText(dayStr + "D" + " " + hourStr + "hr");
         }
      }
      else
      {
         mUsageStatus = TSUtility.Status.EXPIRE.getCode();
         TSUtility.getInstance().setIDStatus(mUsageStatus);
         if (mExpTextView != null)
            mExpTextView.setText(getResources().getString(R.string.package_expired));
      }
   }

   /**
    * Warns only in the last day, for 1 to 86400 seconds remaining; zero means already expired and
    * gets no toast.
    */
   private void warningToast(final String pExpireDate)
   {
      long remainEpoch = 0L;

      remainEpoch = TSUtility.getInstance().calculateTimeRemaining(pExpireDate);

      if (remainEpoch > 0L && remainEpoch <= 86400)
      {
         makeToast(
                  getResources().getString(R.string.less_than_24hr_warning),
                  Toast.LENGTH_LONG);
      }
   }

   /**
    * On each connectivity broadcast it shows the problem icon and a toast when neither WiFi nor
    * mobile data is connected, and hides the icon otherwise. Tapping the icon repeats the toast.
    */
   public void registerNetworkConnectionReceiver()
   {
      mNetworkIntentReceiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(final Context context, final Intent intent)
         {
            final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final boolean isWifiConn = networkInfo != null && networkInfo.isConnected();
            // devices without a mobile or wifi radio report no network info
            final NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            final boolean isMobileConn = mobileInfo != null && mobileInfo.isConnected();

            if (!(isWifiConn || isMobileConn))
            {
               makeToast(
                        getResources().getString(R.string.network_problem_warning),
                        Toast.LENGTH_LONG);
               mIVProblem.setVisibility(View.VISIBLE);
            }
            else
            {
               mIVProblem.setVisibility(View.GONE);
            }
         }
      };

      registerReceiver(
               mNetworkIntentReceiver,
               new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
   }

   public void registerNewMessageReceiver()
   {
      // Handles a pushed message sent by local broadcast with action libra-msg: it posts a status
      // bar notification, shows the message dialog unless the activity is finishing, and reloads
      // the unread count so the logo badge updates.
      mGCMMessageReceiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(final Context context, final Intent intent)
         {
            mNotificationMessage = intent.getStringExtra("msg");
            notification();

            if (!Map.this.isFinishing())
            {
               final AlertDialog alert = new AlertDialog.Builder(Map.this).create();
               DialogAciton(dialogActionState.SHOW_NOTIFICATION_MESSAGE).show();
            }

            if (mGetUnreadMessageNumberAsync != null)
            {
               mGetUnreadMessageNumberAsync.cancel(true);
               mGetUnreadMessageNumberAsync = null;
            }

            mGetUnreadMessageNumberAsync = new GetUnreadMessageNumberAsync();
            mGetUnreadMessageNumberAsync.execute();
         }
      };

      LocalBroadcastManager.getInstance(this).registerReceiver(
               mGCMMessageReceiver,
               new IntentFilter("libra-msg"));
   }

   /**
    * Offers a pending share request only in NORMAL mode, so a request that arrives during tracking
    * waits until tracking ends. It runs at startup and again for each new intent.
    */
   public void registerSMSResponseReceiver()
   {
      if (mUserMode == Map.userMode.NORMAL)
      {
         if (TSUtility.getInstance().getSMSRequest())
         {
            final AlertDialog alert = DialogAciton(dialogActionState.REQUEST_SHARE);
            alert.show();
         }
      }
   }

   /**
    * Opens the phone contact picker; the chosen number comes back in onActivityResult.
    */
   private void contactDialog()
   {
      makeToast(
               getResources().getString(
                        R.string.select_contact_to_share_taxi),
               Toast.LENGTH_LONG);

      final Intent intent = new Intent(
               Intent.ACTION_PICK,
               ContactsContract.CommonDataKinds.Phone.CONTENT_URI);

      startActivityForResult(intent, REQUEST_CONTACTPICKER);
   }

   @Override
   protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      switch (requestCode)
      {
         case (REQUEST_CONTACTPICKER):
            if (resultCode == RESULT_OK)
            {
               // The picked URI ends with the phone row id, which is used to query that row. If
               // several rows came back, the last non-empty number read wins; an empty number
               // shows no dialog.
               final Uri contentUri = data.getData();
               final String contactId = contentUri.getLastPathSegment();
               final Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                                null,
                                                                ContactsContract.CommonDataKinds.Phone._ID + "=?",
                                                                new String[] { contactId },
                                                                null);

               startManagingCursor(cursor);

               Boolean numbersExist = cursor.moveToFirst();
               final int phoneNumberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
               String phoneNumber = "";

               while (numbersExist)
               {
                  phoneNumber = cursor.getString(phoneNumberColumnIndex).trim();
                  numbersExist = cursor.moveToNext();
               }

               stopManagingCursor(cursor);
               cursor.close();

               if (!phoneNumber.equals(""))
               {
                  mTelephoneRequest = phoneNumber;
                  final AlertDialog alert = DialogAciton(dialogActionState.SHARE_CONFIRM);
                  alert.show();
               }
            }
            break;
      }
   }

   /**
    * Sends a single-part text without sent or delivery callbacks, so the caller cannot tell
    * whether it was delivered.
    */
   public void sendSMS(final String telephone, final String msg)
   {
      final SmsManager sm = SmsManager.getDefault();
      sm.sendTextMessage(telephone, null, msg, null, null);
   }

   /**
    * Builds, but does not show, the themed alert for the given case; callers call show(). Dialogs
    * for required decisions are not cancelable, so the user must pick a button.
    */
   private AlertDialog DialogAciton(final dialogActionState pOptions)
   {
      final AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(
               this,
               R.style.AboutDialog)).create();
      alert.setIcon(android.R.drawable.ic_dialog_alert);
      alert.setTitle(getResources().getString(R.string.infodialog_title));
      switch (pOptions)
      {
         case ENABLE_GPS_ALERT:
            alert.setMessage(getResources().getString(R.string.mylocation_function_warning));
            alert.setCancelable(false);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                     });

            alert.setButton(
                     DialogInterface.BUTTON_NEGATIVE,
                     getResources().getString(
                              R.string.cancel_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;
         // The do-not-show-again box is saved as soon as it changes, before OK is pressed; the
         // message reflects the toggle's new state.
         case AUTO_REFRESH_TRAFFIC:
            final View checkboxLayout = View.inflate(
                                       new ContextThemeWrapper(
                                                this,
                                                R.style.AboutDialog),
                                       R.layout.custom_checkbox,
                                       null);

            alert.setView(checkboxLayout);
            final TextView tv = (TextView) checkboxLayout.findViewById(R.id.custom_message);
            if (mRefreshToggle.isChecked())
               tv.setText(getResources().getString(
                        R.string.auto_update_traffic_enable));
            else
               tv.setText(getResources().getString(
                        R.string.auto_update_traffic_disable));

            final CheckBox agreeCheckBox = (CheckBox) checkboxLayout.findViewById(R.id.custom_checkbox);
            agreeCheckBox.setText(getResources().getString(R.string.do_not_show_again_text));
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
               @Override
               public void onCheckedChanged(
                        final CompoundButton buttonView,
                        final boolean isChecked)
               {
                  TSUtility.getInstance().setDisablePopupTrafficRefresh(isChecked);
               }
            });

            alert.setCancelable(true);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                        }
                     });
            break;
         // Asks for a taxi ID. OK stays disabled from the moment the dialog is shown until the
         // condition box is ticked, and OK runs GetListTaxiAsync, whose results appear in
         // showListTaxi.
         case SHOW_TAXI:

            final View checkboxLayout1 = View.inflate(
                     new ContextThemeWrapper(
                              this,
                              R.style.AboutDialog),
                     R.layout.dialog_taxi,
                     null);

            alert.setView(checkboxLayout1);
            final TextView tv1 = (TextView) checkboxLayout1.findViewById(R.id.custom_message);
            tv1.setText(getResources().getString(
                     R.string.show_taxi_condition_info));
            final EditText enterTaxiID = (EditText) checkboxLayout1.findViewById(R.id.custom_edittext);

            final CheckBox agreeCheckBox1 = (CheckBox) checkboxLayout1.findViewById(R.id.custom_checkbox);
            agreeCheckBox1
                     .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                     {

                        @Override
                        public void onCheckedChanged(
                                 final CompoundButton buttonView,
                                 final boolean isChecked)
                        {
                           // OK button is enabled only while the condition is accepted
                           alert.getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(isChecked);
                        }

                     });
            alert.setCancelable(true);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           mTaxiID = enterTaxiID.getText().toString();
                           mGetListTaxiAsync = new GetListTaxiAsync();
                           mGetListTaxiAsync.execute();
                        }
                     });

            alert.setButton(
                     DialogInterface.BUTTON_NEGATIVE,
                     getResources().getString(R.string.cancel_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });

            // OK can only be looked up after the dialog is shown, so it is disabled in the show
            // listener rather than when the button is set.
            alert.setOnShowListener(new DialogInterface.OnShowListener()
            {
               @Override
               public void onShow(final DialogInterface dialog)
               {
                  ((AlertDialog) dialog).getButton(
                           DialogInterface.BUTTON_POSITIVE).setEnabled(false);
               }
            });
            break;
         case CANCEL_SHOW_TAXI:
            alert.setMessage(getResources().getString(R.string.cancel_taxi_tracking_message));
            alert.setCancelable(false);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.confirm_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           // Confirming stops any poll in flight, ends tracking and makes the map
                           // follow the user again.
                           if (mTaxiDataAsync != null)
                           {
                              mTaxiDataAsync.cancel(true);
                              mTaxiDataAsync = null;
                           }
                           hideTaxi();

                           mMyLocationOverlay.enableFollowLocation();
                        }
                     });

            alert.setButton(
                     DialogInterface.BUTTON_NEGATIVE,
                     getResources().getString(R.string.exit_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;

         case PASSENGER_ARRIVALS:
            // In VIEWER mode the message names who shared the taxi: the contact name when the
            // number is in contacts, otherwise the number itself.
            if (mUserMode == userMode.VIEWER)
            {
               final String contactName = TSUtility.getInstance().getContactName(
                        TSUtility.getInstance().getTelephoneRequest());
               String text = "";
               if (contactName.equals(""))
               {
                  text = TSUtility.getInstance().getTelephoneRequest() + " ";
                  text += getResources().getString(
                           R.string.finish_taxi_tracking_message);
               }
               else
               {
                  text = contactName + " ";
                  text += getResources().getString(
                           R.string.finish_taxi_tracking_message);
               }

               alert.setMessage(text);
            }
            else
            {
               alert.setMessage(getResources().getString(
                        R.string.finish_taxi_tracking_message));
            }

            alert.setCancelable(false);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;
         case MONITOR_TIMEOUT:
            alert.setMessage(getResources().getString(
                     R.string.taxi_tracking_timeout));
            alert.setCancelable(false);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;

         case DISTANCE_LIMIT:
            alert.setMessage(getResources().getString(
                     R.string.taxi_distance_limit_warning));
            alert.setCancelable(false);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;

         case GPS_OFFLINE:
            alert.setMessage(getResources().getString(
                     R.string.taxi_gps_offline_warning));
            alert.setCancelable(false);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;
         // Explains taxi sharing; OK opens the contact picker, which leads to the SHARE_CONFIRM
         // dialog.
         case SHARE_LOCATION_SMS:
            final View shareInfoLayout = View.inflate(
                     new ContextThemeWrapper(this, R.style.AboutDialog),
                     R.layout.custom_dialog, null);
            alert.setView(shareInfoLayout);
            final TextView tv2 = (TextView) shareInfoLayout
                     .findViewById(R.id.custom_message);
            tv2.setText(getResources().getString(R.string.taxi_sharing_info));
            alert.setCancelable(true);

            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(final DialogInterface dialog,
                                 final int id)
                        {
                           contactDialog();
                        }
                     });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                     getResources().getString(
                              R.string.cancel_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;

         // Shows who asked to share which taxi, using the contact name when known. OK starts a
         // poll with VIEWER as the next mode; cancel clears the stored request so it is not
         // offered again.
         case REQUEST_SHARE:
            final String contactName = TSUtility.getInstance().getContactName(
                     TSUtility.getInstance().getTelephoneRequest());
            String text = "";
            if (contactName.equals(""))
            {
               text = TSUtility.getInstance().getTelephoneRequest() + " ";
               text += getResources().getString(
                        R.string.taxi_request_heading_message)
                        + " ";
               text += TSUtility.getInstance().getTaxiIDRequest() + "\n";
               text += getResources().getString(
                        R.string.taxi_request_ending_message);

            }
            else
            {
               text = contactName + " ";
               text += getResources().getString(
                        R.string.taxi_request_heading_message)
                        + " ";
               text += TSUtility.getInstance().getTaxiIDRequest() + "\n";
               text += getResources().getString(
                        R.string.taxi_request_ending_message);

            }

            alert.setMessage(text);
            alert.setCancelable(false);

            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(final DialogInterface dialog,
                                 final int id)
                        {
                           mTelephoneRequest = TSUtility.getInstance()
                                    .getTelephoneRequest();
                           mTaxiID = TSUtility.getInstance().getTaxiIDRequest();
                           mTVTaxi.setText(Html.fromHtml(getResources()
                                    .getString(R.string.taxi_loading_text)));
                           mTVTaxi.setTextSize(10);
                           taxiIDIcon.setVisibility(View.VISIBLE);
                           mTaxiDataAsync = new TaxiDataAsync(userMode.VIEWER);
                           mTaxiDataAsync.execute();
                        }
                     });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                     getResources().getString(
                              R.string.cancel_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(final DialogInterface dialog,
                                 final int id)
                        {
                           TSUtility.getInstance().setSMSRequest(false);
                           TSUtility.getInstance().setTelephoneRequest(null);
                           TSUtility.getInstance().setTaxiIDRequest(null);

                           dialog.cancel();
                        }
                     });
            break;

         case SHARE_CONFIRM:
            final String contactName1 = TSUtility.getInstance().getContactName(
                     mTelephoneRequest);
            String text1 = "";
            if (contactName1.equals(""))
            {
               text1 = getResources().getString(
                        R.string.taxi_sharing_confirm_message)
                        + " ";
               text1 += mTelephoneRequest;
            }
            else
            {
               text1 = getResources().getString(
                        R.string.taxi_sharing_confirm_message)
                        + " ";
               text1 += contactName1;
            }

            alert.setMessage(text1);
            alert.setCancelable(false);

            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(final DialogInterface dialog,
                                 final int id)
                        {
                           sendSMS(mTelephoneRequest, "TSQL://" + mTaxiID);
                           makeToast(
                                    getResources().getString(
                                             R.string.sms_sending_message),
                                    Toast.LENGTH_LONG);
                        }
                     });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                     getResources().getString(
                              R.string.cancel_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;

         // The splash screen is started after finish() so the user signs in again and the
         // singleton state is rebuilt.
         case MEMORY_CLEAR:
            alert.setMessage(getResources().getString(R.string.cannot_specify_current_package));
            alert.setCancelable(false);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                           finish();
                           final Intent mIntent = new Intent(Map.this, SplashScreen.class);
                           startActivity(mIntent);
                        }
                     });
            break;

         case EXPIRE_WARNING:
            alert.setMessage(getResources().getString(R.string.package_expired_warning));
            alert.setCancelable(false);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                           final Intent mIntent = new Intent(Map.this, AboutDealer.class);
                           startActivity(mIntent);
                        }
                     });
            break;
         // Web addresses, phone numbers and similar text in the message become links, and the
         // movement method set below makes them clickable.
         case SHOW_NOTIFICATION_MESSAGE:
            final SpannableString linkedMessage = new SpannableString(mNotificationMessage);
            Linkify.addLinks(linkedMessage, Linkify.ALL);

            View notificationLayout = View.inflate(
                     new ContextThemeWrapper(this, R.style.AboutDialog),
                     R.layout.custom_dialog, null);
            alert.setView(notificationLayout);
            final TextView tv3 = (TextView) notificationLayout
                     .findViewById(R.id.custom_message);
            tv3.setText(linkedMessage);
            tv3.setTextSize(15);
            tv3.setTextColor(Color.WHITE);
            alert.setCancelable(true);

            alert.setButton(DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(final DialogInterface dialog, final int id)
                        {
                           dialog.cancel();
                        }
                     });

            tv3.setMovementMethod(LinkMovementMethod.getInstance());
            break;

         // Confirming starts SignOutAsync with the stored username and "false", replacing any
         // running sign-out.
         case SIGN_OUT:
            alert.setMessage(getResources().getString(
                     R.string.sign_out_message));
            alert.setCancelable(false);

            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           if (mSignOutAsync != null)
                           {
                              mSignOutAsync.cancel(true);
                              mSignOutAsync = null;
                           }

                           mSignOutAsync = new SignOutAsync();
                           mSignOutAsync.execute(
                                    TSUtility.getInstance().loadUsername(),
                                    "false");
                        }
                     });
            alert.setButton(
                     DialogInterface.BUTTON_NEGATIVE,
                     getResources().getString(R.string.cancel_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;

         // Quitting clears the pending share request and sets the quit flag in the singleton
         // before finishing.
         case EXIT:
            alert.setMessage(getResources().getString(
                     R.string.exit_application_message));
            alert.setCancelable(false);
            alert.setButton(
                     DialogInterface.BUTTON_POSITIVE,
                     getResources().getString(R.string.ok_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           TSUtility.getInstance().setSMSRequest(false);
                           TSUtility.getInstance().setTelephoneRequest(null);
                           TSUtility.getInstance().setTaxiIDRequest(null);
                           TSUtility.getInstance().setQuitApp(true);
                           finish();
                        }
                     });
            alert.setButton(
                     DialogInterface.BUTTON_NEGATIVE,
                     getResources().getString(
                              R.string.cancel_button_text),
                     new DialogInterface.OnClickListener()
                     {
                        public void onClick(
                                 final DialogInterface dialog,
                                 final int id)
                        {
                           dialog.cancel();
                        }
                     });
            break;
      }

      return alert;
   }

   // Control Asynctask
   private class GetTimestampAsync extends
            AsyncTask<String, Void, String>
   {
      /**
       * Fetches the server time and keeps characters 11 to 15; for a value shaped yyyy-MM-dd
       * HH:mm:ss that is HH:mm. On any error the task cancels itself, so onPostExecute does not
       * run and the label keeps its loading text.
       */
      @Override
      protected String doInBackground(final String... urls)
      {
         String responseText = "-";

         try
         {
            responseText = TSquareAPI.getInstance().getTimestamp()
                     .substring(11, 16);
         }
         catch (final Exception e)
         {
            e.printStackTrace();
            cancel(true);
         }

         return responseText;
      }

      @Override
      protected void onPostExecute(final String pResult)
      {
         mTVTimestamp.setTextSize(15);
         mTVTimestamp.setText(pResult);
         // An expired package shows the offline text even when a time was fetched.
         if (TSUtility.getInstance().getIDStatus() == TSUtility.Status.EXPIRE.getCode())
         {
            mTVTimestamp.setTextSize(15);
            mTVTimestamp.setText(Html.fromHtml(getResources().getString(
                     R.string.timestamp_offline_text)));
         }
      }
   }

   private class SearchLocationAsync extends
            AsyncTask<String, Void, List<Address>>
   {
      /**
       * The progress dialog is cancelable; cancelling it cancels the task, so onPostExecute is
       * skipped and the dialog is gone.
       */
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         mLoadingDialog = ProgressDialog.show(
                  Map.this,
                  getResources().getString(R.string.infodialog_title),
                  getResources().getString(R.string.location_checking_text),
                  true,
                  true,
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(final DialogInterface pd)
                     {
                        mSearchLocationAsync.cancel(true);
                     }
                  });
      }

      @Override
      protected List<Address> doInBackground(final String... urls)
      {
          return TSUtility.getInstance().getSearchLocation(urls[0]);
      }

      @Override
      protected void onPostExecute(final List<Address> lResult)
      {
         // A null result means the search failed; an empty list is handled by showListLocation.
         mLoadingDialog.dismiss();

         if (lResult != null)
         {
            showListLocation(lResult);
         }
         else
            makeToast(
                     getResources()
                              .getString(R.string.search_location_problem),
                     Toast.LENGTH_SHORT);
      }
   }

   /**
    * Polls the server for the tracked taxi and turns the reply into a result code: 0 network or
    * parse error, 1 other group, 2 meter off, 3 monitor limit reached, 4 position OK, 5 distance
    * limit, 6 GPS off. The optional next mode is the mode to switch to after a successful first
    * poll.
    */
   private class TaxiDataAsync extends AsyncTask<String, Void, Integer>
   {
      private userMode tNextUserMode;

      private TaxiDataAsync()
      {
      }

      private TaxiDataAsync(final userMode pNextUserMode)
      {
         tNextUserMode = pNextUserMode;
      }

      @Override
      protected Integer doInBackground(final String... urls)
      {
         double latitude = 0f, longitude = 0f;
         int result = 0;
         String[] taxiData;

         // The user's position is sent only when neither the current nor the next mode is VIEWER,
         // otherwise 0,0 is sent; this reads the location overlay, so a fix must exist in those
         // modes.
         if (mUserMode != userMode.VIEWER && tNextUserMode != userMode.VIEWER)
         {
            latitude = mMyLocationOverlay.getMyLocation().getLatitudeE6() / 1000000.0;
            longitude = mMyLocationOverlay.getMyLocation().getLongitudeE6() / 1000000.0;
         }

         try
         {
            taxiData = TSquareAPI.getInstance().getTaxiData(
                     mTaxiID,
                     latitude,
                     longitude);

            // Reply fields used: [0] group flag, [1] "lat,lng" position, [2] meter flag, [3] poll
            // limit, [4] distance flag and [5] GPS flag, where "0" means the check failed. In
            // NORMAL mode the distance check applies only when the next mode is VIEWEE.
            if (mUserMode == userMode.NORMAL)
            {
               if (taxiData[0].equals("0"))
               {
                  // Taxi out of group
                  result = 1;
               }
               else if (taxiData[2].equals("0"))
               {
                  // MeterOn/Off
                  result = 2;
               }
               else if (tNextUserMode == userMode.VIEWEE && taxiData[4].equals("0"))
               {
                  result = 5;
               }
               else if (taxiData[5].equals("0"))
               {
                  result = 6;
               }
               else
               {
                  // variable "result" for 0 -> Network error
                  // 1 -> different group
                  // 2 -> meter off
                  // 3 -> on board expired
                  // 4 -> Taxi Location OK
                  // 5 -> Taxi off limit
                  // 6 -> GPS off
                  mTaxiLocation = GeoPoint.fromDoubleString(taxiData[1], ',');

                  // Request to switch mode
                  result = 4;
               }
            }
            else
            {
               if (mUserMode == userMode.VIEWEE)
               {
                  // Tracking count

                  if (++mTaxiTrackingCount < Integer.parseInt(taxiData[3]))
                  {
                     if (taxiData[2].equals("0"))
                     {
                        // Meter off
                        result = 2;
                     }
                     else if (taxiData[4].equals("0"))
                     {
                        result = 5;
                     }
                     else if (taxiData[5].equals("0"))
                     {
                        result = 6;
                     }
                     else
                     {
                        mTaxiLocation = GeoPoint.fromDoubleString(taxiData[1], ',');
                        result = 4;
                     }
                  }
                  else
                  {
                     // Monitor time reach
                     result = 3;
                  }

               }
               else
               {
                  // VIEWER mode makes the same checks as VIEWEE but without the distance limit.
                  if (++mTaxiTrackingCount < Integer.parseInt(taxiData[3]))
                  {
                     if (taxiData[2].equals("0"))
                     {
                        // Meter off
                        result = 2;
                     }
                     else if (taxiData[5].equals("0"))
                     {
                        result = 6;
                     }
                     else
                     {
                        mTaxiLocation = GeoPoint.fromDoubleString(taxiData[1], ',');
                        result = 4;
                     }
                  }
                  else
                  {
                     // Monitor time reach
                     result = 3;
                  }
               }
            }

         }
         catch (final Exception e)
         {
            e.printStackTrace();
         }

         return result;
      }

      @Override
      protected void onPostExecute(final Integer iResult)
      {
         // NORMAL mode is the first poll: failures show a toast and hide the taxi label, while
         // success switches to the next mode, moves the map to the taxi and starts periodic
         // polling through showTaxi.
         if (mUserMode == userMode.NORMAL)
         {
            if (iResult.intValue() == 0)
            {
               // Fail
               makeToast(
                        getResources().getString(R.string.network_problem_warning),
                        Toast.LENGTH_LONG);

               taxiIDIcon.setVisibility(View.GONE);
            }
            else if (iResult.intValue() == 1)
            {
               // different group
               makeToast(
                        getResources().getString(R.string.taxi_out_of_group_warning),
                        Toast.LENGTH_LONG);
               taxiIDIcon.setVisibility(View.GONE);
            }
            else if (iResult.intValue() == 2)
            {
               // meter off
               makeToast(
                        getResources().getString(R.string.taxi_meter_off_warning),
                        Toast.LENGTH_LONG);
               taxiIDIcon.setVisibility(View.GONE);
            }
            else if (iResult.intValue() == 5)
            {
               makeToast(
                        getResources().getString(R.string.taxi_distance_limit_warning),
                        Toast.LENGTH_LONG);
               taxiIDIcon.setVisibility(View.GONE);
            }
            else if (iResult.intValue() == 6)
            {
               makeToast(
                        getResources().getString(R.string.taxi_gps_offline_warning),
                        Toast.LENGTH_LONG);
               taxiIDIcon.setVisibility(View.GONE);
            }
            else
            {
               // The mode changes before showTaxi starts polling, so later ticks run with the
               // tracking mode's checks.
               mMyLocationOverlay.disableFollowLocation();
               mUserMode = tNextUserMode;
               mTaxiLocationOverlay.setLocation(mTaxiLocation);
               mPath.addPoint(mTaxiLocation);
               mMapView.getController().animateTo(mTaxiLocation);
               mMapView.invalidate();

               showTaxi();
            }
         }
         else if (mUserMode == userMode.VIEWEE)
         {
            // While tracking as VIEWEE, codes 2, 3 and 5 stop polling with a dialog, and code 6
            // only warns, so polling continues.
            if (iResult.intValue() == 0)
            {
               // fail
               makeToast(
                        getResources().getString(R.string.network_problem_warning),
                        Toast.LENGTH_LONG);
            }
            else if (iResult.intValue() == 2)
            {
               // Meter Off
               pauseTaxi(2);
            }
            else if (iResult.intValue() == 3)
            {
               pauseTaxi(3);
            }
            else if (iResult.intValue() == 5)
            {
               pauseTaxi(5);
            }
            else if (iResult.intValue() == 6)
            {
               makeToast(
                        getResources().getString(R.string.taxi_gps_offline_warning),
                        Toast.LENGTH_LONG);
               taxiIDIcon.setVisibility(View.GONE);
            }
            else
            {
               // On success the camera moves only while the taxi is followed; the path grows by
               // one point per poll.
               if (mTaxiLocationOverlay.getFollowStatus())
               {
                  mMapView.getController().animateTo(mTaxiLocation);
               }
               mTaxiLocationOverlay.setLocation(mTaxiLocation);
               mPath.addPoint(mTaxiLocation);
               mMapView.invalidate();
            }
         }
         else
         {
            // VIEWER mode has no distance code; otherwise it handles results as VIEWEE does.
            if (iResult.intValue() == 0)
            {
               // fail
               makeToast(
                        getResources().getString(R.string.network_problem_warning),
                        Toast.LENGTH_LONG);
            }
            else if (iResult.intValue() == 2)
            {
               // Meter Off
               pauseTaxi(2);
            }
            else if (iResult.intValue() == 3)
            {
               pauseTaxi(3);
            }
            else if (iResult.intValue() == 6)
            {
               makeToast(
                        getResources().getString(R.string.taxi_gps_offline_warning),
                        Toast.LENGTH_LONG);
               taxiIDIcon.setVisibility(View.GONE);
            }
            else
            {
               if (mTaxiLocationOverlay.getFollowStatus())
               {
                  mMapView.getController().animateTo(mTaxiLocation);
               }
               mTaxiLocationOverlay.setLocation(mTaxiLocation);
               mPath.addPoint(mTaxiLocation);
               mMapView.invalidate();
            }
         }

      }
   }

   /**
    * Looks up the taxi IDs matching mTaxiID; a null list shows a not-found toast, and any list is
    * passed to showListTaxi.
    */
   private class GetListTaxiAsync extends
            AsyncTask<String, Void, List<String>>
   {
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         mLoadingDialog = ProgressDialog.show(
                  Map.this,
                  getResources().getString(R.string.infodialog_title),
                  getResources().getString(R.string.taxi_checking_text),
                  true,
                  true,
                  new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(final DialogInterface pd)
                     {
                        mGetListTaxiAsync.cancel(true);
                     }
                  });
      }

      @Override
      protected List<String> doInBackground(final String... urls)
      {
         return TSquareAPI.getInstance().getListTaxi(mTaxiID);
      }

      @Override
      protected void onPostExecute(final List<String> pResult)
      {
         mLoadingDialog.dismiss();

         if (pResult != null)
         {
            // The dialog builder needs an array, so the list is copied element by element.
            final String[] items = new String[pResult.size()];
            for (int i = 0, size = pResult.size(); i < size; i++)
            {
               items[i] = pResult.get(i);
            }

            showListTaxi(items);
         }
         else
            makeToast(
                     getResources().getString(R.string.cannot_find_searched_taxi),
                     Toast.LENGTH_LONG);
      }
   }

   /**
    * Shows one ad image per fetch, rotating through the returned entries; each entry is "image
    * URL,link URL" split on the comma.
    */
   private class GetAdvertiseImageAsync extends
            AsyncTask<String, Void, String[]>
   {
      String[] url;

      @Override
      protected String[] doInBackground(final String... urls)
      {
         return TSquareAPI.getInstance().getAdvertiseImage(mKey);
      }

      @Override
      protected void onPostExecute(final String[] pResult)
      {
         String summary;

         if (pResult != null)
         {
            // The index wraps when it runs past the list, including when the server returns a
            // shorter list than before; with three entries the shown index goes 0, 1, 2, 0.
            if (mCountAdvertiseImage >= pResult.length)
            {
               mCountAdvertiseImage = 0;
            }

            url = pResult[mCountAdvertiseImage].split(",");

            // Tablets centre the image at 70 % width; phones stretch it to the full width.
            if (TSUtility.getInstance().isTablet())
            {
               summary = "<html><body style=\"margin: 0; padding: 0\"><center><img src=\""
                        + url[0] + "\" height=\"100%\" width=\"70%\"/></center></body></html>";
            }
            else
            {
               summary = "<html><body style=\"margin: 0; padding: 0\"><img src=\""
                        + url[0] + "\" height=\"100%\" width=\"100%\"/></body></html>";
            }

            mWebView.loadDataWithBaseURL(
                     null,
                     summary,
                     "text/html",
                     null,
                     null);

            // The click target is the url array captured with this result, so tapping opens the
            // link of the image currently shown. A missing link or browser is caught and only
            // logged.
            mWebView.setOnTouchListener(new View.OnTouchListener()
            {
               @Override
               public boolean onTouch(final View view, final MotionEvent event)
               {
                  final int action = event.getAction();
                  switch (action)
                  {
                     case MotionEvent.ACTION_UP:
                        try
                        {
                           final Intent browserIntent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url[1]));
                           startActivity(browserIntent);
                        }
                        catch (final Exception e)
                        {
                           e.printStackTrace();
                        }
                        break;

                     default:
                        break;
                  }

                  return false;
               }
            });

            mCountAdvertiseImage++;
         }
         else
         {
            // When the fetch returns nothing, a plain loading text replaces the image and the
            // index does not move.
            summary = "<html><body style=\"margin: 0; padding: 0\">"
                     + "<P ALIGN=LEFT>" + "Loading..." + "</P>"
                     + "</body></html>";

            mWebView.loadDataWithBaseURL(
                     null,
                     summary,
                     "text/html",
                     null,
                     null);
         }
      }
   }

   private class GetAdvertiseTextAsync extends
            AsyncTask<String, Void, String>
   {
      @Override
      protected String doInBackground(final String... urls)
      {
         return TSquareAPI.getInstance().getAdvertiseText(mKey);
      }

      @Override
      protected void onPostExecute(final String pResult)
      {
         if (pResult != null)
         {
            setAdvertiseText(pResult);
            
            // The measured pixel width of the new text becomes the scroll length, and the scroll
            // restarts from the left edge.
            mScrollLength = (int)mMarquee.getPaint().measureText(pResult);
            mScrollPos = 0;
         }
      }
   }

   /**
    * Asks the server for taxis near the user's position with 2 as the third argument and shows
    * them as markers. The reply is a bare JSON array, so it is wrapped in an object to be parsed
    * with getJSONArray.
    */
   private class findTaxiTask extends AsyncTask<String, Void, String>
   {

      @Override
      protected String doInBackground(final String... urls)
      {
         final GeoPoint p = mMyLocationOverlay.getMyLocation();

         return TSquareAPI.getInstance().findTaxi(
                  p.getLatitudeE6() / 1000000.0,
                  p.getLongitudeE6() / 1000000.0,
                  2);
      }

      @Override
      protected void onPostExecute(final String pResult)
      {
         if (pResult != null)
         {
            try
            {
               final JSONObject resultObject = new JSONObject("{\"results\":" + pResult + "}");

               final JSONArray tokenList = resultObject.getJSONArray("results");
               final int len = tokenList.length();
               // Old markers are cleared before the new ones are added, even when the new list is
               // empty.
               mNearTaxiOverlay.removeAllItems();

               if (len != 0)
               {
                  for (int i = 0; i < len; i++)
                  {
                     final JSONObject rec = tokenList.getJSONObject(i);

                     // Degrees are converted back to integer microdegrees for the GeoPoint; 13.75
                     // becomes 13750000.
                     final int latE6 = (int) (rec.getDouble("lat") * 1000000);
                     final int lngE6 = (int) (rec.getDouble("lng") * 1000000);

                     final OverlayItem item = new OverlayItem(
                              "",
                              "",
                              new GeoPoint(latE6, lngE6));
                     item.setMarker(getResources().getDrawable(R.drawable.ic_taxipoi));
                     mNearTaxiOverlay.addItem(item);
                  }
                  mMapView.invalidate();

                  Toast.makeText(
                           Map.this,
                           getResources().getString(
                                    R.string.find_neartaxi_heading_message)
                                    + " "
                                    + String.valueOf(len)
                                    + " "
                                    + getResources().getString(
                                             R.string.find_neartaxi_ending_message),
                           Toast.LENGTH_LONG).show();
               }
               else
               {
                  Toast.makeText(
                           Map.this,
                           getResources().getString(
                                    R.string.cannot_find_neartaxi_message),
                           Toast.LENGTH_LONG).show();
               }
            }
            catch (final JSONException e)
            {
               e.printStackTrace();
               Toast.makeText(
                        Map.this,
                        getResources().getString(
                                 R.string.find_neartaxi_error_message),
                        Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   /**
    * One value per dialog built by DialogAciton.
    */
   enum dialogActionState
   {
      ENABLE_GPS_ALERT, AUTO_REFRESH_TRAFFIC, SHOW_TAXI, CANCEL_SHOW_TAXI, PASSENGER_ARRIVALS, MONITOR_TIMEOUT, DISTANCE_LIMIT, GPS_OFFLINE, SHARE_LOCATION_SMS, REQUEST_SHARE, SHARE_CONFIRM, MEMORY_CLEAR, EXPIRE_WARNING, SHOW_NOTIFICATION_MESSAGE, SIGN_OUT, EXIT
   }

   /**
    * NORMAL: no tracking; VIEWEE: tracking a taxi picked by this user; VIEWER: tracking a taxi
    * shared by someone else.
    */
   enum userMode
   {
      NORMAL, VIEWEE, VIEWER
   }

   private class GeocodingTask extends AsyncTask<Object, Void, List<Address>>
   {
      ExtendedOverlayItem marker;

      @Override
      protected List<Address> doInBackground(final Object... params)
      {
         // The marker is kept in a field so onPostExecute can update the same item.
         marker = (ExtendedOverlayItem) params[0];
         return getAddress(marker.getPoint());
      }

      @Override
      protected void onPostExecute(final List<Address> addresses)
      {
         if (addresses != null && addresses.size() > 0)
         {
            final Address address = addresses.get(0);

            marker.setTitle(address.getAddressLine(0).toString());

            final StringBuilder sb = new StringBuilder();
            final int n = address.getMaxAddressLineIndex();
            for (int i = 1; i <= n; i++)
            {
               if (i != 1)
                  sb.append(", ");
               sb.append(address.getAddressLine(i));
            }
            marker.setDescription(sb.toString());
         }
         else
            marker.setTitle("No info");

         mInfoBubble.onOpen(marker);
      }
   }

   /**
    * Lists each address as its first two lines joined by a comma; picking one opens the search
    * bubble there and animates the map to it. An empty list shows a not-found toast.
    */
   public void showListLocation(final List<Address> foundAddresses)
   {
      final String[] items = new String[foundAddresses.size()];
      final int size = foundAddresses.size();

      if (size > 0)
      {
         for (int i = 0; i < size; i++)
         {
            items[i] = foundAddresses.get(i).getAddressLine(0)
                     + ", "
                     + foundAddresses.get(i).getAddressLine(1);
         }

         final AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(getResources().getString(
                  R.string.select_searched_location));
         builder.setItems(
                  items,
                  new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(
                              final DialogInterface dialog,
                              final int item)
                     {
                        final Address address = foundAddresses.get(item);
                        final GeoPoint addressPosition = new GeoPoint(
                                 address.getLatitude(),
                                 address.getLongitude());

                        if (mInfoBubble.isOpen())
                           mInfoBubble.close();

                        showLocationDescription(addressPosition);
                        mMapView.getController().animateTo(addressPosition);
                     }
                  });

         final AlertDialog alert = builder.create();
         alert.show();
      }
      else
         makeToast(
                  getResources()
                           .getString(R.string.cannot_find_searched_location),
                  Toast.LENGTH_SHORT);
   }

   /**
    * Posts the pushed message to the status bar with sound and auto-cancel. Tapping it returns to
    * this activity when the app is running, otherwise to the splash screen. The fixed id 1 makes
    * each new message replace the previous notification.
    */
   public void notification()
   {
      final String notificationTitle = getResources().getString(
               R.string.app_name);
      final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      final Notification myNotification = new Notification(
               R.drawable.app_icon,
               notificationTitle,
               System.currentTimeMillis());

      PendingIntent pendingIntent = null;

      if (TSUtility.getInstance().isRunning())
      {
         final Intent myIntent = new Intent(this, Map.class);
         // CLEAR_TOP with SINGLE_TOP reuses a running map activity, which then gets the intent in
         // onNewIntent instead of being recreated.
         myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
      }
      else
      {
         final Intent myIntent = new Intent(this, SplashScreen.class);
         myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
      }

      myNotification.defaults |= Notification.DEFAULT_SOUND;
      myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

      myNotification.setLatestEventInfo(
               this,
               notificationTitle,
               mNotificationMessage,
               pendingIntent);

      notificationManager.notify(1, myNotification);
   }

   /**
    * Signs the user out in the background; only a reply of "0" counts as success, which drops the
    * message receiver and finishes the activity. Any other reply or a cancelled request shows the
    * network warning or nothing.
    */
   private class SignOutAsync extends AsyncTask<String, Void, String>
   {
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         mLoadingDialog = ProgressDialog.show(
            Map.this,
            getResources().getString(R.string.infodialog_title),
            getResources().getString(R.string.authentication_text),
            true,
            true,
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(final DialogInterface pd)
               {
                  mSignOutAsync.cancel(true);
               }
            });
      }

      @Override
      protected String doInBackground(final String... urls)
      {
         String sResult = null;
         
         try
         {
            sResult = TSquareAPI.getInstance().signOut(urls[0]);
         }
         catch (final Exception e)
         {
            e.printStackTrace();
            cancel(true);
         }
         return sResult;
      }

      @Override
      protected void onPostExecute(final String sResult)
      {
         mLoadingDialog.dismiss();
         if (sResult != null && sResult.equals("0"))
         {
            unReceiverGCM();
            finish();
         }
         else
            makeToast(
               getResources().getString(R.string.network_problem_warning),
               Toast.LENGTH_LONG);
      }
   }
   
   /**
    * Fetches the unread message count with the username and the password hashed with MD5 twice. A
    * positive count switches the action bar logo to the warning version, and the count is also
    * passed to the sliding menu.
    */
   private class GetUnreadMessageNumberAsync extends AsyncTask<String, Void, String>
   {
      @Override
      protected String doInBackground(final String... urls)
      {
         return TSquareAPI
               .getInstance()
               .getUnreadMessageNumber(
                  TSUtility.getInstance().loadUsername(), 
                  TSUtility.getInstance().convertStringToMD5(
                     TSUtility.getInstance().convertStringToMD5(
                        TSUtility.getInstance().loadPassword())));
      }

      @Override
      protected void onPostExecute(final String pResult)
      {
         if (pResult != null)
         {
            if (Integer.parseInt(pResult) > 0)
            {
               getSupportActionBar().setLogo(R.drawable.logo_warning);
            }
            else
            {
               getSupportActionBar().setLogo(R.drawable.logo);
            }
            
            mSlidingListFragment.setUnreadMessage(Integer.parseInt(pResult));
         }
      }
   }
   
   /**
    * Unregisters the local message receiver and drops the reference; it is called from onDestroy
    * and after a successful sign-out.
    */
   public void unReceiverGCM()
   {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(
               mGCMMessageReceiver);
      mGCMMessageReceiver = null;
   }

   /**
    * Index of the next ad image to show; GetAdvertiseImageAsync increments it and wraps it to 0.
    */
   private int     mCountAdvertiseImage = 0;
   
   /**
    * Each alarm broadcast applies the theme for the current hour and arms the next switch, so the
    * day/night changes keep going from one alarm to the next.
    */
   private void registerMapModeAlarmReceiver()
   {
      mAlarmReceiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(final Context context, final Intent intent)
         {
            final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour < 19)
            {
               mapChangeMode(false);
               addMapModeReceiver(false);
            }
            else
            {
               mapChangeMode(true);
               addMapModeReceiver(true);
            }
         }
      };

      registerReceiver(mAlarmReceiver, new IntentFilter("com.eltania.tsquare.libra.ALARM_PROVIDER_INTENT"));
   }

   /**
    * Schedules a one-shot wake-up alarm for the next switch: 07:00 when now is night, 19:00 when
    * now is day. A time already passed moves 24 hours ahead, so at 20:30 the alarm is set for
    * 07:00 the next day, while at 02:00 it is set for 07:00 the same day.
    */
   public void addMapModeReceiver(final boolean pAtNight)
   {
      final Intent AlarmIntent = new Intent("com.eltania.tsquare.libra.ALARM_PROVIDER_INTENT");

      // The previous PendingIntent is cancelled before a new one is made, so only one switch alarm
      // is pending.
      if (mAlarmIntent != null)
      {
         mAlarmIntent.cancel();
         mAlarmIntent = null;
      }

      mAlarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
      mAlarmIntent = PendingIntent.getBroadcast(this, 0, AlarmIntent, 0);

      final Calendar curCalendar = Calendar.getInstance();
      final Calendar alarmCalendar = Calendar.getInstance();

      // Seconds and milliseconds are zeroed so that the comparison below works in whole minutes.
      curCalendar.set(Calendar.SECOND, 0);
      curCalendar.set(Calendar.MILLISECOND, 0);

      alarmCalendar.set(Calendar.SECOND, 0);
      alarmCalendar.set(Calendar.MILLISECOND, 0);

      if (pAtNight)
      {
         alarmCalendar.set(Calendar.HOUR_OF_DAY, 7);
         alarmCalendar.set(Calendar.MINUTE, 0);
      }
      else
      {
         alarmCalendar.set(Calendar.HOUR_OF_DAY, 19);
         alarmCalendar.set(Calendar.MINUTE, 0);
      }

      if (alarmCalendar.getTimeInMillis() <= curCalendar.getTimeInMillis())
         alarmCalendar.add(Calendar.HOUR, 24);

      mAlarmManager.set(
               AlarmManager.RTC_WAKEUP,
               alarmCalendar.getTimeInMillis(),
               mAlarmIntent);
   }
}
