/*
 * Lists stored files in one of two modes, trash or saved list, and sets up the shared top bar and
 * the search box for that mode. onCreate restores the mode from the arguments. onViewCreated loads
 * allFiles from FileStorageManager, copies them into datas, builds the adapter and attaches a
 * swipe controller, then wires the search box and the top bar. Each change to the search text runs
 * through filterData, which pushes lists to the adapter. Back returns to settings from the trash
 * and to the home tab otherwise; when nothing is loaded, only the empty-state layout is shown and
 * no adapter is created.
 */
package com.seltavel.vestmail.view;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seltavel.vestmail.OnBackPressedListener;
import com.seltavel.vestmail.R;
import com.seltavel.vestmail.adapter.SaveFilesAdapter;
import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.model.SaveFile;
import com.seltavel.vestmail.viewmodel.SharedViewModel;

import java.util.ArrayList;

/**
 * Shows either the trash or the saved-file list, chosen by the static mode ("trashList" or
 * "saveList"). allFiles holds every file loaded for that mode, and datas is the list the adapter
 * was built from.
 */
public class SavedFileListFragment extends Fragment implements OnBackPressedListener {
    private RecyclerView recyclerView;
    private SaveFilesAdapter saveFilesAdapter;
    private ArrayList<SaveFile> datas; //필터링된 데이터를 담는 리스트
    private ArrayList<SaveFile> allFiles; //모든 데이터를 가진 객체
    private String tag = "SavedFileListFragment";
    private SharedViewModel sharedViewModel;
    private SearchView searchView;
    private LinearLayout emptyView;
    private LinearLayout emptyTrashView;
    private FrameLayout swipeLayout; //스와이프해서 검색모드로 바꾸기위한 프레임레이아웃 리스너
    /**
     * Public, so code outside the class can read it; each onCreate overwrites it with this
     * fragment's own argument.
     */
    public static String mode;
    /**
     * Holds the helper attached by whichever setup method ran, and stays null when the loaded list
     * was empty.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Set only by trashSwipeSetting, and only when the trash holds files.
     */
    private SwipeDeleteController swipeDeleteController;

    //스와이프캡쳐 / 휴지통
    public SavedFileListFragment(String mode) {
        // Stored in a static field, so every instance reads the mode passed to the most recent
        // constructor call. The arguments keep it for a fragment that the system creates again.
        SavedFileListFragment.mode = mode;
        Bundle arguments = new Bundle();
        arguments.putString("mode", mode);
        setArguments(arguments);
    }

