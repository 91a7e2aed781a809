package com.obtazo.airburn;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtazo.airburn.Compilation.FolderNode;

import de.greenrobot.event.EventBus;

/**
 * Hosts the compilation, add-files and burn screens, one fragment at a time in R.id.pagerlayout.
 * Back is posted as an event; the fragment on screen decides what it does.
 */
public class MainActivity extends PortraitActivity {
    private static final String NOTIFY_CHANNEL_ID = "burn";
    private static final int NOTIFY_ID = 1;
    private static Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // When restoring, the fragment manager brings back the fragment that was shown.
        if (savedInstanceState == null) {
            gotoCompilation(null);
        }
        // Later launches go through the splash screen instead of the agreement.
        Util.setFirstLaunch(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ABApplication.getConnection().startDiscovery();
    }

    @Override
    protected void onPause() {
        // No discovery while this screen is not active.
        ABApplication.getConnection().stopDiscovery();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        EventBus.getDefault().post(new Events.OnBackPressEvent());
    }

    /**
     * Shows the compilation at the given folder; null is the root.
     */
    public void gotoCompilation(FolderNode folder) {
        CompilationFragment fragment = new CompilationFragment();
        if (folder != null) {
            Bundle args = new Bundle();
            args.putInt("Init folder Id", folder.id);
            fragment.setArguments(args);
        }
        showFragment(fragment);
    }

    /**
     * Shows the add-files screen; the selection is added into the given folder (null is the root).
     */
    public void gotoFilelist(FolderNode folder) {
        if (folder == null) {
            folder = ABApplication.getCompilation().getRootFolder();
        }
        FilelistFragment fragment = new FilelistFragment();
        Bundle args = new Bundle();
        args.putInt("Init folder Id", folder.id);
        fragment.setArguments(args);
        showFragment(fragment);
    }

    public void gotoServerlist() {
        BurningFragment fragment = new BurningFragment();
        // A finished burn goes back to connected before the screen is built.
        fragment.reset();
        showFragment(fragment);
        PasscodeDialog.askIfNotConnected(this);
    }

    public void gotoSettingActivity() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.pagerlayout, fragment).commit();
    }

    /**
     * The fullometer pattern for the disc type, ready for Util.getFullometerString.
     */
    public String getDiscTypeString(DiscFormatType type) {
        int id;
        switch (type) {
        case DVD:
            id = R.string.fullometer_dvd;
            break;
        case DVD9:
            id = R.string.fullometer_dvd9;
            break;
        case BLURAY:
            id = R.string.fullometer_bluray;
            break;
        case BLURAYDL:
            id = R.string.fullometer_bluraydl;
            break;
        default:
            id = R.string.fullometer_cd;
            break;
        }
        return Util.replaceFormatString(getString(id));
    }

    public static Toast getToast() {
        return mToast;
    }

    public static void setToast(Toast toast) {
        mToast = toast;
    }

    /**
     * Tints the dialog's title divider with the theme colour where the dialog theme has one.
     */
    public static void setAlertDialogDivider(AlertDialog dialog) {
        Context context = dialog.getContext();
        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(context.getColor(R.color.themecolor));
        }
    }

    /**
     * Posts a notification with info when the burn has finished (status 9).
     */
    public void updateNotify(int status, String info) {
        if (status != Connection.STATUS_BURNED) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL_ID,
                    getString(R.string.notify_channel_burn), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, NOTIFY_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setSmallIcon(R.drawable.icon_airburn)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(info)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFY_ID, builder.build());
    }
}
