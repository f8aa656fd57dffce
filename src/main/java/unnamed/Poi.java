/*
 * Loads points of interest from a comma-separated source into the static pois vector and copies
 * their labels into the midlet's POI list, so a list index is also an index into pois. Each line
 * must hold lon,lat,label,category. Reading stops at the end of input or at the first line that
 * fails, and entries added before that point stay.
 */
package unnamed;

import eu.v7f.wmsbrowser.LatLong;
import eu.v7f.wmsbrowser.WMSBrowserMidlet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.List;

/**
 * Point of interest or POI.
 */
public final class Poi extends LatLong
{
    public String label;
    public String category;

    public static Vector pois = new Vector(); // of Poi
    /**
     * Instance used only to reach the class for getResourceAsStream.
     */
    private static Poi loader = new Poi();

    
    public static void loadPois(String where)
    {
        InputStream in = null;
        Connection fconn = null;
        DataInputStream dataIn = null;
        
        try
        {
            // A name without '/' is treated as a resource bundled with the application; anything
            // else is opened as a file URL, read-only.
            if (where.indexOf('/') == -1)
            {
                // built-in resource
                in = loader.getClass().getResourceAsStream(where);
            }
            else
            {
                // file
                fconn = Connector.open(where, Connector.READ);
                in = ((FileConnection)fconn).openInputStream(); 
            }
            
            if (in != null)
            {
                dataIn = new DataInputStream(in);
                // The loop ends only through an exception. An EOFException counts as the normal
                // end; any other exception, such as a line with fewer than four fields or a bad
                // number, shows an error.
                while (true)
                {
                    String line = MathUtil.readLine(dataIn);
                    String[] sl = MathUtil.split(line, ",");

                    Poi poi = new Poi();

                    // The first column goes to longitude and the second to latitude; each line
                    // is lon,lat,label,category.
                    poi.setLongitude(Double.parseDouble(sl[0]));
                    poi.setLatitude(Double.parseDouble(sl[1]));
                    poi.label = sl[2];
                    poi.category = sl[3];

                    // pois is not cleared first, so calling loadPois again appends to the existing
                    // entries.
                    pois.addElement(poi);
                }
            }
        }
        catch (EOFException eof)
        {
            // finished
        }
        catch (Exception e)
        {
            WMSBrowserMidlet.instance.showError("Error: " + e);
        }
        finally
        {
            try
            {
                if (dataIn != null)
                {
                    dataIn.close();
                    in.close();
                    fconn.close();
                }
            }
            catch (Exception e) 
            {
                // ignore
            }
        }


        // fill list
        List poiList = WMSBrowserMidlet.instance.get_poiList();
        poiList.deleteAll();
        for (int i = 0; i < pois.size(); i++)
        {
            Poi poi = (Poi)pois.elementAt(i);
            poiList.append(poi.label, null);
        }
    }
}
