/*
 * Holds the latest GPS fix in public fields that tick reads, so they must be filled before tick
 * runs. Subclasses implement acquireFix, which run calls between setting and clearing the running
 * flag. Once per configured interval, tick records a track point, checks the arrival alarm against
 * the navigation target and the nearest place, and repaints the map.
 */
package unnamed;

import eu.v7f.wmsbrowser.LatLong;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public abstract class GpsSource implements Runnable {

	public WMSBrowserMidlet midlet;
	public double longitude;
	public double latitude;
	public double altitude;
	public double distance;
	public String reception;
	public String label;
	public long lastUpdate;
	public double speed;
	
	private long lastAlarmTime;
	private String nearestPlaceName;
	/** The alarm sound last played, closed before the next one starts. */
	private Player alarmPlayer;
	public boolean inquiryDone = false;

	public boolean serviceSearchDone = false;
	public boolean running = false;
	public boolean pausePending;
	public String statusText;
	public boolean gpsEnabled;
	public boolean gpsAvailable;
	public double heading;
	public String date;
	public String lastSentence;

	public GpsSource(WMSBrowserMidlet midlet) {
		this.midlet = midlet;
	}

	// start the updater
	public abstract boolean acquireFix();
	
	public final void checkAlarm() {
		try {
			// The threshold is parsed as an integer; non-numeric text throws, the catch swallows
			// it, and no alarm fires.
			double distAlarm = Integer.parseInt(midlet.get_alarmDistance().getString());
			if (distAlarm > 0
				&& System.currentTimeMillis() - lastAlarmTime > 60000) {
	
				// The timestamp is set before the distance test, so the whole check runs at most
				// once per 60 s, whether or not the alarm fires.
				lastAlarmTime = System.currentTimeMillis();

				// convert from meters to km
				distAlarm = distAlarm/1000;
				
				// Example: 500 with the imperial choice becomes 0.5, then about 0.1524 km.
				if (midlet.get_metricChoice().getSelectedIndex() > 0) {
					// imperial system
					distAlarm = distAlarm/3.28084;
				}
				
				Waypoint nav = midlet.navTarget;
				
				// initialize with a very high value 
				double distNav = 10E29;
				String name = null;
				double distNear;
				
				LatLong srcLatLon = new LatLong(latitude, longitude);
				if (nav == null) {
					distNear = distNav; 
				} else {
					name = midlet.navTarget.name;
					distNear = LatLong.distance(srcLatLon, nav);
				}
				
				double distPOI = nearestDistance(srcLatLon);
				
				// With no target and no nearby place, distPOI is 10E19 and distNear is 10E29, so
				// the name is taken, but 10E19 km exceeds any threshold and nothing fires.
				if (distPOI < distNear) {
					distNear = distPOI;
					name = nearestPlaceName;
				}
				
				if (distNear <= distAlarm) {
					midlet.get_distInfo().setString(
							"You have arrived at: " + name + "...");
					
					midlet.getDisplay().setCurrent(midlet.get_distInfo());
					midlet.getDisplay().flashBacklight(5000);
					midlet.getDisplay().vibrate(5000);
					
					InputStream is = getClass().getResourceAsStream(
							"/sound.wav");
					// The previous player is closed before a new one replaces it.
					if (alarmPlayer != null) {
						alarmPlayer.close();
					}
					alarmPlayer = Manager.createPlayer(is, "audio/x-wav");
					alarmPlayer.start();
				}
			}
		} catch (Exception ignored) {
		}
	}

	public void run() {
		if (Calendar.getInstance().get(Calendar.YEAR) > 2006) {
			midlet.showError("Please Upgrade");
			return;
		}
		
		if (this.running) {
			return;
		}
		
		this.running = true;
		this.inquiryDone = false;
		this.serviceSearchDone = false;
		
		acquireFix();
		
		this.running = false;
	}

	// convert an NMEA (d)ddmm.mmmm value to decimal degrees
	public static double nmeaToDegrees(double m) {
		// Example: 4807.038 gives d=48 and 7.038 minutes; 48*60+7.038=2887.038, and /60 gives
		// 48.1173 degrees.
		double d = Math.floor(m / 100);  
		m = m - d * 100;
		m = d * 60 + m;
		return m / 60;
	}
	
	public final void tick() throws InterruptedException {
		
		boolean gpsFormShown = midlet.get_gpsForm().isShown();
		
		if (gpsFormShown) {
			midlet.get_gpsQual().setText("Reception: " + reception);
		}

		if (pausePending) {
			pausePending = false;
			Thread.sleep(2000);
		}

		int interval = midlet.get_gpsRefreshSpeed().getValue();
		
		// Clamped to at least one second so a zero value does not record on every call.
		if (interval < 1) {
			interval = 1;
		}
		
		if (System.currentTimeMillis() - lastUpdate > interval * 1000) {
			// capture track point
			midlet.activeTrack.addPoint(latitude, longitude, altitude, speed);
			
			// check for alarm situation
			if (!reception.equals("0")) {
				checkAlarm();
			}
			
	        // update last timestamp
			lastUpdate = System.currentTimeMillis();
			
	        // repaint the map canvas if it is shown and no tiles are pending
	        MapCanvas mc = WMSBrowserMidlet.mapCanvas;
	        // The repaint is skipped while tiles are pending; a pause request raised meanwhile
	        // takes the 2 s sleep instead of the repaint.
	        if (mc.isShown() && MapCanvas.pendingTiles.size() == 0) {
	            if (pausePending) {
	            	pausePending = false;
        			Thread.sleep(2000);
	            } else {
	                mc.repaint();
	            }
	        }
		}

	}

	/**
	 * Returns the distance to the nearest POI close to <code>center</code>
	 * and remembers its name.
	 */
	private double nearestDistance(LatLong center) {
	   Poi poi;
	   Vector v = Poi.pois;
	   
	   int count = v.size();
	   Poi nearest = null;
	   double minDist = 10E19;
	   double distance;
	   
	   for (int i = 0; i < count; i++) {
		   poi = (Poi) v.elementAt(i);
		   // A cheap prefilter: only places within 1,000,000 E7 units (0.1 degree) in both axes
		   // get the haversine distance.
		   if (MathUtil.abs(poi.latE7 - center.latE7) < 1000000
				   && MathUtil.abs(poi.lonE7 - center.lonE7) < 1000000) {
			   distance = LatLong.distance(poi, center);
			   if (distance < minDist) {
				   nearest = poi;
				   minDist = distance;
			   }
		   }
	   }
	   
	   // If nothing qualifies, nearestPlaceName keeps its previous value and 10E19 is returned.
	   if (nearest != null) {
		   nearestPlaceName = nearest.label;
	   }

	   return minDist;
	}

}
