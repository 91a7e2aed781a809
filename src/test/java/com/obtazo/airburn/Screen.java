/*
 * Every action ends in settle(), which runs the main looper and waits for pool threads until both
 * are quiet. It then turns activity starts recorded by the shadow application into
 * ActivityControllers on a private stack, pausing and stopping the one below. Finished activities
 * are destroyed and their results delivered to their callers. Views are found by resource id name,
 * optionally in the list row showing a given text. text() walks the top activity's window plus its
 * dialog and popup windows taken from WindowManagerGlobal, and reports notes, new toasts and new
 * notifications once each.
 */
package com.obtazo.airburn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app the way a user does, for the launcher and the tests: starts the manifest's
 * launcher activity, follows the activities it starts (results go back to the caller), taps by
 * touching the screen at a view's centre, and reads the top screen's visible texts.
 */
public class Screen {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities the app started, bottom first; the last entry is top().
     */
    private final List<Entry> stack = new ArrayList<Entry>();
    /** Intents the app started for other apps (store, share, viewers). */
    public final List<Intent> outside = new ArrayList<Intent>();
    /**
     * Notes collected for the next text(), which prints and then clears them.
     */
    private final List<String> notes = new ArrayList<String>();
    /**
     * Toast count at construction, so only toasts shown afterwards are reported.
     */
    private int toasts = ShadowToast.shownToastCount();
    /**
     * Notifications already reported, so each appears in text() once.
     */
    private final List<Notification> notified = new ArrayList<Notification>();

