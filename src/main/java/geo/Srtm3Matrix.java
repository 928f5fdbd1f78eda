/*
 * Reads one sample straight from the tile file on every call and keeps no tile in memory. A
 * missing tile triggers fetch, which uses nextFetch to stop duplicate or too frequent downloads
 * and then runs download on a daemon thread. download writes a .part file, checks the exact tile
 * size and only then renames it into place, so getAltitude never finds a partial tile under the
 * tile's name. After a success the map entry is set to 0; after a failure it is set one minute
 * ahead. networkAvailable is volatile, so a change made on one thread is seen by callers of
 * getAltitude on others.
 */
package geo;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import task.BackgroundTask;

/**
 * Terrain altitude from SRTM3 tiles: DIR/N47E011.hgt covers latitude 47..48 and longitude 11..12,
 * 1201 x 1201 big-endian signed 16-bit samples in metres, row 0 at the north edge, column 0 at the
 * west edge, one sample every 3 arc seconds (1/1200 degree); -32768 marks a void.
 * getAltitude gives the sample nearest to the location (the one at gridPoint, no interpolation),
 * or -9999.0 while it is unknown: no tile, a void, or the tile is still being fetched.
 * A missing tile is fetched in the background, while the network is available, from
 * URL + "/" + tile name (e.g. "http://localhost:8080/srtm3" gives
 * "http://localhost:8080/srtm3/N47E011.hgt"), written to downloadDir (or DIR when null) and
 * moved into DIR once it has the full size. A tile is not asked for again while its fetch runs,
 * nor for a minute after a failed one.
 */
public class Srtm3Matrix {
    static final int SAMPLES = 1201;
    static final long RETRY_MILLIS = 60000;

    final File dir;
    final File downloadDir;
    final String url;
    volatile boolean networkAvailable = false;
    // tile name -> time before which it is not fetched (Long.MAX_VALUE while its fetch runs)
    final Map<String, Long> nextFetch = new HashMap<>();

    public Srtm3Matrix(File dir, File downloadDir, String url) {
        this.dir = dir;
        // With a null downloadDir the .part file sits next to the finished tiles, under a
        // different name.
        this.downloadDir = downloadDir == null ? dir : downloadDir;
        this.url = url;
    }

    public void log(String line) {
        Log.v("Srtm3Matrix", line);
    }

    public void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }

    /**
     * The grid point nearest to the location: latitude and longitude rounded to 3 arc seconds.
     */
    public static Location gridPoint(Location location) {
        Location point = new Location("srtm3");
        // Latitude 47.26812 × 1200 = 56721.744, which rounds to 56722, and 56722 / 1200 =
        // 47.268333. getAltitude picks its sample with the same rounding.
        point.setLatitude(Math.round(location.getLatitude() * 1200) / 1200.0);
        point.setLongitude(Math.round(location.getLongitude() * 1200) / 1200.0);
        return point;
    }

    public double getAltitude(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // floor rather than a cast, so a negative coordinate picks the tile to its south or west:
        // latitude -0.5 gives -1, hence "S01".
        int south = (int) Math.floor(lat);
        int west = (int) Math.floor(lon);
        String name = String.format(Locale.US, "%s%02d%s%03d.hgt", south < 0 ? "S" : "N", Math.abs(south),
                west < 0 ? "W" : "E", Math.abs(west));
        File tile = new File(dir, name);
        if (!tile.isFile()) {
            fetch(name);
            return -9999.0;
        }
        // Rows count down from the north edge: latitude 47.5 in tile 47 gives 48 × 1200 - 57000 =
        // 600, the middle row, and latitude 48.0 gives row 0.
        long row = (south + 1) * 1200L - Math.round(lat * 1200);
        // Longitude 11.25 in tile 11 gives 13500 - 13200 = 300. Rounding can reach column 1200,
        // the east edge, which is still inside the 1201 samples.
        long column = Math.round(lon * 1200) - west * 1200L;
        try (RandomAccessFile file = new RandomAccessFile(tile, "r")) {
            // Each sample is two bytes, so the byte offset is 2 × (row × 1201 + column); readShort
            // reads big-endian, as the tiles are stored.
            file.seek(2 * (row * SAMPLES + column));
            short sample = file.readShort();
            return sample == -32768 ? -9999.0 : sample;
        } catch (IOException e) {
            log("srtm3: " + name + ": " + e);
            return -9999.0;
        }
    }

    void fetch(final String name) {
        if (!networkAvailable) return;
        // The check and the mark happen under one lock, so two callers that ask for the same
        // missing tile start only one download; Long.MAX_VALUE keeps later calls out until
        // download replaces it.
        synchronized (nextFetch) {
            Long notBefore = nextFetch.get(name);
            if (notBefore != null && System.currentTimeMillis() < notBefore) return;
            nextFetch.put(name, Long.MAX_VALUE);
        }
        BackgroundTask task = new BackgroundTask() {
            @Override
            public void work() {
                download(name);
            }
        };
        // A daemon thread does not keep the process alive for a download that has not finished.
        task.setDaemonThread(true);
        task.launch();
    }

    void download(String name) {
        String address = url + "/" + name;
        File part = new File(downloadDir, name + ".part");
        long notBefore = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // With both timeouts at 10 s, a stalled server fails the attempt instead of holding
            // the thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            downloadDir.mkdirs();
            dir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
            // A complete tile is exactly 2 × 1201 × 1201 = 2884802 bytes; an answer of any other
            // size is rejected.
            if (part.length() != 2L * SAMPLES * SAMPLES) {
                throw new IOException("size " + part.length());
            }
            // A false result from renameTo becomes a failure, so the .part file is deleted and the
            // next attempt waits a minute.
            if (!part.renameTo(new File(dir, name))) {
                throw new IOException("cannot move to " + dir);
            }
            log("srtm3: " + name + " loaded");
        } catch (IOException | RuntimeException e) {
            part.delete();
            notBefore = System.currentTimeMillis() + RETRY_MILLIS;
            log("srtm3: " + address + ": " + e);
        }
        synchronized (nextFetch) {
            // 0 after a success lets a later fetch go ahead at once if the tile file goes missing
            // again.
            nextFetch.put(name, notBefore);
        }
    }
}
