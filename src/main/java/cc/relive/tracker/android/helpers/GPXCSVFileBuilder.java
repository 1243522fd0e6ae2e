/*
 * Exports an activity's stored locations as a comma-separated file named by a random UUID in the
 * app's private files directory. createGPXCSVFile formats each location into text fields and
 * passes the rows to a builder instance. The builder opens its writer on the first writeLine,
 * which puts the header first. finalizeAndGetFile flushes and closes the writer and hands back the
 * file. Lines are separated by "\n" with no trailing newline, and fields are neither quoted nor
 * escaped.
 */
package cc.relive.tracker.android.helpers;

import android.content.Context;

import cc.relive.tracker.android.database.DataManager;
import cc.relive.tracker.android.models.TrackedLocation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class GPXCSVFileBuilder {
    private final File file;
    private final String[] header;
    private BufferedWriter bufferedWriter;
    /**
     * Counts every line including the header, and decides whether a newline goes before the next
     * line.
     */
    private int writtenLines;

    public GPXCSVFileBuilder(String[] header, Context context) {
        // The header is kept and written before the first line
        this.header = header;
        this.writtenLines = 0;

        // Create actual file
        String filename = UUID.randomUUID().toString() + ".csv";
        // Only a File handle is made here; nothing exists on disk until the writer is opened.
        file = new File(context.getFilesDir(), filename);
    }

    public static File createGPXCSVFile(String activityId, DataManager dataManager, Context context) throws IOException {
        // TODO: We could write a separate method that is grabbing a chunk of locations from
        //       the database instead of loading them all into memory at once

        String[] gpxCSVHeader = {
                "lon",
                "lat",
                "ele",
                "time",
                "velocity_smooth",
                "horizontal_accuracy",
                "direction",
                "is_paused"
        };
        GPXCSVFileBuilder gpxcsvFileBuilder = new GPXCSVFileBuilder(gpxCSVHeader, context);

        // Date formatting
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // Locale.US gives ASCII digits, and the UTC zone matches the literal Z; a time of 0 prints
        // as 1970-01-01T00:00:00Z, and milliseconds are dropped.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(timeZone);

        // Write all locations to csv
        ArrayList<TrackedLocation> locations = dataManager.getLocations(activityId);
        for (TrackedLocation loc : locations) {
            // Locale.US forces a '.' decimal point, which matters because ',' is the field
            // separator; a field the Location lacks becomes empty, giving adjacent commas.
            String longitude = String.format(Locale.US, "%.6f", loc.getLongitude());
            String latitude = String.format(Locale.US, "%.6f", loc.getLatitude());
            String altitude = loc.hasAltitude() ? String.format(Locale.US, "%.2f", loc.getAltitude()) : "";
            String dateTime = dateFormat.format(new Date(loc.getTime()));
            String speed = loc.hasSpeed() ? String.format(Locale.US, "%.2f", loc.getSpeed()) : "";
            String horizontalAccuracy = loc.hasAccuracy() ? String.format(Locale.US, "%.2f", loc.getAccuracy()) : "";
            String direction = loc.hasBearing() ? String.format(Locale.US, "%.2f", loc.getBearing()) : "";
            String pause = loc.isPaused() ? "true" : "false";

            gpxcsvFileBuilder.writeLine(new String[]{
                    longitude,
                    latitude,
                    altitude,
                    dateTime,
                    speed,
                    horizontalAccuracy,
                    direction,
                    pause
            });
        }

        return gpxcsvFileBuilder.finalizeAndGetFile();
    }

    private void writeNewLine() throws IOException {
        bufferedWriter.write("\n");
    }

    /**
     * Covers an activity with no locations by opening the writer and writing only the header;
     * after close, further writeLine calls fail with an IOException from the closed writer.
     */
    public File finalizeAndGetFile() throws IOException {
        // With no line written yet, the file still gets its header
        if (bufferedWriter == null) {
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            writeLine(header);
        }
        // Finalize everything
        bufferedWriter.flush();
        bufferedWriter.close();

        return file;
    }

    public void writeLine(String[] line) throws IOException {
        if (bufferedWriter == null) {
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            writeLine(header);
        }

        // Writing the separator before each line except the first avoids a trailing newline; a
        // header and two rows give "h\nr1\nr2".
        if (writtenLines > 0) {
            writeNewLine();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length; i++) {
            sb.append(line[i]);
            // Avoid writing last separator
            if (i != line.length - 1) {
                sb.append(",");
            }
        }
        bufferedWriter.write(sb.toString());

        writtenLines++;
    }
}
