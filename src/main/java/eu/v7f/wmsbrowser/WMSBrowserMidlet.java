/*
 * Runs a mobile map application. It keeps a list of map server entries, each with a base URL, SRS,
 * center and span, and shows the selected entry on a MapCanvas. Around the map it manages GPS
 * sources, the recorded track, saved tracks, waypoints and points of interest through lazily built
 * forms, lists and alerts. startApp() calls initialize() once: it resets defaults, loads
 * waypoints, settings and tracks in that order, then starts a network status thread and, when GPS
 * is selected, the GPS thread. Both commandAction overloads and itemStateChanged route user
 * actions by comparing the source screen or item and the command against the cached components.
 * saveSettings() writes settings, server entries and optionally the tile cache on exit, and
 * loadSettings() reads them back in the same field order.
 */
package eu.v7f.wmsbrowser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.netbeans.microedition.lcdui.SplashScreen;
import org.netbeans.microedition.lcdui.WaitScreen;

import unnamed.FileBrowser;
import unnamed.TrackPoint;
import unnamed.GpsBluetoothScanner;
import unnamed.GpsSource;
import unnamed.LocationTracker;
import unnamed.MapCanvas;
import unnamed.MathUtil;
import unnamed.Poi;
import unnamed.SunCalc;
import unnamed.TileEntry;
import unnamed.Track;
import unnamed.Waypoint;
import unnamed.WmsParams;

public class WMSBrowserMidlet extends MIDlet implements CommandListener, ItemStateListener, ItemCommandListener {
    // Static field
    public static int settingsVersion;
    /**
     * Saved track shown on the tracking form; null means the form shows activeTrack instead.
     * Delete, resume and the map command of the tracking form act on it only when it is not null.
     */
    public Track displayedTrack;
    /**
     * Map server entries, kept in the same order as the items of the active-server choice group.
     * currentServer() looks an entry up by the group's selected index, so every add or remove must
     * change both lists at the same position.
     */
    private static Vector serverEntries;
    /**
     * Shared map screen, created once by resetData() and kept across resets. loadSettings() writes
     * into its tile cache, so resetData() must run before loadSettings().
     */
    public static MapCanvas mapCanvas;
    /**
     * Cache of the selected entry from serverEntries. Code that changes the list or the selection
     * sets it to null, so the next currentServer() call looks the entry up again by the selected
     * index.
     */
    private static WmsParams currentServerEntry;
    /**
     * Position source; null until startGps() creates one for a selected source. getCurPos() and
     * the waypoint commands read its running, reception, position and altitude fields.
     */
    public GpsSource gpsSource;
    /**
     * Track the tracking form shows while displayedTrack is null. "Start new track" and "Resume
     * track" replace it, storing the old one only when it has more than two points.
     */
    public Track activeTrack;
    /**
     * Waypoint the waypoint form edits. The name, latitude, longitude and altitude handlers in
     * itemStateChanged write into it, and the list code keeps it pointing at an element of
     * Waypoint.waypoints.
     */
    public Waypoint currentWaypoint;
    /**
     * The running MIDlet, set by the constructor. The map-screen branch of commandAction and
     * openMap() reach gpsSource through it.
     */
    public static WMSBrowserMidlet instance;
    /**
     * current target.
     */
    public Waypoint navTarget;
    /**
     * file name of POI (points of interest) file.
     */
    public String poiFile = "poi.csv";
    /**
     * set when the user asks to stop the running GPS.
     */
    public boolean stopGpsRequested;
    /**
     * Toggled by a map-screen command and saved as 1 or 0 in the settings record.
     */
    public boolean navDisplay = false;
    /**
     * When true and the GPS reports reception, getCurPos() returns the GPS position instead of the
     * map center. A map-screen command toggles it.
     */
    public boolean centerGps = true;
    /**
     * Bitmap of the altitude profile; each updateTrack() call allocates and draws a new one.
     */
    private Image altProfileImage;
    /**
     * Set to true when a deletion starts from the track list and to false when it starts from the
     * tracking form. The confirmation handlers read it to return to the screen the deletion came
     * from.
     */
    private boolean fromTrackList;
    /**
     * Set by the first startApp(); a resume after pauseApp() keeps the data and threads running.
     */
    private boolean started;
    /**
     * Created by the first "Select CSV File" command and reused afterwards. getPoiLoader() hands
     * it to the background threads that list files and enter directories.
     */
    private FileBrowser poiLoader;

    /**
     * The WMSBrowserMidlet constructor.
     */
    public WMSBrowserMidlet() {
        // The constructor fills these so activeTrack and currentWaypoint are non-null before
        // initialize() runs. resetData() replaces both again during startup.
        activeTrack = new Track();
        currentWaypoint = new Waypoint(0, 0, 0);
        // Makes the MIDlet reachable as instance. The map-screen handlers read gpsSource through
        // this field.
        instance = this;
    }

    /**
     * Handles the select command of the waypoint group.
     */
    public void commandAction(final Command command, final Item item) {
        // Only the Select item command of the waypoint group is handled here. It rebuilds the
        // group and fills the waypoint fields from the group's current selection.
        if (item == wpGroup) {
            if (command == selectCommand) {
                refreshWaypoints(true);
            }
        }
    }

    /**
     * Returns the distance unchanged when the first unit choice is selected; otherwise it converts
     * meters through MathUtil. The track length, the three track speeds and the waypoint distance
     * all pass through here.
     */
    public double m2Mile(final double m) {
        if (get_metricChoice().getSelectedIndex() == 0) {
            return m;
        } else {
            return MathUtil.metersToMiles(m);
        }
    }

    /**
     * Does the same unit switch as m2Mile, but for heights: index 0 returns meters unchanged. The
     * track's min/max altitude and the waypoint altitude field use it. itemStateChanged reverses
     * the conversion when the user types an altitude while imperial units are chosen.
     */
    public double m2Feet(final double m) {
        if (get_metricChoice().getSelectedIndex() == 0) {
            return m;
        } else {
            return MathUtil.metersToFeet(m);
        }
    }

    public void updateTrack() {
        // The form describes the loaded saved track when one is displayed, and the active track
        // otherwise.
        final Track t = (displayedTrack != null) ? displayedTrack : activeTrack;

        // Statistics are recomputed first because every text below reads totalDistance, minSpeed,
        // averageSpeed, maxSpeed, minAltitude, maxAltitude and duration from it.
        t.computeStats();

        get_trackNrPoints().setText(t.points.size() + "");
        get_trackLength().setText(MathUtil.format(m2Mile(t.totalDistance), 3) + "");
        // Speeds are shown as min/average/max, each with two decimals after the same unit switch
        // as the length.
        get_trackMinMaxVel().setText(
                MathUtil.format(m2Mile(t.minSpeed), 2) + "/"
                        + MathUtil.format(m2Mile(t.averageSpeed), 2) + "/"
                        + MathUtil.format(m2Mile(t.maxSpeed), 2));

        // Altitudes are shown as min/max with one decimal, converted through m2Feet.
        get_trackMinMaxAlt().setText(
                MathUtil.format(m2Feet(t.minAltitude), 1) + "/"
                        + MathUtil.format(m2Feet(t.maxAltitude), 1));

        // Height of the profile image in pixels. The drawn line stays between rows 2 and 99,
        // inside the one-pixel frame.
        final int SIZEX = 100;

        // Times need at least one point. An empty track shows "-" for both the start time and the
        // duration line.
        if (t.points.size() > 0) {
            final long dts = ((TrackPoint) t.points.firstElement()).time;
            // Total time runs from the first to the last point, and the track's duration field is
            // counted as time standing still. Example: points stamped 0 and 3,600,000 ms with a
            // duration of 600,000 give total 3600 s, still 600 s and moved 3000 s. These are shown
            // as total / moved / still.
            final int duration = (int) ((((TrackPoint) t.points.lastElement()).time - dts) / 1000);
            final int still = (int) (t.duration / 1000);
            final int moved = duration - still;

            get_trackDTStart().setText(new Date(dts).toString());
            get_trackMoved().setText(MathUtil.formatDuration(duration) + " / " + MathUtil.formatDuration(moved) + " / " + MathUtil.formatDuration(still));
        } else {
            get_trackDTStart().setText("-");
            get_trackMoved().setText("-");
        }
        // The name field shows the same track whose statistics are shown. Edits to it, handled in
        // itemStateChanged, go to that same track.
        get_trackName().setString(t.name);

        // The width is taken from whatever screen is current when this runs. The start form and
        // map handlers call updateTrack() before switching to the tracking form, so the width is
        // that of the previous screen minus 2.
        final int width = getDisplay().getCurrent().getWidth() - 2;
        altProfileImage = Image.createImage(width, SIZEX);

        final Graphics g = altProfileImage.getGraphics();
        // Light blue fill with a black one-pixel frame. drawRect is given width-1 and SIZEX-1 so
        // the frame lies inside the image.
        g.setColor(173, 216, 230);
        g.fillRect(0, 0, width, SIZEX);
        g.setColor(0);
        g.drawRect(0, 0, width - 1, SIZEX - 1);

        final int n = t.points.size();
        // The line starts at the bottom-left corner, so the first segment rises from (0, 99) to
        // the first point.
        int sx = 0;
        int sy = SIZEX - 1;
        for (int i = 0; i < n; i++) {
            // Points are spread evenly over the width by integer division. With width 238 and four
            // points, x is 0, 59, 119 and 178. The last point never reaches the right edge.
            final int ax = i * width / n;
            // Altitude is scaled between minAltitude and maxAltitude into rows 2..99 counted from the
            // top, rounded to the nearest pixel. Example: min 100, max 300 and altitude 200 give
            // 0.5*97+0.5 = 49, so ay = 99-49 = 50.
            final int ay = SIZEX - 1 - (int) ((((TrackPoint) t.points.elementAt(i)).altitude - t.minAltitude) / (t.maxAltitude - t.minAltitude) * (SIZEX - 3) + .5);
            g.drawLine(sx, sy, ax, ay);
            sx = ax;
            sy = ay;
        }

        // Setting the new image on the item replaces the previous profile on the tracking form.
        get_altProfile().setImage(altProfileImage);
    }

    /**
     * Reuses the single error alert. Because the alert's timeout is FOREVER, it stays until
     * dismissed, and the display then returns to the screen that was current before it.
     */
    public final void showError(final String err) {
        get_loadErrors().setString(err);
        getDisplay().setCurrent(get_loadErrors());
    }

    /**
     * Appends the text on a new line of the GPS info alert. The earlier text is kept, so the
     * message grows with every call.
     */
    public final void appendInfo(final String txt) {
        get_info().setString(get_info().getString() + " \r\n" + txt);
    }

    /**
     * Index 0 creates nothing, 1 builds a Bluetooth scanner and 2 a location tracker. An existing
     * source is kept whatever index is now selected. The caller starts a thread on gpsSource only
     * when the returned index is above 0.
     */
    public final int startGps() {
        final int nr = get_gpsGroup().getSelectedIndex();

        if (gpsSource == null) {
            if (nr == 1) {
                gpsSource = new GpsBluetoothScanner(this);
            } else if (nr == 2) {
                gpsSource = new LocationTracker(this);
            }
        }
        return nr;
    }

