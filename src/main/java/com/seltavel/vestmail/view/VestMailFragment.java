package com.seltavel.vestmail.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.seltavel.vestmail.OnBackPressedListener;
import com.seltavel.vestmail.R;
import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.viewmodel.SharedViewModel;
import com.seltavel.vestmail.viewmodel.VestMailViewModel;

/**
 * The viewer. The static from names the screen that opened it (one of MainActivity's FROM_*
 * values); it decides which Uri is loaded, the top bar, the back target and the more menu.
 */
public class VestMailFragment extends Fragment implements OnBackPressedListener {
    // Stored in a static field like SavedFileListFragment.mode, so MainActivity reads the value
    // passed to the most recent constructor call.
    public static String from;
    /**
     * Handed to the shared model in onViewCreated. Back navigation uses its history.
     */
    private WebView mWebView;
    private SharedViewModel sharedViewModel;
    private VestMailViewModel vestMailViewModel;

    /**
     * The system uses this no-argument form when it recreates a fragment, so after recreation from
     * is FROM_DEFAULT.
     */
    public VestMailFragment() {
        this(MainActivity.FROM_DEFAULT);
    }

    public VestMailFragment(String from) {
        VestMailFragment.from = from;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both models are scoped to the activity, so this fragment shares their state with the
        // activity and with the other screens it hosts.
        sharedViewModel = new ViewModelProvider(requireActivity()).get(SharedViewModel.class);
        vestMailViewModel = new ViewModelProvider(requireActivity()).get(VestMailViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vest_mail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainActivity mainActivity = (MainActivity) requireActivity();
        mWebView = view.findViewById(R.id.webview2);
        // Gives code that holds the shared model access to the current WebView.
        sharedViewModel.setmWebView(mWebView);

        // Read once for the zoom settings. onPageFinished reads it again on every load, so script
        // injection follows the current value.
        boolean controllScreenSize = FileStorageManager.getControllScreenSize(mainActivity);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // File access lets the WebView follow file URLs and subresources as well as content Uris.
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(controllScreenSize);
        settings.setBuiltInZoomControls(controllScreenSize);
        settings.setDisplayZoomControls(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // getActivity() is used here rather than mainActivity; the callback can run after
                // the page finishes loading.
                if (FileStorageManager.getControllScreenSize(getActivity())) {
                    vestMailViewModel.scriptInjection(webView);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // A link to another HTML file opens here; any other file goes to a matching app.
                Uri uri = Uri.parse(url);
                // http, file and every other non-content scheme return false, so the WebView loads
                // them itself.
                if (!"content".equals(uri.getScheme())) {
                    return false;
                }
                String fileName = vestMailViewModel.getFileNameFromUri(uri, mainActivity);
                // A null name also stays in the WebView. For example, a link to a content Uri
                // named letter.html loads here, while one named photo.png is handed to another
                // app.
                if (fileName == null || fileName.endsWith(".html")) {
                    return false;
                }
                // Returning true tells the WebView this fragment has handled the URL, so it does
                // not load it.
                startActivity(vestMailViewModel.openFile(uri.toString(), mainActivity));
                return true;
            }
        });

        View floatingBtn = view.findViewById(R.id.floatingBtn);
        // Returning true from the touch listener consumes the event, and then the click listener
        // below does not fire. This lets the same button be both dragged and tapped.
        floatingBtn.setOnTouchListener((v, event) -> vestMailViewModel.makeFloatingBtnDrag(mainActivity, v, event));
        floatingBtn.setOnClickListener(v -> {
            // The picker offers only openable HTML documents. The launcher in the shared model
            // receives the result.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("text/html");
            sharedViewModel.getStartForResult().launch(i);
        });

        Uri uri;
        // On a normal launch, Splash forwards the Intent from the other app under CALLED_INTENT.
        // If there is none, or it has no data, nothing is loaded.
        if (from.equals(MainActivity.FROM_DEFAULT)) {
            Intent calledIntent = mainActivity.getIntent().getParcelableExtra("CALLED_INTENT");
            uri = calledIntent == null ? null : calledIntent.getData();
            if (uri != null) {
                // The Uri is stored in the shared model and on the activity, so later screens and
                // menu actions know the open file.
                sharedViewModel.setSelectedUri(uri);
                mainActivity.fileUri = uri;
            }
        } else {
            // Every other origin relies on the Uri that was put into the shared model before
            // switching here.
            uri = sharedViewModel.getSelectedUri();
        }
        if (uri != null) {
            mWebView.loadUrl(uri.toString());
        }

        setTopBar(mainActivity, uri);
        vestMailViewModel.requestPermissionsBiometric(mainActivity);
    }

    /**
     * Files opened here get their name as the title; from the lists the adapter has set it. The
     * left label leads back to the list the file came from.
     */
    private void setTopBar(MainActivity mainActivity, Uri uri) {
        TextView leftSide = sharedViewModel.getLeftSide();
        // The more button is shown for every origin; what the menu holds depends on from.
        MainActivity.moreBtn.setVisibility(View.VISIBLE);
        sharedViewModel.getRightSide().setVisibility(View.GONE);

        // For the lists, the title keeps the text the adapter set before switching here.
        if (from.equals(MainActivity.FROM_DEFAULT) || from.equals(MainActivity.FROM_OPEN_FILE)) {
            sharedViewModel.getTopbarTitle().setText(uri == null
                    ? getString(R.string.app_name)
                    : vestMailViewModel.getFileNameFromUri(uri, mainActivity));
        }

        if (from.equals(MainActivity.FROM_SAVE_FILE_LIST_FRAGMENT) || from.equals(MainActivity.FROM_SETTINGS_FRAGMENT)) {
            leftSide.setVisibility(View.VISIBLE);
            leftSide.setOnClickListener(v -> backToList());
        } else {
            leftSide.setVisibility(View.GONE);
        }
    }

    /**
     * For the default and open-file origins this does nothing, so back with no WebView history
     * stays on this screen.
     */
    private void backToList() {
        MainActivity mainActivity = (MainActivity) requireActivity();
        if (from.equals(MainActivity.FROM_SAVE_FILE_LIST_FRAGMENT)) {
            mainActivity.changeFragment(new SavedFileListFragment(MainActivity.MODE_SAVELIST));
        } else if (from.equals(MainActivity.FROM_SETTINGS_FRAGMENT)) {
            mainActivity.changeFragment(new SettingsFragment());
        }
    }

    @Override
    public void onBackPressed() {
        // WebView history is used first: each back press steps one page back before the list is
        // reached.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            backToList();
        }
    }
}
