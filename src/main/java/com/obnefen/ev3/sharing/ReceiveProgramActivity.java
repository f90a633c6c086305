/*
 * Receives a program file through an intent URI, stores its bytes for the rest of the app and then
 * hands control to the app's main activity before closing itself. onCreate resolves a display name
 * with getFileNameFromUri, finds the activity to start with
 * getUnityIntentToLaunchFromPackageManager, and reads the content into DataHolder through
 * persistContentsInDataHolder before that launch. Reading first means the program is already
 * waiting in DataHolder when the launched activity starts. The launch happens whether the import
 * succeeds or fails, and the activity finishes in every case.
 */
package com.obnefen.ev3.sharing;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ReceiveProgramActivity extends Activity {

    // Strings used for Google Drive
    private static final String ACTION_DRIVE_OPEN = "com.google.android.apps.drive.DRIVE_OPEN";
    private static final String DRIVE_EXTRA_FILE_ID = "resourceId";

    private static final String TAG = ReceiveProgramActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();

        Log.d(TAG, "Got data from intent: [" + intent + "] - data: [" + data + "]");

        // Without a URI nothing is imported and no activity is launched; the activity just
        // finishes below.
        if (data != null) {

            String name = getFileNameFromUri(getApplicationContext(), data);

            // Clearing the data
            getIntent().setData(null);

            Intent launchActivityIntent = getUnityIntentToLaunchFromPackageManager();

            try {

                // Read the contents now so the program is ready before the Unity activity is launched

                Log.d(TAG, "Persisting contents of " + name + " -- [ uri: " + data.toString() + " ] in DataHolder");
                // An IOException from reading, or any runtime failure, lands in the catch, which
                // shows a toast and still launches the app.
                persistContentsInDataHolder(name, data);

                if (launchActivityIntent != null) {
                    // A requestCode of -1 asks for no result to be delivered back.
                    startActivityIfNeeded(launchActivityIntent, -1);
                }

            } catch (Exception e) {
                Log.e(TAG, "Import failed", e);

                Toast.makeText(getApplicationContext(),
                        "Import of " + name + " -- [ uri: " + data.toString()
                                + " ]  failed", Toast.LENGTH_SHORT).show();

                if (launchActivityIntent != null) {
                    startActivityIfNeeded(launchActivityIntent, -1);
                }
            }

        }

        // finishAfterTransition exists only from API 21; older devices use plain finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }

    }

    /**
     * Tries the launcher intent first, then on API 21+ the leanback launch intent, then an
     * explicit intent for a fixed class name; returns null when all of these fail or throw.
     */
    private Intent getUnityIntentToLaunchFromPackageManager() {

        Intent launchActivityIntent = null;

        String pkgName = getPackageName();

        try {

            launchActivityIntent = getPackageManager().getLaunchIntentForPackage(pkgName);

            if (launchActivityIntent == null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                Log.d(TAG,
                        "getLaunchIntentForPackage returned null - trying getLeanbackLaunchIntentForPackage");

                launchActivityIntent = getPackageManager().getLeanbackLaunchIntentForPackage(pkgName);
            }

            if (launchActivityIntent == null) {

                Log.d(TAG,
                        "No launchIntent found using PackageManager - falling back to default activity name 'com.obnefen.tpa.unity.TPAUnityActivity'");

                String className = "com.obnefen.tpa.unity.TPAUnityActivity";

                try {

                    // Class.forName throws when that class is not part of the app, which is
                    // reported with a toast and leaves the intent null.
                    launchActivityIntent = new Intent(this, Class.forName(className));

                } catch (ClassNotFoundException e) {
                    Log.e(TAG, "Activity class not found", e);

                    Toast.makeText(getApplicationContext(), "Import failed - activity class not found", Toast.LENGTH_LONG)
                            .show();
                }
            }

            if (launchActivityIntent == null) {
                return null;
            }

        } catch (Exception e) {

            Log.e(TAG, "Failed getting launch intent for package name '" + pkgName + "'", e);
            return null;

        }

        return launchActivityIntent;

    }

    /**
     * Queries the URI for both columns; a path in DATA gives a first name from its last segment,
     * and a DISPLAY_NAME column, when present, then overrides it. For a row with DATA
     * "/storage/emulated/0/Download/robot.ev3" and DISPLAY_NAME "robot.ev3" the result is
     * "robot.ev3"; with no row, the URI's own last segment is used.
     */
    private String getFileNameFromUri(Context context, Uri uri) {

        String name = null;

        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        Cursor cursor = null;

        try {

            cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

                if (column_index >= 0) {

                    String dataString = cursor.getString(column_index);

                    if (dataString != null) {
                        Uri fileUri = Uri.parse(dataString);
                        name = fileUri.getLastPathSegment();

                        Log.d(TAG, "Got file name from MediaStore.MediaColumns.DATA column: " + name);
                    }
                }

                // Moving to first position in case something else moved the index
                cursor.moveToFirst();
                column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

                if (column_index >= 0) {
                    // Overrides the DATA-derived name even when the value is null, in which case
                    // the fallback below decides the name.
                    name = cursor.getString(column_index);
                    Log.d(TAG, "Got file name from MediaStore.MediaColumns.DISPLAY_NAME column: " + name);
                }
            }

        } finally {

            // Runs even if reading a column throws, so the cursor is closed on every path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (name == null || "".equals(name.trim())) {

            name = uri.getLastPathSegment();
        }

        return name;
    }

    @SuppressWarnings("unused")
    private void debugCursor(Cursor cursor) {

        if (cursor != null && !cursor.isClosed()) {

            try {
                cursor.moveToFirst();

                for (int i = 0; i < cursor.getColumnCount(); i++) {

                    Log.d(TAG, "Cursor column [" + cursor.getColumnName(i) + " = " + cursor.getString(i) + "]");
                }

            } finally {

                // Move back to first so that the cursor can be read again later
                cursor.moveToFirst();
            }

        } else {

            Log.d(TAG, "Cursor is null or closed - cannot list contents");
        }

    }

    /**
     * file URIs that resolve inside the app's data directory are refused and nothing is stored;
     * content and other file URIs are read completely and passed to DataHolder; every other scheme
     * is only logged. A null stream from the resolver also leaves DataHolder untouched.
     */
    private void persistContentsInDataHolder(String name, Uri data) throws IOException {

        byte[] contents = null;

        String uriScheme = data.getScheme();

        // The check precedes any read, so a file URI pointing into the data directory, even
        // through "../" segments resolved by getCanonicalPath, is never opened.
        if ("file".equalsIgnoreCase(uriScheme) && isInsideAppDataDir(data)) {

            Log.w(TAG, "Refusing to read application data file " + data + " for import of: " + name);

        } else if ("content".equalsIgnoreCase(uriScheme) || "file".equalsIgnoreCase(uriScheme)) {

            ContentResolver cr = getApplicationContext().getContentResolver();

            InputStream is = cr.openInputStream(data);

            if (is != null) {

                try {

                    contents = getBytes(is);

                } finally {

                    is.close();
                }

                // getBytes always returns an array here, and an empty one is rejected and logged
                // inside addFileForImport.
                DataHolder.getInstance().addFileForImport(name, contents);

                Log.d(TAG,
                        "Read data from Uri: " + data.toString() + " - Program name: '" + name + "' [program size: "
                                + contents.length
                                + "]");

            }

        } else {

            Log.w(TAG, "Unsupported scheme = " + uriScheme + " for retrieving file: " + name);
        }
    }

    /**
     * Compares canonical paths; with dataDir "/data/user/0/pkg", "/data/user/0/pkg/files/a" is
     * inside, while "/data/user/0/pkg2/x" is not, because the separator is appended before the
     * prefix test. A URI without a path returns false.
     */
    private boolean isInsideAppDataDir(Uri fileUri) throws IOException {

        String path = fileUri.getPath();

        if (path == null) {
            return false;
        }

        String filePath = new File(path).getCanonicalPath();
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();

        return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
    }

    /**
     * A ByteArrayInputStream is read in one call sized by available(), which for that class
     * returns every remaining byte. Any other stream is copied in 1024-byte chunks into a
     * ByteArrayOutputStream until read returns -1, and an empty stream yields an empty array.
     */
    static byte[] getBytes(InputStream is) throws IOException {

        int len;
        int size = 1024;
        byte[] buf;

        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1)
                bos.write(buf, 0, len);
            buf = bos.toByteArray();
        }
        return buf;
    }

}