    /**
     * Reads the single record written by saveSettings(), field by field in the same order. Each
     * optional block is read only when the stored version is at least the one that added it. Any
     * exception, for example a missing store on first start or a short record, ends the reading.
     * Values already applied stay in place, and the store is closed.
     */
    public final void loadSettings() {
        RecordStore rs = null;

        try {
            // With false the store is not created. On first start opening fails, and the defaults
            // from resetData() remain.
            rs = RecordStore.openRecordStore("wms_settings", false);
            // saveSettings() writes the single record, which always has id 1.
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

            settingsVersion = dis.readInt();
            final int index;
            // Records whose first value is below 100 start directly with the full-screen index and
            // carry no version. Example: a first value of 1 selects index 1 and sets the version
            // to 100, so no optional block is read and the cache size comes next.
            if (settingsVersion < 100) {
                index = settingsVersion;
                settingsVersion = 100;
            } else {
                index = dis.readInt();
            }
            // The second argument selects the item; for an exclusive group this also clears the
            // other item.
            get_fullscreenGroup().setSelectedIndex(index, true);

            if (settingsVersion >= 220) {
                get_showPos().setSelectedIndex(dis.readInt(), true);
            }
            if (settingsVersion >= 300) {
                get_metricChoice().setSelectedIndex(dis.readInt(), true);
            }
            if (settingsVersion >= 331) {
                get_gpsRefreshSpeed().setValue(dis.readInt());
            }
            if (settingsVersion >= 383) {
                // The POI file name is read before the navigation block because saveSettings()
                // writes it first. The version checks follow the write order, not increasing
                // version numbers.
                poiFile = dis.readUTF();
            }
            if (settingsVersion >= 360) {
                get_alarmDistance().setString(dis.readInt() + "");
                navDisplay = dis.readInt() == 1;
                // A stored -1 means no navigation target. Any other value is an index into
                // Waypoint.waypoints, which initialize() loads before calling this method.
                final int wpIndex = dis.readInt();

                if (wpIndex >= 0) {
                    navTarget = (Waypoint) Waypoint.waypoints.elementAt(wpIndex);
                    // Rebuilds the waypoint group first, so the stored index exists in it before
                    // it is selected.
                    refreshWaypoints(true);
                    get_wpGroup().setSelectedIndex(wpIndex, true);
                }
            }

            // The fields from here on are present in every version of the record.
            get_cacheSize().setValue(dis.readInt());

            final int servers = dis.readInt();

            // The stored entries replace the preset list from resetData(). The vector and the
            // choice group are rebuilt together so their indices stay matched.
            serverEntries = new Vector();
            get_activeServer().deleteAll();

            for (int i = 0; i < servers; i++) {
                final WmsParams e = new WmsParams();

                e.layerName = dis.readUTF();
                e.baseUrl = dis.readUTF();
                e.srs = dis.readUTF();
                e.centerLon = dis.readDouble();
                e.centerLat = dis.readDouble();
                e.lonSpan = dis.readDouble();
                e.latSpan = dis.readDouble();

                serverEntries.addElement(e);
                get_activeServer().append(e.layerName, null);
            }

            // Restores the selected server. The cache is cleared next, so currentServer() returns
            // this entry, and its values then fill the start form.
            get_activeServer().setSelectedIndex(dis.readInt(), true);

            currentServerEntry = null;
            final WmsParams e = currentServer();

            get_name().setString(e.layerName);
            get_baseURL().setString(e.baseUrl);
            get_epsg().setString(e.srs);
            get_xCenter().setString(e.centerLon + "");
            get_yCenter().setString(e.centerLat + "");
            get_xSpan().setString(e.lonSpan + "");
            get_ySpan().setString(e.latSpan + "");

            // Only restores the GPS choice. initialize() creates and starts the source afterwards
            // through startGps().
            get_gpsGroup().setSelectedIndex(dis.readInt(), true);

            get_storeCache().setSelectedIndex(dis.readInt(), true);
            // When the cache was stored on exit, the record continues with a tile count. Each tile
            // follows as its key, width, height and width*height ARGB ints, and the loaded table
            // replaces the canvas cache.
            if (get_storeCache().getSelectedIndex() == 1) {
                mapCanvas.tileCache = new Hashtable();

                final int icnt = dis.readInt();

                for (int i = 0; i < icnt; i++) {
                    final String name = dis.readUTF();
                    final int iwidth = dis.readInt();
                    final int iheight = dis.readInt();
                    final int[] rgb = new int[iwidth * iheight];

                    // Example: a 256 by 256 tile takes 65,536 reads of four bytes each.
                    for (int j = 0; j < iwidth * iheight; j++) {
                        rgb[j] = dis.readInt();
                    }
                    // The false argument makes the image ignore the alpha bytes, so tiles come
                    // back opaque. Each tile is stamped with the current time when stored.
                    final Image image = Image.createRGBImage(rgb, iwidth, iheight, false);
                    final TileEntry entry = new TileEntry(image, System.currentTimeMillis());

                    mapCanvas.tileCache.put(name, entry);
                }
            }
            rs.closeRecordStore();
        } catch (final Exception e) {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (final Exception ignore) {
            }
        }
    }

    /**
     * Writes settings, server entries and optionally every cached tile as one record, in the order
     * loadSettings() reads them. Version 383 is written, so all optional blocks are read back.
     * Waypoints and tracks are saved after the record, even when writing it failed.
     */
    public final void saveSettings() {
        RecordStore rs = null;
        try {
            // true creates the store on first save; the record then goes in with addRecord below.
            rs = RecordStore.openRecordStore("wms_settings", true);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(383); // settings version
            dos.writeInt(get_fullscreenGroup().getSelectedIndex());
            dos.writeInt(get_showPos().getSelectedIndex());
            dos.writeInt(get_metricChoice().getSelectedIndex());
            dos.writeInt(get_gpsRefreshSpeed().getValue());
            dos.writeUTF(poiFile);
            // An empty or non-numeric alarm distance is stored as 0.
            int valInt = 0;
            try {
                valInt = Integer.parseInt(get_alarmDistance().getString());
            } catch (final Exception ignored) {
            }
            dos.writeInt(valInt);
            dos.writeInt(navDisplay ? 1 : 0);
            // The target is stored as its index in Waypoint.waypoints, or -1 without a target.
            // loadSettings() resolves the index against the reloaded list, so the list order must
            // match between save and load.
            dos.writeInt(navTarget != null ? Waypoint.waypoints.indexOf(navTarget) : -1);

            dos.writeInt(get_cacheSize().getValue());

            // The count comes first so loadSettings() knows how many entries to read.
            dos.writeInt(serverEntries.size());
            for (int i = 0; i < serverEntries.size(); i++) {
                final WmsParams e = (WmsParams) serverEntries.elementAt(i);

                dos.writeUTF(e.layerName);
                dos.writeUTF(e.baseUrl);
                dos.writeUTF(e.srs);
                dos.writeDouble(e.centerLon);
                dos.writeDouble(e.centerLat);
                dos.writeDouble(e.lonSpan);
                dos.writeDouble(e.latSpan);
            }
            // The selected server, GPS and cache choices come after the entries, matching the read
            // order.
            dos.writeInt(get_activeServer().getSelectedIndex());
            dos.writeInt(get_gpsGroup().getSelectedIndex());
            dos.writeInt(get_storeCache().getSelectedIndex());

            if (get_storeCache().getSelectedIndex() == 1) {
                // The count comes from the same table the enumeration then walks, so it equals the
                // number of tiles written.
                dos.writeInt(mapCanvas.tileCache.size());
                final Enumeration keys = mapCanvas.tileCache.keys();

                while (keys.hasMoreElements()) {
                    final String name = (String) keys.nextElement();

                    dos.writeUTF(name);
                    final TileEntry entry = (TileEntry) mapCanvas.tileCache.get(name);
                    final Image image = entry.image;
                    final int[] rgb = new int[image.getWidth() * image.getHeight()];

                    // Copies the whole tile into one int array, row by row, with the scan length
                    // equal to the image width.
                    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                    dos.writeInt(image.getWidth());
                    dos.writeInt(image.getHeight());
                    // Each pixel takes four bytes, so a 256 by 256 tile adds 262,144 bytes plus
                    // its key and size to the record.
                    for (int j = 0; j < rgb.length; j++) {
                        dos.writeInt(rgb[j]);
                    }
                }
            }
            final byte[] record = bos.toByteArray();

            // The single record has id 1, which loadSettings() reads; it is replaced in place, so
            // a write that fails keeps the settings saved before.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
            rs.closeRecordStore();
        } catch (final Exception e) {
            // Unlike loadSettings(), a failed save is shown to the user; the store is still closed
            // afterwards.
            showError(e.toString());
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (final Exception ignore) {
            }
        }
        // These calls sit outside the try, so waypoints and tracks are saved even when the
        // settings record could not be written.
        Waypoint.saveWaypoints();
        Track.saveAll();
    }

    /**
     * The order matters. resetData() creates the canvas and default servers that loadSettings()
     * overwrites. Waypoints must be loaded before loadSettings() resolves the navigation index.
     * startGps() reads the GPS choice that loadSettings() restored.
     */
    private void initialize() {
        getDisplay().setCurrent(get_splashScreen());
        resetData();
        Waypoint.loadWaypoints();
        loadSettings();
        Track.loadAll();
        // The network check runs on its own thread, so startup does not wait for the connection.
        // Its result only goes to the network status form, which is shown after the splash screen.
        new Thread() {
            public final void run() {
                String info = "";

                try {
                    InputStream is = null;
                    HttpConnection c = null;

                    try {
                        // Opens a fixed text resource over HTTP. The stream and the connection are
                        // both closed in finally, even when reading fails.
                        c = (HttpConnection) Connector.open("http://www.wmsbrowser.example/wmsbrowser/boot3.txt");
                        is = c.openInputStream();

                        final byte buf[] = new byte[1000];
                        int len;

                        // A single read of at most 1000 bytes: a longer reply is cut to whatever
                        // this read returns, and an empty reply leaves the message empty.
                        if ((len = is.read(buf)) > 0) {
                            info = new String(buf, 0, len);
                        }
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (c != null) {
                            c.close();
                        }
                    }
                } catch (final Exception e) {
                    // Any failure, from opening to reading, replaces the message with this hint
                    // followed by the exception text.
                    info = "Cannot use network. Try using your WAP/MMS accesspoint instead of GPRS. Reason: " + e;
                }
                get_networkMessage().setText(info);
            }
        }.start();
        // Loads POIs from the file name that loadSettings() restored, or from the default poi.csv
        // when no name was stored.
        Poi.loadPois(poiFile);
        // Makes the first loaded waypoint current. With none, the zero waypoint is added, so the
        // list has an entry for the waypoint form.
        if (Waypoint.waypoints.size() > 0) {
            currentWaypoint = (Waypoint) Waypoint.waypoints.firstElement();
        } else {
            Waypoint.waypoints.addElement(currentWaypoint);
        }
        // A source is started on a new thread only when GPS is switched on in the settings.
        if (startGps() > 0) {
            new Thread(gpsSource).start();
        }

        // The canvas mode and server are set last, after the settings that choose them have been
        // loaded.
        applyFullScreen();
        mapCanvas.server = currentServer();
    }

    /**
     * Index 0 is "Yes", so full screen is on only for the first choice.
     */
    public final void applyFullScreen() {
        mapCanvas.setFullScreenMode(get_fullscreenGroup().getSelectedIndex() == 0);
    }

