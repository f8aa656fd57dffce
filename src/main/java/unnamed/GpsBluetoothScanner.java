/*
 * Finds a GPS receiver over Bluetooth and turns its NMEA stream into position, speed, course,
 * altitude and date values on the GpsSource base and into text on the midlet's form. acquireFix
 * starts a device inquiry and sleeps in one-second steps until inquiryCompleted sets inquiryDone;
 * meanwhile the Bluetooth stack calls deviceDiscovered, which fills the two parallel vectors. It
 * then picks one device and runs a service search, which servicesDiscovered and
 * serviceSearchCompleted answer through gpsUrl and serviceSearchDone. Finally it opens gpsUrl and
 * parses RMC, VTG and GGA sentences until the stream ends or the midlet asks to stop.
 */
package unnamed;

import eu.v7f.wmsbrowser.WMSBrowserMidlet;

import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * GPS source that reads NMEA sentences from a Bluetooth device.
 */
public final class GpsBluetoothScanner extends GpsSource implements DiscoveryListener
{
    /**
     * Remote devices found by the current inquiry. deviceClasses holds each device's class at the
     * same index, and acquireFix relies on that pairing when it turns a class match into a device.
     */
    public Vector devices = new Vector();
    public Vector deviceClasses = new Vector();
    /**
     * Set by servicesDiscovered; stays null unless a serial port service was found, and then
     * acquireFix skips the read loop.
     */
    public String gpsUrl = null;

    /**
     * No Bluetooth work happens here; discovery starts only when acquireFix is called.
     */
    public GpsBluetoothScanner(WMSBrowserMidlet inst)
    {
        super(inst);
    }

