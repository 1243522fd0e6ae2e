package com.telrarel.helpers;

import android.content.Context;

import com.telrarel.database.DataManager;
import com.telrarel.models.TrackedLocation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Builder class to create CSV file.
 */
public class GPXCSVFileBuilder {

    private String[] header;
    private File file;
    private BufferedWriter bufferedWriter;
    private int writtenLines;

    /**
     * Create the CSV file.
     * @param header Header of CSV file.
     * @param context Context of activity is taking place.
     */
    public GPXCSVFileBuilder(String[] header, Context context) {
        this.header = header;
        this.writtenLines = 0;
        // A random file name is used so each export gets a new file in the app files directory.
        String fileId = UUID.randomUUID().toString() + ".csv";
        file = new File(context.getFilesDir(), fileId);
    }

    /**
     * Write a line to the CSV file.
     * @param values Values of the line, separated by commas in the file.
     * @throws IOException If IO fails.
     */
    public void writeLine(String[] values) throws IOException {
        if(bufferedWriter == null) {
            // The writer opens lazily on the first line and writes the header first, so the header
            // counts as line one.
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            writeLine(header);
        }
        // Separators go before each line after the first, so the file has no trailing newline.
        if(writtenLines > 0) writeNewLine();
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < values.length; i++) {
            // Values are joined with commas without quoting, so a value containing a comma would
            // shift the columns.
            stringBuilder.append(values[i]);
            if(i != values.length - 1) {
                stringBuilder.append(",");
            }
        }
        bufferedWriter.write(stringBuilder.toString());
        writtenLines = writtenLines + 1;
    }

    /**
     * Write new line.
     * @throws IOException If IO fails.
     */
    private void writeNewLine() throws IOException {
        bufferedWriter.write("\n");
    }

    /**
     * Finalize CSV file.
     * @return File object.
     * @throws IOException If IO fails.
     */
    public File finalizeAndGetFile() throws IOException {
        // With no line written yet, the file still gets its header.
        if(bufferedWriter == null) {
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            writeLine(header);
        }
        bufferedWriter.flush();
        bufferedWriter.close();
        return file;
    }

    /**
     * Create GPX CSV file.
     * @param activityId ID of activity for which .csv file is to be created.
     * @param dataManager Instance of DataManager.
     * @param context Context about which activity is taking place.
     * @return File object.
     * @throws IOException If IO fails.
     */
    public static File createGPXCSVFile(String activityId, DataManager dataManager, Context context) throws IOException {
        String[] headerValues = new String[] {"lon", "lat", "ele", "time", "velocity_smooth", "horizontal_accuracy", "direction", "is_paused"};
        GPXCSVFileBuilder builder = new GPXCSVFileBuilder(
                headerValues,
                context
        );

        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Formatter uses Locale.US and UTC, giving timestamps like 2020-01-02T03:04:05Z no matter
        // which device locale is set.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        for(TrackedLocation location : dataManager.getLocations(activityId)) {
            // Locale.US forces a dot as the decimal separator so it cannot clash with the comma
            // delimiter.
            String longitude = String.format(Locale.US, "%.6f", location.getLongitude());
            String latitude = String.format(Locale.US, "%.6f", location.getLatitude());
            // Fields the location lacks are written as empty strings so the column count stays
            // fixed at eight.
            String altitude = location.hasAltitude() ? String.format(Locale.US, "%.2f", location.getAltitude()) : "";
            String time = df.format(new Date(location.getTime()));
            String velocity = location.hasSpeed() ? String.format(Locale.US, "%.2f", location.getSpeed()) : "";
            String horizontalAccuracy = location.hasAccuracy() ? String.format(Locale.US, "%.2f", location.getAccuracy()) : "";
            String direction = location.hasBearing() ? String.format(Locale.US, "%.2f", location.getBearing()) : "";
            String isPaused = location.isPaused() ? "true" : "false";
            builder.writeLine(new String[]{longitude, latitude, altitude, time, velocity, horizontalAccuracy, direction, isPaused});
        }

        return builder.finalizeAndGetFile();
    }

}
