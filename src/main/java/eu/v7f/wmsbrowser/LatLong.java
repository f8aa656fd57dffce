/*
 * Stores a coordinate as whole degrees times ten million and computes the great-circle distance
 * and the initial bearing between two such points on a sphere. The setters clamp and truncate on
 * the way in, the getters scale back on the way out, and both static formulas read coordinates
 * only through the getters.
 */
package eu.v7f.wmsbrowser;

import unnamed.MathUtil;

public class LatLong {
	
	/**
	 * Degrees times 10^7; ±90 degrees gives ±900,000,000, which fits in an int.
	 */
	public int latE7;
	
	public int lonE7;
	
	public LatLong() {}
	
	public LatLong(double lat, double lon) {
		this.setLatitude((float)lat);
		this.setLongitude((float)lon);
	}
	
	// calculate distance in km, given the two locations
	public static double distance(LatLong startPoint, LatLong endPoint) {

	   double lat1 = (Math.PI * startPoint.getLatitude() / 180);
	   double lat2 = (Math.PI * endPoint.getLatitude() / 180);
	   double lon1 = (Math.PI * startPoint.getLongitude() / 180);
	   double lon2 = (Math.PI * endPoint.getLongitude() / 180);

	   double R = 6372.795; // km
	   double dLat = (lat2 - lat1);
	   double dLon = (lon2 - lon1);
	   
	    // Haversine term; c is the central angle in radians, so R * c gives kilometres.
	    double a = Math.sin(dLat/2.0) * Math.sin(dLat/2.0) +
	            Math.cos(lat1) * Math.cos(lat2) *
	            (Math.sin(dLon/2.0) * Math.sin(dLon/2.0));
	    double c = 2.0 * MathUtil.atan2(Math.sqrt(a), Math.sqrt(1.0-a));
	    double d = R * c;

	    return d;
	}
	
	public final double distanceTo(LatLong dest) {
		return LatLong.distance(this, dest);
	}
	
	// calculate the bearing in degrees, given the two locations
	public static double bearing(LatLong startPoint, LatLong endPoint) {

	   double lat1 = (Math.PI * startPoint.getLatitude() / 180);
	   double lat2 = (Math.PI * endPoint.getLatitude() / 180);
	   double lon1 = (Math.PI * startPoint.getLongitude() / 180);
	   double lon2 = (Math.PI * endPoint.getLongitude() / 180);
	   
	   double dLat = (lat2 - lat1);
	   double dLon = (lon2 - lon1);
	   
	    double a = Math.sin(dLat/2.0) * Math.sin(dLat/2.0) +
	            Math.cos(lat1) * Math.cos(lat2) *
	            (Math.sin(dLon/2.0) * Math.sin(dLon/2.0));
	    double c = 2.0 * MathUtil.atan2(Math.sqrt(a), Math.sqrt(1.0-a));

	    // bearing (for compass)
	    double bearing = MathUtil.acos((Math.sin(lat2) - Math.sin(lat1) * Math.cos(c))
	            / (Math.sin(c) * Math.cos(lat1)));

	    // acos yields only 0..π, so the sign of sin(dLon) decides the side; a negative value
	    // mirrors the angle into π..2π, giving a final result of 0..360 degrees.
	    if (Math.sin(lon2-lon1) < 0.0)
	    	bearing = 2.0 * Math.PI - bearing; 

	    return bearing * 180.0 / Math.PI;
	}
	
	public final double getLatitude(){
		return latE7 / 10000000.0;
	}
	
	public final void setLatitude(double lat) {
		if (lat > 90) {
			lat = 90;
		} else if (lat < -90) {
			lat = -90;
		}
		
		// The cast truncates toward zero, so 45.12345678 becomes 451234567, and negative values
		// keep their sign.
		latE7 = (int)(lat * 10000000.0);
	}
	
	public final double getLongitude(){
		return lonE7 / 10000000.0;
	}
	
	public final void setLongitude(double lon) {
		// Longitude clamps to ±180; 1,800,000,000 still fits in an int.
		if (lon > 180) {
			lon = 180;
		} else if (lon < -180) {
			lon = -180;
		}
		
		lonE7 = (int)(lon * 10000000.0);
	}
}
