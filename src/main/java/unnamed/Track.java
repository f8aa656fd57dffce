/*
 * Records GPS points as a capped, thinned list and derives distance, speed and altitude statistics
 * from them. Tracks are kept in the record store "wms_tracks": record 1 is an index holding, for
 * each track in tracks, its name, duration and the id of a separate record with its points.
 * loadAll reads only the index and load fetches a track's points later. saveAll writes the points
 * of dirty tracks before rewriting the index, so each index entry carries a current record id.
 * addPoint also triggers a periodic save of waypoints and settings.
 */
package unnamed;

import eu.v7f.wmsbrowser.LatLong;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * A recorded list of track points.
 */
public final class Track
{
    /**
     * Set once load has read the points record. Together with dirty, it keeps load from
     * overwriting points already in memory.
     */
    private boolean loaded;
    /**
     * Static and starting at 0, so the first addPoint after startup already passes the 15-minute
     * check.
     */
    private static long lastSaveTime;
    /**
     * Id of the record holding this track's points; it stays 0 until save adds a record.
     */
    public int recordId;
    public String name;
    public Vector points = new Vector(); // TrackPoint
    /**
     * True when points differ from the stored record. save and saveAll skip clean tracks, and load
     * skips dirty ones.
     */
    public boolean dirty;
    // track stats
    public long duration;
    /**
     * 0 means no point yet; otherwise it is the time in milliseconds of the latest addPoint call.
     */
    public long lastPointTime;
    public double minAltitude, maxAltitude, averageSpeed, minSpeed, maxSpeed, totalDistance; // track stats
    public static Vector tracks = new Vector(); // Track

    private Track(String trackName)
    {
        // Allocate the track with the given name; points are added later.
        name = new String(trackName);
    }

    /**
     * Initialize track with a generated name.
     */
    public Track()
    {
        this(MathUtil.generateName());
    }

    /**
     * Add a point, or only refresh the time of the last point
     * if the new one is hardly apart from it.
     */
    public final void addPoint(double la, double lo, double altitude, double speed)
    {
        dirty = true;

        TrackPoint p = new TrackPoint(la, lo, altitude, speed, System.currentTimeMillis());

        // With more than one point, a point within 0.01 of the last one (in distanceTo's units)
        // only refreshes the last point's time, so standing still does not grow the list. The
        // first two points are always appended.
        if (points.size() > 1 && !(((TrackPoint)points.lastElement()).distanceTo(p) > 0.01))
        {
            ((TrackPoint)points.lastElement()).time = System.currentTimeMillis();
        }
        else
        {
            // Invariant: must have no more than 1000 points in each track.
            if (points.size() >= 1000)
            {
                // Removes exactly one inner point, so a list at 1000 drops to 999 before the new
                // point is added.
                dropNearestPoint();
            }

            // Still true only if the list started above 1000; then the last point is dropped as
            // well.
            if (points.size() >= 1000)
            {
                points.removeElementAt(points.size() - 1);
            }

            points.addElement(p);
        }

        // Time since the previous call is added only when the GPS source reports a speed of
        // exactly 0.0. The first call adds nothing, since lastPointTime is still 0.
        if (lastPointTime != 0 && WMSBrowserMidlet.instance.gpsSource.speed == 0.0)
        {
            duration += System.currentTimeMillis() - lastPointTime;
        }

        lastPointTime = System.currentTimeMillis();

        // The track view is refreshed only when no other track is displayed and the track form is
        // on screen.
        if (WMSBrowserMidlet.instance.displayedTrack == null &&
                WMSBrowserMidlet.instance.get_trackForm().isShown())
        {
            WMSBrowserMidlet.instance.updateTrack();
        }

        // save every 15 minutes
        if (System.currentTimeMillis() - Track.lastSaveTime > 15 * 60 * 1000)
        {
            Track.lastSaveTime = System.currentTimeMillis();
            Waypoint.saveWaypoints();
            WMSBrowserMidlet.instance.saveSettings();
        }
    }

