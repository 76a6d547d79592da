/*
 * Creates a text file in the shared Downloads collection for the log viewer and returns a
 * LogFileWriter for it. invokeSuspend first removes any earlier entry with the same display name.
 * It then inserts a new entry, opens an output stream, and works out a path to show, trying the
 * data column first and then the display name. Failures reach the caller as IOException or as
 * whatever the resolver throws, unchanged. create and invoke build a new instance for each run and
 * ignore the argument.
 */
package app.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.holder.ActivityHolder;
import app.rednomadvpn.client.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.amnezia.awg.activity.LogViewerActivity;

public final class SaveLogToDownloads extends e5.j_2 implements l5.p_2 {
    public final ActivityHolder $activityHolder;

    public SaveLogToDownloads(ActivityHolder activityHolder, c5.d_2 continuation) {
        super(2, continuation);
        this.$activityHolder = activityHolder;
    }

    @Override
    public final c5.d_2 create(Object obj, c5.d_2 continuation) {
        return new SaveLogToDownloads(this.$activityHolder, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((SaveLogToDownloads) create((u5.z_2) obj, (c5.d_2) continuation)).invokeSuspend(z4.i_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            r5.j_2.u(obj);
            // Assumes the holder currently contains a LogViewerActivity; any other activity fails
            // the cast.
            LogViewerActivity logViewerActivity = (LogViewerActivity) this.$activityHolder.activity;
            ContentResolver contentResolver = logViewerActivity.getContentResolver();
            Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            // The format produces the selection "_display_name = ?" bound to the fixed file name;
            // deleting first stops an older entry with that name from staying next to the new one.
            contentResolver.delete(uri, String.format("%s = ?", Arrays.copyOf(new Object[]{"_display_name"}, 1)), new String[]{"amneziawg-log.txt"});
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", "amneziawg-log.txt");
            contentValues.put("mime_type", "text/plain");
            Uri insert = contentResolver.insert(uri, contentValues);
            // insert returns null when the provider cannot create the row; this is reported with
            // the localized error text, as is a failure to open a stream.
            if (insert == null) {
                throw new IOException(logViewerActivity.getString(R.string.create_downloads_file_error));
            }
            OutputStream openOutputStream = contentResolver.openOutputStream(insert);
            if (openOutputStream == null) {
                throw new IOException(logViewerActivity.getString(R.string.create_downloads_file_error));
            }
            // The data column gives a filesystem path where the provider still supplies one; it
            // may be missing or null, and the display name fallback handles that case.
            String[] projection = {"_data"};
            String str = null;
            Cursor query = contentResolver.query(insert, projection, null, null, null);
            if (query != null) {
                try {
                    if (query.moveToFirst()) {
                        str = query.getString(0);
                    }
                    // The cursor is closed on both paths: the catch closes it before rethrowing,
                    // so a failed read does not leave it open.
                    query.close();
                } catch (Throwable error) {
                    query.close();
                    throw error;
                }
            }
            // Fall back to a path built from the display name when the data column is unavailable.
            if (str == null) {
                Cursor nameCursor = contentResolver.query(insert, new String[]{"_display_name"}, null, null, null);
                // Default result when the name lookup gives nothing: a null cursor leaves just
                // "Download/", while a found name "log.txt" gives "Download/log.txt".
                str = "Download/";
                if (nameCursor != null) {
                    try {
                        if (nameCursor.moveToFirst()) {
                            str = "Download/" + nameCursor.getString(0);
                        }
                        nameCursor.close();
                    } catch (Throwable error) {
                        nameCursor.close();
                        throw error;
                    }
                }
            }
            // The open stream is handed on unclosed, together with the display path and the new
            // Uri.
            return new LogFileWriter(logViewerActivity, openOutputStream, str, insert);
        } catch (Throwable throwable) {
            // No wrapping takes place: checked and unchecked throwables both reach the caller as
            // their own type.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
        // declared return type only lets the caller write throw.
        throw (T) throwable;
    }
}