    /**
     * Restores defaults: one server entry per preset URL, empty track and waypoint lists, one zero
     * waypoint and a cache size of 0. It runs at startup and after the reset confirmation.
     */
    private void resetData() {
        // The canvas and its commands are built only once. A reset keeps the same canvas,
        // including its tile cache.
        if (mapCanvas == null) {
            mapCanvas = new MapCanvas(this);
            mapCanvas.setCommandListener(this);
            mapCanvas.addCommand(get_backToStartCommand());
            mapCanvas.addCommand(get_waypointCommand());
            mapCanvas.addCommand(get_gpsCommand());
            mapCanvas.addCommand(get_trackCommand());
            mapCanvas.addCommand(get_toggleCenterGPS());
            mapCanvas.addCommand(get_toggleDisplayNav());
        }
        get_cacheSize().setValue(0);
        serverEntries = new Vector();

        WmsParams e = null;

        get_activeServer().deleteAll();
        for (int i = 0; i < WmsParams.presetUrls.length; i++) {
            e = new WmsParams();
            e.baseUrl = WmsParams.presetUrls[i];
            // Appends the preset's index to each layer name, so entries are told apart in the
            // choice group; entry 2 gets "-2".
            e.layerName += "-" + i;
            serverEntries.addElement(e);
            get_activeServer().append(e.layerName, null);
            // Selecting each new item leaves the last preset selected. The fields below then show
            // e, which is that last entry.
            get_activeServer().setSelectedIndex(i, true);
        }
        Track.tracks = new Vector();
        Waypoint.waypoints = new Vector();
        displayedTrack = null;
        activeTrack = new Track();
        currentWaypoint = new Waypoint(0, 0, 0);
        Waypoint.waypoints.addElement(currentWaypoint);
        // Clears the cache so currentServer() picks the last preset, the entry now selected.
        currentServerEntry = null;
        currentServer();

        get_name().setString(e.layerName);
        get_baseURL().setString(e.baseUrl);
        get_epsg().setString(e.srs);
        get_xCenter().setString(e.centerLon + "");
        get_yCenter().setString(e.centerLat + "");
        get_xSpan().setString(e.lonSpan + "");
        get_ySpan().setString(e.latSpan + "");
    }

    /**
     * Fills the start form from mapCanvas.server. Callers either set it to the selected entry
     * first, or call this when leaving the map so the form shows the entry the canvas holds.
     */
    public final void showServerFields() {
        final WmsParams e = mapCanvas.server;

        get_name().setString(e.layerName);
        get_epsg().setString(e.srs);
        get_baseURL().setString(e.baseUrl);
        get_xCenter().setString(e.centerLon + "");
        get_yCenter().setString(e.centerLat + "");
        get_xSpan().setString(e.lonSpan + "");
        get_ySpan().setString(e.latSpan + "");
    }

    /**
     * Copies the form into the selected entry. The text values are assigned first, so a
     * non-numeric center or span throws NumberFormatException after name, URL and SRS have already
     * changed.
     */
    private void saveServerFields() {
        final WmsParams e = currentServer();

        e.layerName = get_name().getString();
        e.baseUrl = get_baseURL().getString();
        e.srs = get_epsg().getString();
        e.centerLon = Double.parseDouble(get_xCenter().getString());
        e.centerLat = Double.parseDouble(get_yCenter().getString());
        e.lonSpan = Double.parseDouble(get_xSpan().getString());
        e.latSpan = Double.parseDouble(get_ySpan().getString());
    }

    /**
     * Each branch matches the screen the command came from, so shared commands such as Back, OK,
     * Delete and Show Map act per screen. The map canvas is checked in a separate block after this
     * chain.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (displayable == startForm) {
            if (command == exitCommand) {
                exitMIDlet();
            } else if (command == helpCommand) {
                getDisplay().setCurrent(get_helpForm());
            } else if (command == cloneCommand) {
                // Saves the form first so the copy includes unsaved edits. The copy is then
                // appended and selected, and clearing the cache makes it the current entry.
                saveServerFields();
                final WmsParams newEntry = new WmsParams(currentServer());

                serverEntries.addElement(newEntry);
                get_activeServer().append(((WmsParams) serverEntries.lastElement()).layerName, null);
                get_activeServer().setSelectedIndex(serverEntries.size() - 1, true);

                currentServerEntry = null;
                currentServer();
            } else if (command == resetCommand) {
                // Asks for confirmation first; the alert returns to the start form after it is
                // dismissed.
                getDisplay().setCurrent(get_resetAlert(), get_startForm());
            } else if (command == deleteCommand) {
                final int nr = get_activeServer().getSelectedIndex();

                // At least one entry is kept. Otherwise the selected entry and its choice item are
                // removed together, and the first entry becomes selected and is shown on both the
                // map and the form.
                if (serverEntries.size() == 1) {
                    showError("You must keep at least one entry");
                } else {
                    serverEntries.removeElement(currentServer());
                    get_activeServer().delete(nr);
                    get_activeServer().setSelectedIndex(0, true);
                    currentServerEntry = null;
                    mapCanvas.server = currentServer();
                    showServerFields();
                }
            } else if (command == optionsCommand) {
                getDisplay().setCurrent(get_options());
            } else if (command == gpsCommand) {
                getDisplay().setCurrent(get_gpsForm());
            } else if (command == trackCommand) {
                // updateTrack() takes its width from the current screen, so it runs before the
                // tracking form is shown.
                updateTrack();
                getDisplay().setCurrent(get_trackForm());
            } else if (command == waypointCommand) {
                refreshWaypoints(true);
                getDisplay().setCurrent(get_waypointsForm());
            } else if (command == mapCommand) {
                openMap();
            } else if (command == poiCommand) {
                getDisplay().setCurrent(get_poiList());
            }
        } else if (displayable == infoAlert) {
            if (command == backCommand) {
                getDisplay().setCurrent(get_gpsForm());
            }
        } else if (displayable == helpForm) {
            if (command == backCommand) {
                getDisplay().setCurrent(get_startForm());
            }
        } else if (displayable == networkForm) {
            if (command == backCommand) {
                getDisplay().setCurrent(get_startForm());
            }
        } else if (displayable == optionsForm) {
            if (command == backCommand) {
                getDisplay().setCurrent(get_startForm());
            } else if (command == exportCommand) {
                new MathUtil().exportTracks();
            } else if (command == importCommand) {
                new MathUtil().importWaypoints();
            }
        } else if (displayable == splashScreen) {
            // Dismissing the splash screen shows the network status form, which the startup thread
            // fills in.
            if (command == SplashScreen.DISMISS_COMMAND) {
                getDisplay().setCurrent(get_networkForm());
            }
        } else if (displayable == gpsForm) {
            if (command == backCommand) {
                getDisplay().setCurrent(get_startForm());
            } else if (command == infoCommand) {
                // Shows the info alert; when dismissed it returns to the GPS form.
                getDisplay().setCurrent(get_info(), get_gpsForm());
            } else if (command == restartGpsCommand) {
                // Keeps any existing source and starts it on a new thread.
                startGps();
                new Thread(gpsSource).start();
            } else if (command == stopGpsCommand) {
                // Only a running source gets the stop request. The flag is set here and left for
                // other code to act on.
                if (gpsSource != null && gpsSource.running) {
                    stopGpsRequested = true;
                }
            } else if (command == mapCommand) {
                openMap();
            }
        } else if (displayable == trackForm) {
            if (command == closeTrackCommand) {
                // Tracks with two points or fewer are dropped. A longer track is added to the
                // saved list once, marked dirty, and all tracks are saved. A new empty track then
                // becomes active and is shown.
                if (activeTrack.points.size() > 2) {
                    if (!Track.tracks.contains(activeTrack)) {
                        Track.tracks.addElement(activeTrack);
                    }
                    activeTrack.dirty = true;
                    Track.saveAll();
                }
                activeTrack = new Track();
                displayedTrack = null;
                updateTrack();
            } else if (command == backCommand) {
                getDisplay().setCurrent(get_startForm());
            } else if (command == selectTracksCommand) {
                fillTrackList();
                getDisplay().setCurrent(get_trackList());
            } else if (command == deleteTrackCommand) {
                fromTrackList = false;
                // Only a loaded saved track can be deleted from here. The active track is refused
                // with an error, and a saved track needs confirmation first.
                if (displayedTrack == null) {
                    showError("You cannot delete the current track");
                } else {
                    getDisplay().setCurrent(get_delConfirmAlert());
                }
            } else if (command == mapCommand) {
                if (displayedTrack != null) {
                    // Centers the map on the first point of the shown track by writing it into the
                    // center fields. openMap() then copies those fields into the server entry.
                    final LatLong p1 = (LatLong) displayedTrack.points.elementAt(0);

                    get_xCenter().setString(p1.getLongitude() + "");
                    get_yCenter().setString(p1.getLatitude() + "");
                }
                openMap();
            } else if (command == showActiveTrackCommand) {
                displayedTrack = null;
                updateTrack();
            } else if (command == resumeTrackCommand) {
                // The current active track is stored under the same more-than-two-points rule. The
                // displayed saved track then becomes the active one and the form falls back to it.
                if (displayedTrack != null) {
                    if (activeTrack.points.size() > 2) {
                        if (!Track.tracks.contains(activeTrack)) {
                            Track.tracks.addElement(activeTrack);
                        }
                        activeTrack.dirty = true;
                        Track.saveAll();
                    }
                    activeTrack = displayedTrack;
                    displayedTrack = null;
                }
            }
        } else if (displayable == waypointsForm) {
            if (command == backCommand) {
                getDisplay().setCurrent(get_startForm());
            } else if (command == newWaypointCommand) {
                // Uses the GPS fix when getCurPos() allows it, and the map center otherwise. The
                // altitude comes from the GPS source, or 0 when there is none.
                final LatLong pos = getCurPos();

                currentWaypoint = new Waypoint(pos.getLatitude(), pos.getLongitude(), (gpsSource != null) ? gpsSource.altitude : 0.0);
                Waypoint.waypoints.addElement(currentWaypoint);
                // select=true moves the group's selection to the new waypoint, which is last in
                // the list.
                refreshWaypoints(true, true);
            } else if (command == deleteCommand) {
                // When the group has a selection, that waypoint is deleted; otherwise the current
                // one is.
                int index = get_wpGroup().getSelectedIndex();

                if (index != -1) {
                    currentWaypoint = (Waypoint) Waypoint.waypoints.elementAt(index);
                }
                if (Waypoint.waypoints.contains(currentWaypoint)) {
                    Waypoint.waypoints.removeElement(currentWaypoint);
                    // The first waypoint becomes current. When the last one is deleted, a zero
                    // waypoint is added, so the list and the form always have an entry.
                    if (Waypoint.waypoints.size() > 0) {
                        currentWaypoint = (Waypoint) Waypoint.waypoints.firstElement();
                    } else {
                        currentWaypoint = new Waypoint(0, 0, 0);
                        Waypoint.waypoints.addElement(currentWaypoint);
                    }
                    get_wpGroup().setSelectedIndex(0, true);
                    refreshWaypoints(true);
                }
            } else if (command == navToCommand) {
                final int index = get_wpGroup().getSelectedIndex();

                if (index != -1) {
                    currentWaypoint = (Waypoint) Waypoint.waypoints.elementAt(index);
                }
                // Sets the navigation target, which saveSettings() stores by index, then opens the
                // map.
                navTarget = currentWaypoint;
                openMap();
            } else if (command == wpCenterCommand) {
                final int index = get_wpGroup().getSelectedIndex();

                if (index != -1) {
                    currentWaypoint = (Waypoint) Waypoint.waypoints.elementAt(index);
                }
                // Opens the map only when it has a server. The waypoint goes into the center
                // fields, which openMap() copies into the entry.
                if (mapCanvas.server != null) {
                    get_xCenter().setString(currentWaypoint.getLongitude() + "");
                    get_yCenter().setString(currentWaypoint.getLatitude() + "");
                    openMap();
                }
            } else if (command == stopNavCommand) {
                navTarget = null;
            } else if (command == mapCommand) {
                openMap();
            } else if (command == calcCommand) {
                // Recomputes heading, distance and sun times without rebuilding the list or the
                // fields.
                refreshWaypoints(false);
            } else if (command == placeAtCurPosCommand) {
                final int index = get_wpGroup().getSelectedIndex();

                if (index != -1) {
                    currentWaypoint = (Waypoint) Waypoint.waypoints.elementAt(index);
                }
                // Moves the selected waypoint to the GPS fix or map center and takes the GPS
                // altitude, then refreshes the form.
                final LatLong pos = getCurPos();

                currentWaypoint.setLatitude(pos.getLatitude());
                currentWaypoint.setLongitude(pos.getLongitude());
                currentWaypoint.altitude = (float) ((gpsSource != null) ? gpsSource.altitude : 0.0);
                refreshWaypoints(true);
            }
        } else if (displayable == deleteConfirmAlert) {
            // Deletes the displayed saved track, removes it from the list, saves all tracks and
            // shows the active track again. The screen returned to depends on where the deletion
            // started.
            if (command == yesCommand) {
                if (displayedTrack != null) {
                    displayedTrack.delete();
                    Track.tracks.removeElement(displayedTrack);
                    Track.saveAll();
                    displayedTrack = null;
                    updateTrack();
                }
                if (fromTrackList) {
                    fillTrackList();
                    getDisplay().setCurrent(get_trackList());
                } else {
                    getDisplay().setCurrent(get_trackForm());
                }
            } else if (command == cancelCommand) {
                getDisplay().setCurrent((fromTrackList) ? get_trackList() : get_trackForm());
            }
        } else if (displayable == trackList) {
            if (command == deleteTrackCommand) {
                fromTrackList = true;

                // Does nothing on an empty list. Otherwise the selected track becomes the
                // displayed one, so the confirmation deletes it.
                final List l = get_trackList();

                if (l.size() > 0) {
                    final int index = l.getSelectedIndex();

                    displayedTrack = (Track) Track.tracks.elementAt(index);
                    getDisplay().setCurrent(get_delConfirmAlert(), get_trackForm());
                }
            } else if (command == yesCommand) {
                final List l = get_trackList();

                if (l.size() > 0) {
                    // The list index matches Track.tracks because fillTrackList() built the list
                    // from it. The chosen track is loaded with load(null) and its statistics are
                    // shown.
                    final int index = l.getSelectedIndex();

                    displayedTrack = (Track) Track.tracks.elementAt(index);
                    displayedTrack.load(null);
                    updateTrack();
                }
                getDisplay().setCurrent(get_trackForm());
            } else if (command == cancelCommand) {
                getDisplay().setCurrent(get_trackForm());
            }
        } else if (displayable == resetAlert) {
            if (command == yesCommand) {
                // Rebuilds servers, tracks and waypoints in memory from defaults.
                resetData();
                getDisplay().setCurrent(get_startForm());
            } else if (command == cancelCommand) {
                getDisplay().setCurrent(get_startForm());
            }
        } else if (displayable == poiList) {
            if (command == selectCsvCommand) {
                // The loader is created once, and its first file listing runs on a background
                // thread. The file list screen is shown right away.
                if (poiLoader == null) {
                    poiLoader = new FileBrowser();
                    new Thread(new Runnable() {
                        public final void run() {
                            getPoiLoader(WMSBrowserMidlet.this).listFiles();
                        }
                    }).start();
                }
                getDisplay().setCurrent(get_fileBrowser());
            } else if (command == backCommand) {
                getDisplay().setCurrent(get_startForm());
            } else if (command == toWaypointCommand) {
                // Copies the selected POI into a new waypoint at altitude 0, named after its
                // label. The new waypoint, last in the list, is then selected.
                final int index = get_poiList().getSelectedIndex();
                final Poi p = (Poi) Poi.pois.elementAt(index);
                final Waypoint wp = new Waypoint(p.getLatitude(), p.getLongitude(), 0);

                wp.name = p.label;
                Waypoint.waypoints.addElement(wp);
                refreshWaypoints(true, true); // will update the currentWaypoint
            } else if (command == infoCommand) {
                final int index = get_poiList().getSelectedIndex();
                // Shows the POI's coordinates and category on the info form.
                final Poi p = (Poi) Poi.pois.elementAt(index);

                get_poiLat().setText(p.getLatitude() + " ");
                get_poiLong().setText(p.getLongitude() + "");
                get_poiDesc().setText(p.category);
                getDisplay().setCurrent(get_POIForm());
            }
        } else if (displayable == fileBrowser) {
            if (command == yesCommand) {
                final List l = get_fileBrowser();
                // The chosen name is read on the event thread, before the work moves to a
                // background thread.
                final String selectedName = l.getString(l.getSelectedIndex());

                new Thread(new Runnable() {
                    public final void run() {
                        // Names ending in "/" and ".." change directory. Any other name empties
                        // the POI list and loads that file through a file URL built from the
                        // loader's path, then shows the POI list.
                        if (selectedName.endsWith("/") || selectedName.equals("..")) {
                            getPoiLoader(WMSBrowserMidlet.this).enterDirectory(selectedName);
                        } else {
                            Poi.pois.removeAllElements();
                            poiFile = "file:///" + getPoiLoader(WMSBrowserMidlet.this).path + selectedName;
                            Poi.loadPois(poiFile);
                            getDisplay().setCurrent(get_poiList());
                        }
                    }
                }).start();
            } else if (command == cancelCommand) {
                getDisplay().setCurrent(get_poiList());
            }
        } else if (displayable == waitScreen) {
            // Wait screen results are not acted on.
            if (command == WaitScreen.SUCCESS_COMMAND) {
            } else if (command == WaitScreen.FAILURE_COMMAND) {
            }
        } else if (displayable == poiForm) {
            if (command == backCommand) {
                getDisplay().setCurrent(get_poiList());
            }
        }

        // Leaving the map stores the map's server position into the fields and sets pausePending
        // on the GPS source if one exists.
        if (displayable == mapCanvas) {
            if (command == backCommand) {
                showServerFields();
                if (instance.gpsSource != null) {
                    instance.gpsSource.pausePending = true;
                }
                getDisplay().setCurrent(get_startForm());
            } else if (command == waypointCommand) {
                showServerFields();
                // Rebuilds the waypoint list before the form is shown, so it reflects edits made
                // on the map.
                refreshWaypoints(true);
                if (instance.gpsSource != null) {
                    instance.gpsSource.pausePending = true;
                }
                getDisplay().setCurrent(get_waypointsForm());
            } else if (command == gpsCommand) {
                showServerFields();
                if (instance.gpsSource != null) {
                    instance.gpsSource.pausePending = true;
                }
                getDisplay().setCurrent(get_gpsForm());
            } else if (command == trackCommand) {
                showServerFields();
                // Recomputes the track statistics before showing the tracking form, as the start
                // form's command does.
                instance.updateTrack();
                if (instance.gpsSource != null) {
                    instance.gpsSource.pausePending = true;
                }
                getDisplay().setCurrent(get_trackForm());
            } else if (command == toggleCenterGpsCommand) {
                // The toggles only flip flags; the repaint lets the canvas draw with the new
                // setting.
                centerGps = !centerGps;
                mapCanvas.repaint();
            } else if (command == toggleNavDisplayCommand) {
                navDisplay = !navDisplay;
                mapCanvas.repaint();
            }
        }
    }

    /**
     * Rebuilds the list from Track.tracks, so list indices match the vector. The delete and OK
     * handlers of the track list rely on that.
     */
    private void fillTrackList() {
        final List l = get_trackList();

        l.deleteAll();
        for (int i = 0; i < Track.tracks.size(); i++) {
            l.append(((Track) Track.tracks.elementAt(i)).name, null);
        }
    }

