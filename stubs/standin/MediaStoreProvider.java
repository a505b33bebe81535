package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

/**
 * Stands in for the phone's media store (authority "media"), whose Robolectric fake lists images
 * and videos as one: an in-memory table of files with the platform's columns _id, _data, _size,
 * mime_type, _display_name, date_added (seconds, now unless given), orientation and media_type.
 * content://media/external/images/media holds the images (media_type 1), .../video/media the videos
 * (3) and .../audio/media the tracks (2); a trailing /id names one file. The platform's scanner
 * calls "scan_file" with a file's path: the file joins the collection of its MIME type.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER, mime_type TEXT, "
                + "_display_name TEXT, date_added INTEGER, orientation INTEGER DEFAULT 0, media_type INTEGER)");
        return true;
    }

    /** @return the media type of the Uri's collection */
    private static int mediaType(Uri a_Uri) {
        List<String> segments = a_Uri.getPathSegments();
        String collection = segments.size() > 1 ? segments.get(1) : "";
        return "images".equals(collection) ? 1 : "video".equals(collection) ? 3 : 2;
    }

    /** @return the selection within the Uri's collection, and its file when the Uri names one */
    private static String where(Uri a_Uri, String a_Selection) {
        String where = a_Uri.getPathSegments().size() > 3 ? "media_type=? AND _id=?" : "media_type=?";
        return TextUtils.isEmpty(a_Selection) ? where : where + " AND (" + a_Selection + ")";
    }

    private static String[] args(Uri a_Uri, String[] a_Args) {
        List<String> segments = a_Uri.getPathSegments();
        int own = segments.size() > 3 ? 2 : 1;
        String[] args = new String[own + (a_Args != null ? a_Args.length : 0)];
        args[0] = Integer.toString(mediaType(a_Uri));
        if (own == 2) {
            args[1] = Long.toString(Long.parseLong(segments.get(3)));
        }
        if (a_Args != null) {
            System.arraycopy(a_Args, 0, args, own, a_Args.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media_type", mediaType(uri));
        if (!row.containsKey("date_added")) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        Uri inserted = ContentUris.withAppendedId(uri, mDb.insert("files", null, row));
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete("files", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update("files", values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        String mimeType = URLConnection.guessContentTypeFromName(arg);
        String kind = mimeType != null ? mimeType.substring(0, mimeType.indexOf('/')) : "";
        Uri table = "image".equals(kind) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : "video".equals(kind) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri scanned;
        try (Cursor known = query(table, new String[] {"_id"}, "_data=?", new String[] {arg}, null)) {
            if (known.moveToFirst()) {
                scanned = ContentUris.withAppendedId(table, known.getLong(0));
            } else {
                ContentValues values = new ContentValues();
                values.put("_data", arg);
                values.put("_size", new File(arg).length());
                values.put("mime_type", mimeType);
                values.put("_display_name", new File(arg).getName());
                scanned = insert(table, values);
            }
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, scanned);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
