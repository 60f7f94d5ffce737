/*
 * Checks FileStorageManager's list rules and VestMailViewModel's file helpers directly, without
 * MainActivity, against a plain Activity whose shared preferences hold the favourites and trash
 * lists. A name saved again gets " (n)" before its extension, using the lowest free n, while a
 * name trashed again gets " [n]" after the whole name, counting up. Restore saves the entry afresh
 * with a new date and takes it off the trash, and the zoom switch reads as on until it is set off.
 * DeniedProvider makes a content query throw SecurityException, driving the access-denied path.
 */
package com.seltavel.vestmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.model.SaveFile;
import com.seltavel.vestmail.viewmodel.VestMailViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules the screens rest on: numbering, restore, the switch's default, file types and names. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * JUnit builds a new RulesTest for each test, so every test gets its own Activity and its own
     * preferences.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Made directly rather than through ViewModelProvider, since the methods tested here take the
     * context as an argument.
     */
    private final VestMailViewModel viewModel = new VestMailViewModel();

    /** Stands for a provider that refuses this app. */
    public static class DeniedProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query fails as a refused grant would, which is what getFileNameFromUri must
            // turn into null and a toast.
            throw new SecurityException("no grant");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void save(String name) throws Exception {
        // Saves through a content Uri, the same kind the document picker hands over.
        FileStorageManager.saveSelectedFile(activity, App.document(name));
    }

    @Test
    public void repeatedSaveNameTakesLowestFreeNumber() throws Exception {
        save("a.html");
        save("a.html");
        save("a.html");
        // Trace: the first save keeps a.html, the second gets a (1).html, the third a (2).html.
        assertEquals(Arrays.asList("a.html", "a (1).html", "a (2).html"), App.names(FileStorageManager.getSelectedFiles(activity)));
        FileStorageManager.removeFile(activity, "a (1).html");
        save("a.html");
        // Number 1 is free again after its removal and is reused, and the new entry goes to the
        // end of the list, so the list is in save order, not name order.
        assertEquals(Arrays.asList("a.html", "a (2).html", "a (1).html"), App.names(FileStorageManager.getSelectedFiles(activity)));
    }

    @Test
    public void repeatedTrashNameGetsNextNumber() throws Exception {
        for (int i = 0; i < 3; i++) {
            save("t.html");
            // Each removal moves the entry into the trash; on the third pass t.html and t.html [1]
            // are already taken, so it becomes t.html [2].
            FileStorageManager.removeFile(activity, "t.html");
        }
        assertEquals(Arrays.asList("t.html", "t.html [1]", "t.html [2]"), App.names(FileStorageManager.getdeletedFiles(activity)));
        assertEquals(0, FileStorageManager.getSelectedFiles(activity).size());

        save("s.html");
        // A name in neither list changes nothing: favourites keep s.html and the trash keeps its
        // three entries.
        FileStorageManager.removeFile(activity, "gone.html"); // in neither list
        assertEquals(Arrays.asList("s.html"), App.names(FileStorageManager.getSelectedFiles(activity)));
        assertEquals(3, FileStorageManager.getdeletedFiles(activity).size());
    }

    @Test
    public void restoreSavesAgainWithNewDateAndStoredName() throws Exception {
        Uri uri = App.document("r.html");
        // Writes the trash straight under the key deletedFile as a JSON array of fileName, uri and
        // formattedDateTime, so an old date can be planted; commit writes synchronously, before
        // rollBackFile reads it.
        FileStorageManager.getSharedPreferences(activity).edit().putString("deletedFile",
                "[{\"fileName\":\"r.html [1]\",\"uri\":\"" + uri + "\",\"formattedDateTime\":\"등록일 : 2020년 1월 1일 9:00\"}]").commit();
        // Restore is asked for by the bracketed trash name.
        FileStorageManager.rollBackFile(activity, "r.html [1]");

        SaveFile restored = FileStorageManager.getSelectedFiles(activity).get(0);
        assertEquals("r.html", restored.getFileName());
        assertEquals(uri.toString(), restored.getUri());
        // The planted date is not carried over; the restored entry is dated anew.
        assertNotEquals("등록일 : 2020년 1월 1일 9:00", restored.getFormattedDateTime());
        assertEquals(0, FileStorageManager.getdeletedFiles(activity).size());
    }

    @Test
    public void deleteAllLeavesAnEmptyTrash() throws Exception {
        save("d.html");
        FileStorageManager.removeFile(activity, "d.html");
        FileStorageManager.removeAllFromTrash(activity);
        assertEquals(0, FileStorageManager.getdeletedFiles(activity).size());
    }

    @Test
    public void screenSizeSwitchIsOnUntilTurnedOff() {
        assertTrue(FileStorageManager.getControllScreenSize(activity));
        // A null context still reads true, the default, so callers without a context see the
        // switch on.
        assertTrue(FileStorageManager.getControllScreenSize((Context) null));
        FileStorageManager.setControllScreenSize(activity, false);
        assertFalse(FileStorageManager.getControllScreenSize(activity));
    }

    private String typeOf(String name) throws Exception {
        Intent intent = viewModel.openFile(App.document(name).toString(), activity);
        // The intent must grant read access to the content Uri so the receiving app can open it;
        // the mask checks that one flag among any others.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent.getType();
    }

    @Test
    public void openFileTypesByCaseSensitiveSuffix() throws Exception {
        assertEquals("audio/*", typeOf("song.mp3"));
        // notes_mp3 has no dot and still counts as audio: the type follows the name's ending, not
        // an extension after a dot.
        assertEquals("audio/*", typeOf("notes_mp3"));
        assertEquals("video/*", typeOf("clip.mp4"));
        assertEquals("image/*", typeOf("photo.JPG"));
        // Endings are matched case-sensitively, so photo.JPG is an image but photo.PNG gets no
        // type.
        assertNull(typeOf("photo.PNG"));
        assertEquals("text/*", typeOf("memo.txt"));
        // docx and pptx get the older Word and PowerPoint types.
        assertEquals("application/msword", typeOf("letter.docx"));
        assertEquals("application/vnd.ms-excel", typeOf("sheet.xls"));
        assertEquals("application/vnd.ms-powerpoint", typeOf("slides.pptx"));
        assertEquals("application/pdf", typeOf("paper.pdf"));
        // An unknown ending still gives an intent, only with no type.
        assertNull(typeOf("archive.zip"));
    }

    @Test
    public void fileNameIsEmptyWithoutUriAndNullWhenDenied() throws Exception {
        assertEquals("", viewModel.getFileNameFromUri(null, activity));
        // A missing Uri or a missing context gives an empty name without any query.
        assertEquals("", viewModel.getFileNameFromUri(App.document("x.html"), null));
        Robolectric.setupContentProvider(DeniedProvider.class, "denied");
        Uri denied = Uri.parse("content://denied/secret.pdf");
        assertNull(viewModel.getFileNameFromUri(denied, activity));
        assertEquals("파일 접근 권한이 없습니다.", ShadowToast.getTextOfLatestToast());
        // A refused Uri gives null from openFile too, rather than an intent without a name.
        assertNull(viewModel.openFile(denied.toString(), activity));
    }
}