    // Search for Bluetooth devices, pick one as GPS receiver and
    // read NMEA sentences from its serial port service until the
    // stream ends or reading is stopped.
    //
    public final boolean acquireFix()
    {
        try
        {
            super.midlet.get_gpsQual().setText("Start BT search");
            
            DiscoveryAgent agent;
            
            // Both vectors are cleared together so that indexes from an earlier scan cannot be
            // mixed with this one; deviceDiscovered refills them in step.
            devices.removeAllElements();
            deviceClasses.removeAllElements();

            LocalDevice local = LocalDevice.getLocalDevice();
            agent = local.getDiscoveryAgent();
            super.midlet.appendInfo("start Inq");
            
            // GIAC asks for all generally discoverable devices. startInquiry returns at once and
            // results arrive through this object's DiscoveryListener callbacks, so the loop below
            // waits on the flag that inquiryCompleted sets.
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            while (!super.inquiryDone)
            {
                Thread.sleep(1000L);
            }

            // An empty result throws into the catch below, which reports the message instead of
            // returning.
            if (devices.size() == 0)
            {
                throw new Exception("no BT devices found");
            }

            // -1 means no device has been chosen. Neither loop below breaks on a match, so when
            // several devices match, the last index wins, not the first.
            int use = -1;

            // prefer a device of major class 0x1F00 (uncategorized)
            for (int i = 0; i < deviceClasses.size(); i++)
            {
                DeviceClass dc = (DeviceClass)deviceClasses.elementAt(i);
                if (dc.getMajorDeviceClass() == 0x1F00)
                {
                    use = i;
                }
            }
            
            if (use == -1)
            {
                // otherwise pick a device whose name contains the configured GPS name
                for (int i = 0; i < devices.size(); i++)
                {
                    RemoteDevice dev = (RemoteDevice)devices.elementAt(i);
                    // Matching is a case-insensitive substring test: a configured name "gps"
                    // matches a device named "My GPS 10".
                    String devName = dev.getFriendlyName(false).toLowerCase();

                    int ib = devName.indexOf(super.midlet.get_gpsName().getString().toLowerCase());
                    if (ib >= 0)
                    {
                        use = i;
                        super.midlet.appendInfo("Found: " + devName);
                    }
                }
            }
            else
            {
                super.midlet.appendInfo(((RemoteDevice)devices.elementAt(use)).getFriendlyName(false));
            }

            // When no device was chosen, no service search runs and gpsUrl is left as it was.
            if (use != -1)
            {
                // search the serial port service of the device at "use"
                RemoteDevice dev = (RemoteDevice)devices.elementAt(use);
                
                UUID[] uuids = new UUID[1];
                // The short UUID 0x1101 is the Bluetooth Serial Port profile. The search is
                // limited to that service, and the null attribute set asks for no extra
                // attributes.
                uuids[0] = new UUID("1101", true);
                // Like the inquiry, the search runs asynchronously; the loop waits until
                // serviceSearchCompleted sets serviceSearchDone.
                agent.searchServices(null, uuids, dev, this);
                while (!super.serviceSearchDone)
                {
                    Thread.sleep(1000L);
                }
            }
        }
        catch (Exception e)
        {
            // Every discovery failure lands here, including the no-device case. It is reported but
            // does not return, so the code below still runs.
            super.midlet.appendInfo("Exc: " + e.getMessage());
            super.midlet.get_gpsQual().setText("BT failed: " + e.getMessage());
        }

        // Reading is attempted only when a serial port URL has been recorded; otherwise control
        // goes straight to the "No BT" status and false.
        if (gpsUrl != null)
        {
            try
            {
                // connect to gps, get loop
                super.midlet.get_info().setString("start io");
                super.midlet.get_gpsQual().setText("Connecting to GPS");
                
                Connection conn = null;
                InputStream ins = null;
                
                try
                {
                    StreamConnection streamConn = (StreamConnection) Connector.open(gpsUrl);
                    conn = streamConn;
                    ins = streamConn.openInputStream();
                    super.midlet.get_gpsQual().setText("Connected to GPS");
                    int c = -1;
                    
                    // A read of 0 or -1 ends the loop, so both a zero byte and the end of the
                    // stream stop reading. Bytes outside a sentence, such as the line feed after
                    // each carriage return, are skipped until the next '$'.
                    while ((c = ins.read()) > 0)
                    {
                        // stopGpsRequested is the stop request: it is cleared and reading ends,
                        // which then closes the stream.
                        if (super.midlet.stopGpsRequested)
                        {
                            super.midlet.stopGpsRequested = false;
                            break;
                        }

                        if (c == '$') // nmea record start
                        {
                            // The sentence is collected from '$' up to, but not including, the
                            // carriage return, so each field can be split on commas.
                            StringBuffer rec = new StringBuffer(1000);
                            rec.append((char) c);

                            while ((c = ins.read()) > 0)
                            {
                                if (c == '\r')
                                {
                                    break;
                                }
                                else
                                {
                                    rec.append((char) c);
                                }
                            }

                            // -1 inside a sentence drops the partial sentence and stops reading
                            // altogether.
                            if (c < 0)
                            {
                                break; // eof
                            }

                            try
                            {
                                super.lastSentence = new String(rec.toString()); // copy
                                // Fields are numbered from the sentence tag: sl[0] is "$GPRMC" or
                                // the like, and sl[1] is the first data field.
                                String sl[] = MathUtil.split(super.lastSentence, ",");

                                super.midlet.get_info().setString(super.lastSentence);

                                // Characters 3 to 5 are the sentence type after '$' and the
                                // two-letter talker ID, e.g. "RMC" in "$GPRMC". Any other type is
                                // shown in the info field but otherwise ignored.
                                if ((super.lastSentence.charAt(3) == 'R') && 
                                        (super.lastSentence.charAt(4) == 'M') && 
                                        (super.lastSentence.charAt(5) == 'C')) 
                                {
                                    // RMC: course and date
                                    super.midlet.get_gpsHeading().setText("" + sl[8]);
                                    // The date comes first: an empty course field, common when
                                    // not moving, throws NumberFormatException.
                                    super.date = sl[9];
                                    // sl[8] is course over ground in degrees. heading keeps its
                                    // previous value when the field cannot be parsed, while the
                                    // date has already been stored for the GGA display.
                                    super.heading = Double.parseDouble(sl[8]);
                                } 
                                else if ((super.lastSentence.charAt(3) == 'V') && (super.lastSentence.charAt(4) == 'T') && (super.lastSentence.charAt(5) == 'G')) 
                                {
                                    // VTG: ground speed
                                    super.speed = Double.parseDouble(sl[7]);
                                    // In VTG, sl[7] is the speed field that precedes the "K" unit.
                                    // speed keeps the value as sent; only the displayed copy s
                                    // passes through metersToMiles when the second unit choice
                                    // (index 1) is selected.
                                    double s = super.speed;
                                    
                                    if (super.midlet.get_metricChoice().getSelectedIndex() == 1)
                                    {
                                        s = MathUtil.metersToMiles(s);
                                    }
                                    
                                    super.midlet.get_gpsVel().setText(s + "");
                                }
                                else if (super.lastSentence.charAt(3) == 'G' && super.lastSentence.charAt(4) == 'G' && super.lastSentence.charAt(5) == 'A') 
                                {
                                    // GGA: fix quality, time, satellites, accuracy, altitude and position
                                    super.reception = sl[6];
                                    // The parsed value is discarded. The call only makes an empty
                                    // or non-numeric fix-quality field throw, which skips the rest
                                    // of this sentence, including the position update and tick();
                                    // reception has already been set by then.
                                    Integer.parseInt(super.reception);

                                    // Shows the date from the latest RMC and the hhmmss time from
                                    // this GGA, e.g. "230394/123519".
                                    super.midlet.get_gpsDT().setText(super.date + "/" + sl[1]);
                                    super.midlet.get_gpsSats().setText(sl[7]);
                                    super.midlet.get_gpsAcc().setText(sl[8]);

                                    // altitude
                                    super.altitude = Double.parseDouble(sl[9]);
                                    // altitude is stored as sent; only the shown value is
                                    // converted with metersToFeet when index 1 is selected.
                                    double al = super.altitude;
                                    
                                    if (super.midlet.get_metricChoice().getSelectedIndex() == 1)
                                    {
                                        al = MathUtil.metersToFeet(al);
                                    }
                                    
                                    super.midlet.get_gpsAlt().setText(al + "");

                                    // lat
                                    super.latitude = Double.parseDouble(sl[2]);
                                    // NMEA latitude is ddmm.mmmm, so 4807.038 means 48 degrees
                                    // 7.038 minutes, about 48.1173 degrees after nmeaToDegrees.
                                    super.latitude = GpsSource.nmeaToDegrees(super.latitude);
                                    // An empty hemisphere field makes charAt(0) throw. The catch
                                    // below reports it, and longitude and tick() are not reached
                                    // for this sentence.
                                    if (sl[3].charAt(0) == 'S')
                                    {
                                        super.latitude = -super.latitude;
                                    }
                                    // Shown as degrees and minutes split after two digits, so
                                    // "4807.038" with "N" gives "48d07.038'N ".
                                    super.midlet.get_gpsLat().setText(sl[2].substring(0, 2) + "d" + sl[2].substring(2) + "'" + sl[3] + " ");

                                    // lon
                                    super.longitude = Double.parseDouble(sl[4]);
                                    super.longitude = GpsSource.nmeaToDegrees(super.longitude);
                                    if (sl[5].charAt(0) == 'W')
                                    {
                                        super.longitude = -super.longitude;
                                    }
                                    // Longitude has three degree digits, so "01131.000" with "E"
                                    // is shown as "011d31.000'E".
                                    super.midlet.get_gpsLong().setText(sl[4].substring(0, 3) + "d" + sl[4].substring(3) + "'" + sl[5] + "");

                                    // tick() is reached only after every GGA field above parsed,
                                    // so all values set in this branch come from the same sentence
                                    // when it runs.
                                    tick();
                                }
                            }
                            catch(Exception e)
                            {
                                // A malformed sentence is logged by its exception class and
                                // skipped; the outer loop goes on with the next bytes.
                                super.midlet.appendInfo("read: " + e.getClass().getName());
                            }
                        }
                    }
                }
                finally
                {
                    // Runs on a stop request, at end of stream and on I/O errors alike, closing
                    // the input stream before its connection.
                    if (ins != null)
                    {
                        ins.close();
                    }

                    if (conn != null)
                    {
                        conn.close();
                    }
                }
            }
            catch(Exception e)
            {
                // A failure to open or read the connection ends reading. The two-second pause
                // delays the "No BT" status set below.
                super.midlet.appendInfo("ioloop: " + e.getClass().getName());
                super.midlet.get_gpsQual().setText("BT failed: " + e.getClass().getName());

                try
                {
                    Thread.sleep(2000L);
                }
                catch(InterruptedException ie)
                {
                    // ignore
                }
            }
        }
        
        super.midlet.appendInfo(" Done io");
        super.midlet.get_gpsQual().setText("No BT");

        // Every path returns false, including a normal end of the stream.
        return false; // no bt
    }

