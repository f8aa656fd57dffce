/*
 * Adds a name to a track point and keeps all waypoints in the static waypoints vector. They are
 * persisted as a single record in the store "wms_waypoints": a count followed by each waypoint's
 * TrackPoint fields and name. saveWaypoints rebuilds the store from scratch so that this record is
 * record 1, which is the one loadWaypoints reads back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Waypoint class.
 */
public final class Waypoint extends TrackPoint {
    public static Vector waypoints = new Vector(); // Waypoint

    public String name;

    /**
     * Used only by loadWaypoints, where readFrom fills every field.
     */
    private Waypoint() {
    }

    public Waypoint(double lat, double lon, double alt) {
        // New waypoints carry speed 0.0, the current time and a generated name.
        super(lat, lon, alt, 0.0, System.currentTimeMillis());
        name = MathUtil.generateName();
    }

    @Override
    public final void writeTo(DataOutputStream out) throws IOException {
        // The base fields come first and the name last; readFrom reads them in the same order.
        super.writeTo(out);
        out.writeUTF(name);
    }

    @Override
    public final void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        name = in.readUTF();
    }

    public static void saveWaypoints() {
        RecordStore recordStore = null;
        try {
            try {
                // Deleting the whole store makes the single addRecord below the store's first
                // record, id 1. A missing store is not an error.
                RecordStore.deleteRecordStore("wms_waypoints");
            } catch (RecordStoreNotFoundException e) {
                // nothing
            }
            recordStore = RecordStore.openRecordStore("wms_waypoints", true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int records = waypoints.size();
            dos.writeInt(records);

            for (int i = 0; i < records; i++) {
                ((Waypoint) waypoints.elementAt(i)).writeTo(dos);
            }

            byte[] bytes = baos.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);

            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    // nothing to do
                }
            }
        }
    }

    public static void loadWaypoints() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("wms_waypoints", false);

            byte[] bytes = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            int size = dis.readInt();

            Vector list = new Vector(size);
            for (int i = 0; i < size; i++) {
                Waypoint wp = new Waypoint();
                wp.readFrom(dis);
                list.addElement(wp);
            }
            // The list is swapped in only after every entry was read, so a failing or missing
            // store leaves the current waypoints unchanged.
            waypoints = list;
            recordStore.closeRecordStore();
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    // nothing to do
                }
            }
        }
    }
}
