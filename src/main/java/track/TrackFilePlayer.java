/*
 * Replays a recorded track as callbacks on its own thread: run parses each line, turns a point
 * into a Location and hands it to onLocation, which can stop the replay. A run that reads the
 * whole file ends with onFinished, and one that fails ends with onError; an early stop gets
 * neither. Subclasses receive every callback on this thread, not on the one that started it.
 */
package track;

import android.location.Location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A thread that reads a track file in the format DataService writes and hands each point to
 * onLocation, then calls onFinished; a file that cannot be read or a point line that cannot be
 * parsed ends it with onError(file name, message) instead.
 * The file: the track name, "gps:enabled" or "gps:disabled", the header
 * "# t lon lat alt acc gps_alt srtm3_alt baro_alt spd prs hrt pwr cad tmp", then point lines with
 * those 14 fields and comment lines that start with '#' ("#lap", "#stop 123", ...), which are
 * passed over, as are points written without a fix (accuracy -1).
 * The arguments of onLocation: len is the number of fields of the point line; l holds t (time),
 * lon, lat, alt, acc (accuracy) and spd (speed); alt_calib is the calibrated (barometer) altitude
 * baro_alt, or alt for a track recorded without a barometer (baro_alt -9999.0);
 * speed and accuracy are spd and acc; sats, lock and sentences are not in the format and are 0;
 * count is the index of the point among those handed over, from 0. When onLocation returns false
 * the player ends without onFinished.
 */
public abstract class TrackFilePlayer extends Thread {
    final File file;

    public TrackFilePlayer(File file) {
        this.file = file;
    }

    public abstract boolean onLocation(int len, Location l, double alt_calib, double speed, double accuracy, int sats, int lock, int sentences, int count);

    public abstract void onFinished();

    public abstract void onError(String name, String message);

    @Override
    public void run() {
        int lineNumber = 0;
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lineNumber++;
                // the first line is the track name
                if (lineNumber == 1 || line.isEmpty() || line.startsWith("#") || line.startsWith("gps:")) continue;
                String[] fields = line.trim().split(" +");
                long time = Long.parseLong(fields[0]);
                float accuracy = Float.parseFloat(fields[4]);
                // Accuracy is tested before the remaining fields are parsed, so a no-fix line is
                // skipped and does not advance count.
                if (accuracy < 0) continue;
                float speed = Float.parseFloat(fields[8]);
                Location l = new Location("gps");
                l.setTime(time);
                l.setLongitude(Double.parseDouble(fields[1]));
                l.setLatitude(Double.parseDouble(fields[2]));
                l.setAltitude(Double.parseDouble(fields[3]));
                l.setAccuracy(accuracy);
                l.setSpeed(speed);
                double altCalib = Double.parseDouble(fields[7]);
                // The exact comparison matches only the -9999.0 marker for a track without a
                // barometer.
                if (altCalib == -9999.0) altCalib = l.getAltitude();
                if (!onLocation(fields.length, l, altCalib, speed, accuracy, 0, 0, 0, count++)) return;
            }
        } catch (IOException | RuntimeException e) {
            // A short line throws ArrayIndexOutOfBoundsException and a bad number throws
            // NumberFormatException; both are reported with their line. A file that cannot be
            // opened leaves lineNumber at 0 and gives only the exception text.
            onError(file.getName(), lineNumber > 0 ? "line " + lineNumber + ": " + e : e.toString());
            return;
        }
        onFinished();
    }
}