    /**
     * The Bluetooth stack calls this for each device found during the inquiry. The device and its
     * class are appended at the same index, and the address and major/minor class are logged and
     * shown.
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
    {
        String str = "D: "  + remoteDevice.getBluetoothAddress() 
        + " C: " + deviceClass.getMajorDeviceClass() + "/" + deviceClass.getMinorDeviceClass();
        super.midlet.appendInfo(str);

        devices.addElement(remoteDevice);
        deviceClasses.addElement(deviceClass);

        super.midlet.get_gpsQual().setText(str);
    }

    public final void serviceSearchCompleted(int transID, int respCode)
    {
        super.midlet.appendInfo("SearchCompleted: i" + transID + " i0: " + respCode);
        // Setting the flag lets the wait loop in acquireFix continue, whether the search
        // succeeded, found nothing or failed; respCode is only logged.
        super.serviceSearchDone = true;
    }

    /**
     * Remember the connection URL of the last service found.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecords)
    {
        super.midlet.appendInfo("ServicesDiscovered: " + transID);
        // Each record overwrites gpsUrl, so with several records, or several calls, the last URL
        // wins. The URL asks for no authentication or encryption, and false means this side need
        // not be master.
        for (int i = 0; i < serviceRecords.length; i++)
        {
            String url = serviceRecords[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            super.midlet.appendInfo(url);

            gpsUrl = url;
        }
    }

    public final void inquiryCompleted(int discType)
    {
        super.midlet.appendInfo("InqCompleted: " + discType);
        super.midlet.get_gpsQual().setText("Inquiry done");
        // Must be set even when the inquiry fails or is cancelled, or acquireFix polls forever.
        super.inquiryDone = true;
    }
}