    /**
     * Saves form edits into the selected entry, hands it to the canvas and marks the canvas for an
     * update. A non-numeric center or span throws before the map is shown.
     */
    private void openMap() {
        saveServerFields();
        mapCanvas.server = currentServer();
        mapCanvas.needsUpdate = true;
        // instance is this MIDlet, so the check guards the same gpsSource that is set on the next
        // line.
        if (instance.gpsSource != null) {
            gpsSource.pausePending = true;
        }
        Display.getDisplay(this).setCurrent(mapCanvas);
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * destroyApp(true) saves settings, waypoints and tracks before the platform is told the MIDlet
     * has ended.
     */
    public void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }

    private Form startForm;
    private Command exitCommand;
    private Command mapCommand;
    private TextField baseUrlField;
    private Command saveCommand;
    private Alert loadErrorsAlert;
    private Command helpCommand;
    private Command cloneCommand;
    private ChoiceGroup activeServerGroup;
    private TextField epsgField;
    private TextField xCenterField;
    private TextField yCenterField;
    private TextField xSpanField;
    private TextField ySpanField;
    private TextField nameField;
    private Command resetCommand;
    private Command deleteCommand;
    private Form helpForm;
    private StringItem helpText;
    private Command backCommand;
    private Alert infoAlert;
    private SplashScreen splashScreen;
    private Form networkForm;
    private StringItem networkMessage;
    private Image splashImage;
    private Form optionsForm;
    private ChoiceGroup fullscreenGroup;
    private Gauge cacheSizeGauge;
    private Command optionsCommand;
    private ChoiceGroup gpsGroup;
    private ChoiceGroup storeCacheGroup;
    private Command infoCommand;
    private ChoiceGroup showPosGroup;
    private Form gpsForm;
    private Command gpsCommand;
    private Form trackForm;
    private Command trackCommand;
    private Command closeTrackCommand;
    private TextField trackName;
    private StringItem trackLength;
    private StringItem trackNrPoints;
    private StringItem trackMinMaxAlt;
    private StringItem trackMinMaxVel;
    private ChoiceGroup metricChoice;
    private Command waypointCommand;
    private Form waypointsForm;
    private Command selectTracksCommand;
    private Command deleteTrackCommand;
    private Alert deleteConfirmAlert;
    private Command yesCommand;
    private Command cancelCommand;
    private List trackList;
    private ChoiceGroup wpGroup;
    private TextField wpName;
    private TextField wpLat;
    private TextField wpLong;
    private DateField wpDateField;
    private TextField wpAltitude;
    private Command newWaypointCommand;
    private Command restartGpsCommand;
    private Alert resetAlert;
    private Command navToCommand;
    private Command wpCenterCommand;
    private Command selectCommand;
    private Command stopNavCommand;
    private ChoiceGroup hideTrackGroup;
    private ChoiceGroup hideWpGroup;
    private Command stopGpsCommand;
    private TextField exportField;
    private Command exportCommand;
    private StringItem trackDateStart;
    private StringItem trackMoved;
    private ImageItem altProfileItem;
    private Command importCommand;
    private Command showActiveTrackCommand;
    private Command toggleCenterGpsCommand;
    private Command toggleNavDisplayCommand;
    private Command resumeTrackCommand;
    private Gauge gpsRefreshGauge;
    private TextField gpsName;
    private DateField sunDateField;
    private Spacer spacer1;
    private StringItem dayLength;
    private StringItem sunRiseSet;
    private StringItem wpHeading;
    private StringItem wpDistance;
    private Command calcCommand;
    private TextField alarmDistance;
    private Command poiCommand;
    private List poiList;
    private Command selectCsvCommand;
    private Command placeAtCurPosCommand;
    private Command toWaypointCommand;
    private List fileBrowser;
    private WaitScreen waitScreen;
    private Alert distInfoAlert;
    private Form poiForm;
    private StringItem poiLat;
    private StringItem poiLong;
    private StringItem poiDesc;
    private StringItem gpsQual;
    private StringItem gpsLat;
    private StringItem gpsLong;
    private StringItem gpsAlt;
    private StringItem gpsVel;
    private StringItem gpsHeading;
    private StringItem gpsDT;
    private StringItem gpsAcc;
    private StringItem gpsSats;

