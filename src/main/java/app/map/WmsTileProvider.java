/*
 * Builds WMS GetMap request URLs for map tiles. Each tile's x, y and zoom in the Mercator tile
 * grid become a longitude/latitude bounding box. The box is formatted into a template built once
 * from the base URL. The template asks for 256-pixel PNG images in EPSG:4326, and only the four
 * bbox values change from tile to tile.
 */
package app.map;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.milalia.eptt.jcommon.Debugger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class WmsTileProvider extends UrlTileProvider {
    private final String urlTemplate;

    private WmsTileProvider(String baseUrl, int tileWidth, int tileHeight) {
        super(tileWidth, tileHeight);
        
        // A base URL with a query joins with "&" and adds no layers parameter; otherwise "?"
        // starts the query and layers=Imagery is added.
        if (baseUrl.contains("?")) {
	        // The base URL already carries query parameters.
	        this.urlTemplate = baseUrl
	                + "&service=WMS&version=1.1.1&request=GetMap&styles=&bbox=%f,%f,%f,%f"
	                + "&width=256&height=256&srs=EPSG:4326&format=image/png";
	        Debugger.i("CWTP", "use enhanced formart string with baseUrl: " + urlTemplate);
        } else {
        	this.urlTemplate = baseUrl
	                + "?service=WMS&version=1.1.1&request=GetMap&styles=&bbox=%f,%f,%f,%f"
	                + "&width=256&height=256&srs=EPSG:4326&format=image/png"
	                + "&layers=Imagery";
        	Debugger.i("CWTP", "use standard formart string with baseUrl: " + urlTemplate);
        }
    }

    public static WmsTileProvider create(String baseUrl) {
        return new WmsTileProvider(baseUrl, 256, 256);
    }
    
    // Latitude (bounding box - y-direction)
    private double yToLatitude(double y) {
        // Inverse Mercator: a projected y is scaled to radians, and the result is converted from
        // radians to degrees.
        return (Math.atan(Math.exp(y / 2.003750834789244E07 * 180.0 * Math.PI / 180.0))
                * 2.0 - Math.PI / 2.0) * 57.29577951308232;
    }
    
    // Longitude (bounding box - x-direction)
    private double xToLongitude(double x) {
        return x / 2.003750834789244E07 * 180.0;
    }
    
    private double[] computeTileBounds(int x, int y, int zoom) {
        // The tile span halves with each zoom level: at zoom 0 one tile covers the whole projected
        // range.
        final double tileSize = 4.007501669578488E07 / Math.pow(2.0, zoom);
        
        // [ minX, maxX, minY, maxY ]
        double[] bbox = new double[4]; 
        bbox[0] = xToLongitude(x * tileSize - 2.003750834789244E07);
        // Tile rows count down from the top, so row y's bottom edge is at y + 1. Example: zoom 0,
        // x 0, y 0 gives longitude -180 to 180 and latitude about -85.05 to 85.05.
        bbox[2] = yToLatitude(2.003750834789244E07 - (y + 1) * tileSize);
        bbox[1] = xToLongitude((x + 1) * tileSize - 2.003750834789244E07);
        bbox[3] = yToLatitude(2.003750834789244E07 - y * tileSize);

        return bbox;
    }

    @Override
    public synchronized URL getTileUrl(int x, int y, int zoom) {
    	final double[] bbox = computeTileBounds(x, y, zoom);
    	// Arguments are reordered to minX, minY, maxX, maxY to match the bbox order. Locale.US
    	// keeps the decimal separator a point.
    	final String urlStr = String.format(Locale.US, urlTemplate, bbox[0], bbox[2], bbox[1], bbox[3]);

        Debugger.s("CWTP", "getTileUrl: " + urlStr);        
        try {
            return new URL(urlStr);
        } catch (MalformedURLException e) {
            // Wrapped as an unchecked error, since getTileUrl cannot declare the checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
