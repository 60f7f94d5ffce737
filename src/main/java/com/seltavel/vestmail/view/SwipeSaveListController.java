/*
 * Handles left swipes on saved-file rows in a RecyclerView. A swipe deletes the file from storage,
 * drops the row from the adapter and removes it from allFiles, while onChildDraw paints a red
 * delete background behind the sliding row. datas is read by adapter position, so it must stay in
 * step with the adapter's rows.
 */
package com.seltavel.vestmail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavel.vestmail.R;
import com.seltavel.vestmail.adapter.SaveFilesAdapter;
import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.model.SaveFile;

import java.util.List;

/**
 * Left swipe on a saved-file row deletes it from storage, from the adapter and from allFiles.
 * onMove returns false, so rows are never reordered by drag.
 */
public class SwipeSaveListController extends ItemTouchHelper.Callback {
    /*
      SwipeController는 리사이클러뷰에서 swipe동작과 swipe시 나타나는 배경(icon과 색상)을 설정해준다.
     */
    private final List<SaveFile> datas;
    private SaveFilesAdapter adapter;
    // Context
    private final Context context;
    // 리사이클러뷰
    private final RecyclerView recyclerView;
    private final List<SaveFile> allFiles;
    private String mode;

    public SwipeSaveListController(Context context, RecyclerView rv, List<SaveFile> fileNames, String mode, List<SaveFile> allFiles) {

        this.context = context;
        this.recyclerView = rv;
        this.datas = fileNames;
        // The adapter must already be set on rv and be a SaveFilesAdapter when this runs, or the
        // cast fails.
        this.adapter = (SaveFilesAdapter) rv.getAdapter();
        this.allFiles = allFiles;
        this.mode = mode;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // 왼쪽으로 스와이프 되는것만 허용.
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The item and position are read before anything is removed; after removeItem the position
        // would point at the next row.
        SaveFile saveFile = datas.get(viewHolder.getAdapterPosition());
        int position = viewHolder.getAdapterPosition();
        if (direction == ItemTouchHelper.LEFT) {
            FileStorageManager.removeFile(context, saveFile.getFileName());
            adapter.removeItem(position);

            // Removed by value, not index, since the row's place in allFiles need not match its
            // adapter position.
            allFiles.remove(saveFile);
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            // dX is negative only while the row moves left, the one direction getMovementFlags
            // allows.
            if (dX < 0) {
                // 삭제 아이콘 그리는 부분. ic_delete_black_24dp는 아이콘이고, red는 배경색.
                SwipeBackgroundHelper.paintDrawCommandToStart(c, itemView, R.drawable.ic_delete_black_24dp, R.color.red, dX);
            }
        }
        // Runs in every case so the row itself is translated by dX; without it only the background
        // would move.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

}
