/*
 * Lets the user pick a GPX file from tsquare/gpx on external storage and draws its track on a
 * MapView. showChooseGpxFileDialog lists matching names, opens the chosen file and hands the
 * stream to a GPXParser task. The task's background step, getGPXPoints, reads every trkpt element
 * into a Location. Back on the UI thread the points become a partly transparent red PathOverlay
 * added to the map. The first point is stored in the static mStartingPoint, which all instances
 * share.
 */
package com.eltania.tsquare.libra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GPXViewer {

	 private MapView mMapView; //map
	 /**
	  * Static, so it holds the first point of the latest non-empty track drawn by any viewer; it
	  * stays null until one has been drawn.
	  */
	 public static Location mStartingPoint=null;

	public GPXViewer(MapView map) {

		this.mMapView = map;

	}

	public Location getGpxStartingPoint(){
		
		return mStartingPoint;
	}
	/**
	 * Starts parsing and returns at once with the value mStartingPoint holds now; the task sets
	 * the field later, in onPostExecute.
	 */
	private Location parseGPX(InputStream gpxFile, MapView map) {

		// parsing runs on a background task
		GPXParser parser = new GPXParser(map);
		parser.execute(gpxFile);
		return mStartingPoint;
	}
	class GPXParser extends AsyncTask<InputStream, Void, List<Location>> {
		/**
		 * Held weakly so a pending parse does not keep the map alive; if the map is gone when
		 * parsing ends, nothing is drawn.
		 */
		private final WeakReference<MapView> mapRef;

		public GPXParser(MapView map) {
			super();
			mapRef = new WeakReference<MapView>(map);
		}

		@Override
		protected List<Location> doInBackground(InputStream... params) {
			return getGPXPoints(params[0]);
		}

		@Override
		protected void onPostExecute(List<Location> points) {
			if (isCancelled()) {
				points = null;
			}
			if (mapRef != null) {
				final MapView map = mapRef.get();
				// Drawing needs both a live map and a parsed list. A null list from a failed parse
				// draws nothing. An empty list adds an empty overlay and leaves mStartingPoint
				// unchanged.
				if (map != null && points != null) {
					final PathOverlay gpxTrack = new PathOverlay(Color.RED,
							map.getContext());

					for (final Location p : points) {
						final GeoPoint gp=new GeoPoint(p.getLatitude(), p.getLongitude());
						gpxTrack.addPoint(gp); 
					}

					Paint paint=gpxTrack.getPaint();
					paint.setStrokeWidth(5);

					// Alpha 100 keeps the 5-pixel red line partly see-through over the map.
					gpxTrack.setAlpha(100);
					map.getOverlays().add(gpxTrack);
					if (!points.isEmpty())
						mStartingPoint = points.get(0);
					
					
				}
			}
		}
	}
	public void showChooseGpxFileDialog(){

		final String[] fileList = loadFileList();

		// list() can yield null, in which case no dialog appears; an empty array still shows an
		// empty chooser.
		if (fileList!=null){

			AlertDialog.Builder builder=new AlertDialog.Builder(mMapView.getContext());
			builder.setTitle("Choose your file");
			

			builder.setItems(fileList, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Toast.makeText(mMapView.getContext(), fileList[which], Toast.LENGTH_SHORT).show();
					// Names are relative to the same tsquare/gpx directory that loadFileList
					// scanned; a missing file is only logged.
					final File file = new File(Environment.getExternalStorageDirectory() + "/tsquare/gpx/"+fileList[which]);

					InputStream in;
					try {
						in = new FileInputStream(file);
						parseGPX(in, mMapView);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}


				}


			});

			builder.show();
		}
	}

	private String[]  loadFileList() {
		String[] fileList;
		final File mPath = new File(Environment.getExternalStorageDirectory() + "/tsquare/gpx");
		if (mPath.exists()) {
			final FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					final File sel = new File(dir, filename);
					// Accepts any name containing .gpx anywhere, not just as a suffix, plus
					// subdirectories; for example, a.gpx.bak passes.
					final boolean showReadableFiles = filename.contains(".gpx") || sel.isDirectory();
					return showReadableFiles;
				}
			};

			fileList = mPath.list(filter);
		} else {
			fileList= new String[0];
		}


		return fileList;
	}

	/**
	 * Parses the whole stream as a DOM and returns one Location per trkpt element, in document
	 * order. Latitude and longitude come from attributes, and time and elevation come from child
	 * elements when present. Returns null if the XML cannot be read or parsed. A time that fails
	 * to parse is logged and leaves that point without a time.
	 */
	public static List<Location> getGPXPoints(InputStream gpxFile) {

		List<Location> result = null;
		final InputStream is = gpxFile;

		try {
			final DocumentBuilder builder = DocumentBuilderFactory
					.newInstance().newDocumentBuilder();
			final Document dom = builder
					.parse(is);
			final Element root = dom.getDocumentElement();
			final NodeList items = root.getElementsByTagName("trkpt");

			result = new ArrayList<Location>();
			for (int i = 0; i < items.getLength(); i++) {
				final Node item = items.item(i);
				final NamedNodeMap attrs = item.getAttributes();
				final NodeList props = item.getChildNodes();
				final Location loc = new Location("GPXParser");
				loc.setLatitude(Double.parseDouble(attrs.getNamedItem("lat").getTextContent()));
				loc.setLongitude(Double.parseDouble(attrs.getNamedItem("lon").getTextContent()));
				for (int j = 0; j < props.getLength(); j++) {
					final Node prop = props.item(j);
					final String nodeName = prop.getNodeName();
					if (nodeName.equalsIgnoreCase("time")) {
						// Times must match this exact pattern and are read as UTC; a value with
						// fractional seconds, such as 12:00:00.5Z, throws ParseException.
						final SimpleDateFormat gpxDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss'Z'");
						gpxDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						try {
							loc.setTime(gpxDateFormat.parse(
									prop.getFirstChild().getNodeValue())
									.getTime());
						} catch (final ParseException e) {
							e.printStackTrace();
						}
					}
				}
				// A second pass over the same children picks up elevation; as with time, if the
				// tag repeats, the last value wins.
				for (int j = 0; j < props.getLength(); j++) {
					final Node prop = props.item(j);
					final String nodeName = prop.getNodeName();
					if (nodeName.equalsIgnoreCase("ele")) {
						loc.setAltitude(Double.parseDouble(prop.getFirstChild()
								.getNodeValue()));
					}
				}
				result.add(loc);
			}
			// The stream is closed only after a successful parse.
			is.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final ParserConfigurationException e) {
			e.printStackTrace();
		} catch (final SAXException e) {
			e.printStackTrace();
		}
		return result;
	}
}
