/*
 * Shows a fixed FAQ list and answers taps in a dialog. Each TextView directly inside the viewGroup
 * container becomes clickable; the tapped view's id resource name is looked up as a string
 * resource of the same name, so a question view with id faq_1 shows the string faq_1 as its
 * answer. Back navigation replaces this screen with SettingsFragment.
 */
package com.seltavel.vestmail.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seltavel.vestmail.OnBackPressedListener;
import com.seltavel.vestmail.R;

public class FaqListFragment extends Fragment implements OnBackPressedListener {

    private ViewGroup viewGroup;

    public FaqListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_faq_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        viewGroup = view.findViewById(R.id.viewGroup);

        // Only direct children are scanned, so questions nested in further layouts get no
        // listener.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View childView = viewGroup.getChildAt(i);

            if (childView instanceof TextView) {

                childView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showAnswer(((TextView) childView).getText().toString(), childView.getId());

                    }
                });
            }
        }
    }

    private void showAnswer(String question, int id) {

        // Maps the view id to its entry name and then to a string id in this package;
        // getIdentifier returns 0 when no such string exists.
        MainActivity.showAlertDialog(getActivity(), question, getResources().getString(getResources().getIdentifier(getActivity().getResources().getResourceEntryName(id), "string", getActivity().getPackageName())), null, null);
    }

    @Override
    public void onBackPressed() {

        ((MainActivity) getActivity()).changeFragment(new SettingsFragment());

    }
}
