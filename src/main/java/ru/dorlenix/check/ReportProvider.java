package ru.dorlenix.check;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Serves the report files of ReportFiles by name (content://ru.dorlenix.check.reports/<name>),
 * read-only, to the apps a share grants them to. Nothing else in the app's storage is reachable.
 */
public final class ReportProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /** The report named by the URI's one path segment, or null if there is no such report. */
    private File report(Uri uri) {
        File file = uri.getPathSegments().size() == 1 ? ReportFiles.find(getContext(), uri.getLastPathSegment()) : null;
        return file != null && file.isFile() ? file : null;
    }

    @Override public String getType(Uri uri) { return report(uri) == null ? null : "text/plain"; }

    /** Only the display name and size, the columns a receiving app asks for; others are left out. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = report(uri);
        if (file == null) return null;
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        String[] columns = new String[projection.length]; Object[] values = new Object[projection.length];
        int n = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) { columns[n] = column; values[n++] = file.getName(); }
            else if (OpenableColumns.SIZE.equals(column)) { columns[n] = column; values[n++] = file.length(); }
        }
        MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(columns, n), 1);
        cursor.addRow(Arrays.copyOf(values, n));
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new SecurityException("Reports are read-only");
        File file = report(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Reports are read-only"); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("Reports are read-only"); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Reports are read-only");
    }
}
