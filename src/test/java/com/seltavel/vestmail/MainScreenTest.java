/*
 * Drives MainActivity through App's helpers and checks what each more-menu item and bottom tab
 * leaves behind: the picker intent, the WebView's last loaded URL, the stored favourites, the
 * print job caught by PrintServiceShadow, the picture file and its media-scan broadcast, and the
 * shown fragment and title. Each test builds its own activity, either with nothing open (App.main)
 * or with a document already open (App.mainWith). The print test reads PrintServiceShadow's static
 * fields after the menu call, so it depends on that shadow being named in @Config.
 */
package com.seltavel.vestmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.webkit.WebView;

import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.model.SaveFile;
import com.seltavel.vestmail.view.MainActivity;
import com.seltavel.vestmail.view.SavedFileListFragment;
import com.seltavel.vestmail.view.SettingsFragment;
import com.seltavel.vestmail.view.VestMailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import phone.PrintServiceShadow;

/** The main screen's more menu and the bottom navigation. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintServiceShadow.class)
public class MainScreenTest {

    @Test
    public void openFileShowsPickedFileWithItsName() throws Exception {
        MainActivity activity = App.main();
        App.menu(activity, R.id.openFile);
        // The peek form leaves the intent queued, so App.pick below can still answer this picker;
        // it must ask for one text/html document through ACTION_OPEN_DOCUMENT.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("text/html", picker.getType());

        Uri uri = App.document("picked.html");
        // After the pick, the title is the picked file's own name and the WebView loads the
        // content Uri string itself, not a copy of the file.
        App.pick(activity, uri);
        assertEquals("picked.html", App.title(activity));
        assertEquals(uri.toString(), shadowOf((WebView) activity.findViewById(R.id.webview2)).getLastLoadedUrl());
    }

    @Test
    public void favoritesSavesOpenFileWithItsDate() throws Exception {
        Uri uri = App.document("kept.html");
        MainActivity activity = App.mainWith(uri);
        App.menu(activity, R.id.favorites);

        // App.dialog gives the dialog as title and message joined by |, and the message ends with
        // the saved file's name.
        assertEquals("저장 완료|즐겨찾기에 저장되었습니다.\n파일명 : kept.html", App.dialog());
        List<SaveFile> saved = FileStorageManager.getSelectedFiles(activity);
        assertEquals(1, saved.size());
        assertEquals("kept.html", saved.get(0).getFileName());
        assertEquals(uri.toString(), saved.get(0).getUri());
        // The date is taken at save time, so only its fixed prefix can be checked.
        assertTrue(saved.get(0).getFormattedDateTime().startsWith("등록일 : "));
    }

    @Test
    public void favoritesWithNoFileOpenShowsSaveFailed() throws Exception {
        MainActivity activity = App.main();
        App.menu(activity, R.id.favorites);
        assertEquals("저장 실패|저장할 파일이 없습니다. 먼저 파일을 열어 주세요.", App.dialog());
        // With nothing open nothing is stored at all, so the list comes back null rather than
        // empty; after a removal, RulesTest sees an empty list instead.
        assertEquals(null, FileStorageManager.getSelectedFiles(activity));
    }

    @Test
    public void printHandsPageToPrintService() throws Exception {
        MainActivity activity = App.mainWith(App.document("print.html"));
        App.menu(activity, R.id.print);
        // The job name is fixed and does not follow the opened file's name; the page is printed on
        // A4.
        assertEquals("VestMail Document", PrintServiceShadow.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintServiceShadow.attributes.getMediaSize());
    }

    /** Robolectric's WebView has no content to measure, so the page is given a size here. */
    private static MainActivity pageWithSize() throws Exception {
        MainActivity activity = App.mainWith(App.document("picture.html"));
        WebView webView = activity.findViewById(R.id.webview2);
        // 200 by 400 pixels, so the full-page capture has a nonzero size to draw into.
        webView.setMinimumWidth(200);
        webView.setMinimumHeight(400);
        return activity;
    }

    @Test
    public void saveAsPictureWritesPngAndTellsMediaScanner() throws Exception {
        MainActivity activity = pageWithSize();
        App.menu(activity, R.id.saveAsPicture);

        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        // The name carries the save time: eight date digits, an underscore and six time digits.
        assertTrue(pictures[0].getName().matches("FullPageCapture_\\d{8}_\\d{6}\\.png"));
        assertTrue(pictures[0].length() > 0);
        // The media scan must be the first broadcast the application sent, and it carries the
        // written file's Uri.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(pictures[0]), scan.getData());
        assertEquals("사진 저장 완료|화면 전체를 사진 폴더에 저장했습니다.", App.dialog());
    }

    @Test
    public void saveAsPictureFailedWriteShowsToast() throws Exception {
        MainActivity activity = pageWithSize();
        // a folder in the place of each name the picture may get in the next seconds
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Ten directories cover the names for this second and the nine after it, so a capture that
        // finishes within that window finds a directory where its file should go and cannot write
        // it.
        for (int second = 0; second < 10; second++) {
            Date date = new Date(System.currentTimeMillis() + second * 1000L);
            new File(pictures, "FullPageCapture_" + format.format(date) + ".png").mkdirs();
        }
        App.menu(activity, R.id.saveAsPicture);
        // A failed write is reported by a toast, not by the dialog used for success.
        assertEquals("사진을 저장하지 못했습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomNavigationAndBackKey() throws Exception {
        MainActivity activity = App.main();
        App.tab(activity, R.id.saveList);
        assertTrue(App.shown(activity) instanceof SavedFileListFragment);
        // Back from a tab returns to the home fragment and also moves the bottom bar's selection
        // back to home.
        App.back(activity);
        assertTrue(App.shown(activity) instanceof VestMailFragment);
        assertEquals(R.id.home, ((com.google.android.material.bottomnavigation.BottomNavigationView)
                activity.findViewById(R.id.bottomNavigation)).getSelectedItemId());

        App.tab(activity, R.id.settings);
        assertTrue(App.shown(activity) instanceof SettingsFragment);
        assertEquals("설정", App.title(activity));
        App.back(activity);
        assertTrue(App.shown(activity) instanceof VestMailFragment);

        App.tab(activity, R.id.home);
        assertTrue(App.shown(activity) instanceof VestMailFragment);
        assertEquals("VestMail", App.title(activity));
        // Both back presses were spent returning to home, so the activity itself was never closed.
        assertTrue(!activity.isFinishing());
    }
}
