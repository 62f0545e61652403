/*
 * Writes each message with a timestamp and an [INFO] tag to a UTF-8 file under log.dir (default
 * "logs") and echoes the bare message to standard output. The PrintWriter flushes on every
 * println. The file name comes from the mode and a second-resolution timestamp, so two logs opened
 * in the same second with the same mode share a name, and FileOutputStream truncates the earlier
 * one.
 */
package com.aliyun.polardb.verify;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

final class ToolLog implements Closeable {
    private final PrintWriter out;
    private final String name;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private ToolLog(PrintWriter o, String n) {
        out = o;
        name = n;
    }

    static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    static ToolLog open(VerifyConfig c, String mode) throws IOException {
        File d = new File(c.get("log.dir", "logs"));
        // Fails only when the directory is missing and cannot be created.
        if (!d.exists() && !d.mkdirs()) throw new IOException("Cannot create log directory " + d);
        String n = new File(d, "dts_verify_" + mode + "_" + timestamp() + ".log").getPath();
        return new ToolLog(new PrintWriter(new OutputStreamWriter(new FileOutputStream(n), "UTF-8"), true), n);
    }

    void info(String s) {
        String line = dateFormat.format(new Date()) + " [INFO] " + s;
        out.println(line);
        System.out.println(s);
    }

    String path() { return name; }

    @Override
    public void close() {
        out.close();
    }
}