    // Used by the system when it creates the fragment again, with the arguments it had.
    public SavedFileListFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException when no arguments were set, so the
        // fragment must come from the one-argument constructor or carry a Bundle with "mode".
        mode = requireArguments().getString("mode");
        // Scoped to the activity, so this is the same SharedViewModel instance that
        // SettingsFragment uses to reach the top bar views.
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_file_list, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        searchView = view.findViewById(R.id.searchView);
        swipeLayout = view.findViewById(R.id.swipeLayout);
        emptyView = view.findViewById(R.id.emptyView);
        emptyTrashView = view.findViewById(R.id.emptyTrashView);
        // A vertical drag on swipeLayout shows or hides the search box, as handled by the listener
        // below.
        swipeLayout.setOnTouchListener(getTouchListnerForShowSearchBar());
        return view;
    }

    /**
     * Each call builds a new listener with its own startY, which measures the vertical drag
     * between a press and its release. A drag of more than 100 px downward opens and focuses the
     * search box, and one of more than 100 px upward hides it; anything in between, such as a tap,
     * changes nothing. Example: a press at y=200 and a release at y=350 give deltaY=150, so the
     * search box opens.
     */
    public View.OnTouchListener getTouchListnerForShowSearchBar() {
        return new View.OnTouchListener() {
            private float startY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        // Returning true claims the gesture, so this view also receives the
                        // matching ACTION_UP.
                        return true;

                    case MotionEvent.ACTION_UP:
                        float endY = event.getY();
                        float deltaY = endY - startY;

                        if (deltaY > 100) {
                            // 위에서 아래로 쓸기 동작을 감지했을 때의 코드
                            searchView.setVisibility(SearchView.VISIBLE);
                            // setIconified(false) expands the box to its text field, and
                            // requestFocus puts input there.
                            searchView.setIconified(false);
                            searchView.requestFocus();


                        } else if (deltaY < -100) {
                            // 아래에서 위로 쓸기 동작을 감지했을 때의 코드
                            searchView.setVisibility(SearchView.GONE);
                            searchView.setIconified(true);
                            searchView.clearFocus();
                        }
                        return true;
                }
                // Moves and other actions are not consumed.
                return false;
            }
        };
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(requireContext());
        // With any other mode, allFiles, datas and the adapter stay null. filterData then returns
        // early, and the adapter null checks skip their work.
        if (mode.equals("trashList")) {
            allFiles = FileStorageManager.getdeletedFiles(requireContext());
            trashSwipeSetting(allFiles, recyclerView, linearLayoutManager);
        } else if (mode.equals("saveList")) {
            allFiles = FileStorageManager.getSelectedFiles(requireContext());
            saveSwipeSetting(allFiles, recyclerView, linearLayoutManager);
        } else {
            Log.e(tag, "Failed to get shared preferences");
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit handling to SearchView; filtering already happens
                // as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // runOnUiThread runs the block at once when it is called on the UI thread, where
                // SearchView reports text changes, so filtering finishes before this returns.
                getActivity().runOnUiThread(() -> {
                    filterData(query);
                });
                // UI 스레드에서 filterData 메서드를 실행

                return false;
            }
        });

        // Runs on every view creation, so the top bar is set again each time this fragment's view
        // is rebuilt.
        inSaveFileListFragment(sharedViewModel);

    }


    /*
     * 검색어로 데이터를 필터링하는 메서드
     * @param query 검색어
     */
    private synchronized void filterData(String query) {
        // Builds the shown list fresh on each call: copy takes every file in allFiles, goes to the
        // adapter in full first, and is then either kept as is or narrowed by the query.
        ArrayList<SaveFile> filteredData = new ArrayList<>();
        ArrayList<SaveFile> copy = new ArrayList<>();
        if (allFiles != null) {
            for (SaveFile savefile : allFiles) {

                copy.add(savefile);
            }
        } else {
            // Nothing was loaded for an unknown mode, so there is nothing to filter.
            return;
        }

        if (saveFilesAdapter != null) {
            saveFilesAdapter.filterData(copy);
        }

        // An empty query, such as after the box is cleared, shows every file again.
        if (query.isEmpty()) {
            filteredData = copy;
        } else {

            // Matching is a case-insensitive substring test, so the query "rep" keeps "Report.pdf"
            // and "prep.png" but drops "summary.txt". The loop reads datas, the list the adapter
            // was built from, and not copy.
            for (SaveFile savefile : datas) {
                if (savefile.getFileName().toLowerCase().contains(query.toLowerCase())) {
                    filteredData.add(savefile);
                }
            }
        }
        if (saveFilesAdapter != null) {
            saveFilesAdapter.filterData(filteredData);
        }
    }


    /**
     * Sets up the activity's top bar, reached through the ViewModel, for this mode. In both modes
     * the right label becomes the action button and the left label is hidden. Any mode other than
     * "trashList" gets the saved-list setup.
     */
    public void inSaveFileListFragment(SharedViewModel viewModel) {
        TextView mainTxt = viewModel.getTopbarTitle();

        TextView leftSide = viewModel.getLeftSide();
        TextView deleteList = viewModel.getRightSide();

        ImageView moreBtn = viewModel.getMoreBtn();

        // Only moreBtn is null-checked; the other top bar views are used directly.
        if (moreBtn != null) {
            moreBtn.setVisibility(View.GONE);
        }

        deleteList.setVisibility(View.VISIBLE);
        leftSide.setVisibility(View.GONE);

        if (mode.equals("trashList")) {
            mainTxt.setText(R.string.trash_bucket);
            deleteList.setText(R.string.delete_all);
            deleteList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storage is cleared first, then the list on screen. With an empty trash there
                    // is no adapter, so only storage is cleared.
                    FileStorageManager.removeAllFromTrash(getActivity());
                    if (saveFilesAdapter != null) {
                        saveFilesAdapter.removeAllItem();
                    }

                }
            });


            // The label stays hidden from earlier in this method; only its text changes.
            leftSide.setText(R.string.setting);


        } else {
            mainTxt.setText(R.string.favorite_list);

            View parent = (View) mainTxt.getParent();
            // In the saved list, the title bar also takes the vertical drag that shows or hides
            // the search box.
            parent.setOnTouchListener(getTouchListnerForShowSearchBar());

            deleteList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty list has no adapter, so the button does nothing then.
                    if (saveFilesAdapter == null) return;

                    // The label's own text holds the state. "delete" turns on the adapter's images
                    // and flips the label to "cancel", and "cancel" turns them off and flips it
                    // back; any other text does nothing.
                    if (deleteList.getText().toString().equals(getString(R.string.delete))) {
                        saveFilesAdapter.setShowImages(true);
                        deleteList.setText(R.string.cancel);
                    } else if (deleteList.getText().toString().equals(getString(R.string.cancel))) {
                        saveFilesAdapter.setShowImages(false);
                        deleteList.setText(R.string.delete);
                    }

                }
            });

            // Sets the starting text that the click handler above compares against.
            deleteList.setText(R.string.delete);
            leftSide.setText(R.string.favorite_list);
        }
    }


    //휴지통 리사이클러뷰 스와이프 설정
    private void trashSwipeSetting(ArrayList<SaveFile> files, RecyclerView recyclerView, LinearLayoutManager linearLayoutManager) {
        // A new list on each setup, holding the same SaveFile objects as files, so datas and
        // allFiles are separate lists.
        datas = new ArrayList<>();//데이터 리스트 생성

        if (files != null && !files.isEmpty()) {//휴지통이 비지않았을때 emptyTrashView를 숨김
            emptyTrashView.setVisibility(View.GONE);
            for (SaveFile savefile : files) {
                datas.add(savefile);
            }

            // 스와이프 삭제 컨트롤러
            swipeDeleteController = new SwipeDeleteController(saveFilesAdapter);
            // 여는 길이를 설정
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The swipe opens to a quarter of the screen width, so a 1080 px wide screen gives a
            // clamp of 270 px.
            int swipeOpenDistance = metrics.widthPixels / 4;
            swipeDeleteController.setClamp(swipeOpenDistance);

            recyclerView.setLayoutManager(linearLayoutManager);
            // The adapter is assigned to saveFilesAdapter inside the call, so the field and the
            // RecyclerView share one instance.
            recyclerView.setAdapter(saveFilesAdapter = new SaveFilesAdapter(datas, getActivity(), "SettingsFragment"));


            itemTouchHelper = new ItemTouchHelper(swipeDeleteController);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            // No layout manager, adapter or touch helper is set here, so saveFilesAdapter keeps
            // its earlier value, which is null on first load.
            emptyTrashView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as trashSwipeSetting but for saved files, with emptyView as the empty state. The
     * swipe handler is SwipeSaveListController, which gets the RecyclerView and both lists rather
     * than the adapter.
     */
    private void saveSwipeSetting(ArrayList<SaveFile> files, RecyclerView recyclerView, LinearLayoutManager linearLayoutManager) {
        datas = new ArrayList<>();//데이터 리스트 생성

        if (files != null && !files.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            for (SaveFile savefile : files) {
                datas.add(savefile);
            }
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(saveFilesAdapter = new SaveFilesAdapter(datas, getActivity(), tag));

            // The controller gets both the adapter's list and the full list, together with the
            // mode.
            SwipeSaveListController swipeSaveListController = new SwipeSaveListController(requireContext(), recyclerView, datas, mode, files);
            itemTouchHelper = new ItemTouchHelper(swipeSaveListController);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Settings opens the trash, so back returns there from the trash; the saved list goes back
        // to home.
        if (mode.equals("trashList")) {
            SettingsFragment settingsFragment = new SettingsFragment();
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.changeFragment(settingsFragment);
        } else {

            // The bottom navigation lives in the activity layout, so it is looked up through
            // getActivity(). The home tab is selected before the home fragment is swapped in.
            BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.bottomNavigation);
            bottomNavigationView.setSelectedItemId(R.id.home);

            VestMailFragment fragment = new VestMailFragment();
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.changeFragment(fragment);
        }
    }


}
