package com.obtazo.airburn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.util.ClientHolder;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's part under Robolectric (named by robolectric.properties): before the app starts it
 * gets a fresh process's statics, an ANDROID_ID, Wi-Fi connected, mounted external storage and a
 * media store whose rows are the files under the folder named by the system property
 * {@value #MEDIA_PROPERTY}. Bound services live as on a device, from the first bind to the last unbind.
 */
public class DeviceHostApplication extends ABApplication {
    public static final String MEDIA_PROPERTY = "airburn.media";

    @Override
    public void onCreate() {
        // A new process: the app's singletons start empty (Robolectric keeps statics between runs).
        ReflectionHelpers.setStaticField(ABApplication.class, "mCompilation", null);
        ReflectionHelpers.setStaticField(ABApplication.class, "mConnection", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ClientHolder.class, "instances")).clear();

        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        ((WifiManager) getSystemService(WIFI_SERVICE)).setWifiEnabled(true);
        sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        // The app binds TransferService when it connects. As on a device, the main thread creates
        // the service at the first bind and destroys it when its last binding is gone.
        System.setProperty("robolectric.bindRealServices", "true");
        super.onCreate();
    }

    /**
     * The process ends (Robolectric calls this after each run) with its main screen still resumed:
     * discovery stops as at that screen's pause, so the client's searches end with it and feed no
     * later run's server list.
     */
    @Override
    public void onTerminate() {
        ABApplication.getConnection().stopDiscovery();
        super.onTerminate();
    }

    /** The phone's Wi-Fi goes off or on: its network state changes and is broadcast, as at start. */
    public static void wifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /**
     * content://media/external/{images,video,audio}/media[/id]: one row per file of that kind under
     * the media folder (read at each query), plus rows inserted by the app. Columns _id, _data,
     * _display_name, _size, date_modified, mime_type; a selection of the form "column=?" and an
     * order "column [ASC|DESC]".
     */
    public static class MediaStoreRows extends ContentProvider {
        private static final String[] COLUMNS = {"_id", "_data", "_display_name", "_size", "date_modified", "mime_type"};
        private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
        private static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "avi", "3gp", "mov", "webm", "mpg");
        private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "wma");
        /** A path's _id is its index here plus one, as a media scanner hands out ids once. */
        private final List<String> ids = new ArrayList<String>();
        private final List<String> inserted = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        private static String kind(String path) {
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            return IMAGES.contains(ext) ? "images" : VIDEO.contains(ext) ? "video" : AUDIO.contains(ext) ? "audio" : "";
        }

        private static void scan(File dir, List<String> out) {
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                if (f.isDirectory()) scan(f, out);
                else out.add(f.getAbsolutePath());
            }
        }

        private synchronized long id(String path) {
            if (!ids.contains(path)) ids.add(path);
            return ids.indexOf(path) + 1;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> segments = uri.getPathSegments();
            String kind = segments.size() > 1 ? segments.get(1) : "";
            List<String> paths = new ArrayList<String>(inserted);
            String folder = System.getProperty(MEDIA_PROPERTY);
            if (folder != null) scan(new File(folder), paths);
            List<Object[]> rows = new ArrayList<Object[]>();
            for (String path : paths) {
                File f = new File(path);
                if (!kind.equals(kind(path)) || !f.exists()) continue;
                long id = id(path);
                if (segments.size() > 3 && Long.parseLong(segments.get(3)) != id) continue;
                String mime = (kind.equals("images") ? "image/" : kind.equals("video") ? "video/" : "audio/")
                        + path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                rows.add(new Object[] {id, path, f.getName(), f.length(), f.lastModified() / 1000, mime});
            }
            if (selection != null) {
                Matcher m = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*").matcher(selection);
                if (!m.matches()) throw new IllegalArgumentException("unsupported selection " + selection);
                final int col = Arrays.asList(COLUMNS).indexOf(m.group(1));
                for (int i = rows.size() - 1; i >= 0; i--) {
                    if (!String.valueOf(rows.get(i)[col]).equals(args[0])) rows.remove(i);
                }
            }
            if (order != null) {
                String[] o = order.trim().split("\\s+");
                final int col = Arrays.asList(COLUMNS).indexOf(o[0]);
                final int sign = o.length > 1 && o[1].equalsIgnoreCase("DESC") ? -1 : 1;
                Collections.sort(rows, (a, b) -> sign * ((Comparable) a[col]).compareTo(b[col]));
            }
            String[] columns = projection != null ? projection : COLUMNS;
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row[Arrays.asList(COLUMNS).indexOf(columns[i])];
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            String path = values.getAsString("_data");
            if (!inserted.contains(path)) inserted.add(path);
            return ContentUris.withAppendedId(uri, id(path));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
