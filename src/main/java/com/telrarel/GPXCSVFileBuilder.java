/*
 * Builds a CSV file with a random UUID name in the app's files directory. The writer opens on the
 * first writeLine, or in finalizeAndGetFile if no row came, and writes the header first in either
 * case. Lines are comma-joined and separated by newlines, with none after the last.
 * finalizeAndGetFile flushes, closes and returns the file.
 */
package com.telrarel;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class GPXCSVFileBuilder {

    private File file;
    private String[] header;
    private int writtenLines;
    private BufferedWriter bufferedWriter;

    public GPXCSVFileBuilder(String[] header, Context context) {

        this.header = header;
        this.writtenLines = 0;
        String fileName = UUID.randomUUID()+".csv";
        this.file = new File(context.getFilesDir(), fileName);
    }

    public void writeLine(String[] columns) throws IOException {

        if(bufferedWriter == null) {
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            // The recursive call finds the writer set, so the header is written only once and
            // counts as line one.
            writeLine(header);
        }

        // A newline goes before every line but the first, e.g. header, row1, row2 gives
        // "header\nrow1\nrow2".
        if (writtenLines > 0) {
            writeNewLine();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            sb.append(columns[i]);
            if (i != columns.length - 1) {
                sb.append(",");
            }
        }
        bufferedWriter.write(sb.toString());
        writtenLines++;
    }

    private void writeNewLine() throws IOException {
        bufferedWriter.write("\n");
    }

    public File finalizeAndGetFile() throws IOException {
        // With no row written yet, the file still gets its header.
        if(bufferedWriter == null) {
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            writeLine(header);
        }
        bufferedWriter.flush();
        bufferedWriter.close();
        return file;
    }
}
