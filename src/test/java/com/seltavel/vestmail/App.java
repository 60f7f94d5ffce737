/*
 * Drives the app in Robolectric tests. It creates HTML files in a content provider, starts
 * MainActivity, reaches the private popup menu and answers the document picker. It also taps tabs
 * and list rows, drags rows and reads the title and the latest dialog. Most steps end with
 * ShadowLooper.idleMainLooper(), so the posted fragment changes, dialogs and list updates have run
 * before the test asserts.
 */
package com.seltavel.vestmail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.widget.TextView;

import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavel.vestmail.model.SaveFile;
import com.seltavel.vestmail.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import phone.DocumentStorageProvider;

/** Test helper: the phone's document storage, the main screen, its more menu and the picker. */
public final class App {
    private App() {
    }

    /** Writes an HTML file into the document storage and returns its content:// Uri. */
    public static Uri document(String name) throws Exception {
        // One temporary folder is shared by every document created in the same test run, so a
        // repeated name reuses that folder.
        if (DocumentStorageProvider.folder == null) {
            DocumentStorageProvider.folder = Files.createTempDirectory("documents").toFile();
        }
        // The provider is registered on every call, so each document is readable through its Uri.
        Robolectric.setupContentProvider(DocumentStorageProvider.class, DocumentStorageProvider.AUTHORITY);
        // Writing the same name again overwrites the file, and uriOf returns the same Uri.
        // ListsTest relies on this to get back the Uri of a saved file.
        Files.write(new File(DocumentStorageProvider.folder, name).toPath(),
                "<html><body>mail</body></html>".getBytes(StandardCharsets.UTF_8));
        return DocumentStorageProvider.uriOf(name);
    }

    public static MainActivity main() {
        return main(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static MainActivity main(Intent intent) {
        // setup() runs create, start and resume. Idling afterwards runs posted work such as the
        // service notice dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the more button and returns the menu it opens. */
    public static Menu popup(MainActivity activity) throws Exception {
        MainActivity.moreBtn.performClick();
        // popupMenu is private, so it is read by reflection. The click above must run first so the
        // menu exists.
        Field field = MainActivity.class.getDeclaredField("popupMenu");
        field.setAccessible(true);
        return ((PopupMenu) field.get(activity)).getMenu();
    }

    /** Taps the more button, then the menu item. */
    public static void menu(MainActivity activity, int itemId) throws Exception {
        // Runs the item's action as if it had been tapped in the open menu.
        popup(activity).performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Answers the document picker that the activity opened with the given file. */
    public static void pick(MainActivity activity, Uri uri) {
        // The picker Intent must be the next activity started for a result. Any other
        // result-starting activity launched after the menu would be taken instead.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with the Uri as data, which is what a document picker returns.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Uses the open-file menu item, so the screen ends with the viewer in the open-file state.
     */
    public static MainActivity mainWith(Uri uri) throws Exception {
        MainActivity activity = main();
        menu(activity, R.id.openFile);
        pick(activity, uri);
        return activity;
    }

    /** Taps a bottom navigation item. */
    public static void tab(MainActivity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static Fragment shown(MainActivity activity) {
        // Whatever fragment currently fills the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public static void back(MainActivity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    public static List<String> names(List<SaveFile> files) {
        List<String> names = new ArrayList<>();
        for (SaveFile file : files) {
            names.add(file.getFileName());
        }
        return names;
    }

    /** The file names on the list's rows. */
    public static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        // Only child views that are laid out are read, which is fewer than the adapter's items if
        // the list is longer than the screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileName)).getText().toString());
        }
        return names;
    }

    public static View row(MainActivity activity, int position, int viewId) {
        // position is a child index, not an adapter position, and the two match only while the
        // list is not scrolled.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(position).findViewById(viewId);
    }

    /** Drags a list row to the left by dx pixels and lets it go. */
    public static void swipeLeft(MainActivity activity, int position, int dx) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View row = list.getChildAt(position);
        // The gesture starts mid-height, 10 pixels in from the right edge, so there is room to
        // move left.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        Canvas frame = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves of dx/10 each, 100 ms apart. With dx 250, x steps back by 25, 50, up to
            // 250.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 100, MotionEvent.ACTION_MOVE, x - dx * step / 10f, y, 0));
            list.draw(frame); // Robolectric draws no frames of its own
        }
        // Release at the full distance, 1100 ms after the press.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x - dx, y, 0));
        // One second of idling lets the release or recover animation and any removal finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    public static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.topBarTitle)).getText().toString();
    }

    /** Title and message of the dialog shown last. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The AppCompat alert title and the platform message view, joined with "|" so tests can
        // compare both with one string.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + "|"
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }
}
