/*
 * Hosts one fragment container and swaps fragments in response to the bottom navigation bar, the
 * "more" popup menu and the result of a document picker. In onCreate it hands its top-bar text
 * views and the picker launcher to an activity-scoped SharedViewModel so fragments can change the
 * bar and start the picker. When the popup opens, the activity reads the WebView back from that
 * model, and printing and full-page capture then work on that reference. The popup's items depend
 * on the static VestMailFragment.from value; they print the page, rename, delete or favorite a
 * stored file through FileStorageManager, open an HTML document, or save the whole WebView as a
 * PNG in the public Pictures directory. A one-time notice dialog is tracked by a boolean in shared
 * preferences.
 */
package com.seltavel.vestmail.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.print.PrintHelper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.seltavel.vestmail.OnBackPressedListener;
import com.seltavel.vestmail.R;
import com.seltavel.vestmail.adapter.SaveFilesAdapter;
import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.model.SaveFile;
import com.seltavel.vestmail.viewmodel.SharedViewModel;
import com.seltavel.vestmail.viewmodel.VestMailViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    // 저장 문서 목록 모드
    public static final String MODE_SAVELIST = "saveList";
    // 휴지통 목록 모드
    public static final String MODE_TRASHLIST = "trashList";
    // 파일 클릭시 그것을 표시하기 위한 모드
    public static final String FROM_OPEN_FILE = "openFile";
    // 홈에서 시작할 때의 모드
    public static final String FROM_DEFAULT = "default";
    /**
     * Compared with VestMailFragment.from in showPopupMenu; a match selects favorite_list_menu
     * instead of more_menu.
     */
    public static final String FROM_SAVE_FILE_LIST_FRAGMENT = "SavedFileListFragment";
    public static final String FROM_SETTINGS_FRAGMENT = "SettingsFragment";
    // 더 보기 버튼
    public static ImageView moreBtn;
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires. On RESULT_OK the picked document's Uri goes into fileUri
     * and the shared model, and an open-file VestMailFragment replaces the current fragment; a
     * cancelled pick changes nothing.
     */
    ActivityResultLauncher<Intent> startForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent intent = result.getData();
                    // fileUri is also what the favorites menu item saves, so it reflects the last
                    // document picked in this activity instance.
                    fileUri = intent.getData();
                    this.sharedViewModel.setSelectedUri(this.fileUri);
                    changeFragment(new VestMailFragment(FROM_OPEN_FILE));
                }
            }
    );
    private int doubleClickFlag = 0;
    /**
     * Used both as the preferences file name and as the key inside it.
     */
    private static final String SHOW_DIALOG = "show dialog";
    // 더 보기 눌렀을때 팝업 메뉴 열기
    private PopupMenu popupMenu;

    private BottomNavigationView bottomNavigationView;
    private SharedViewModel sharedViewModel;
    private VestMailViewModel vestMailViewModel;
    private TextView topBarTitle;
    private TextView leftText;
    private TextView rightText;
    public Uri fileUri;
    /**
     * Stays null until showPopupMenu copies the model's WebView into it; doPrint returns early
     * while it is null.
     */
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, otherwise the framework throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_main);
        moreBtn = findViewById(R.id.moreBtn);
        leftText = findViewById(R.id.leftText);
        // 상단 타이틀
        topBarTitle = findViewById(R.id.topBarTitle);
        rightText = findViewById(R.id.rightText);

        // Both models are scoped to this activity, so fragments that ask for the activity-scoped
        // models get these same instances.
        sharedViewModel = new ViewModelProvider(this).get(SharedViewModel.class);
        vestMailViewModel = new ViewModelProvider(this).get(VestMailViewModel.class);
        // Lets fragments launch the HTML picker while the result still arrives in the callback
        // above.
        sharedViewModel.setStartForResult(startForResult);

        // 더 보기 누르면 팝업 메뉴
        moreBtn.setOnClickListener(new View.OnClickListener() {
            // VestMailFragment.from is read at click time, so the menu matches whichever screen
            // last set it.
            @Override
            public void onClick(View v) {
                // 현재 화면 정보에 따라 메뉴 결정
                showPopupMenu(v, VestMailFragment.from);
            }
        });

        // vestMailFragment에서 좌측 상단 동적 변경
        sharedViewModel.setLeftSide(leftText);
        // The model holds the views themselves, so fragments can edit the bar text directly.
        sharedViewModel.setRightSide(rightText);
        sharedViewModel.setTopbarTitle(topBarTitle);
        // mWebView has not been assigned yet at this point; the reference the activity uses later
        // is the one read back from the model in showPopupMenu.
        sharedViewModel.setmWebView(mWebView);

        // Runs on every onCreate, including recreation, so the home fragment replaces whatever
        // fragment the manager restored.
        changeFragment(new VestMailFragment(FROM_DEFAULT));

        navimenuOnItemSelected();

        // Bound to the main thread's looper because it is created in onCreate; it holds the
        // activity only weakly.
        mHandler = new HandlerClass(this);

        final SharedPreferences pref = getSharedPreferences(SHOW_DIALOG, MODE_PRIVATE);
        // Defaults to false, so the notice appears until the user presses OK once; leaving the
        // dialog by back or an outside touch does not set the flag, and it shows again on the next
        // launch.
        boolean dialog = pref.getBoolean(SHOW_DIALOG, false);

        if (!dialog) {
            showAlertDialog(this, getString(R.string.serviceAccessRights),
                    getString(R.string.serviceAccessRightsMessage),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean(SHOW_DIALOG, true);
                            editor.apply();
                            editor.commit();
                        }
                    }, null);
        }
    }

    public SharedViewModel getSharedViewModel() {
        return sharedViewModel;
    }


    /**
     * Called once from onCreate; it only finds the bar and binds its listener.
     */
    public void navimenuOnItemSelected() {
        // 네비게이션 바 아이템 클릭 리스너
        bottomNavigationView = findViewById(R.id.bottomNavigation);
        // bottomNavigationView 아이템 클릭 리스너
        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // popupMenu가 열려 있을 경우 닫음
                if(popupMenu != null) {
                    // Closes a menu opened for the previous screen so its items cannot act on the
                    // new fragment.
                    popupMenu.dismiss();
                }
                switch (item.getItemId()) {
                    case R.id.home:
                        // 홈 화면으로 이동
                        if (getIntent() != null) {
                            getIntent().putExtra("CALLED_INTENT", (String) null);
                        }
                        // If a picked Uri is pending and the WebView shows a different URL, the
                        // Uri is loaded into the existing WebView with its history cleared, so
                        // back cannot return to the old page, and no fragment is replaced. If the
                        // WebView already shows it, the selection is dropped and a fresh home
                        // fragment is built. This branch expects the model's WebView to be set and
                        // to report a URL whenever a selected Uri exists.
                        if (sharedViewModel.getSelectedUri() != null) {
                            if (!sharedViewModel.getmWebView().getUrl()
                                    .equals(sharedViewModel.getSelectedUri().toString())) {
                                sharedViewModel.getmWebView().loadUrl(sharedViewModel.getSelectedUri().toString());
                                sharedViewModel.getmWebView().clearHistory();
                                sharedViewModel.setSelectedUri(null);
                            } else {
                                sharedViewModel.setSelectedUri(null);
                                changeFragment(new VestMailFragment(FROM_DEFAULT));
                            }
                        } else {
                            changeFragment(new VestMailFragment(FROM_DEFAULT));
                        }
                        break;
                    case R.id.saveList:
                        changeFragment(new SavedFileListFragment(MODE_SAVELIST));
                        break;
                    case R.id.settings:
                        changeFragment(new SettingsFragment());
                        break;
                }
                // Returning true lets the bar mark the tapped item as selected.
                return true;
            }
        });
    }

    /**
     * Uses replace without addToBackStack, so the fragment manager never pops fragments on back;
     * back is routed through onBackPressed below instead.
     */
    public void changeFragment(Fragment sideFrag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, sideFrag)
                .commit();
    }


    // 더 보기 눌렀을 때 동작하는 팝업 메뉴
    private void showPopupMenu(View view, String from) {
        // A new menu is built on each press; the field keeps only the latest one so navigation can
        // dismiss it.
        popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(null);

        // VestMailFragment.from must be non-null here, since equals is called on it.
        if (from.equals(FROM_SAVE_FILE_LIST_FRAGMENT)) {
            // Save File 화면에서 더보기 눌렀을 경우
            popupMenu.inflate(R.menu.favorite_list_menu);
        } else {
            // 보고 있던 HTML일 경우
            popupMenu.inflate(R.menu.more_menu);
        }

        // Refreshes the WebView reference used by doPrint and the capture item to the one the
        // model currently holds.
        this.mWebView = sharedViewModel.getmWebView();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.print:
                        doPrint();
                        return true;
                    case R.id.changeName:
                        // The adapter is built over the stored files only to open its rename
                        // dialog, which gets the top-bar title as the current name.
                        ArrayList<SaveFile> saveFiles = FileStorageManager.getSelectedFiles(getApplicationContext());
                        SaveFilesAdapter adapter = new SaveFilesAdapter(saveFiles, MainActivity.this, FROM_SAVE_FILE_LIST_FRAGMENT);
                        adapter.openDialog(topBarTitle.getText().toString());
                        return true;
                    case R.id.openFile:
                        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("text/html");
                        startForResult.launch(i);
                        return true;
                    // The top-bar title is taken as the stored file's name to delete; the current
                    // screen stays until OK returns to the saved list.
                    case R.id.removeFile:
                        // 선택된 파일 삭제
                        FileStorageManager.removeFile(MainActivity.this, topBarTitle.getText().toString());
                        MainActivity.showAlertDialog(MainActivity.this, getString(R.string.delete_complete),
                                getString(R.string.delete_complete_message), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        changeFragment(new SavedFileListFragment(MODE_SAVELIST));
                                    }
                                }, null);
                        return true;
                    // fileUri is assigned only by the picker result, so it is null if no document
                    // was picked in this activity instance.
                    case R.id.favorites:
                        // 선택되어 있는 fileUri를 리스트에 저장
                        FileStorageManager.saveSelectedFile(MainActivity.this, fileUri);
                        return true;
                    case R.id.saveAsPicture:
                        // The click arrives on the UI thread, so runOnUiThread runs the capture
                        // immediately rather than queuing it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            runOnUiThread(() ->
                                    onWebViewAllCapture(mWebView, MainActivity.this));
                        } else {
                          // 버전 오류 메시지 알람
                            showAlertDialog(MainActivity.this, getString(R.string.fail_all_capture), getString(R.string.version_warning), null, null);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        // 팝업 메뉴를 표시
        popupMenu.show();
    }

    // WebView 전체를 이미지로 저장하는 코드
    public synchronized void onWebViewAllCapture(final WebView webView, final Context context) {
        // 다이얼로그를 만들어준다.
        final Dialog progressDialog = new Dialog(this);
        // 내 다이얼로그 레이아웃을 설정해준다.
        progressDialog.setContentView(R.layout.progress_dialog);
        // 다이얼로그 화면 밖 터치 감지 X
        progressDialog.setCancelable(false);
        // 다이얼로그 표시
        progressDialog.show();

        // 화면의 밀도를 구함
        float scale = getResources().getDisplayMetrics().density;
        // WebView의 측정된 너비와 높이를 구함
        int webViewWidth = webView.getMeasuredWidth();
        // The on-screen size is kept so the WebView can be laid out back to it after the
        // full-content measure in createBitmapFromWebView.
        int webViewHeight = webView.getMeasuredHeight();
        // WebView의 크기를 측정된 크기로 고정
        final ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        // Pins the layout params to the current pixel size during the capture; they are reset to
        // MATCH_PARENT and WRAP_CONTENT afterwards.
        layoutParams.width = webViewWidth;
        layoutParams.height = webViewHeight;
        webView.setLayoutParams(layoutParams);
        // WebView 화면 가장 상단으로 이동
        webView.scrollTo(0, 0);
        // Posting defers the capture until after the scroll to the top has been processed, and it
        // still runs on the UI thread, where WebView drawing must happen.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // 웹뷰를 비트맵 형태로 담기 위한 코드
                Bitmap bitmap = createBitmapFromWebView(webView);
                // 비트맵 이미지를 저장한다.
                boolean saved = saveBitmapToGallery(context, bitmap);
                // 다이얼로그 해제(종료)
                progressDialog.dismiss();
                // 원래대로 복구
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Scale is a percentage, so a density of 2.0 gives 200.
                webView.setInitialScale((int) (100 * scale));
                webView.setLayoutParams(layoutParams);
                webView.layout(0, 0, webViewWidth, webViewHeight);
                // 완료
                if (saved) {
                    showAlertDialog(MainActivity.this, getString(R.string.save_picture_complete), getString(R.string.save_picture_complete_message), null, null);
                }
            }
        });
    }

    // WebView 전체를 비트맵으로 그리는 코드
    private synchronized Bitmap createBitmapFromWebView(WebView webView) {
        // UNSPECIFIED specs let the WebView report its full content size instead of the screen
        // size. The bitmap is ARGB_8888, four bytes per pixel, so a 1080 by 10000 page needs about
        // 43 MB, and a zero measured width or height makes createBitmap throw.
        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        webView.draw(canvas);
        return bitmap;
    }


    /**
     * The name has one-second resolution, and FileOutputStream truncates an existing file, so two
     * captures in the same second leave only the second one. An IOException while opening or
     * closing the file, such as storage being unavailable, shows a toast and returns false.
     */
    private static synchronized boolean saveBitmapToGallery(Context context, Bitmap bitmap) {
        // 갤러리에 저장할 디렉토리 및 파일 이름 설정
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String fileName = "FullPageCapture_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
        File outputFile = new File(directory, fileName);
        try {
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            // 갤러리에 저장한 이미지를 스캔하여 갤러리에 반영
            scanMedia(context, outputFile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.save_picture_fail_message), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private static void scanMedia(Context context, File imageFile) {
        // Asks the media scanner to index the new file so it appears in gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * mWebView is set only when the popup opens, so print does nothing before then.
     */
    public void doPrint() {
        if (mWebView == null) {
            return;
        }
        printHtml();
    }

    private void printHtml() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On LOLLIPOP and later the WebView's own print adapter lays out the page as a
            // document on ISO A4 paper.
            PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter("My Document");
            String jobName = getString(R.string.app_name) + " Document";

            // 프린트 속성 지정
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            // Create a print job with name and adapter instance
            PrintJob printJob = printManager.print(jobName, printAdapter, builder.build());

            // 프린트 작업이 완료되었는지 확인
            if (printJob.isCompleted()) {
                Toast.makeText(this, "인쇄 준비가 완료되었습니다.", Toast.LENGTH_LONG).show();
            } else if (printJob.isFailed()) {
                Toast.makeText(this, "인쇄에 실패하였습니다.", Toast.LENGTH_LONG).show();
            }

            if (printJob.isCompleted()) {
                Log.d("PrintSuccess", "Printing is successes");
            } else if (printJob.isFailed()) {
                Log.e("PrintError", "Printing is failed.");
            } else if (printJob.isBlocked()) {
                Log.e("PrintError", "Printing is blocked.");
            } else if (printJob.isCancelled()) {
                Log.e("PrintError", "Printing is canceled.");
            } else if (printJob.isQueued()) {
                Log.e("PrintError", "Printing is already pending.");
            }
        } else {
            // Before LOLLIPOP, the page is rendered as one full-content bitmap and printed in
            // color, scaled to fit.
            printLegacy();
        }
    }

    private void printLegacy() {
        PrintHelper photoPrinter = new PrintHelper(this);
        photoPrinter.setColorMode(PrintHelper.COLOR_MODE_COLOR);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("My Document", createBitmapFromWebView(mWebView));
    }

    /**
     * The OK button is always present, and a null positive listener just dismisses the dialog; the
     * cancel button appears only when a negative listener is given.
     */
    public static void showAlertDialog(Context context, String title, String message,
                                       DialogInterface.OnClickListener positiveListener,
                                       DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, positiveListener);
        if (negativeListener != null) {
            builder.setNegativeButton(R.string.cancel, negativeListener);
        }
        builder.show();
    }

    /**
     * super.onBackPressed is never called, so back never finishes the activity here; it goes only
     * to a current fragment implementing OnBackPressedListener, and is ignored otherwise.
     */
    @Override
    public void onBackPressed() {
        // 현재 Fragment 얻기
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        // 현재 Fragment가 null인 경우 처리
        if (currentFragment == null) {
            return;
        }

        // 현재 Fragment가 OnBackPressedListener 인터페이스를 구현하는 경우에만 뒤로가기 동작 수행
        if (currentFragment instanceof OnBackPressedListener) {
            OnBackPressedListener listener = (OnBackPressedListener) currentFragment;
            listener.onBackPressed();
        }
    }

    /**
     * Message code 0 clears mToast on the activity; other codes are ignored, as are messages
     * arriving after the activity has been collected.
     */
    private class HandlerClass extends Handler {

        private final WeakReference<MainActivity> mTarget;

        public HandlerClass(MainActivity target) {
            this.mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(final Message msg) {
            MainActivity activity = mTarget.get();

            if (activity != null) {
                switch (msg.what) {
                    case 0: {
                        activity.mToast = null;
                        break;
                    }
                }
            }
        }

    }

    /**
     * Cleared when the handler receives message 0.
     */
    private Toast mToast = null;
    private HandlerClass mHandler = null;
}
