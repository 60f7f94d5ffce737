/*
 * Tests the saved list and the trash end to end. Each test saves HTML documents through
 * FileStorageManager, opens the saved-list tab and then taps, swipes or long-presses rows through
 * the App helpers. Results are checked in two places: in storage, through getSelectedFiles and
 * getdeletedFiles, and on screen, through the row texts, the top bar, dialogs and the fragment
 * shown. Every gesture is followed by idling the main looper, because list updates and fragment
 * changes are posted rather than run at once.
 */
package com.seltavel.vestmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.view.MainActivity;
import com.seltavel.vestmail.view.SavedFileListFragment;
import com.seltavel.vestmail.view.SettingsFragment;
import com.seltavel.vestmail.view.VestMailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The saved list, opening from it, rename, moving to the trash and the trash. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** The main screen with these files saved, showing the saved list. */
    private static MainActivity savedList(String... names) throws Exception {
        // The activity is created before saving because saveSelectedFile needs a Context. The rows
        // come from storage when the tab opens.
        MainActivity activity = App.main();
        for (String name : names) {
            FileStorageManager.saveSelectedFile(activity, App.document(name));
        }
        App.tab(activity, R.id.saveList);
        return activity;
    }

    /**
     * Taps a child view of a laid-out row, then lets the resulting list or fragment change run.
     */
    private static void tap(MainActivity activity, int position, int viewId) {
        App.row(activity, position, viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A vertical swipe on the top bar, in save mode the search bar's handle. */
    private static void swipeTopBar(MainActivity activity, float dy) {
        // The title's parent is the top bar, which receives the swipe.
        View bar = (View) activity.findViewById(R.id.topBarTitle).getParent();
        long time = SystemClock.uptimeMillis();
        // Only a press and a release, 300 ms apart, with no moves between them. The bar judges the
        // swipe from these two points alone.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 1, 1 + dy, 0));
    }

    private static void rename(String newName) {
        // The rename dialog is the latest one shown. Its button commits the entered text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextText)).setText(newName);
        dialog.findViewById(R.id.dialogButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savedListShowsRowsAndSearchFiltersByName() throws Exception {
        MainActivity activity = savedList("alpha.html", "beta.html");
        // Rows keep the order in which the files were saved.
        assertEquals(Arrays.asList("alpha.html", "beta.html"), App.rows(activity));
        // The date line is checked only for its fixed prefix, since the time itself varies.
        assertTrue(((TextView) App.row(activity, 1, R.id.dateText)).getText().toString().startsWith("등록일 : "));

        SearchView search = activity.findViewById(R.id.searchView);
        // A 50 pixel pull does not open the search bar, but a 200 pixel one does, and an upward
        // swipe of the same size closes it.
        swipeTopBar(activity, 50);
        assertEquals(View.GONE, search.getVisibility());
        swipeTopBar(activity, 200);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Filtering ignores case, so "BET" matches beta.html.
        search.setQuery("BET", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("beta.html"), App.rows(activity));
        // An empty query brings back every saved file.
        search.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("alpha.html", "beta.html"), App.rows(activity));
        swipeTopBar(activity, -200);
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void emptySavedListShowsEmptyView() throws Exception {
        MainActivity activity = savedList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void savedFileOpensInViewerWithSavedFileMenuAndBackReturns() throws Exception {
        MainActivity activity = savedList("alpha.html");
        tap(activity, 0, R.id.itemLayout);
        WebView webView = activity.findViewById(R.id.webview2);
        assertEquals("alpha.html", App.title(activity));
        // document() rewrites the file and returns the same Uri the saved row points to.
        assertEquals(App.document("alpha.html").toString(), shadowOf(webView).getLastLoadedUrl());
        // Opened from the saved list, the more menu includes the rename item.
        assertNotNull(App.popup(activity).findItem(R.id.changeName));
        TextView left = activity.findViewById(R.id.leftText);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals("즐겨찾기", left.getText().toString());

        // With WebView history present, back steps the page instead of leaving.
        shadowOf(webView).setCanGoBack(true);
        App.back(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(App.shown(activity) instanceof VestMailFragment);
        shadowOf(webView).setCanGoBack(false);
        // With no history, back returns to the saved list.
        App.back(activity);
        assertTrue(App.shown(activity) instanceof SavedFileListFragment);
    }

    @Test
    public void longPressRenamesWithHtmlAdded() throws Exception {
        MainActivity activity = savedList("alpha.html");
        View row = App.row(activity, 0, R.id.itemLayout);
        long time = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // One second held down passes the long-press timeout, so the release is not treated as a
        // tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertTrue("a long press is no tap", App.shown(activity) instanceof SavedFileListFragment);
        // The rename adds .html to a bare name, both in storage and on the row.
        rename("report");
        assertEquals(Arrays.asList("report.html"), App.names(FileStorageManager.getSelectedFiles(activity)));
        assertEquals(Arrays.asList("report.html"), App.rows(activity));
    }

    @Test
    public void listScreenIsRebuiltAfterRecreation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        App.tab(controller.get(), R.id.saveList);
        // Clearing the static shows that recreation does not depend on it.
        SavedFileListFragment.mode = null; // a new process starts without the static
        controller.recreate();
        // After recreation the mode is set to MODE_SAVELIST again, so the saved list is rebuilt
        // rather than another screen.
        assertEquals(MainActivity.MODE_SAVELIST, SavedFileListFragment.mode);
    }

    @Test
    public void renameToSavedNameIsRefused() throws Exception {
        MainActivity activity = savedList("alpha.html", "beta.html");
        tap(activity, 0, R.id.itemLayout);
        App.menu(activity, R.id.changeName);
        rename("beta");
        // Renaming to a name that is already saved shows a notice, and storage keeps both names
        // unchanged.
        assertEquals("알림|같은 이름의 파일이 이미 있습니다.", App.dialog());
        assertEquals(Arrays.asList("alpha.html", "beta.html"), App.names(FileStorageManager.getSelectedFiles(activity)));
    }

    @Test
    public void swipeDeleteIconAndMenuMoveFilesToTrash() throws Exception {
        MainActivity activity = savedList("a.html", "b.html", "c.html");
        // In the saved list, a 250 pixel swipe moves the row to the trash at once, unlike the
        // clamped swipe in the trash.
        App.swipeLeft(activity, 0, 250);
        assertEquals(Arrays.asList("b.html", "c.html"), App.rows(activity));
        assertEquals(Arrays.asList("a.html"), App.names(FileStorageManager.getdeletedFiles(activity)));

        TextView toggle = activity.findViewById(R.id.rightText);
        // The right label toggles delete mode. In that mode, tapping a row's image moves that file
        // to the trash.
        assertEquals("삭제", toggle.getText().toString());
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("취소", toggle.getText().toString());
        tap(activity, 0, R.id.imageView);
        assertEquals(Arrays.asList("c.html"), App.rows(activity));

        tap(activity, 0, R.id.itemLayout);
        // Moving a file to the trash from the viewer shows a confirmation. Its OK button returns
        // to the now empty saved list.
        App.menu(activity, R.id.removeFile);
        assertEquals("삭제 완료|파일을 휴지통으로 옮겼습니다.", App.dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(App.shown(activity) instanceof SavedFileListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        // The trash keeps files in the order they were moved there.
        assertEquals(Arrays.asList("a.html", "b.html", "c.html"), App.names(FileStorageManager.getdeletedFiles(activity)));
        assertEquals(0, FileStorageManager.getSelectedFiles(activity).size());
    }

    @Test
    public void trashRestoresRemovesAndEmpties() throws Exception {
        MainActivity activity = savedList("a.html", "b.html", "c.html");
        for (String name : new String[]{"a.html", "b.html", "c.html"}) {
            // Files are moved to the trash directly in storage, so the trash screen starts with
            // three rows.
            FileStorageManager.removeFile(activity, name);
        }
        App.tab(activity, R.id.settings);
        activity.findViewById(R.id.trashBucketBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("휴지통", App.title(activity));
        assertEquals(Arrays.asList("a.html", "b.html", "c.html"), App.rows(activity));

        App.swipeLeft(activity, 0, 250);
        // The expected clamp is a quarter of the screen width, and the swipe leaves the front open
        // at exactly that offset.
        int clamp = activity.getResources().getDisplayMetrics().widthPixels / 4;
        assertEquals(-clamp, App.row(activity, 0, R.id.itemLayout).getTranslationX(), 0);
        // Restore puts the file back in the saved list and removes its row from the trash.
        tap(activity, 0, R.id.rollbackText);
        assertEquals(Arrays.asList("a.html"), App.names(FileStorageManager.getSelectedFiles(activity)));
        assertEquals(Arrays.asList("b.html", "c.html"), App.rows(activity));

        // Remove deletes the file from the trash; it does not return to the saved list.
        tap(activity, 0, R.id.removeText);
        assertEquals(Arrays.asList("c.html"), App.names(FileStorageManager.getdeletedFiles(activity)));

        tap(activity, 0, R.id.itemLayout);
        // A file opened from the trash offers the way back to settings, and back leads there.
        assertEquals("설정", ((TextView) activity.findViewById(R.id.leftText)).getText().toString());
        App.back(activity);
        assertTrue(App.shown(activity) instanceof SettingsFragment);

        activity.findViewById(R.id.trashBucketBtn).performClick();
        ShadowLooper.idleMainLooper();
        // In the trash, the right label empties the trash in storage and clears the rows.
        activity.findViewById(R.id.rightText).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, FileStorageManager.getdeletedFiles(activity).size());
        assertEquals(0, App.rows(activity).size());
        App.back(activity);
        activity.findViewById(R.id.trashBucketBtn).performClick();
        ShadowLooper.idleMainLooper();
        // Reopening an empty trash shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyTrashView).getVisibility());
    }
}
