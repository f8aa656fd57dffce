/*
 * Holds one recorded fix: the position from LatLong plus altitude and speed kept as floats and a
 * time as a long. writeTo and readFrom give it a fixed 24-byte binary form.
 */
package unnamed;

import eu.v7f.wmsbrowser.LatLong;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A recorded position with altitude, speed and the time it was taken.
 */
public class TrackPoint extends LatLong {
	public float altitude;
	public float speed;
	public long time;

	public TrackPoint() {
	}

	public TrackPoint(double lat, double lon, double altitude, double speed, long time) {
		super(lat, lon);
		this.altitude = (float) altitude;
		this.speed = (float) speed;
		this.time = time;
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(latE7);
		out.writeInt(lonE7);
		out.writeFloat(altitude);
		out.writeFloat(speed);
		out.writeLong(time);
	}

	/**
	 * Reads the fields in exactly the order writeTo writes them; changing one method without the
	 * other makes stored points read back wrong.
	 */
	public void readFrom(DataInputStream in) throws IOException {
		latE7 = in.readInt();
		lonE7 = in.readInt();
		altitude = in.readFloat();
		speed = in.readFloat();
		time = in.readLong();
	}
}
