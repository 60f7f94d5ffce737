/*
 * Shows saved files in a RecyclerView list, one row per SaveFile, and turns row gestures into
 * storage operations. A tap resolves the row's file to a Uri, publishes it through SharedViewModel
 * and the hosting MainActivity, then opens VestMailFragment. A long press outside trash mode opens
 * a rename dialog, and its result is written back as JSON into FileStorageManager's
 * SharedPreferences. Per-row buttons delete, restore from trash or remove a file, and each drops
 * the row from the in-memory list through removeItem. The list is the caller's own ArrayList, so
 * row removals here also change it.
 */
package com.seltavel.vestmail.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.seltavel.vestmail.R;
import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.model.SaveFile;
import com.seltavel.vestmail.view.MainActivity;
import com.seltavel.vestmail.view.SavedFileListFragment;
import com.seltavel.vestmail.view.VestMailFragment;
import com.seltavel.vestmail.viewmodel.SharedViewModel;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SaveFilesAdapter extends RecyclerView.Adapter<SaveFilesAdapter.FileViewHolder> {

    /**
     * Held by reference from the constructor, not copied, so filterData and removeItem change the
     * caller's list in place.
     */
    private ArrayList<SaveFile> saveFiles;
    /**
     * Read in onBindViewHolder, so a change takes effect only through setShowImages, which rebinds
     * every row.
     */
    private boolean showImages;
    private FragmentActivity fragmentActivity;
    private final SharedViewModel sharedViewModel;
    /**
     * Passed unchanged to each VestMailFragment that a tap opens.
     */
    private String from;

    /**
     * Replaces the contents of the held list rather than the reference, so the caller that
     * supplied the list sees the new contents too; every row is then rebound.
     */
    public synchronized void filterData(ArrayList<SaveFile> saveFiles) {
        this.saveFiles.clear();
        this.saveFiles.addAll(saveFiles);
        notifyDataSetChanged();
    }

    public SaveFilesAdapter(ArrayList<SaveFile> saveFiles, FragmentActivity fragmentActivity, String from) {
        this.saveFiles = saveFiles;
        this.fragmentActivity = fragmentActivity;
        // Scoped to the activity, so fragments of the same activity that ask for SharedViewModel
        // get this same instance and can read the selected Uri.
        this.sharedViewModel = new ViewModelProvider(fragmentActivity).get(SharedViewModel.class);
        this.from = from;
    }

    @NonNull
    @Override
    public SaveFilesAdapter.FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.save_list_item, parent, false);

        // These listeners are set once per created view, not per bind, so they read the row's name
        // from the TextView at click time. A recycled view therefore acts on whichever file it
        // currently shows.
        final LinearLayout itemLayout = v.findViewById(R.id.itemLayout);
        final TextView textView = v.findViewById(R.id.fileName);
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A SaveFile holding only the name is enough for getUri to resolve the file's
                // location.
                SaveFile file = new SaveFile();
                file.setFileName(textView.getText().toString());
                Uri dir = FileStorageManager.getUri(v.getContext(), file);
                // The Uri is published both to the view model and to MainActivity's fileUri field;
                // the casts below require the host activity to be a MainActivity.
                sharedViewModel.setSelectedUri(dir);
                sharedViewModel.getTopbarTitle().setText(textView.getText().toString());
                ((MainActivity)fragmentActivity).fileUri = dir;
                ((MainActivity)fragmentActivity).changeFragment(new VestMailFragment(from));
            }
        });

        itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press is always consumed, so no click follows it. In trash mode no rename
                // dialog opens.
                if (SavedFileListFragment.mode.equals("trashList")) return true;
                openDialog(textView.getText().toString());
                return true;
            }
        });

        return new FileViewHolder(v);
    }


    /**
     * Builds and shows the rename dialog for fileName. The typed text gets ".html" appended before
     * changeFileName runs, so typing "notes" renames the file to "notes.html". The exit button
     * only dismisses the dialog.
     */
    public boolean openDialog(String fileName) {
        // An AtomicBoolean lets the anonymous listener write a flag that a plain local could not
        // hold, since captured locals must be effectively final.
        AtomicBoolean isRenamed = new AtomicBoolean(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        View view = fragmentActivity.getLayoutInflater().inflate(R.layout.edit_file_name_dialog, null);
        builder.setView(view);

        EditText editTextText = view.findViewById(R.id.editTextText);

        TextView exitBtn = view.findViewById(R.id.exitBtn);
        Button dialogButton = view.findViewById(R.id.dialogButton);

        final AlertDialog dialog = builder.create();

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRenamed.set(changeFileName(fileName, editTextText.getText().toString() + ".html"));
                dialog.dismiss();
            }
        });

        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // show() returns without waiting for a button press, so this reads the flag before the
        // rename listener can set it.
        return isRenamed.get();
    }

    /**
     * Renames originalFileName to afterFileName in the stored list of selected files. The first
     * loop flags any entry that already has the target name and shows an alert. Renaming a file to
     * its own name also triggers this, since the original is in the list. Only when no clash is
     * found is the entry replaced and the whole list serialized again with Gson under
     * FileStorageManager's key. In both cases the list screen is reopened in "saveList" mode.
     */
    public boolean changeFileName(String originalFileName, String afterFileName) {

        SharedPreferences sp = FileStorageManager.getSharedPreferences(fragmentActivity);
        SharedPreferences.Editor editor = sp.edit();
        ArrayList<SaveFile> saveFiles = FileStorageManager.getSelectedFiles(fragmentActivity);
        SaveFile saveFile = new SaveFile();

        boolean flag = false;

        for (SaveFile file:saveFiles) {
            if (file.getFileName().equals(afterFileName)) {
                showAlertDialog(fragmentActivity,
                        fragmentActivity.getResources().getString(R.string.alert),
                        fragmentActivity.getResources().getString(R.string.alert_message));
                flag=true;
            }
        }

        // If several entries match, the last one wins.
        for (SaveFile file:saveFiles) {
            if (file.getFileName().equals(originalFileName)) {
                saveFile = file;
            }
        }
        if (!flag) {
            saveFiles.remove(saveFile);
            saveFile.setFileName(afterFileName);
            // Removing and then re-adding moves the renamed entry to the end of the stored list.
            saveFiles.add(saveFile);

            Gson gson = new Gson();
            String json = gson.toJson(saveFiles);

            editor.putString(FileStorageManager.getKEY_SELECTED_FILE(), json);
            editor.apply();
            editor.commit();
        }

        ((MainActivity)fragmentActivity).changeFragment(new SavedFileListFragment("saveList"));

        return false;
    }

    /**
     * Both buttons close the dialog: a null positive listener still dismisses it, and the negative
     * listener dismisses it explicitly.
     */
    private void showAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Drops the row at position from the held list and animates only that removal.
     */
    public void removeItem(int position) {
        // NO_POSITION is given when the holder no longer shows a row; removing at it would throw.
        if (RecyclerView.NO_POSITION == position) {
            return;
        }
        saveFiles.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Empties the list and rebinds all rows; a null list is left as it is.
     */
    public void removeAllItem() {
        if (saveFiles == null) {
            return;
        }
        saveFiles.clear();
        notifyDataSetChanged();
    }

    /**
     * Listeners are replaced on every bind, so each one acts on the row currently bound to this
     * holder.
     */
    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        SaveFile saveFile = saveFiles.get(position);

        holder.fileName.setText(saveFile.getFileName());
        holder.dateText.setText(saveFile.getFormattedDateTime());

        // showImages applies to every row alike.
        holder.imageView.setVisibility(showImages
                ? View.VISIBLE
                : View.GONE);

        holder.removeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name is read before removeItem, since removing the row shifts every
                // later position. A row that is being removed has no position, and its taps are
                // skipped.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                FileStorageManager.removeFileFromTrashBucket(fragmentActivity, saveFiles.get(holder.getAdapterPosition()).getFileName());
                removeItem(holder.getAdapterPosition());
            }
        });

        holder.rollbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the file from trash in storage and then drops its row, reading the name
                // before removal in the same order as the delete button.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                FileStorageManager.rollBackFile(fragmentActivity, saveFiles.get(holder.getAdapterPosition()).getFileName());
                removeItem(holder.getAdapterPosition());
            }
        });

        // Unlike the trash buttons, this listener takes the name from the saveFile captured at
        // bind time, and it removes the row before making the storage call.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeItem(holder.getAdapterPosition());
                FileStorageManager.removeFile(fragmentActivity, saveFile.getFileName());
            }
        });
    }

    public void setShowImages(boolean flagShowImages) {
        showImages = flagShowImages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return saveFiles.size();
    }

    /**
     * Caches the row's child views once, so binding does not repeat findViewById.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        private TextView fileName, dateText, removeText, rollbackText;
        private ImageView imageView;
        public FileViewHolder(View itemView) {
            super(itemView);

            fileName = itemView.findViewById(R.id.fileName);
            dateText = itemView.findViewById(R.id.dateText);
            removeText = itemView.findViewById(R.id.removeText);
            rollbackText = itemView.findViewById(R.id.rollbackText);
            imageView = itemView.findViewById(R.id.imageView);
        }
    }
}
