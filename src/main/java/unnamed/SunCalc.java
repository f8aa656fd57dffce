package unnamed;

import eu.v7f.wmsbrowser.LatLong;

import java.util.Calendar;
import java.util.TimeZone;

/*
 * Sunrise, sunset and day length calculations based on a simple model of the
 * Sun's apparent orbit. Angles are in degrees, times in hours.
 */
public final class SunCalc {

    // day number relative to the epoch of the orbital elements
    private static double julianDay(int year, int month, int day) {

        // Integer division throughout, with no century leap-year terms. E.g. 2000-01-01: 734000 -
        // 3500 + 30 + 1 - 730530 = 1.
        return
            367L * year
            - 7 * (year + (month + 9) / 12) / 4
	        + 275 * month / 9
	        + day - 730530L;
    }

    /**
     * 0.01745... is π/180.
     */
    private static double sinDeg(double x) { return Math.sin(x * 0.017453292519943295); } // PI / 180
    private static double cosDeg(double x) { return Math.cos(x * 0.017453292519943295); } // PI / 180
    private static double acosDeg(double x) { return 57.29577951308232 * MathUtil.acos(x); } // 180 / PI
    private static double atan2Deg(double x, double y) { return 57.29577951308232 * MathUtil.atan2(x, y); } // 180 / PI

	private static double sunriseHour(int year, int month, int day, double lon, double lat) {
		// Sunrise, horizon at -35 arc minutes
		return computeHourAngle(year, month, day, lon, lat, -0.5833333333333334, true);
	}
    
	private static double civilDawnHour(int year, int month, int day, double lon, double lat) {
		// Civil dawn
		return computeHourAngle(year, month, day, lon, lat, -6, false);
	}

	private static int sunriseSet(int year, int month, int day,
			double lon, double lat, DoubleBox outHour1, DoubleBox outHour2) {
		return computeRiseSet(year, month, day, lon, lat,
				-0.5833333333333334, true, outHour1, outHour2);
	}

    private static String formatHours(double hours) {
    	int hour = (int)hours;
    	int minute = (int)((hours - hour) * 60);

    	// Wraps by at most one day, e.g. 25.5 becomes 1:30.
    	if(hour < 0) {
    		hour += 24;
    	} else if(hour >= 24) { 
    		hour -= 24;
    	}

    	return new StringBuffer()
    		.append(hour)
    		.append(":")
    		.append(MathUtil.twoDigits(minute))
    		.toString();
    }
    
	public static String getSunriseText(Calendar cal, LatLong ll) {
		// Calculate the Sunrise
		double hRise = SunCalc.sunriseHour(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), ll.getLongitude(), ll.getLatitude());
		
		// Calculate the civil dawn 
		double hCivilDawn = SunCalc.civilDawnHour(cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
			ll.getLongitude(), ll.getLatitude()); 

		double hCivilDuration = (hCivilDawn - hRise) / 2; 
		
