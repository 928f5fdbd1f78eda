/*
 * Parses a one-line waypoint file into a name and an Android Location, and keeps the earlier
 * values when anything in the file is wrong.
 */
package geo;

import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A waypoint read from its own file (NAME.wpt), one line "lon lat name alt" where '~' in the name
 * stands for a space, e.g. "11.394000 47.268000 Home~Hill 574.0". Until load succeeds the name is
 * "" and the location is 0/0.
 */
public class Waypoint {
    String name = "";
    Location location = new Location("waypoint");

    public void load(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // Splitting on runs of spaces after trimming tolerates extra spacing. An empty file
            // makes readLine return null, and the resulting NullPointerException is caught below.
            String[] fields = reader.readLine().trim().split(" +");
            Location l = new Location("waypoint");
            l.setLongitude(Double.parseDouble(fields[0]));
            l.setLatitude(Double.parseDouble(fields[1]));
            if (fields.length > 3) l.setAltitude(Double.parseDouble(fields[3]));
            // name and location are assigned only after every field has parsed, so a bad file
            // changes neither. The altitude is optional: without a fourth field it stays unset.
            name = fields[2].replace('~', ' ');
            location = l;
        } catch (IOException | RuntimeException e) {
            Log.v("Waypoint", file.getName() + ": " + e);
        }
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }
}