    /**
     * A new folder of files (names may hold subfolders), each holding its name; the media store
     * lists it from now on.
     */
    public static File media(String... names) throws IOException {
        // Each call makes a new temp folder and replaces the property, so the media store lists
        // only the latest folder. Each file's content is its own name, so sizes differ by name
        // length.
        File dir = Files.createTempDirectory("media").toFile();
        for (String n : names) {
            File f = new File(dir, n);
            // Creates subfolders for names like "album/z.txt".
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), n.getBytes("UTF-8"));
        }
        System.setProperty(DeviceHostApplication.MEDIA_PROPERTY, dir.getPath());
        return dir;
    }

    /** Launched for the first time, agreement accepted: the compilation screen. */
    public static Screen agreed() {
        return new Screen().launch().tap("bt_agree");
    }

    public Screen launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // NEW_TASK is added because the start comes from the application context rather than an
        // activity. settle() then builds the activity from the recorded start.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return this;
    }

    /** The process ends and starts again (the app's files stay), then the app is launched. */
    public Screen restart() {
        // Resumed activities are paused and stopped before every entry is destroyed. onTerminate
        // and onCreate then run again on the same Application object before a fresh launch.
        for (Entry e : stack) {
            if (e.resumed) e.c.pause().stop();
            e.c.destroy();
        }
        stack.clear();
        app.onTerminate();
        app.onCreate();
        return launch();
    }

    /** The top activity is made again from its saved state, as when the configuration changes. */
    public Screen recreate() {
        // Uses the top entry's controller, so it throws when no activity is open.
        stack.get(stack.size() - 1).c.recreate();
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    /** Runs one launcher command and returns the screen after it. */
    public String run(String line) throws Exception {
        // Splits into at most three words so the third keeps its spaces. For example, "tap arrow
        // my song.mp3" taps id arrow in the row showing "my song.mp3".
        String[] w = line.trim().split("\\s+", 3);
        switch (w[0]) {
        case "tap": tap(w[1], w.length > 2 ? w[2] : null); break;
        case "type": type(w[1], w.length > 2 ? w[2] : ""); break;
        case "menu": menu(w[1]); break;
        case "back": back(); break;
        case "wait": waitSeconds(Double.parseDouble(w[1])); break;
        case "shot": shot(w[1]); break;
        case "swipe": swipe(w[1], w[2]); break;
        // Settles after the broadcast so receivers and the work they start have run before the
        // screen is read.
        case "wifi": DeviceHostApplication.wifi(w[1].equals("on")); settle(); break;
        case "restart": restart(); break;
        case "recreate": recreate(); break;
        // An unknown command is only noted, and shows up in the returned text.
        default: notes.add("unknown command: " + line);
        }
        return text();
    }

    /**
     * Touches the view with that id (in the row showing rowText, if given) on the top window; in a
     * text that holds rowText among more, it touches that part (a link in it, say).
     */
    public Screen tap(String idName, String rowText) {
        // By default the touch lands at the centre of the view.
        View v = find(idName, rowText);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        // A position inside the text is used only when rowText is a proper part of it. For "Read
        // the terms here" with rowText "terms", i is 9 and the touch goes to offset 9 + 5 / 2 =
        // 11, the middle of the word.
        int i = rowText != null && !text.equals(rowText) ? text.indexOf(rowText) : -1;
        if (i >= 0 && ((TextView) v).getLayout() != null) {
            TextView tv = (TextView) v;
            Layout l = tv.getLayout();
            int off = i + rowText.length() / 2, line = l.getLineForOffset(off);
            // Adds the padding and removes the scroll to the layout's horizontal position for that
            // offset. The y value is the middle of its line.
            x = at[0] + tv.getTotalPaddingLeft() - tv.getScrollX() + l.getPrimaryHorizontal(off);
            y = at[1] + tv.getTotalPaddingTop() - tv.getScrollY() + (l.getLineTop(line) + l.getLineBottom(line)) / 2f;
        }
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        // Down and up are sent to the window root, so normal dispatch picks the receiver, such as
        // a clickable parent or a link in the text.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // 200 ms of main-thread clock lets work posted by the touch run before settling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        return this;
    }

    public Screen tap(String idName) {
        return tap(idName, null);
    }

    /** Drags a finger across the view with that id, towards the left or the right. */
    public Screen swipe(String idName, String direction) {
        View v = find(idName, null);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // A left swipe starts at 80% of the width and moves by -60%, ending at 20%. A right swipe
        // mirrors this, from 20% to 80%.
        float from = at[0] + v.getWidth() * (direction.equals("left") ? 0.8f : 0.2f), y = at[1] + v.getHeight() / 2f;
        float by = v.getWidth() * (direction.equals("left") ? -0.6f : 0.6f);
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves 20 ms apart, then the up at 200 ms, give the gesture a measurable speed.
        for (int k = 1; k <= 10; k++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, from + by * k / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, from + by, y, 0));
        // The frames of a second: the view scrolls on to the page it settles on.
        for (int k = 0; k < 60; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            v.computeScroll();
        }
        settle();
        return this;
    }

    public Screen type(String idName, String text) {
        // Throws ClassCastException if the id names a view that is not an EditText. Putting the
        // cursor at the end leaves the field as it would be after typing.
        EditText e = (EditText) find(idName, null);
        e.requestFocus();
        e.setText(text);
        e.setSelection(e.getText().length());
        settle();
        return this;
    }

    /** Chooses an item of the top activity's options menu (or android's home). */
    public Screen menu(String idName) {
        // Builds a fresh options menu each call and selects only a visible, enabled item.
        // android's home is not in that menu, so it goes through the shadow's menu click instead.
        int id = id(idName);
        Activity a = top();
        Menu m = optionsMenu(a);
        MenuItem item = m.findItem(id);
        if (item != null && item.isVisible() && item.isEnabled()) {
            a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        } else if (id == android.R.id.home) {
            shadowOf(a).clickMenuItem(id);
        } else {
            throw new IllegalStateException("no menu item " + idName + " on " + a.getClass().getSimpleName());
        }
        settle();
        return this;
    }

    public Screen back() {
        List<View> windows = windows();
        // More than one window means a dialog or popup is topmost, and back closes that window
        // instead of the activity.
        Object top = windows.size() > 1 ? dialogOf(windows.get(windows.size() - 1)) : null;
        if (top instanceof android.app.Dialog) ((android.app.Dialog) top).onBackPressed();
        else if (top instanceof android.widget.PopupWindow) ((android.widget.PopupWindow) top).dismiss();
        else {
            Activity a = top();
            a.onBackPressed();
            // Robolectric's default back marks the activity finished without its finish(), which a device calls.
            if (a.isFinishing()) {
                shadowOf(a).resetIsFinishing();
                a.finish();
            }
        }
        settle();
        return this;
    }

    /** Lets time pass, on the clock of the app's main thread and in real time alike. */
    public Screen waitSeconds(double seconds) throws InterruptedException {
        // Advances in 100 ms steps, both slept and idled, so background threads get real time too.
        // For example, 0.25 seconds runs steps at 0, 100 and 200 ms, 300 ms in all.
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
        return this;
    }

    /** Writes a PNG of the top activity with its dialogs over it. */
    public Screen shot(String file) throws Exception {
        List<View> windows = windows();
        // The first window is always the activity's decor; it sets the picture's size.
        View decor = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View w : windows.subList(1, windows.size())) {
            // Each window above the decor gets a translucent black layer under it, like a dialog's
            // dim.
            canvas.drawColor(Color.argb(90, 0, 0, 0));
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            int save = canvas.save();
            // A window reporting (0, 0) is drawn centred over the decor; any other window is drawn
            // at its own location.
            canvas.translate(at[0] != 0 || at[1] != 0 ? at[0] : (decor.getWidth() - w.getWidth()) / 2f,
                    at[0] != 0 || at[1] != 0 ? at[1] : (decor.getHeight() - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        notes.add("wrote " + file);
        return this;
    }

    /** The top screen: its activity, visible texts, dialogs, menu, and what happened meanwhile. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        // Notes are printed first, in the order they were added, and then cleared.
        for (String n : notes) sb.append("(").append(n).append(")\n");
        notes.clear();
        // Only the latest toast's text is shown, even if several were shown since the last read.
        if (toasts < ShadowToast.shownToastCount()) sb.append("(toast) ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toasts = ShadowToast.shownToastCount();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notified.contains(n)) continue;
            notified.add(n);
            sb.append("(notification) ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        Activity a = top();
        // An empty stack is reported as a closed app rather than causing an error.
        if (a == null) return sb.append("== no activity: the app is closed\n").toString();
        sb.append("== ").append(a.getClass().getSimpleName()).append('\n');
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            // Each window after the first is headed "-- popup" or "-- dialog", depending on what
            // dialogOf finds for it.
            if (i > 0) sb.append("-- ").append(dialogOf(windows.get(i)) instanceof android.widget.PopupWindow ? "popup" : "dialog").append('\n');
            texts(windows.get(i), sb, false);
        }
        Menu m = optionsMenu(a);
        StringBuilder items = new StringBuilder();
        // Visible menu items are listed as [id name] followed by the title, all on one "menu:"
        // line.
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            if (it.isVisible()) items.append(" [").append(name(it.getItemId())).append("] ").append(it.getTitle());
        }
        if (items.length() > 0) sb.append("menu:").append(items).append('\n');
        return sb.toString();
    }

    /** The view's own text, "" for a control without one, null for neither. */
    private static String own(View v) {
        // The checks run in order and a later one overrides an earlier one. A ThreeStateCheckBox's
        // state 0, 1 or 2 shows as "( )", "(-)" or "(x)". An EditText shows "<text>", even when
        // empty. A clickable view with no text gives "".
        String s = null;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s = ((TextView) v).getText().toString().replace('\n', ' ').trim();
        if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + (s == null ? "" : s);
        if (v instanceof ThreeStateCheckBox) s = new String[] {"( )", "(-)", "(x)"}[((ThreeStateCheckBox) v).getCheckState()];
        if (v instanceof EditText) s = "<" + ((EditText) v).getText() + ">";
        if (s == null && v.hasOnClickListeners()) s = "";
        // "(off)" is added only to disabled views that are clickable or a ThreeStateCheckBox.
        return s != null && !v.isEnabled() && (v.isClickable() || v instanceof ThreeStateCheckBox) ? s + " (off)" : s;
    }

    /** Visible, and on the screen or in the scrolled part of a vertical scroll view. */
    private static boolean shown(View v, boolean scrolled) {
        // A view scrolled out of sight in a scroll view has no visible rect, so inside one a
        // positive width counts as shown.
        return v.getVisibility() == View.VISIBLE && (scrolled ? v.getWidth() > 0 : v.getGlobalVisibleRect(new Rect()));
    }

    private static boolean scrolls(View v) {
        return v instanceof ScrollView || v instanceof NestedScrollView;
    }

    private void texts(View v, StringBuilder sb, boolean scrolled) {
        if (!shown(v, scrolled)) return;
        String s = own(v);
        // Views with their own text are listed. A control with an empty text is listed only when
        // it has an id, written as "[name] ".
        if (s != null && (!s.isEmpty() || v.getId() != View.NO_ID)) {
            sb.append(v.getId() != View.NO_ID ? "[" + name(v.getId()) + "] " : "").append(s).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            // Children of an AdapterView are list rows: each row's texts are joined with " | " on
            // one "  - " line.
            if (v instanceof AdapterView) {
                List<String> parts = new ArrayList<String>();
                row(c, parts, scrolled);
                if (!parts.isEmpty()) sb.append("  - ").append(String.join(" | ", parts)).append('\n');
            } else {
                texts(c, sb, scrolled || scrolls(v));
            }
        }
    }

    /**
     * Collects the non-empty texts of a row depth-first, in the order the views are laid out in
     * the tree.
     */
    private static void row(View v, List<String> parts, boolean scrolled) {
        if (!shown(v, scrolled)) return;
        String s = own(v);
        if (s != null && !s.isEmpty()) parts.add(s);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) row(((ViewGroup) v).getChildAt(i), parts, scrolled);
    }

    /** The top activity's window first, then its dialogs and popups, topmost last. */
    private List<View> windows() {
        // Throws once the app is closed, since every caller needs a top activity.
        Activity a = top();
        if (a == null) throw new IllegalStateException("the app is closed");
        List<View> out = new ArrayList<View>();
        out.add(a.getWindow().getDecorView());
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        // Reads the open window roots from WindowManagerGlobal's views by reflection. Only roots
        // that are attached, visible and belong to the top activity are kept, so dialogs of
        // activities below it are left out.
        for (View root : new ArrayList<View>(ReflectionHelpers.<List<View>>getField(global, "mViews"))) {
            if (root != out.get(0) && root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE
                    && activityOf(root.getContext()) == a) out.add(root);
        }
        return out;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The Dialog or PopupWindow whose window root this is. */
    private static Object dialogOf(View root) {
        // Returns a shown dialog whose decor is this root. Otherwise it returns the latest popup
        // if one is showing, so any other root is taken to be that popup.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && d.getWindow().peekDecorView() == root) return d;
        }
        android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /**
     * The view with that id in the row showing rowText (if given), else in a text holding rowText,
     * on the top window or, under a popup that takes no focus (a field's error: it passes on the
     * touches beside it), the windows below.
     */
    private View find(String idName, String rowText) {
        int id = id(idName);
        List<View> windows = windows();
        List<View> found = new ArrayList<View>();
        // Searches windows from the top down. The search stops after the first window without
        // FLAG_NOT_FOCUSABLE, so a focusable dialog hides the windows below it.
        for (int w = windows.size() - 1; w >= 0; w--) {
            collect(windows.get(w), id, found, false);
            if ((((WindowManager.LayoutParams) windows.get(w).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) break;
        }
        // Pass 0 matches a view whose row, the ancestor just under an AdapterView, holds a text
        // exactly equal to rowText. Outside a list the view itself is used. Pass 1 falls back to a
        // TextView whose text contains rowText.
        for (int pass = 0; pass < 2; pass++) {
            for (View v : found) {
                View row = v;
                while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
                if (rowText == null || (pass == 0 ? contains(row.getParent() instanceof AdapterView ? row : v, rowText)
                        : v instanceof TextView && ((TextView) v).getText().toString().contains(rowText))) {
                    // A match scrolled out of sight is brought on screen first, so tap coordinates
                    // land on it.
                    if (!v.getGlobalVisibleRect(new Rect())) {
                        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                        settle();
                    }
                    return v;
                }
            }
        }
        // The message includes the current screen text, which also consumes its pending notes.
        throw new IllegalStateException("no visible " + idName + (rowText == null ? "" : " in a row with " + rowText)
                + " on the top window of\n" + text());
    }

    /**
     * Collects every shown view with the id depth-first. The scrolled flag is passed down beneath
     * scroll views.
     */
    private static void collect(View v, int id, List<View> out, boolean scrolled) {
        if (!shown(v, scrolled)) return;
        if (v.getId() == id) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), id, out, scrolled || scrolls(v));
        }
    }

    private static boolean contains(View v, String text) {
        // Matches equal text only, not a substring.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private int id(String name) {
        // The app's own ids are tried first. Names the app lacks, like button1 or home, then
        // resolve to android's ids.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        return id;
    }

    private String name(int id) {
        try {
            // An id without a resource entry is shown as its number.
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    private static Menu optionsMenu(Activity a) {
        // A PopupMenu supplies an empty Menu. It is then filled by onCreatePanelMenu and prepared
        // only when creation returned true.
        Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
        if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m)) a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
        return m;
    }

    /**
     * Runs the main thread and waits for background work until both are quiet, then builds the
     * activities the app started, finishes those that finished and hands results back.
     */
    public void settle() {
        // Repeats until one full round changes nothing: no new start, no finished activity and no
        // newly resumed top.
        for (boolean changed = true; changed; ) {
            idle();
            changed = false;
            // Every start is read from the for-result queue, with requestCode -1 for plain starts.
            // The same intent is dropped from the plain queue.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(app).getNextStartedActivityForResult()) != null; changed = true) {
                shadowOf(app).getNextStartedActivity();
                Intent i = r.intent;
                // Intents with no component, or with another package's, go to outside and a note,
                // without any activity being built.
                if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) {
                    outside.add(i);
                    notes.add("started outside the app: " + i);
                    continue;
                }
                Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                // The activity below is paused and stopped first. Its state is saved only if it is
                // not finishing.
                if (below != null && below.resumed) {
                    below.c.pause();
                    if (!below.c.get().isFinishing()) below.c.saveInstanceState(new Bundle());
                    below.c.stop();
                    below.resumed = false;
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) ReflectionHelpers.loadClass(
                        getClass().getClassLoader(), i.getComponent().getClassName());
                // setup() takes the new activity up to resumed. Only a non-negative request code
                // marks it as started for a result.
                stack.add(new Entry(Robolectric.buildActivity(c, i).setup(), below == null ? null : below.c.get(),
                        r.requestCode >= 0));
                // Idles after each start, so work posted by the new activity runs before the next
                // start is handled.
                idle();
            }
            // Walks from the top down so that removing an entry does not shift the ones still to
            // be checked.
            for (int k = stack.size() - 1; k >= 0; k--) {
                Entry e = stack.get(k);
                Activity a = e.c.get();
                if (!a.isFinishing()) continue;
                stack.remove(k);
                if (e.resumed) e.c.pause().stop();
                e.c.destroy();
                // A result goes back only if the start was for a result and the caller is not
                // finishing itself.
                if (e.forResult && !e.caller.isFinishing()) {
                    shadowOf(e.caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                changed = true;
            }
            Entry t = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (t != null && !t.resumed) {
                // The new top was stopped when something started over it, so it is restarted and
                // resumed; the round then counts as changed.
                t.c.restart().resume();
                t.resumed = changed = true;
            }
        }
    }

    private static class Entry {
        final ActivityController<? extends Activity> c;
        /**
         * The activity that was on top when this one started; it receives the result.
         */
        final Activity caller;
        final boolean forResult;
        /**
         * Starts true because setup() leaves the activity resumed.
         */
        boolean resumed = true;

        Entry(ActivityController<? extends Activity> c, Activity caller, boolean forResult) {
            this.c = c;
            this.caller = caller;
            this.forResult = forResult;
        }
    }

    /**
     * Runs the main thread, a frame (16 ms of its clock) at a time while no background work is
     * running, until the main thread and the background are both quiet.
     */
    private static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 3000;
        // Quiet needs three rounds in a row with no busy pool thread and an idle main looper.
        // Three seconds of real time end the wait regardless.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            main.idle();
            boolean busy = backgroundBusy();
            // The clock moves a frame only while no pool thread is busy, so delayed messages do
            // not fire before background results arrive.
            if (!busy) main.idleFor(Duration.ofMillis(16));
            quiet = busy || !main.isIdle() ? 0 : quiet + 1;
            try {
                // The short real sleep lets background threads progress between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Whether a pool thread (AsyncTask and executors) is running a task rather than waiting for one. */
    private static boolean backgroundBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            boolean worker = false, waiting = false;
            for (StackTraceElement f : e.getValue()) {
                // runWorker on the stack marks a thread-pool worker. getTask marks one waiting for
                // work.
                worker |= f.getMethodName().equals("runWorker");
                waiting |= f.getMethodName().equals("getTask");
            }
            String name = e.getKey().getName();
            // A thread with an empty stack is counted as busy as well. Only threads named like
            // AsyncTask or default executor pools are considered.
            if ((worker || e.getValue().length == 0) && !waiting && (name.startsWith("AsyncTask") || name.startsWith("pool-"))) return true;
        }
        return false;
    }
}
