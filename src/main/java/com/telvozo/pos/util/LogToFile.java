/*
 * Appends a dated line and an optional stack trace to the log file in the home folder, and also
 * prints the trace to standard error.
 */
package com.telvozo.pos.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * Writes the errors of the application in ~/telvozo.log
 */
public class LogToFile {

    /**
     * Synchronized so that lines from different threads do not interleave in the file.
     */
    public static synchronized void log(String level, String message, Throwable ex) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The second FileWriter argument opens the file in append mode, keeping earlier entries.
        try (PrintWriter out = new PrintWriter(new FileWriter(FilerUtils.getInstance().getFileFullPath("telvozo.log"), true))) {
            out.println(date + " [" + level + "] " + (message == null ? "" : message));
            if (ex != null) {
                ex.printStackTrace(out);
            }
        } catch (IOException e) {
            // A failure to write the file is reported on standard error only and is not thrown.
            e.printStackTrace();
        }
        if (ex != null) {
            ex.printStackTrace();
        }
    }
}
