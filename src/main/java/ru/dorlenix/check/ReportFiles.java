/*
 * Writes error reports to files under filesDir/reports and hands them out for sharing or saving.
 * create waits for the journal export, then on one worker thread deletes report-named files older
 * than seven days, writes the snapshot as UTF-8 and posts the file, or null on any failure, to
 * app.main. Only names accepted by validName are used by find, uri and share. saveTo copies a
 * report to a document URI chosen by the user, on the same worker.
 */
package ru.dorlenix.check;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ReportFiles {
    /**
     * One worker runs a task while up to two wait; a further submission throws
     * RejectedExecutionException under the default policy, which both callers turn into a failed
     * result. The idle thread ends after 10 s.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), r -> {
                Thread thread = new Thread(r, "tbox-report");
                thread.setDaemon(true);
                return thread;
            });

    static { IO.allowCoreThreadTimeOut(true); }

    interface Ready { void ready(File report); }
    interface Saved { void accept(boolean success); }

    static void create(CheckApplication app, ErrorReport snapshot, Ready callback) {
        Date at = new Date();
        app.journal.export(journal -> {
            try {
                IO.execute(() -> {
                    File result = null;
                    try {
                        File dir = directory(app);
                        // A directory that cannot be created becomes an IOException and a null
                        // result.
                        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
                        File[] old = dir.listFiles();
                        if (old != null) for (File file : old) {
                            // The cutoff is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before the
                            // report time; files whose names fail validName are never deleted.
                            if (file.lastModified() < at.getTime() - 7L * 24L * 60L * 60L * 1000L
                                    && validName(file.getName())) file.delete();
                        }
                        result = new File(dir, snapshot.filename(at));
                        try (Writer out = new OutputStreamWriter(
                                new FileOutputStream(result), StandardCharsets.UTF_8)) {
                            out.write(snapshot.text(BuildConfig.VERSION_NAME,
                                    Build.MANUFACTURER + " " + Build.MODEL,
                                    Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT,
                                    at, journal));
                        }
                    } catch (IOException | RuntimeException ignored) {
                        // A partly written file is removed so no truncated report is handed out.
                        if (result != null) result.delete();
                        result = null;
                    }
                    File ready = result;
                    app.main.post(() -> callback.ready(ready));
                });
            } catch (RejectedExecutionException e) {
                app.main.post(() -> callback.ready(null));
            }
        });
    }

    static File directory(Context context) {
        return new File(context.getFilesDir(), "reports");
    }

    /**
     * matches() must cover the whole name: prefix, digit groups of 8, 6 and 3, then 8 lowercase
     * hex digits or "local", then .txt, so path separators cannot pass.
     */
    static boolean validName(String name) {
        return name != null && name.matches(
                "tbox-report-[0-9]{8}-[0-9]{6}-[0-9]{3}-(?:[a-f0-9]{8}|local)\\.txt");
    }

    static File find(Context context, String name) {
        return validName(name) ? new File(directory(context), name) : null;
    }

    static Uri uri(Context context, File file) {
        if (!validName(file.getName()) || !file.getParentFile().equals(directory(context))) {
            throw new IllegalArgumentException("Invalid report");
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".reports")
                .appendPath(file.getName()).build();
    }

    static Intent share(Context context, File file) {
        Uri uri = uri(context, file);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The clip carries the same URI so the read-permission flag applies to it for the
        // receiving app.
        intent.setClipData(ClipData.newUri(context.getContentResolver(),
                "Отчёт T-Box", uri));
        return intent;
    }

    static Intent save(File file) {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, file.getName());
    }

    /**
     * Mode "wt" truncates the target so a shorter report leaves no old trailing bytes. done runs
     * on the worker thread, or on the caller's thread if the queue is full, not on app.main.
     */
    static void saveTo(Context context, File source, Uri target, Saved done) {
        try {
            IO.execute(() -> {
                boolean success = false;
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = context.getContentResolver()
                             .openOutputStream(target, "wt")) {
                    // openOutputStream can return null, which is treated as a failed save.
                    if (out == null) throw new IOException();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    success = true;
                } catch (IOException | RuntimeException ignored) {
                    // Reported to the caller through the success flag.
                }
                done.accept(success);
            });
        } catch (RejectedExecutionException e) {
            done.accept(false);
        }
    }
}