    /**
     * Returns an initiliazed instance of startForm component.
     * @return the initialized component instance
     */
    public Form get_startForm() {
        if (startForm == null) {
            // The form lists its items in this order. The MIDlet is its item-state listener, so
            // edits to the name and server choice reach itemStateChanged.
            startForm = new Form("Main Settings",
                    new Item[]{get_activeServer(), get_baseURL(), get_xCenter(), get_yCenter(), get_xSpan(), get_ySpan(), get_epsg(), get_name()});
            startForm.addCommand(get_exitCommand());
            startForm.addCommand(get_helpCommand());
            startForm.addCommand(get_cloneCommand());
            startForm.addCommand(get_resetCommand());
            startForm.addCommand(get_delCommand());
            startForm.addCommand(get_optionsCommand());
            startForm.addCommand(get_gpsCommand());
            startForm.addCommand(get_trackCommand());
            startForm.addCommand(get_waypointCommand());
            startForm.addCommand(get_mapCommand());
            startForm.addCommand(get_poiCommand());
            startForm.setCommandListener(this);
            startForm.setItemStateListener(this);
        }
        return startForm;
    }

    /**
     * Returns an initialized instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command get_exitCommand() {
        if (exitCommand == null) {
            // In MIDP a lower priority number means a more important command, so Exit at 15 sorts
            // after most start-form commands.
            exitCommand = new Command("Exit", Command.EXIT, 15);
        }
        return exitCommand;
    }

    /**
     * Returns an initialized instance of mapCommand component.
     * @return the initialized component instance
     */
    public Command get_mapCommand() {
        if (mapCommand == null) {
            mapCommand = new Command("Show Map", Command.OK, 1);
        }
        return mapCommand;
    }

    /**
     * Returns an initialized instance of baseURL component.
     * @return the initialized component instance
     */
    public TextField get_baseURL() {
        if (baseUrlField == null) {
            // Up to 300 characters, with URL input constraints.
            baseUrlField = new TextField("Base-URL", null, 300, TextField.URL);
        }
        return baseUrlField;
    }

    /**
     * Returns an initiliazed instance of saveCommand component.
     * @return the initialized component instance
     */
    public Command get_saveCommand() {
        if (saveCommand == null) {
            saveCommand = new Command("Save server configs", Command.OK, 1);
        }
        return saveCommand;
    }

    /**
     * Returns an initiliazed instance of loadErrors component.
     * @return the initialized component instance
     */
    public Alert get_loadErrors() {
        if (loadErrorsAlert == null) {
            // Placeholder text only; showError() replaces it before each display.
            loadErrorsAlert = new Alert("Error", "<Enter Text>", null, AlertType.ERROR);
            loadErrorsAlert.setTimeout(Alert.FOREVER);
        }
        return loadErrorsAlert;
    }

    /**
     * Returns an initiliazed instance of helpCommand component.
     * @return the initialized component instance
     */
    public Command get_helpCommand() {
        if (helpCommand == null) {
            helpCommand = new Command("Help...", Command.HELP, 10);
        }
        return helpCommand;
    }

    /**
     * Returns an initialized instance of cloneCommand component.
     * @return the initialized component instance
     */
    public Command get_cloneCommand() {
        if (cloneCommand == null) {
            cloneCommand = new Command("Clone this entry", Command.OK, 5);
        }
        return cloneCommand;
    }

    /**
     * Returns an initiliazed instance of activeServer component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_activeServer() {
        if (activeServerGroup == null) {
            // Starts empty. resetData() and loadSettings() fill it in step with serverEntries.
            activeServerGroup = new ChoiceGroup("Active Server", Choice.EXCLUSIVE, new String[]{}, new Image[]{});
            activeServerGroup.setSelectedFlags(new boolean[]{});
        }
        return activeServerGroup;
    }

    /**
     * Returns an initiliazed instance of epsg component.
     * @return the initialized component instance
     */
    public TextField get_epsg() {
        if (epsgField == null) {
            epsgField = new TextField("EPSG", null, 120, TextField.ANY);
        }
        return epsgField;
    }

    /**
     * Returns an initialized instance of xCenter component.
     * @return the initialized component instance
     */
    public TextField get_xCenter() {
        if (xCenterField == null) {
            xCenterField = new TextField("X center", null, 120, TextField.DECIMAL);
        }
        return xCenterField;
    }

    /**
     * Returns an initialized instance of yCenter component.
     * @return the initialized component instance
     */
    public TextField get_yCenter() {
        if (yCenterField == null) {
            yCenterField = new TextField("Y center", null, 120, TextField.DECIMAL);
        }
        return yCenterField;
    }

    /**
     * Returns an initialized instance of xSpan component.
     * @return the initialized component instance
     */
    public TextField get_xSpan() {
        if (xSpanField == null) {
            xSpanField = new TextField("X span", null, 120, TextField.DECIMAL);
        }
        return xSpanField;
    }

    /**
     * Returns an initialized instance of ySpan component.
     * @return the initialized component instance
     */
    public TextField get_ySpan() {
        if (ySpanField == null) {
            ySpanField = new TextField("Y span", null, 120, TextField.DECIMAL);
        }
        return ySpanField;
    }

    /**
     * Returns an initialized instance of name component.
     * @return the initialized component instance
     */
    public TextField get_name() {
        if (nameField == null) {
            nameField = new TextField("Name", null, 120, TextField.ANY);
        }
        return nameField;
    }

    /**
     * Returns an initiliazed instance of resetCommand component.
     * @return the initialized component instance
     */
    public Command get_resetCommand() {
        if (resetCommand == null) {
            resetCommand = new Command("Reset all", Command.OK, 9);
        }
        return resetCommand;
    }

    /**
     * Returns an initialized instance of deleteCommand component.
     * @return the initialized component instance
     */
    public Command get_delCommand() {
        if (deleteCommand == null) {
            deleteCommand = new Command("Delete this entry", Command.OK, 6);
        }
        return deleteCommand;
    }

    /**
     * Returns an initiliazed instance of helpForm component.
     * @return the initialized component instance
     */
    public Form get_helpForm() {
        if (helpForm == null) {
            helpForm = new Form("Help", new Item[]{get_helpText()});
            helpForm.addCommand(get_backToStartCommand());
            helpForm.setCommandListener(this);
        }
        return helpForm;
    }

    /**
     * Returns an initialized instance of helpText component.
     * @return the initialized component instance
     */
    public StringItem get_helpText() {
        if (helpText == null) {
            helpText = new StringItem("", "WMSBrowser 3.9\nhttp://www.wmsbrowser.example\n===========\n\nNavigating on the map:"
                    + "\n\nUse the arrows or\n\n1 2 3\n4    6\n7 8 9\n\nfire/5: zoom-in\n0: zoom-out\n*/#: zoom-factor"
                    + "\n\nsoft key: exit map view\n\nE-Mail: support (at) wmsbrowser.example");
        }
        return helpText;
    }