    /**
     * Compute statistics for this track.
     */
    public final void computeStats()
    {
        // Reset first so that an empty track reports zero for every statistic.
        maxAltitude = 0.0;
        minAltitude = 0.0;
        averageSpeed = 0.0;
        maxSpeed = 0.0;
        minSpeed = 0.0;
        totalDistance = 0.0;

        if (points.size() < 1)
        {
            return;
        }

        TrackPoint cur = (TrackPoint)points.elementAt(0);
        // With one point, the statistics are that point's altitude and speed, and totalDistance
        // stays 0.
        averageSpeed = cur.speed;
        maxAltitude = minAltitude = cur.altitude;
        minSpeed = maxSpeed = cur.speed;

        if (points.size() < 2)
        {
            return;
        }

        averageSpeed = 0;

        long start = cur.time;

        // Each segment adds its distance and its mean speed weighted by its duration. For example,
        // speeds 0 and 2 over 10 s, then 2 and 2 over 20 s, give (10*1 + 20*2) / 30 ≈ 1.67.
        for (int i = 1; i < points.size(); i++)
        {
            TrackPoint next = (TrackPoint)points.elementAt(i);

            totalDistance += cur.distanceTo(next);
            if (next.altitude > maxAltitude)
            {
                maxAltitude = next.altitude;
            }
            if (next.altitude < minAltitude)
            {
                minAltitude = next.altitude;
            }
            if (next.speed > maxSpeed)
            {
                maxSpeed = next.speed;
            }
            if (next.speed < minSpeed)
            {
                minSpeed = next.speed;
            }

            // time-weighted average, in seconds with their fraction
            averageSpeed += ((next.time - cur.time) / 1000.0) * ((cur.speed + next.speed) / 2.0F);
            cur = next;
        }

        // Divides by the seconds from first to last point; if all points share one millisecond
        // the result is NaN.
        averageSpeed /= ((cur.time - start) / 1000.0);
    }

    private void readFields(DataInputStream dis) throws IOException
    {
        name = dis.readUTF();
        // Index entries written before settings version 371 hold whole seconds as an int,
        // converted here to milliseconds; newer ones hold a long.
        duration = WMSBrowserMidlet.settingsVersion < 371 ? (dis.readInt() * 1000) : dis.readLong();

        // Before version 380 the points sat inline in the index. They are read here and the track
        // is marked dirty, so the next saveAll moves them into a record of their own and writes
        // the new index layout.
        if (WMSBrowserMidlet.settingsVersion < 380)
        {
            int pointCount = dis.readInt();
            points = new Vector(pointCount);

            for (int i = 0; i < pointCount; i++)
            {
                TrackPoint p = new TrackPoint();
                p.readFrom(dis);
                points.addElement(p);
            }
            dirty = true;
        }
        else
        {
            // From 380 on, only the record id is stored, and the points wait for load.
            recordId = dis.readInt();
        }
    }

    private void writeFields(DataOutputStream dos) throws IOException
    {
        // Always writes the 380-and-later layout. The order must match readFields: name, duration,
        // then record id.
        dos.writeUTF(name);
        dos.writeLong(duration);
        dos.writeInt(recordId);
    }