		return new StringBuffer()
			.append(SunCalc.formatHours(hRise))
			.append(" (")
			.append(SunCalc.formatHours(hCivilDuration))
			.append(")")
			.toString();
	}
	
	public static String getSunriseSunsetText(Calendar cal, LatLong ll) {
		DoubleBox hRise = new DoubleBox(0);
		DoubleBox hSet = new DoubleBox(0);
		
		// Calculate the Sunrise
		SunCalc.sunriseSet(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
				ll.getLongitude(), ll.getLatitude(),
				hRise, hSet);

		// Raw offset in ms truncated to whole hours; daylight saving is not in the raw offset, and
		// half-hour zones lose their 30 minutes.
		int deltaMoveS = TimeZone.getDefault().getRawOffset() / 3600000;
		
		return new StringBuffer()
			.append(SunCalc.formatHours(hRise.value + deltaMoveS))
			.append(" / ")
			.append(SunCalc.formatHours(hSet.value + deltaMoveS))
			.toString();
	}
	
	private static int computeRiseSet(int year, int month, int day,
			double lon, double lat, double horizon,
			boolean rise, DoubleBox outHour1, DoubleBox outHour2) {

		// variables
		double Dh; // the correction for the apparent radius of the Sun
		double st; // sidereal time
		double tt; // local time of the Sun's meridian passage, in hours
		double ch; // cosine of the hour angle at the horizon
		double ts; // hour angle at the horizon, in hours

		DoubleBox r = new DoubleBox(0.0); // right ascension
		DoubleBox d = new DoubleBox(0.0); // declination
		DoubleBox Ds = new DoubleBox(0.0); // distance to the Sun, in astronomical units
		int status = 0; 

		double d0 = julianDay(year, month, day);
		// Day number at local noon for this longitude; east is positive, e.g. lon 15 subtracts
		// about 0.042 day.
		double dayNumber = d0 + 0.5 - lon / 360;

		st = SunCalc.siderealAngle(dayNumber);
		// Local sidereal angle at this longitude, in [0,360).
		st = normalizeDegrees(st + 180.0 + lon);

		equatorialSun(dayNumber, r, d, Ds);

		tt = st - r.value;
		// Kept in [-180,180) so the meridian time stays within the day. At 15 degrees per hour, a
		// difference of 15 gives tt = 11.0.
		tt = normalizeSigned(tt);
		tt = 12.0 - tt / 15.0;

		// 0.2666 degrees is the Sun's apparent radius at 1 AU, scaled by the actual distance.
		Dh = 0.2666 / Ds.value;

		// Only upper-limb events subtract the radius; civil dawn uses the centre.
		if (rise == true) {
			horizon -= Dh;
		}

		ch = (SunCalc.sinDeg(horizon) - SunCalc.sinDeg(lat) * SunCalc.sinDeg(d.value)) / (SunCalc.cosDeg(lat) * SunCalc.cosDeg(d.value));
		// ch >= 1: the Sun never reaches the horizon, and both outputs equal tt. ch <= -1: it
		// never sets, and the outputs span 24 hours.
		if (ch >= 1.0) {
			status = -1; // no sunrise
			ts = 0;
		} else if (ch <= -1.0) {
			status = 1; // no sunset
			ts = 12.0;
		} else {
			// Dividing by 15 converts degrees to hours.
			ts = SunCalc.acosDeg(ch) / 15.0; 
		}
		
		outHour1.value = tt - ts;
		outHour2.value = tt + ts;

		return status;
	}

    private static double computeHourAngle(int year, int month, int day, double lon, double lat, double horizon, boolean rise) {
        double  Dh; // correction for the apparent radius of the Sun
        double  E; // sine of the Sun's declination
        double  L; // obliquity of the ecliptic
        double  S; // cosine of the Sun's declination
        double  tt;

        DoubleBox ss = new DoubleBox(0.0);// ecliptic longitude of the Sun
    	DoubleBox dl = new DoubleBox(0.0);// distance from Earth to the Sun in astronomical units
        double d0 = SunCalc.julianDay( year, month, day );
        double dayNumber = d0 + 0.5 - lon / 360;
        L = 23.4393 - 0.0000003563 * dayNumber;
		
        SunCalc.sunPosition( dayNumber, ss, dl );
		
        E = SunCalc.sinDeg( L ) * SunCalc.sinDeg( ss.value );
        S = Math.sqrt( 1.000 - E * E );

        Dh = 0.2666 / dl.value;

        if( rise == true )
                horizon -= Dh;
                
        tt = ( SunCalc.sinDeg( horizon ) - SunCalc.sinDeg( lat ) * E ) / ( SunCalc.cosDeg( lat ) * S );	
        if( !( tt >= 1.0 ) ) {
                // Returns 0 when the Sun never rises and 24 when it never sets.
                if( !( tt <= -1.0 ) ) {
                        // the Sun rises and sets: twice the hour angle, in hours
                        tt = 0.13333333333333333 * SunCalc.acosDeg( tt );
                } else
	                // the Sun was always visible
	                tt = 24.0;
        } else
	        // the Sun didn't appear at all
	        tt = 0.0;
        return tt;
    }

	/**
	 * Computes the Sun's ecliptic longitude and distance.
	 * 
	 * @param dayNumber	the day number
	 * @param eclipticLon	the ecliptic longitude of the Sun
	 * @param distance	the distance to the Sun
	 */
	private static void sunPosition(double dayNumber, DoubleBox eclipticLon, DoubleBox distance) {
		double gd = 356.047 + 0.9856002585 * dayNumber;
		gd = normalizeDegrees(gd);
		
		double P = 282.9404 + 0.0000470935 * dayNumber;
		double E = 0.016709 - 0.000000001151 * dayNumber;
		double T1 = gd + E * 57.29577951308232 * SunCalc.sinDeg(gd) * (1 + E * SunCalc.cosDeg(gd));
		double T2 = SunCalc.cosDeg(T1) - E;
		
		double X = T2; 
		double Y = Math.sqrt(1 - E * E) * SunCalc.sinDeg(T1);
		
		double st = Math.sqrt(X * X + Y * Y);
		double t1 = SunCalc.atan2Deg(Y, X);
		eclipticLon.value = t1 + P;

		// A single subtraction, so the sum must not reach 720.
		if(eclipticLon.value >= 360) {
			eclipticLon.value -= 360;
		}

		distance.value = st;
	}

	private static void equatorialSun(double dayNumber, DoubleBox r, DoubleBox d, DoubleBox t1) {
		DoubleBox ss = new DoubleBox(0.0);// angle of the Sun
		
		double L = 23.4393 - 0.0000003563 * dayNumber;
		
		// ss = angle of the Sun
		// t1 = distance from Earth to the Sun in astronomical units, 1 = approx. the distance of the Earth to the Sun
		SunCalc.sunPosition(dayNumber, ss, t1);
		
		// Calculating the coordinates (with a 0,0 origin on the center of Earth)
		double X = t1.value * SunCalc.cosDeg(ss.value);
		double Y = t1.value * SunCalc.sinDeg(ss.value);
		
		double st1 = Y * SunCalc.sinDeg(L);
		double d1 = Y * SunCalc.cosDeg(L);
		
		// right ascension and declination
		r.value = SunCalc.atan2Deg(d1, X);
		d.value = SunCalc.atan2Deg(st1, Math.sqrt(X * X + d1 * d1));
	}
	

	private static double normalizeDegrees(double degrees) {
		// 0.00277... is 1/360; maps into [0,360), e.g. -30 becomes 330.
		return degrees - 360 * Math.floor(degrees * 0.002777777777777778);
	}
	
	private static double normalizeSigned(double degrees) {
		// Maps into [-180,180), e.g. 270 becomes -90.
		return degrees - 360 * Math.floor((degrees * 0.002777777777777778) + 0.5);
	}
	
    private static double siderealAngle(double dayNumber) {
    	double st = 818.9874 + 0.985647352 * dayNumber;
    	st = normalizeDegrees(st);
    	return st;
    }
    
}