    /**
     * Returns an initiliazed instance of backToStartCommand component.
     * @return the initialized component instance
     */
    public Command get_backToStartCommand() {
        // One Back command serves many screens; commandAction tells them apart by the source
        // displayable.
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 1);
        }
        return backCommand;
    }

    /**
     * Returns an initiliazed instance of info component.
     * @return the initialized component instance
     */
    public Alert get_info() {
        if (infoAlert == null) {
            // The text grows through appendInfo(); the alert stays until dismissed and its Back
            // command leads to the GPS form.
            infoAlert = new Alert("Info", "Info:\n", null, AlertType.INFO);
            infoAlert.addCommand(get_backToStartCommand());
            infoAlert.setCommandListener(this);
            infoAlert.setTimeout(Alert.FOREVER);
        }
        return infoAlert;
    }

    /**
     * Returns an initialized instance of splashScreen component.
     * @return the initialized component instance
     */
    public SplashScreen get_splashScreen() {
        if (splashScreen == null) {
            splashScreen = new SplashScreen(getDisplay());
            splashScreen.setCommandListener(this);
            splashScreen.setTitle("WMSBrowser 3.9");
            splashScreen.setText("");
            splashScreen.setImage(get_splashImage());
            splashScreen.delayMillis = 1500;
        }
        return splashScreen;
    }

    /**
     * Returns an initiliazed instance of networkForm component.
     * @return the initialized component instance
     */
    public Form get_networkForm() {
        if (networkForm == null) {
            networkForm = new Form("Network Status", new Item[]{get_networkMessage()});
            networkForm.addCommand(get_backToStartCommand());
            networkForm.setCommandListener(this);
        }
        return networkForm;
    }

    /**
     * Returns an initiliazed instance of networkMessage component.
     * @return the initialized component instance
     */
    public StringItem get_networkMessage() {
        if (networkMessage == null) {
            networkMessage = new StringItem("", "Please wait...");
            networkMessage.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return networkMessage;
    }

    /**
     * Returns an initiliazed instance of splashImage component.
     * @return the initiliazed component instance
     */
    public Image get_splashImage() {
        if (splashImage == null) {
            try {
                // A missing image resource is only printed, and the method then returns null.
                splashImage = Image.createImage("/splashklein.png");
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return splashImage;
    }

    /**
     * Returns an initiliazed instance of Options component.
     * @return the initialized component instance
     */
    public Form get_options() {
        if (optionsForm == null) {
            // Sets the order of items on the options form. The form's item-state listener handles
            // changes to the full-screen, GPS and cache size items.
            optionsForm = new Form("Options", new Item[]{get_gpsGroup(), get_gpsName(), get_gpsRefreshSpeed(), get_hideTrack(), get_hideWP(), get_fullscreenGroup(), get_showPos(), get_metricChoice(), get_exportTextField(), get_cacheSize(), get_storeCache()});
            optionsForm.addCommand(get_backToStartCommand());
            optionsForm.addCommand(get_exportCommand());
            optionsForm.addCommand(get_importCommand());
            optionsForm.setCommandListener(this);
            optionsForm.setItemStateListener(this);
        }
        return optionsForm;
    }

    /**
     * Returns an initiliazed instance of fullscreenGroup component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_fullscreenGroup() {
        if (fullscreenGroup == null) {
            fullscreenGroup = new ChoiceGroup("Full Screen", Choice.EXCLUSIVE, new String[]{"Yes", "No"}, new Image[]{null, null});
            fullscreenGroup.setSelectedFlags(new boolean[]{false, false});
        }
        return fullscreenGroup;
    }

    /**
     * Returns an initiliazed instance of cacheSize component.
     * @return the initialized component instance
     */
    public Gauge get_cacheSize() {
        if (cacheSizeGauge == null) {
            // Interactive gauge from 0 to 10. Any change clears the tile cache in
            // itemStateChanged, and the value is saved with the settings.
            cacheSizeGauge = new Gauge("Image Cache", true, 10, 0);
        }
        return cacheSizeGauge;
    }

    /**
     * Returns an initiliazed instance of optionsCommand component.
     * @return the initialized component instance
     */
    public Command get_optionsCommand() {
        if (optionsCommand == null) {
            optionsCommand = new Command("Options...", Command.OK, 4);
        }
        return optionsCommand;
    }

    /**
     * Returns an initiliazed instance of gpsGroup component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_gpsGroup() {
        if (gpsGroup == null) {
            // The item order gives the index startGps() reads: 0 none, 1 Bluetooth, 2 internal.
            gpsGroup = new ChoiceGroup("GPS", Choice.EXCLUSIVE, new String[]{"No", "Bluetooth", "Internal"}, new Image[]{null, null, null});
            gpsGroup.setSelectedFlags(new boolean[]{false, false, false});
        }
        return gpsGroup;
    }

    /**
     * Returns an initiliazed instance of storeCache component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_storeCache() {
        if (storeCacheGroup == null) {
            // Index 1 makes saveSettings() store every cached tile and loadSettings() restore
            // them.
            storeCacheGroup = new ChoiceGroup("Store cache on exit", Choice.EXCLUSIVE, new String[]{"No", "Yes"}, new Image[]{null, null});
            storeCacheGroup.setSelectedFlags(new boolean[]{false, false});
        }
        return storeCacheGroup;
    }

    /**
     * Returns an initiliazed instance of infoCommand component.
     * @return the initialized component instance
     */
    public Command get_infoCommand() {
        if (infoCommand == null) {
            infoCommand = new Command("Info...", Command.OK, 9);
        }
        return infoCommand;
    }

    /**
     * Returns an initiliazed instance of showPos component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_showPos() {
        if (showPosGroup == null) {
            showPosGroup = new ChoiceGroup("Show Position", Choice.EXCLUSIVE, new String[]{"Yes", "No"}, new Image[]{null, null});
            showPosGroup.setSelectedFlags(new boolean[]{false, false});
        }
        return showPosGroup;
    }

    /**
     * Returns an initiliazed instance of gpsForm component.
     * @return the initialized component instance
     */
    public Form get_gpsForm() {
        if (gpsForm == null) {
            gpsForm = new Form("GPS Data", new Item[]{get_gpsQual(), get_gpsLat(), get_gpsLong(), get_gpsAlt(),
                        get_gpsVel(), get_gpsHeading(), get_gpsDT(), get_gpsAcc(), get_gpsSats()});
            gpsForm.addCommand(get_backToStartCommand());
            gpsForm.addCommand(get_infoCommand());
            gpsForm.addCommand(get_restartGPSCommand());
            gpsForm.addCommand(get_stopGPSCommand());
            gpsForm.addCommand(get_mapCommand());
            gpsForm.setCommandListener(this);
        }
        return gpsForm;
    }

    /**
     * Returns an initiliazed instance of gpsCommand component.
     * @return the initialized component instance
     */
    public Command get_gpsCommand() {
        if (gpsCommand == null) {
            gpsCommand = new Command("GPS Info...", Command.OK, 3);
        }
        return gpsCommand;
    }

    /**
     * Returns an initiliazed instance of trackForm component.
     * @return the initialized component instance
     */
    public Form get_trackForm() {
        if (trackForm == null) {
            // These are the items updateTrack() fills, with the altitude profile image last.
            trackForm = new Form("Tracking", new Item[]{get_trackName(), get_trackDTStart(), get_trackMoved(),
                        get_trackLength(), get_trackMinMaxAlt(), get_trackMinMaxVel(), get_trackNrPoints(),
                        get_altProfile()});
            trackForm.addCommand(get_backToStartCommand());
            trackForm.addCommand(get_closeTrackCommand());
            trackForm.addCommand(get_selectTracksCommand());
            trackForm.addCommand(get_deleteTrackCommand());
            trackForm.addCommand(get_mapCommand());
            trackForm.addCommand(get_showCurTrack());
            trackForm.addCommand(get_resumeTrack());
            trackForm.setCommandListener(this);
            trackForm.setItemStateListener(this);
        }
        return trackForm;
    }

    /**
     * Returns an initiliazed instance of trackCommand component.
     * @return the initialized component instance
     */
    public Command get_trackCommand() {
        if (trackCommand == null) {
            trackCommand = new Command("Tracks...", Command.OK, 2);
        }
        return trackCommand;
    }

    /**
     * Returns an initiliazed instance of closeTrackCommand component.
     * @return the initialized component instance
     */
    public Command get_closeTrackCommand() {
        if (closeTrackCommand == null) {
            closeTrackCommand = new Command("Start new track", Command.OK, 5);
        }
        return closeTrackCommand;
    }

    /**
     * Returns an initiliazed instance of trackName component.
     * @return the initialized component instance
     */
    public TextField get_trackName() {
        if (trackName == null) {
            trackName = new TextField("Track Name", null, 120, TextField.ANY);
        }
        return trackName;
    }

    /**
     * Returns an initiliazed instance of trackLength component.
     * @return the initialized component instance
     */
    public StringItem get_trackLength() {
        if (trackLength == null) {
            trackLength = new StringItem("Length", "-");
            trackLength.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return trackLength;
    }

    /**
     * Returns an initiliazed instance of trackNrPoint component.
     * @return the initialized component instance
     */
    public StringItem get_trackNrPoints() {
        if (trackNrPoints == null) {
            trackNrPoints = new StringItem("#Points", "-");
            trackNrPoints.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return trackNrPoints;
    }

    /**
     * Returns an initiliazed instance of trackMinMaxAlt component.
     * @return the initialized component instance
     */
    public StringItem get_trackMinMaxAlt() {
        if (trackMinMaxAlt == null) {
            trackMinMaxAlt = new StringItem("Min/Max Altitude", "-/-");
            trackMinMaxAlt.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return trackMinMaxAlt;
    }

    /**
     * Returns an initiliazed instance of trackMinMaxVel component.
     * @return the initialized component instance
     */
    public StringItem get_trackMinMaxVel() {
        if (trackMinMaxVel == null) {
            trackMinMaxVel = new StringItem("Min/Avg/Max Velocity", "-/-/-");
            trackMinMaxVel.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return trackMinMaxVel;
    }

    /**
     * Returns an initiliazed instance of metricChoice component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_metricChoice() {
        if (metricChoice == null) {
            // Index 0 keeps meters in m2Mile and m2Feet; index 1 switches to miles and feet.
            metricChoice = new ChoiceGroup("Metric", Choice.EXCLUSIVE, new String[]{"km, km/h, m", "miles, mph, feet"}, new Image[]{null, null});
            metricChoice.setSelectedFlags(new boolean[]{false, false});
        }
        return metricChoice;
    }

    /**
     * Returns an initiliazed instance of waypointCommand component.
     * @return the initialized component instance
     */
    public Command get_waypointCommand() {
        if (waypointCommand == null) {
            waypointCommand = new Command("Waypoints...", Command.OK, 2);
        }
        return waypointCommand;
    }

    /**
     * Returns an initiliazed instance of waypointsForm component.
     * @return the initialized component instance
     */
    public Form get_waypointsForm() {
        if (waypointsForm == null) {
            waypointsForm = new Form("Waypoints", new Item[]{get_wpGroup(), get_wpName(), get_alarmDistance(), get_wpLat(), get_wpLong(), get_wpAltitude(), get_wpDate(), get_wpHeading(), get_wpDistance(), get_spacer1(), get_sunDate(), get_dayLength(), get_sunRiseSet()});
            waypointsForm.addCommand(get_backToStartCommand());
            waypointsForm.addCommand(get_delCommand());
            waypointsForm.addCommand(get_wpNewCommand());
            waypointsForm.addCommand(get_navToComand());
            waypointsForm.addCommand(get_wpCenterCommand());
            waypointsForm.addCommand(get_stopNavCommand());
            waypointsForm.addCommand(get_mapCommand());
            waypointsForm.addCommand(get_calcCommand());
            waypointsForm.addCommand(get_curPosCommand());
            waypointsForm.setCommandListener(this);
            waypointsForm.setItemStateListener(this);
        }
        return waypointsForm;
    }

    /**
     * Returns an initiliazed instance of selectTracksCommand component.
     * @return the initialized component instance
     */
    public Command get_selectTracksCommand() {
        if (selectTracksCommand == null) {
            selectTracksCommand = new Command("Select a track...", Command.OK, 2);
        }
        return selectTracksCommand;
    }

    /**
     * Returns an initiliazed instance of deleteTrackCommand component.
     * @return the initialized component instance
     */
    public Command get_deleteTrackCommand() {
        if (deleteTrackCommand == null) {
            deleteTrackCommand = new Command("Delete this track", Command.OK, 7);
        }
        return deleteTrackCommand;
    }

    /**
     * Returns an initiliazed instance of deleteConfirm component.
     * @return the initialized component instance
     */
    public Alert get_delConfirmAlert() {
        if (deleteConfirmAlert == null) {
            // Shared by the tracking form and the track list. fromTrackList decides which screen
            // the OK and Cancel handlers return to.
            deleteConfirmAlert = new Alert("Delete Confirmation", "Are you sure you want to delete this entry?", null, AlertType.CONFIRMATION);
            deleteConfirmAlert.addCommand(get_yesCommand());
            deleteConfirmAlert.addCommand(get_cancelCommand());
            deleteConfirmAlert.setCommandListener(this);
            deleteConfirmAlert.setTimeout(Alert.FOREVER);
        }
        return deleteConfirmAlert;
    }

    /**
     * Returns an initiliazed instance of yesCommand component.
     * @return the initialized component instance
     */
    public Command get_yesCommand() {
        if (yesCommand == null) {
            yesCommand = new Command("OK", Command.OK, 1);
        }
        return yesCommand;
    }

    /**
     * Returns an initiliazed instance of cancelCommand component.
     * @return the initialized component instance
     */
    public Command get_cancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        }
        return cancelCommand;
    }

    /**
     * Returns an initiliazed instance of trackList component.
     * @return the initialized component instance
     */
    public List get_trackList() {
        if (trackList == null) {
            // IMPLICIT list with OK as its select command, so choosing an entry opens that track
            // on the tracking form.
            trackList = new List("Select Track", Choice.IMPLICIT, new String[]{}, new Image[]{});
            trackList.addCommand(get_yesCommand());
            trackList.addCommand(get_cancelCommand());
            trackList.addCommand(get_deleteTrackCommand());
            trackList.setCommandListener(this);
            trackList.setSelectedFlags(new boolean[]{});
            trackList.setSelectCommand(get_yesCommand());
        }
        return trackList;
    }

    /**
     * Returns an initiliazed instance of wpGroup component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_wpGroup() {
        if (wpGroup == null) {
            // POPUP group of waypoint names in the order of Waypoint.waypoints. Its Select item
            // command goes to commandAction(Command, Item).
            wpGroup = new ChoiceGroup("Waypoints", Choice.POPUP, new String[]{}, new Image[]{});
            wpGroup.addCommand(get_selectCommand());
            wpGroup.setItemCommandListener(this);
            wpGroup.setSelectedFlags(new boolean[]{});
        }
        return wpGroup;
    }

    /**
     * Returns an initiliazed instance of wpName component.
     * @return the initialized component instance
     */
    public TextField get_wpName() {
        if (wpName == null) {
            wpName = new TextField("Name", null, 120, TextField.ANY);
            wpName.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return wpName;
    }

    /**
     * Returns an initialized instance of wpLat component.
     * @return the initialized component instance
     */
    public TextField get_wpLat() {
        if (wpLat == null) {
            wpLat = new TextField("Lat", null, 120, TextField.DECIMAL);
            wpLat.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return wpLat;
    }

    /**
     * Returns an initialized instance of wpLong component.
     * @return the initialized component instance
     */
    public TextField get_wpLong() {
        if (wpLong == null) {
            wpLong = new TextField("Long", null, 120, TextField.DECIMAL);
            wpLong.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return wpLong;
    }

    /**
     * Returns an initiliazed instance of wpDate component.
     * @return the initialized component instance
     */
    public DateField get_wpDate() {
        if (wpDateField == null) {
            wpDateField = new DateField("Date", DateField.DATE_TIME);
            wpDateField.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return wpDateField;
    }

    /**
     * Returns an initialized instance of wpAltitude component.
     * @return the initialized component instance
     */
    public TextField get_wpAltitude() {
        if (wpAltitude == null) {
            wpAltitude = new TextField("Altitude", null, 120, TextField.DECIMAL);
            wpAltitude.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return wpAltitude;
    }

    /**
     * Returns an initiliazed instance of wpNewCommand component.
     * @return the initialized component instance
     */
    public Command get_wpNewCommand() {
        if (newWaypointCommand == null) {
            newWaypointCommand = new Command("New Waypoint", Command.OK, 2);
        }
        return newWaypointCommand;
    }

    /**
     * Returns an initiliazed instance of restartGPSCommand component.
     * @return the initialized component instance
     */
    public Command get_restartGPSCommand() {
        if (restartGpsCommand == null) {
            restartGpsCommand = new Command("Restart GPS", Command.OK, 3);
        }
        return restartGpsCommand;
    }

    /**
     * Returns an initiliazed instance of resetAlert component.
     * @return the initialized component instance
     */
    public Alert get_resetAlert() {
        if (resetAlert == null) {
            // Confirmation before resetData(); it stays until the user answers.
            resetAlert = new Alert("Reset Confirmation", "This will reset the WMS list to its default and will ERASE ALL YOUR STORED TRACKS AND WAYPOINTS", null, AlertType.CONFIRMATION);
            resetAlert.addCommand(get_yesCommand());
            resetAlert.addCommand(get_cancelCommand());
            resetAlert.setCommandListener(this);
            resetAlert.setTimeout(Alert.FOREVER);
        }
        return resetAlert;
    }

    /**
     * Returns an initiliazed instance of navToComand component.
     * @return the initialized component instance
     */
    public Command get_navToComand() {
        if (navToCommand == null) {
            navToCommand = new Command("Navigate to", Command.OK, 1);
        }
        return navToCommand;
    }

    /**
     * Returns an initiliazed instance of wpCenterCommand component.
     * @return the initialized component instance
     */
    public Command get_wpCenterCommand() {
        if (wpCenterCommand == null) {
            wpCenterCommand = new Command("Center on map", Command.OK, 1);
        }
        return wpCenterCommand;
    }

    /**
     * Returns an initiliazed instance of selectCommand component.
     * @return the initialized component instance
     */
    public Command get_selectCommand() {
        if (selectCommand == null) {
            selectCommand = new Command("Select", Command.ITEM, 1);
        }
        return selectCommand;
    }

    /**
     * Returns an initiliazed instance of stopNavCommand component.
     * @return the initialized component instance
     */
    public Command get_stopNavCommand() {
        if (stopNavCommand == null) {
            stopNavCommand = new Command("Stop Navigate", Command.OK, 3);
        }
        return stopNavCommand;
    }

    /**
     * Returns an initiliazed instance of hideTrack component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_hideTrack() {
        if (hideTrackGroup == null) {
            hideTrackGroup = new ChoiceGroup("Hide Tracks", Choice.EXCLUSIVE, new String[]{"No", "Yes"}, new Image[]{null, null});
            hideTrackGroup.setSelectedFlags(new boolean[]{false, false});
        }
        return hideTrackGroup;
    }

    /**
     * Returns an initiliazed instance of hideWP component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_hideWP() {
        if (hideWpGroup == null) {
            hideWpGroup = new ChoiceGroup("Hide Waypoints/POIs", Choice.EXCLUSIVE, new String[]{"No", "Yes"}, new Image[]{null, null});
            hideWpGroup.setSelectedFlags(new boolean[]{false, false});
        }
        return hideWpGroup;
    }

    /**
     * Returns an initiliazed instance of stopGPSCommand component.
     * @return the initialized component instance
     */
    public Command get_stopGPSCommand() {
        if (stopGpsCommand == null) {
            stopGpsCommand = new Command("Stop GPS", Command.OK, 2);
        }
        return stopGpsCommand;
    }

    /**
     * Returns an initiliazed instance of exportTextField component.
     * @return the initialized component instance
     */
    public TextField get_exportTextField() {
        if (exportField == null) {
            exportField = new TextField("Export WP/Tracks to:", "E:/", 120, TextField.ANY);
        }
        return exportField;
    }

    /**
     * Returns an initiliazed instance of exportCommand component.
     * @return the initialized component instance
     */
    public Command get_exportCommand() {
        if (exportCommand == null) {
            exportCommand = new Command("Export WP/Tracks", Command.OK, 1);
        }
        return exportCommand;
    }

    /**
     * Returns an initiliazed instance of trackDateStart component.
     * @return the initialized component instance
     */
    public StringItem get_trackDTStart() {
        if (trackDateStart == null) {
            trackDateStart = new StringItem("Date/Time Start", "-");
            trackDateStart.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return trackDateStart;
    }

    /**
     * Returns an initiliazed instance of trackMoved component.
     * @return the initialized component instance
     */
    public StringItem get_trackMoved() {
        if (trackMoved == null) {
            trackMoved = new StringItem("Total / Moved / Still", "-");
            trackMoved.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return trackMoved;
    }

    /**
     * Returns an initiliazed instance of altProfile component.
     * @return the initialized component instance
     */
    public ImageItem get_altProfile() {
        if (altProfileItem == null) {
            altProfileItem = new ImageItem("Alt. Profile", null, Item.LAYOUT_NEWLINE_BEFORE, null);
        }
        return altProfileItem;
    }

    /**
     * Returns an initiliazed instance of importCommand component.
     * @return the initialized component instance
     */
    public Command get_importCommand() {
        if (importCommand == null) {
            importCommand = new Command("Import Waypoints", Command.OK, 1);
        }
        return importCommand;
    }

    /**
     * Returns an initiliazed instance of showCurTrack component.
     * @return the initialized component instance
     */
    public Command get_showCurTrack() {
        if (showActiveTrackCommand == null) {
            showActiveTrackCommand = new Command("Show active track", Command.OK, 3);
        }
        return showActiveTrackCommand;
    }

    /**
     * Returns an initiliazed instance of toggleCenterGPS component.
     * @return the initialized component instance
     */
    public Command get_toggleCenterGPS() {
        if (toggleCenterGpsCommand == null) {
            toggleCenterGpsCommand = new Command("Toggle Center GPS", Command.SCREEN, 20);
        }
        return toggleCenterGpsCommand;
    }

    /**
     * Returns an initialized instance of toggleDisplayNav component.
     * @return the initialized component instance
     */
    public Command get_toggleDisplayNav() {
        if (toggleNavDisplayCommand == null) {
            toggleNavDisplayCommand = new Command("Toggle Nav. Display", Command.SCREEN, 30);
        }
        return toggleNavDisplayCommand;
    }

    /**
     * Returns an initiliazed instance of resumeTrack component.
     * @return the initialized component instance
     */
    public Command get_resumeTrack() {
        if (resumeTrackCommand == null) {
            resumeTrackCommand = new Command("Resume track", Command.OK, 15);
        }
        return resumeTrackCommand;
    }

    /**
     * Returns an initiliazed instance of gpsRefreshSpeed component.
     * @return the initialized component instance
     */
    public Gauge get_gpsRefreshSpeed() {
        if (gpsRefreshGauge == null) {
            // Interactive gauge from 0 to 10, starting at 5. Its value is saved with the settings
            // from version 331 on.
            gpsRefreshGauge = new Gauge("GPS Refresh Speed", true, 10, 5);
        }
        return gpsRefreshGauge;
    }

    /**
     * Returns an initiliazed instance of gpsName component.
     * @return the initialized component instance
     */
    public TextField get_gpsName() {
        if (gpsName == null) {
            gpsName = new TextField("GPS Name (part of)", "GPS", 30, TextField.ANY);
        }
        return gpsName;
    }

    /**
     * Returns an initiliazed instance of sunDate component.
     * @return the initialized component instance
     */
    public DateField get_sunDate() {
        if (sunDateField == null) {
            // Date used for the sunrise and sunset texts; it starts at the current day.
            sunDateField = new DateField("Date for Sun Calculations", DateField.DATE);
            sunDateField.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            sunDateField.setDate(new Date());
        }
        return sunDateField;
    }

    /**
     * Returns an initiliazed instance of spacer1 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer1() {
        if (spacer1 == null) {
            spacer1 = new Spacer(1000, 1);
        }
        return spacer1;
    }

    /**
     * Returns an initiliazed instance of dayLength component.
     * @return the initialized component instance
     */
    public StringItem get_dayLength() {
        if (dayLength == null) {
            dayLength = new StringItem("Day length (twilight)", "-");
            dayLength.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return dayLength;
    }

    /**
     * Returns an initiliazed instance of sunRiseSet component.
     * @return the initialized component instance
     */
    public StringItem get_sunRiseSet() {
        if (sunRiseSet == null) {
            sunRiseSet = new StringItem("Sun rise/set", "- / -");
            sunRiseSet.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return sunRiseSet;
    }

    /**
     * Returns an initiliazed instance of wpHeading component.
     * @return the initialized component instance
     */
    public StringItem get_wpHeading() {
        if (wpHeading == null) {
            wpHeading = new StringItem("Heading", "-");
            wpHeading.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return wpHeading;
    }

    /**
     * Returns an initiliazed instance of wpDistance component.
     * @return the initialized component instance
     */
    public StringItem get_wpDistance() {
        if (wpDistance == null) {
            wpDistance = new StringItem("Distance", "-");
            wpDistance.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return wpDistance;
    }

    /**
     * Returns an initiliazed instance of calcCommand component.
     * @return the initialized component instance
     */
    public Command get_calcCommand() {
        if (calcCommand == null) {
            calcCommand = new Command("Calculate Sun/Dist", Command.OK, 20);
        }
        return calcCommand;
    }

    /**
     * Returns an initiliazed instance of alarmDistance component.
     * @return the initialized component instance
     */
    public TextField get_alarmDistance() {
        if (alarmDistance == null) {
            // NUMERIC field; saveSettings() parses its value and stores 0 when it is empty.
            alarmDistance = new TextField("Alarm Distance (m/feet)", null, 120, TextField.NUMERIC);
            alarmDistance.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
            alarmDistance.setInitialInputMode("");
        }
        return alarmDistance;
    }

    /**
     * Returns an initiliazed instance of poiCommand component.
     * @return the initialized component instance
     */
    public Command get_poiCommand() {
        if (poiCommand == null) {
            poiCommand = new Command("POI...", Command.OK, 3);
        }
        return poiCommand;
    }

    /**
     * Returns an initiliazed instance of poiList component.
     * @return the initialized component instance
     */
    public List get_poiList() {
        if (poiList == null) {
            // Selecting a POI opens its info form, and long labels are not wrapped.
            poiList = new List("Points of Interest", Choice.IMPLICIT, new String[]{}, new Image[]{});
            poiList.addCommand(get_selCSVPOI());
            poiList.addCommand(get_backToStartCommand());
            poiList.addCommand(get_toWP());
            poiList.addCommand(get_infoCommand());
            poiList.setCommandListener(this);
            poiList.setSelectedFlags(new boolean[]{});
            poiList.setSelectCommand(get_infoCommand());
            poiList.setFitPolicy(Choice.TEXT_WRAP_OFF);
        }
        return poiList;
    }

    /**
     * Returns an initiliazed instance of selCSVPOI component.
     * @return the initialized component instance
     */
    public Command get_selCSVPOI() {
        if (selectCsvCommand == null) {
            selectCsvCommand = new Command("Select CSV File...", Command.OK, 1);
        }
        return selectCsvCommand;
    }


    /**
     * Returns an initiliazed instance of curPosCommand component.
     * @return the initialized component instance
     */
    public Command get_curPosCommand() {
        if (placeAtCurPosCommand == null) {
            placeAtCurPosCommand = new Command("Place at cur. pos.", Command.OK, 15);
        }
        return placeAtCurPosCommand;
    }

    /**
     * Returns an initiliazed instance of toWP component.
     * @return the initialized component instance
     */
    public Command get_toWP() {
        if (toWaypointCommand == null) {
            toWaypointCommand = new Command("Copy to Waypoints", Command.OK, 5);
        }
        return toWaypointCommand;
    }

    /**
     * Returns an initiliazed instance of fileBrowser component.
     * @return the initialized component instance
     */
    public List get_fileBrowser() {
        if (fileBrowser == null) {
            // OK is both a menu command and the select command, so choosing an entry enters a
            // directory or loads a file.
            fileBrowser = new List("File Browser", Choice.IMPLICIT, new String[]{}, new Image[]{});
            fileBrowser.addCommand(get_cancelCommand());
            fileBrowser.addCommand(get_yesCommand());
            fileBrowser.setCommandListener(this);
            fileBrowser.setSelectedFlags(new boolean[]{});
            fileBrowser.setSelectCommand(get_yesCommand());
        }
        return fileBrowser;
    }

    /**
     * Returns an initialized instance of waitScreen component.
     * @return the initialized component instance
     */
    public WaitScreen get_waitScreen() {
        if (waitScreen == null) {
            waitScreen = new WaitScreen(getDisplay());
            waitScreen.setCommandListener(this);
            waitScreen.setTitle("Please wait...");
        }
        return waitScreen;
    }

    /**
     * Returns an initiliazed instance of distInfoAlert component.
     * @return the initialized component instance
     */
    public Alert get_distInfo() {
        if (distInfoAlert == null) {
            distInfoAlert = new Alert("Info", "", null, AlertType.ALARM);
            distInfoAlert.setTimeout(Alert.FOREVER);
        }
        return distInfoAlert;
    }

    /**
     * Returns an initiliazed instance of poiForm component.
     * @return the initialized component instance
     */
    public Form get_POIForm() {
        if (poiForm == null) {
            poiForm = new Form("POI Info", new Item[]{get_poiLat(), get_poiLong(), get_poiDesc()});
            poiForm.addCommand(get_backToStartCommand());
            poiForm.setCommandListener(this);
        }
        return poiForm;
    }

    /**
     * Returns an initiliazed instance of poiLat component.
     * @return the initialized component instance
     */
    public StringItem get_poiLat() {
        if (poiLat == null) {
            poiLat = new StringItem("Lat: ", "-");
        }
        return poiLat;
    }

    /**
     * Returns an initiliazed instance of poiLong component.
     * @return the initialized component instance
     */
    public StringItem get_poiLong() {
        if (poiLong == null) {
            poiLong = new StringItem("Long:", "-");
        }
        return poiLong;
    }

    /**
     * Returns an initiliazed instance of poiDesc component.
     * @return the initialized component instance
     */
    public StringItem get_poiDesc() {
        if (poiDesc == null) {
            poiDesc = new StringItem("Description:", "-");
            poiDesc.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return poiDesc;
    }

    /**
     * Returns an initiliazed instance of gpsQual component.
     * @return the initialized component instance
     */
    public StringItem get_gpsQual() {
        if (gpsQual == null) {
            gpsQual = new StringItem("Status:", "-");
        }
        return gpsQual;
    }

    /**
     * Returns an initiliazed instance of gpsLat component.
     * @return the initialized component instance
     */
    public StringItem get_gpsLat() {
        if (gpsLat == null) {
            gpsLat = new StringItem("Lat: ", "-");
            gpsLat.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return gpsLat;
    }

    /**
     * Returns an initiliazed instance of gpsLong component.
     * @return the initialized component instance
     */
    public StringItem get_gpsLong() {
        if (gpsLong == null) {
            gpsLong = new StringItem("Long:", "-");
        }
        return gpsLong;
    }

    /**
     * Returns an initiliazed instance of gpsAlt component.
     * @return the initialized component instance
     */
    public StringItem get_gpsAlt() {
        if (gpsAlt == null) {
            gpsAlt = new StringItem("Altitude: ", "-");
            gpsAlt.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return gpsAlt;
    }

    /**
     * Returns an initiliazed instance of gpsVel component.
     * @return the initialized component instance
     */
    public StringItem get_gpsVel() {
        if (gpsVel == null) {
            gpsVel = new StringItem("Velocity: ", "-");
        }
        return gpsVel;
    }

    /**
     * Returns an initiliazed instance of gpsHeading component.
     * @return the initialized component instance
     */
    public StringItem get_gpsHeading() {
        if (gpsHeading == null) {
            gpsHeading = new StringItem("Heading:", "-");
        }
        return gpsHeading;
    }

    /**
     * Returns an initiliazed instance of gpsDT component.
     * @return the initialized component instance
     */
    public StringItem get_gpsDT() {
        if (gpsDT == null) {
            gpsDT = new StringItem("Date/Time:", "-");
            gpsDT.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return gpsDT;
    }

    /**
     * Returns an initiliazed instance of gpsAcc component.
     * @return the initialized component instance
     */
    public StringItem get_gpsAcc() {
        if (gpsAcc == null) {
            gpsAcc = new StringItem("Accuracy: ", "-");
            gpsAcc.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        }
        return gpsAcc;
    }

    /**
     * Returns an initiliazed instance of gpsSats component.
     * @return the initialized component instance
     */
    public StringItem get_gpsSats() {
        if (gpsSats == null) {
            gpsSats = new StringItem("#Satellites:", "-");
        }
        return gpsSats;
    }

    /**
     * Called when MIDlet is started.
     */
    public void startApp() {
        if (!started) {
            started = true;
            initialize();
        }
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
        // Form edits are copied into the server entry first so saveSettings() writes them; a
        // center or span that is no number keeps its last value, and the rest is still saved.
        try {
            saveServerFields();
        } catch (final NumberFormatException e) {
        }
        saveSettings();
        getDisplay().setCurrent(null);
    }

    /**
     * Looks up the entry for the selected choice only when the cache is empty. Callers that change
     * the list or the selection clear the cache first.
     */
    private WmsParams currentServer() {
        if (currentServerEntry == null) {
            currentServerEntry = (WmsParams) serverEntries.elementAt(get_activeServer().getSelectedIndex());
        }
        return currentServerEntry;
    }

    /**
     * Called when flow of events has reached item.
     * @param item the item that has this listener set
     */
    public void itemStateChanged(final Item item) {
        // Renames the selected choice item as the name is typed. The entry itself changes only
        // when saveServerFields() runs.
        if (item == get_name()) {
            final String nm = get_name().getString();

            get_activeServer().set(get_activeServer().getSelectedIndex(), nm, null);
        } else if (item == get_fullscreenGroup()) {
            applyFullScreen();
        } else if (item == get_activeServer()) {
            // The order matters. The edits are saved into the old entry while currentServerEntry
            // still points to it, and only then is the new selection cached, given to the map and
            // shown.
            saveServerFields();
            currentServerEntry = (WmsParams) serverEntries.elementAt(get_activeServer().getSelectedIndex());
            mapCanvas.server = currentServer();
            showServerFields();
        } else if (item == get_cacheSize()) {
            // Any change of the cache size gauge empties the tile cache.
            mapCanvas.tileCache.clear();
        } else if (item == get_trackName()) {
            // Name edits go to whichever track the form is showing.
            if (displayedTrack != null) {
                displayedTrack.name = get_trackName().getString();
            } else {
                activeTrack.name = get_trackName().getString();
            }
        } else if (item == get_wpName()) {
            // The name is applied only when the group's selected item is the current waypoint;
            // that choice item is then renamed too.
            if (Waypoint.waypoints.elementAt(get_wpGroup().getSelectedIndex()) == currentWaypoint) {
                currentWaypoint.name = get_wpName().getString();
                get_wpGroup().set(get_wpGroup().getSelectedIndex(), currentWaypoint.name, null);
            }
        } else if (item == get_wpLat()) {
            // A field cleared to be retyped is no number yet: the waypoint keeps its last value.
            try {
                currentWaypoint.setLatitude(Float.parseFloat(get_wpLat().getString()));
            } catch (final NumberFormatException e) {
            }
        } else if (item == get_wpLong()) {
            try {
                currentWaypoint.setLongitude(Float.parseFloat(get_wpLong().getString()));
            } catch (final NumberFormatException e) {
            }
        } else if (item == get_wpAltitude()) {
            try {
                float alt = Float.parseFloat(get_wpAltitude().getString());

                // With imperial units chosen, the typed feet are turned into meters: 328.084 feet
                // stores 100.
                if (instance.get_metricChoice().getSelectedIndex() == 1) {
                    alt /= 3.28084;
                }
                currentWaypoint.altitude = alt;
            } catch (final NumberFormatException e) {
            }
        } else if (item == get_sunDate()) {
        } else if (item == get_wpGroup()) {
            refreshWaypoints(true);
        } else if (item == get_gpsGroup()) {
            // Switching GPS on creates a source when none exists and starts it on a new thread.
            if (startGps() > 0) {
                new Thread(gpsSource).start();
            }
        }
    }

    /**
     * The current position. Derived from the map-center and especially the GPS.
     * @return <code>LatLong</code> object that holds the position
     */
    public LatLong getCurPos() {
        // The GPS position is used only while the source runs, reports its reception as a positive
        // number and GPS centering is on. Reception "0" falls back to the map center, and with no
        // map server the result is 0,0.
        if (gpsSource != null && gpsSource.running && gpsSource.reception != null && Integer.parseInt(gpsSource.reception) > 0 && centerGps) {
            return new LatLong(gpsSource.latitude, gpsSource.longitude);
        } else if (mapCanvas.server != null) {
            return new LatLong(mapCanvas.server.centerLat, mapCanvas.server.centerLon);
        } else {
            return new LatLong(0, 0);
        }
    }

    /**
     * Shorthand that keeps the group's current selection instead of moving it to the last
     * waypoint.
     */
    private void refreshWaypoints(final boolean reload) {
        refreshWaypoints(reload, false);
    }

    /**
     * With reload, rebuilds the group from Waypoint.waypoints and keeps the old selected index, or
     * picks the last waypoint when select is set; it then fills the fields from that waypoint.
     * Without reload, only the computed heading, distance and sun values below are refreshed.
     */
    private void refreshWaypoints(final boolean reload, final boolean select) {
        if (reload) {
            // Read before deleteAll() clears the selection; -1 means the group was empty.
            int index = get_wpGroup().getSelectedIndex();
            final ChoiceGroup g = get_wpGroup();

            g.deleteAll();
            for (int i = 0; i < Waypoint.waypoints.size(); i++) {
                g.append(((Waypoint) Waypoint.waypoints.elementAt(i)).name, null);
            }
            if (select) {
                index = Waypoint.waypoints.size() - 1;
            }
            // With no selection, currentWaypoint stays as it was, and its values fill the fields.
            if (index != -1) {
                get_wpGroup().setSelectedIndex(index, true);
                currentWaypoint = (Waypoint) Waypoint.waypoints.elementAt(index);
            }

            get_wpName().setString(currentWaypoint.name);
            get_wpLat().setString(MathUtil.format(currentWaypoint.getLatitude(), 5) + "");
            get_wpLong().setString(MathUtil.format(currentWaypoint.getLongitude(), 5) + "");
            // The altitude is shown in feet or meters according to the unit choice, with one
            // decimal.
            get_wpAltitude().setString(MathUtil.format(m2Feet(currentWaypoint.altitude), 1) + "");
            get_wpDate().setDate(new Date(currentWaypoint.time));
        }
        // Heading and distance run from getCurPos() to the waypoint, so they follow the GPS fix
        // when centering is on and the map center otherwise.
        get_wpHeading().setText(
                MathUtil.format(
                LatLong.bearing(getCurPos(),
                new LatLong(currentWaypoint.getLatitude(), currentWaypoint.getLongitude())), 1) + "");

        get_wpDistance().setText(
                MathUtil.format(
                m2Mile(LatLong.distance(
                getCurPos(), new LatLong(currentWaypoint.getLatitude(), currentWaypoint.getLongitude()))), 3) + "");

        // The sun texts use the day set in the sun date field, at the waypoint's position.
        final Calendar c = Calendar.getInstance();

        c.setTime(get_sunDate().getDate());
        get_dayLength().setText(SunCalc.getSunriseText(c, currentWaypoint));
        get_sunRiseSet().setText(SunCalc.getSunriseSunsetText(c, currentWaypoint));
    }

    /**
     * Returns null until the first "Select CSV File" command creates the loader.
     */
    public static FileBrowser getPoiLoader(WMSBrowserMidlet app) {
        return app.poiLoader;
    }
}