    /**
     * Load the identified track's points.
     * Opens and closes the track store itself if none is given.
     */
    public final void load(RecordStore store)
    {
        // Dirty points are newer than the record and loaded ones are already in memory, so neither
        // is read again.
        if (dirty || loaded)
        {
            return;
        }

        RecordStore trackStore = store;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try
        {
            if (trackStore == null)
            {
                // Opened without creating it. A missing store ends in the ignored exception and
                // loaded stays false, so a later call tries again.
                trackStore = RecordStore.openRecordStore("wms_tracks", false);
            }
            byte[] bytes = trackStore.getRecord(recordId);

            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);

            // Record layout as written by save: a point count followed by that many TrackPoints.
            int pointCount = dis.readInt();
            points = new Vector(pointCount);
            for (int i = 0; i < pointCount; i++)
            {
                TrackPoint p = new TrackPoint();
                p.readFrom(dis);
                points.addElement(p);
            }

            loaded = true;
        }
        catch (Exception e)
        {
            // ignore
        }
        finally
        {
            try
            {
                if (dis != null)
                {
                    dis.close();
                    bais.close();
                }

                // Only a store opened here is closed; a store passed in by the caller stays open.
                if (store == null)
                {
                    trackStore.closeRecordStore();
                }
            }
            catch (Exception ex)
            {
                //ignore
            }
        }
    }

    /**
     * Deletes only the points record; the tracks vector and the index record are left as they are.
     */
    public final void delete()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("wms_tracks", false);
            store.deleteRecord(recordId);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Write the points of this track to its record
     * in the track store.
     */
    private void save(RecordStore store)
    {
        if (!dirty)
        {
            return;
        }

        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            int cnt = points.size();
            dos.writeInt(cnt);

            for (int i = 0; i < cnt; i++)
            {
                ((TrackPoint)points.elementAt(i)).writeTo(dos);
            }

            byte[] bytes = baos.toByteArray();
            // Record ids start at 1, and 0 is the field's default, so a positive id means this
            // track already owns a record to overwrite.
            if (recordId > 0)
            {
                store.setRecord(recordId, bytes, 0, bytes.length);
            }
            else
            {
                recordId = store.addRecord(bytes, 0, bytes.length);
            }

            // Cleared only after the write succeeds. On an exception the track stays dirty and is
            // saved again by the next saveAll.
            dirty = false;
        }
        catch (Exception e)
        {
            // ignore
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    baos.close();
                }
            }
            catch (Exception ex)
            {
                //ignore
            }
        }
    }

    public static void saveAll()
    {
        Track cur = WMSBrowserMidlet.instance.activeTrack;

        // The active track joins the list only once it holds more than two points.
        if (!tracks.contains(cur) && cur.points.size() > 2)
        {
            tracks.addElement(cur);
        }

        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("wms_tracks", true);
            if (store.getNumRecords() == 0)
            {
                // In a new store this first record gets id 1, reserving it for the index before
                // any track record is added.
                store.addRecord(new byte[1], 0, 1); //placeholder for track index
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int len = tracks.size();
            dos.writeInt(len);

            for (int i = 0; i < len; i++)
            {
                Track trk = (Track)tracks.elementAt(i);
                if (trk.dirty)
                {
                    // Saving first gives a new track its record id, which writeFields then writes
                    // into the index.
                    trk.save(store);
                }

                trk.writeFields(dos);
            }

            byte[] bytes = baos.toByteArray();
            // Overwrites record 1 with the complete index: the count, then each track's name,
            // duration and record id.
            store.setRecord(1, bytes, 0, bytes.length);

            store.closeRecordStore();
        }
        catch (Exception e)
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Load the track index from the track store.
     */
    public static void loadAll()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("wms_tracks", false);

            byte[] bytes = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            int size = dis.readInt();

            // The old list is replaced before reading. A store that fails partway leaves only the
            // tracks read so far; a missing store leaves tracks untouched.
            tracks = new Vector(size);
            for (int i = 0; i < size; i++)
            {
                // The generated name is overwritten by readFields.
                Track trk = new Track();
                trk.readFields(dis);
                tracks.addElement(trk);
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Drop the inner point that lies closest to its predecessor
     * (squared distance of the coordinates).
     */
    private void dropNearestPoint()
    {
        int cnt = points.size();
        LatLong pl = (LatLong)points.elementAt(0);
        LatLong ll;
        int drop = 0;
        int dropDistance = Integer.MAX_VALUE;

        // Only inner points are candidates, so the first and last points stay. Each is compared
        // with its predecessor in the current list: longitudes 0, 100, 150, 1000 at equal latitude
        // give 10000 for index 1 and 2500 for index 2, so index 2 is dropped.
        for (int i = 1; i < cnt - 1; i++)
        {
            ll = (LatLong)points.elementAt(i);

            int dX = ll.lonE7 - pl.lonE7;
            int dY = ll.latE7 - pl.latE7;

            // Latitude and longitude differences in E7 units are weighted equally; because the
            // test is strict, ties keep the earlier index.
            int dC = dX * dX + dY * dY;
            if (dC < dropDistance)
            {
                dropDistance = dC;
                drop = i;
            }
            pl = ll;
        }
        
        points.removeElementAt(drop);            
    }
}
