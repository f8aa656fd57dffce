package unnamed;

/**
 * Parameters for request building for a WMS map service.
 *
 * - centerLon, centerLat: center of map
 * - lonSpan, latSpan: longitude/latitude extent of the map
 * - layerName: name of this map setting
 * - baseUrl: GET WM Service base URL and any additional parameters
 * - srs: projection keyword/parameter for 'SRS' key in request URL
 */
public final class WmsParams {
    public static String[] presetUrls = {
            "http://onearth.jpl.nasa.gov/wms.cgi?layers=global_mosaic",
            "jar:/world500.png&xmin=-180&xmax=180&ymin=-90&ymax=90",
            "http://terraserver.microsoft.com/ogcmap.ashx?layers=DRG",
            "http://www2.demis.nl/wms/wms.asp?wms=WorldMap&layers=Bathymetry,Countries," +
            "Topography,Hillshading,Builtup%20areas,Coastlines,Waterbodies," +
            "Inundated,Rivers,Streams,Railroads,Highways,Roads,Trails," +
            "Borders,Cities,Settlements,Spot%20elevations,Airports,Ocean%20features"
    };
    public String layerName = "Demo";
    public String baseUrl;
    public String srs = "EPSG:4326";
    /**
     * The defaults give a bounding box from -90.65,39.5 to -89.35,40.5.
     */
    public double centerLon = -90;
    public double centerLat = 40;
    public double lonSpan = 1.3;
    public double latSpan = 1;

    public WmsParams() {
        // no op
    }

    public WmsParams(WmsParams other) {
        this.centerLon = other.centerLon;
        this.centerLat = other.centerLat;
        this.lonSpan = other.lonSpan;
        this.latSpan = other.latSpan;
        // baseUrl must be set on the source, or copying it throws a NullPointerException.
        this.layerName = new String(other.layerName);
        this.baseUrl = new String(other.baseUrl);
        this.srs = new String(other.srs);
    }

    /**
     * @return string with bounding box URL parameter
     */
    private String bboxParam() {
        // The box is minLon,minLat,maxLon,maxLat centered on the center; lonSpan 1.3 around -90
        // gives -90.65 to -89.35.
        String s = "&bbox="
                + (centerLon - lonSpan / 2.0d)
                + ","
                + (centerLat - latSpan / 2.0d)
                + ","
                + (centerLon + lonSpan / 2.0d)
                + ","
                + (centerLat + latSpan / 2.0d);
        return s;
    }

    /**
     * @return string with base URL with parameters for GetMap request
     */
    public final String buildUrl() {
        // baseUrl must already hold a '?' and its layers, since every parameter here is appended
        // with '&'.
        String s = baseUrl + "&service=wms&version=1.1.1&request=GetMap&styles=&format=image/png";
        // An empty or null srs leaves out the SRS key entirely.
        if (srs != null && srs.length() > 0) {
            s += "&srs=" + srs;
        }
        s += bboxParam();
        return s;
    }
}
