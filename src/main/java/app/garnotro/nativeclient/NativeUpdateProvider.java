/*
 * Serves one file read-only: every URI is checked against the exact path /candidate.apk, the file
 * is opened only in mode r and listed with its name and size, and every write call throws
 * SecurityException.
 */
package app.garnotro.nativeclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the verified update to the system installer: content://<package>.updates/candidate.apk
 * is cache/native-updates/candidate.apk, read-only; nothing else is served.
 */
public final class NativeUpdateProvider extends ContentProvider {
    private static final String TYPE = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    private File candidate(Uri uri) throws FileNotFoundException {
        // Only the exact path matches, so any other name or depth is refused before the cache
        // directory is touched; a missing file also reads as not found.
        if (!"/candidate.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        File file = new File(new File(getContext().getCacheDir(), "native-updates"), "candidate.apk");
        if (!file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but r, such as w or rw, throws instead of opening the file.
        if (!"r".equals(mode)) throw new SecurityException("read-only");
        return ParcelFileDescriptor.open(candidate(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // Decided by the path alone, so the type is reported even when the file is absent.
        return "/candidate.apk".equals(uri.getPath()) ? TYPE : null;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        try {
            File file = candidate(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new SecurityException("read-only"); }

    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new SecurityException("read-only"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new SecurityException("read-only");
    }
}
