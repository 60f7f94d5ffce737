/*
 * Persists the user's chosen documents as JSON lists in one private SharedPreferences file: a
 * saved list and a trash list, each a Gson-serialized ArrayList of SaveFile, plus a boolean
 * screen-size setting. saveSelectedFile appends to the saved list, removeFile moves an entry from
 * saved to trash under a bracket-numbered name, rollBackFile re-saves a trashed entry's URI and
 * then drops it from trash, and the trash methods prune or clear the trash list. Every mutating
 * method reads the current list, changes it in memory and writes the whole JSON string back, so
 * entries are matched by file name, not by position.
 */
package com.seltavel.vestmail.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltavel.vestmail.R;
import com.seltavel.vestmail.view.MainActivity;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FileStorageManager {

    /**
     * Preference file name and the keys for the saved list, the trash list and the switch flag;
     * data already stored under one key is no longer read if that key changes.
     */
    private static final String PREF_NAME = "FilePreferences";
    private static final String KEY_SELECTED_FILE = "selectedFile";
    private static final String KEY_DELETED_FILE = "deletedFile";
    private static final String KEY_IS_SWITCH_ON = "isSwitchOn";


    /**
     * A null context yields null instead of preferences; only getControllScreenSize checks for
     * that case.
     */
    public static SharedPreferences getSharedPreferences(Context context) {

        if (context == null) {

            return null;
        }

        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setControllScreenSize(Context context, boolean isSwitchOn) {

        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_IS_SWITCH_ON, isSwitchOn);
        editor.apply();

    }

    /**
     * Defaults to true both when no preferences are available and when the flag has never been
     * written.
     */
    public static boolean getControllScreenSize(Context context) {

        SharedPreferences sharedPreferences = getSharedPreferences(context);
        if (sharedPreferences == null) {

            return true;
        }

        return sharedPreferences.getBoolean(KEY_IS_SWITCH_ON, true);
    }

    /**
     * Registers a picked document: keeps long-term access to its URI, names it after the
     * provider's display name made unique against the saved list, appends it with a timestamp,
     * writes the list back and shows a success dialog; a null URI or an empty timestamp shows the
     * failure dialog instead.
     */
    public static void saveSelectedFile(Context context, Uri uri) {

        String formattedDateTime = getCurrentFormattedDateTime();

        if (uri != null && !formattedDateTime.equals("")) {
            // Persisting the grant lets the stored URI stay readable and writable after the app
            // restarts, so it can still be opened from the saved list later.
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            SaveFile saveFile = new SaveFile();

            String fileName = getFileName(context, uri.toString());
            saveFile.setFormattedDateTime(formattedDateTime);
            saveFile.setUri(uri.toString());

            SharedPreferences sharedPreferences = getSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            ArrayList<SaveFile> savedFiles = getSelectedFiles(context);

            // Null means nothing has been saved yet, so the list starts empty.
            if (savedFiles == null) {
                savedFiles = new ArrayList<SaveFile>();

            }

            // Numbering runs against the list before the new entry is added, so the name is only
            // compared with earlier entries.
            fileName = fileNameNumbering(fileName, savedFiles);

            saveFile.setFileName(fileName);
            savedFiles.add(saveFile);
            String jsonPaths = new Gson().toJson(savedFiles);
            editor.putString(KEY_SELECTED_FILE, jsonPaths);
            editor.apply();
            editor.commit();
            MainActivity.showAlertDialog(context, context.getString(R.string.save_complete), context.getString(R.string.save_complete_message) + fileName, null, null);
        } else {

            MainActivity.showAlertDialog(context, context.getString(R.string.save_fail), context.getString(R.string.save_fail_message), null, null);
        }
    }

    /**
     * Timestamp text with a literal label followed by year, month, day and 24-hour hour:minute
     * fields in the device zone and locale; any exception yields an empty string, which
     * saveSelectedFile treats as a failure.
     */
    public static String getCurrentFormattedDateTime() {

        try {

            Date currentDate = new Date();
            TimeZone timeZone = TimeZone.getDefault();

            SimpleDateFormat dateFormat = new SimpleDateFormat("등록일 : yyyy년 M월 d일 H:mm", Locale.getDefault());

            dateFormat.setTimeZone(timeZone);

            return dateFormat.format(currentDate);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the name unchanged unless a saved entry already has it; then it drops the last five
     * characters (the length of ".html") and tries " (1).html", " (2).html" and so on until no
     * entry matches. Example: with a.html and a (1).html saved, a.html becomes a (2).html.
     */
    private static String fileNameNumbering(String targetFileName, ArrayList<SaveFile> savedFiles) {

        for (SaveFile saveFile: savedFiles) {

            if (saveFile.getFileName().equals(targetFileName)) {

                String otherFileName = "";
                int number = 1;

                do {

                    otherFileName = targetFileName.substring(0, saveFile.getFileName().length() - 5) + " (" + number + ").html";

                    boolean isOverlap = false;

                    for (SaveFile otherSaveFile : savedFiles) {

                        if (otherSaveFile.getFileName().equals(otherFileName)) {

                            isOverlap = true;
                            break;
                        }
                    }

                    if (isOverlap == false) {

                        targetFileName = otherFileName;
                        break;
                    }

                    number++;

                } while (true);

                // Once one clash is resolved the outer scan stops, because the inner loop has
                // already checked the new name against every entry.
                break;

            }
        }

        return targetFileName;
    }

    /**
     * Used by removeFile to tell whether the character inside a trailing bracket is a number.
     */
    private static boolean isInteger(String targetString) {

        try {

            Integer.parseInt(targetString);

            return true;

        } catch (NumberFormatException e) {

            return false;

        }
    }


    /**
     * Returns null, not an empty list, when nothing has been stored under the key; callers create
     * the list themselves.
     */
    public static ArrayList<SaveFile> getSelectedFiles(Context context) {

        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String jsonPaths = sharedPreferences.getString(KEY_SELECTED_FILE, null);

        if (jsonPaths != null) {

            Type type = new TypeToken<ArrayList<SaveFile>>(){}.getType();
            return new Gson().fromJson(jsonPaths, type);

        } else {

            return null;
        }
    }

    /**
     * Looks up a URI by file name, saved list first and then trash, so a name present in both
     * resolves to the saved entry.
     */
    public static Uri getUri(Context context, SaveFile targetFile) {

        ArrayList<SaveFile> saveFiles = getSelectedFiles(context);
        ArrayList<SaveFile> deletedFiles = getdeletedFiles(context);

        if (saveFiles == null && deletedFiles == null) {

            return null;
        }

        for (SaveFile savedFile : saveFiles) {

            if (savedFile.getFileName().equals(targetFile.getFileName())) {

                return Uri.parse(savedFile.getUri());
            }
        }

        for (SaveFile deletedFile : deletedFiles) {

            if (deletedFile.getFileName().equals(targetFile.getFileName())) {

                return Uri.parse(deletedFile.getUri());
            }
        }

        return null;
    }

    /**
     * Queries the content provider for the URI's display-name column; returns null for a null
     * string or when the query yields no row. The cursor is closed in finally even if reading
     * fails.
     */
    public static String getFileName(Context context, String uriString) {

        if (uriString == null) {

            return null;
        }

        String fileName = null;

        Uri uri = Uri.parse(uriString);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        try {

            if (cursor != null && cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                fileName = cursor.getString(columnIndex);
            }

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }

        return fileName;
    }

    /**
     * Moves the saved entry named fileName to trash. If trash already holds that name, the trash
     * copy is renamed with a bracket counter: trashing a.html with a.html in trash gives a.html
     * [1]; with a.html [1] there too, its digit 1 plus one gives a.html [2].
     */
    public static void removeFile(Context context, String fileName) {

        SaveFile toDeleteFile = new SaveFile();

        ArrayList<SaveFile> saveFiles = getSelectedFiles(context);
        ArrayList<SaveFile> deletedFiles = getdeletedFiles(context);
        int countDup = 0;

        if (deletedFiles == null) {

            deletedFiles = new ArrayList<SaveFile>();
        }

        for (SaveFile deletedFile : deletedFiles) {

            String deletedFileName = deletedFile.getFileName();
            // Reads names shaped like "name [n]": the character before the closing bracket is the
            // counter, and dropping the last four characters leaves the base name.
            String dupNum = deletedFileName.substring(deletedFileName.length() - 2, deletedFileName.length() - 1);
            String extracteDupFileName = deletedFileName.substring(0, deletedFileName.length() - 4);

            if (deletedFileName.equals(fileName)) {

                countDup++;
            }

            if (isInteger(dupNum) && extracteDupFileName.equals(fileName)) {

                countDup = Integer.parseInt(dupNum) + 1;
            }
        }

        String numberedFileName;

        // An empty string marks that no renaming is needed.
        if (countDup != 0) {

            numberedFileName = fileName + " [" + countDup + "]";

        } else {

            numberedFileName = "";
        }

        for (SaveFile savedFile : saveFiles) {

            if (savedFile.getFileName().equals(fileName)){

                toDeleteFile = savedFile;
            }
        }

        // Entries written by saveSelectedFile always carry a date, so a null date means no saved
        // entry matched and nothing is changed.
        if (toDeleteFile.getFormattedDateTime() == null) {

            return;
        }

        if ("".equals(numberedFileName)) {

            deletedFiles.add(toDeleteFile);

        } else {

            // Renaming the shared object also renames it inside saveFiles, which is why the search
            // below compares objects rather than names.
            toDeleteFile.setFileName(numberedFileName);

            deletedFiles.add(toDeleteFile);
        }

        int i = 0;
        int deletedFileIndex = 0;

        // Finds the position of the trashed entry; if several match, the last one wins, and index
        // 0 is the fallback.
        while (i < saveFiles.size()) {

            if (saveFiles.get(i).equals(toDeleteFile)) {

                deletedFileIndex = i;
            }

            i++;
        }

        saveFiles.remove(deletedFileIndex);

        // Both lists go through one editor, so the saved key and the trash key are written
        // together.
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String jsonPaths = new Gson().toJson(saveFiles);
        editor.putString(KEY_SELECTED_FILE, jsonPaths);
        editor.apply();

        jsonPaths = new Gson().toJson(deletedFiles);
        editor.putString(KEY_DELETED_FILE, jsonPaths);
        editor.apply();
        editor.commit();
    }

    /**
     * Drops the last trash entry with the given name and rewrites the trash list; a missing list
     * is treated as empty.
     */
    public static void removeFileFromTrashBucket(Context context, String fileName) {

        ArrayList<SaveFile> deletedFiles = getdeletedFiles(context);
        SaveFile toDeletedFile = new SaveFile();

        if (deletedFiles == null) {

            deletedFiles = new ArrayList<SaveFile>();
        }

        for (SaveFile deletedFile : deletedFiles) {

            if (deletedFile.getFileName().equals(fileName)) {

                toDeletedFile = deletedFile;
            }
        }

        deletedFiles.remove(toDeletedFile);
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String jsonPaths = new Gson().toJson(deletedFiles);
        editor.putString(KEY_DELETED_FILE, jsonPaths);
        editor.apply();
        editor.commit();

    }

    public static ArrayList<SaveFile> getdeletedFiles(Context context) {

        SharedPreferences sharedPreferences = getSharedPreferences(context);
        String jsonPaths = sharedPreferences.getString(KEY_DELETED_FILE, null);

        if (jsonPaths != null) {

            Type type = new TypeToken<ArrayList<SaveFile>>(){}.getType();
            return new Gson().fromJson(jsonPaths, type);

        } else {

            return null;
        }
    }

    /**
     * Restores by saving the URI again, so the entry gets a fresh timestamp, a name renumbered
     * against the current saved list and a dialog, and only then deletes the trash entry by its
     * trash name.
     */
    public static void rollBackFile(Context context, String fileName) {

        ArrayList<SaveFile> deletedFiles = getdeletedFiles(context);
        SaveFile deletedFile = new SaveFile();

        for (SaveFile saveFile: deletedFiles) {

            if (saveFile.getFileName().equals(fileName)) {

                deletedFile = saveFile;
            }
        }

        saveSelectedFile(context, Uri.parse(deletedFile.getUri()));
        removeFileFromTrashBucket(context, fileName);

    }

    /**
     * Writes an empty JSON array rather than removing the key, so getdeletedFiles afterwards
     * returns an empty list instead of null.
     */
    public static void removeAllFromTrash(Context context) {

        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        ArrayList<SaveFile> deletedFiles = new ArrayList<SaveFile>();
        String jsonPaths = new Gson().toJson(deletedFiles);
        editor.putString(KEY_DELETED_FILE, jsonPaths);
        editor.apply();
        editor.commit();

    }


    /**
     * Exposes the saved-list key so other code can refer to the same preference entry.
     */
    public static String getKEY_SELECTED_FILE() {
        return KEY_SELECTED_FILE;
    }
}
