package com.norlabex.sgsweather;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves map tiles bundled under assets/map for zoom levels 9 to 12 only.
 */
public class OfflineTileProvider implements TileProvider {
    /** Height and width of the tile in pixels. */
    private static final int TILE_HEIGHT = 256;
    private static final int TILE_WIDTH = 256;

    /** The default buffer size used when copying bytes to an output stream. See
     * {@link InputStream#read(byte[])} */
    private static final int BUFFER_SIZE = 16 * 1024; // i.e. 16 KiB

    /** Used to read files from our application's package. */
    private AssetManager mAssets;


    public OfflineTileProvider(AssetManager assets) {
        mAssets = assets;
    }

    /**
     * Returns the tile of the specified x, y coordinate and zoom level, or null if no tile exists.
     */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        // The Y coordinate is flipped before looking up the tile file.
        byte[] image = readTileImage(x, fixYCoordinate(y, zoom), zoom);
        // Returns null when the asset is missing or unreadable, so that position gets no tile
        // image.
        return image == null ? null : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }

    /**
     * Helper method - read the image file from assets.
     *
     * @return A byte array containing the image read. Null if the image could not be read.
     */
    private byte[] readTileImage(int x, int y, int zoom) {
        // return null for zoom less than 9 or greater than 12
        if(zoom < 9 || zoom > 12) {
            // Zoom levels outside 9..12 return before any asset lookup.
            return null;
        }

        InputStream in = null;
        ByteArrayOutputStream buffer = null;

        try {
            Log.d("tile : %@", "tile : " + getTileFilename(x, y, zoom));
            in = mAssets.open(getTileFilename(x, y, zoom));
            buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[BUFFER_SIZE];
            while ((nRead = in.read(data, 0, BUFFER_SIZE)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed on every path, and close failures are ignored.
            if (in != null) try { in.close(); } catch (Exception ignored) {}
            if (buffer != null) try { buffer.close(); } catch (Exception ignored) {}
        }
    }

    /** Format of image file name */
    private String getTileFilename(int x, int y, int zoom) {
        // Numbers are joined with no separator, e.g. x=12, y=5, zoom=9 gives "map/1259.png".
        return "map/" + x + y + zoom + ".png";
    }


    /** Flip the Y coordinate between the "Google" and "TMS" formats */
    private int fixYCoordinate(int y, int zoom) {
        // Example: zoom 9 gives size 512, so y=250 becomes 511-250 = 261.
        int size = 1 << zoom; // size = 2^zoom
        return size - 1 - y;
    }

}
