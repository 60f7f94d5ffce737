/*
 * Settings screen that sets the shared top bar to show only its title. It restores a screen-size
 * switch from FileStorageManager and saves each change back. Its rows open the trash list, the
 * tutorial, the FAQ list or an about dialog. Screens change through MainActivity.changeFragment,
 * except the tutorial, which starts its own activity. Back selects the home tab, clears the
 * selected URI in the shared ViewModel and shows VestMailFragment.
 */
package com.seltavel.vestmail.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seltavel.vestmail.OnBackPressedListener;
import com.seltavel.vestmail.R;
import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.viewmodel.SharedViewModel;

public class SettingsFragment extends Fragment implements OnBackPressedListener {
    private TextView appInfo;
    private LinearLayout trashBucketBtn;
    private LinearLayout toTutorialBtn;
    private LinearLayout faqListBtn;
    private Switch controllScreenSize;
    private SharedViewModel sharedViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so it returns the same SharedViewModel instance that
        // SavedFileListFragment uses for the top bar.
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The top bar belongs to the activity, so it can be set before this fragment's own views
        // are looked up.
        inSettingsFragment(sharedViewModel);

        trashBucketBtn = view.findViewById(R.id.trashBucketBtn);
        controllScreenSize = view.findViewById(R.id.controllScreenSize);
        toTutorialBtn = view.findViewById(R.id.toTutorialBtn);
        faqListBtn = view.findViewById(R.id.faqListBtn);
        appInfo = view.findViewById(R.id.appIInfo);

        // The stored value is applied before the change listener is attached below, so restoring
        // it does not write it back.
        controllScreenSize.setChecked(FileStorageManager.getControllScreenSize(getActivity()));

        trashBucketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the top bar before the switch happens; SavedFileListFragment sets it again
                // once its view is created.
                sharedViewModel.getTopbarTitle().setText(R.string.trash_bucket);
                sharedViewModel.getLeftSide().setText(R.string.setting);

                // The one-argument constructor puts "trashList" into the arguments, which
                // SavedFileListFragment reads back in onCreate.
                SavedFileListFragment savedFileListFragment = new SavedFileListFragment("trashList");
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.changeFragment(savedFileListFragment);

            }
        });

        controllScreenSize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written at once, so the setting needs no separate save step.
                FileStorageManager.setControllScreenSize(getActivity(), isChecked);
            }
        });

        toTutorialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                startActivity(intent);
            }
        });

        faqListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaqListFragment pushFragment = new FaqListFragment();
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.changeFragment(pushFragment);
            }

        });

        appInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "About VestMail";

                String text = "Version Name : 1.28";

                text += "\nVersion Code : " + String.valueOf(29) +
                        "\nCopyright : Example co.Ltd";

                MainActivity.showAlertDialog(getActivity(), title, text, null, null);
            }
        });

    }

    /**
     * Leaves only the title on the top bar: both side labels are hidden, and so is the more button
     * when the ViewModel has one.
     */
    private void inSettingsFragment(SharedViewModel viewModel) {
        TextView topbarTitle = viewModel.getTopbarTitle();
        TextView leftSide = viewModel.getLeftSide();
        TextView rightSide = viewModel.getRightSide();

        ImageView moreBtn = viewModel.getMoreBtn();

        if (moreBtn != null)
            moreBtn.setVisibility(View.GONE);
        leftSide.setVisibility(View.GONE);
        rightSide.setVisibility(View.GONE);
        topbarTitle.setText(R.string.setting);
    }

    @Override
    public void onBackPressed() {
        //하단 네비게이션에서 home 선택
        BottomNavigationView bottomNavigationView = getActivity().findViewById(R.id.bottomNavigation);
        bottomNavigationView.setSelectedItemId(R.id.home);


        // The selection held in the shared ViewModel is set to null before VestMailFragment is
        // shown.
        sharedViewModel.setSelectedUri(null);


        VestMailFragment fragment = new VestMailFragment();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.changeFragment(fragment);

    }
}
