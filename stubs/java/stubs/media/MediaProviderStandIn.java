/*
 * Unlike the real provider, which runs in its own process, every call here runs in the caller's
 * process against one SQLite database under the app's files folder. Insert only records a row,
 * openFile creates the file, and query reads the image sizes again before each run.
 */
package stubs.media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the device's media provider (authority "media"), which the Robolectric host does
 * not have. Register it with {@code Robolectric.setupContentProvider(MediaProviderStandIn.class,
 * "media")}.
 *
 * <p>One SQLite table in the app's files serves both content://media/external/images/media and
 * content://media/external/file, with or without a row id. Each row's bytes live in the plain file
 * named by its _data column. Unlike the real provider it keeps no other volumes, does not move
 * files when a row's path changes, and checks no permissions.
 *
 * <p>MediaStore.createDeleteRequest: on a device the rows are deleted only after the user agrees
 * on a system screen. That screen does not exist here, so the rows and their files are deleted as
 * soon as the request is made, and the returned PendingIntent only names the request (an activity
 * Intent whose action is "create_delete_request") for the app to launch and a test to answer.
 */
public class MediaProviderStandIn extends ContentProvider {

    private static final String TABLE = "files";

    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int FILES = 3;
    private static final int FILE_ID = 4;

    /** Method name, extras key and result key that MediaStore.createDeleteRequest uses. */
    private static final String CREATE_DELETE_REQUEST = "create_delete_request";
    private static final String EXTRA_CLIP_DATA = "clip_data";
    private static final String EXTRA_RESULT = "result";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/file", FILES);
        MATCHER.addURI(MediaStore.AUTHORITY, "external/file/#", FILE_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        String path = new File(getContext().getFilesDir(), "media.db").getPath();
        helper = new SQLiteOpenHelper(getContext(), path, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "_display_name TEXT, "
                        + "mime_type TEXT, "
                        + "date_added INTEGER, "
                        + "datetaken INTEGER, "
                        + "date_modified INTEGER, "
                        + "relative_path TEXT, "
                        + "bucket_display_name TEXT, "
                        + "is_pending INTEGER NOT NULL DEFAULT 0, "
                        + "_data TEXT, "
                        + "width INTEGER, "
                        + "height INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Adds a row and returns its URI under the given collection. Without _data, the row's file is
     * Environment.getExternalStorageDirectory()/relative_path/_display_name; the file itself is
     * created when it is first opened for writing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != IMAGES && match != FILES) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            File folder = new File(Environment.getExternalStorageDirectory(),
                    relativePath == null ? "" : relativePath);
            File file = new File(folder, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // The real provider also makes a clashing name unique and fills date_added and
            // mime_type when they are missing. Here the row keeps only what the caller gave, plus
            // _data and the bucket.
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        putBucket(row);
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Runs the query on the table, leaving out pending rows as the real provider does when the
     * caller does not ask for them. Width and height are first read from the files that exist.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String where = and(MediaStore.MediaColumns.IS_PENDING + "=0", where(uri, selection));
        SQLiteDatabase db = helper.getWritableDatabase();
        readImageSizes(db);
        // Unlike the real provider, the images URI is not limited to image rows: both collections
        // list every row that is not pending.
        return db.query(TABLE, projection, where, selectionArgs, null, null, sortOrder);
    }

    /** Updates the matching rows; a new relative_path or _data also resets the bucket. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        putBucket(row);
        return helper.getWritableDatabase().update(TABLE, row, where(uri, selection),
                selectionArgs);
    }

    /** Deletes the matching rows and their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor cursor = db.query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, where,
                selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
        }
        return db.delete(TABLE, where, selectionArgs);
    }

    /** Opens the row's file in the given mode ("r", "w", "wt", "rw", ...), making its folders. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = readColumn(uri, MediaStore.MediaColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The row's mime type; null for a collection URI or a missing row. */
    @Override
    public String getType(Uri uri) {
        // The real provider gives a vnd.android.cursor.dir type for a collection URI, but here
        // that gives null.
        return readColumn(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    /**
     * Answers MediaStore.createDeleteRequest: deletes every URI in the request's clip data at once
     * (see the class comment) and returns a PendingIntent under "result".
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!CREATE_DELETE_REQUEST.equals(method)) {
            return super.call(method, arg, extras);
        }
        ClipData clipData = extras.getParcelable(EXTRA_CLIP_DATA);
        for (int i = 0; i < clipData.getItemCount(); i++) {
            delete(clipData.getItemAt(i).getUri(), null, null);
        }
        Bundle result = new Bundle();
        result.putParcelable(EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0,
                new Intent(CREATE_DELETE_REQUEST), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The row filter for the URI (its id, if any) joined with the caller's selection. */
    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case IMAGES:
            case FILES:
                return selection;
            case IMAGE_ID:
            case FILE_ID:
                return and(MediaStore.MediaColumns._ID + "=" + ContentUris.parseId(uri), selection);
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private static String and(String clause, String selection) {
        if (selection == null || selection.trim().isEmpty()) {
            return clause;
        }
        if (clause == null) {
            return selection;
        }
        return clause + " AND (" + selection + ")";
    }

    /**
     * One column of the row the URI names, pending or not; null for a collection URI or a missing
     * row.
     */
    private String readColumn(Uri uri, String column) {
        int match = MATCHER.match(uri);
        if (match != IMAGE_ID && match != FILE_ID) {
            return null;
        }
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{column},
                where(uri, null), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Sets bucket_display_name to the last folder of relative_path, or of _data's parent folder
     * when only _data is given.
     */
    private static void putBucket(ContentValues row) {
        String relativePath = row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String data = row.getAsString(MediaStore.MediaColumns.DATA);
        if (relativePath != null) {
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, new File(relativePath).getName());
        } else if (data != null) {
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                    new File(data).getParentFile().getName());
        }
    }

    /** Stores the pixel size of every row whose file exists and decodes as an image. */
    private static void readImageSizes(SQLiteDatabase db) {
        try (Cursor cursor = db.query(TABLE, new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path == null || !new File(path).isFile()) {
                    continue;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    ContentValues size = new ContentValues();
                    size.put(MediaStore.MediaColumns.WIDTH, options.outWidth);
                    size.put(MediaStore.MediaColumns.HEIGHT, options.outHeight);
                    db.update(TABLE, size, MediaStore.MediaColumns._ID + "=" + cursor.getLong(0),
                            null);
                }
            }
        }
    }
}
