/*
 * Helpers that a screen calls with its own views: a page-source search and viewport rewrite on a
 * WebView, a biometric permission request, a view Intent built from a content URI's display name,
 * and drag handling for a floating button. Only the drag handler keeps state: dX, dY and
 * lastAction carry over between touch events, so each gesture must arrive in order, starting with
 * ACTION_DOWN.
 */
package com.seltavel.vestmail.viewmodel;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ViewModel;

import com.seltavel.vestmail.R;

public class VestMailViewModel extends ViewModel {
    /**
     * Offset from the touch point to the view's origin, set on ACTION_DOWN and added back on each
     * ACTION_MOVE so the button does not jump under the finger.
     */
    private float dX, dY;
    /**
     * An ACTION_UP counts as a click only when no ACTION_MOVE came after the ACTION_DOWN.
     */
    private int lastAction;
    private static final int PERMISSION_REQUEST_CODE = 123;
    public void checkForText(String text, WebView mWebView) {
        // The result reaches the callback as a JSON-encoded string, so the search runs over
        // serialized source where quotes appear escaped.
        mWebView.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();", html -> {
            if (html.contains(text)) {
                // 찾고자 하는 값이 HTML 전체에 존재하면 로그 출력
                Log.d("checkForText", "Found '" + text + "' in the HTML source.");
            } else {
                Log.d("checkForText", "'" + text + "' not found in the HTML source.");
            }
        });
    }

    public void scriptInjection(WebView webView) {
        // The viewport content is written twice, first with initial-scale=0 and then 1.0, leaving
        // the second; with no viewport meta tag, querySelector yields null and the script throws
        // in the page.
        webView.loadUrl("javascript:(function(){" +
                "document.querySelector(\"meta[name=viewport]\")" +
                ".setAttribute('content', " +
                "'width=device-width, initial-scale=0, " +
                "maximum-scale=2.0, " +
                "user-scalable=yes');" +
                "document.querySelector(\"meta[name=viewport]\")" +
                ".setAttribute('content', " +
                "'width=device-width, initial-scale=1.0, " +
                "maximum-scale=2.0, " +
                "user-scalable=yes');" +
                "})();");
    }

    public void requestPermissionsBiometric(Activity activity){
        // The result arrives in the activity's onRequestPermissionsResult with request code 123.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.USE_BIOMETRIC,
                },
                PERMISSION_REQUEST_CODE);
    }

    public Intent openFile(String fileUriString, Activity mainActivity) {
        Uri fileUri = Uri.parse(fileUriString);
        String fileName = getFileNameFromUri(fileUri, mainActivity);
        // Null means the query hit a SecurityException and the toast is already shown; an empty
        // name goes on to the plain setData branch.
        if (fileName == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the app that handles the intent read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Suffixes are tried in this order, case-sensitive except for JPG, and the first hit wins:
        // report.docx gives application/msword, while photo.PNG matches nothing and gets no type.
        if (fileName.endsWith("mp3")) {
            intent.setDataAndType(fileUri, "audio/*");
        } else if (fileName.endsWith("mp4")) {
            intent.setDataAndType(fileUri, "video/*");
        } else if (fileName.endsWith("jpg") || fileName.endsWith("jpeg") || fileName.endsWith("JPG") || fileName.endsWith("gif") || fileName.endsWith("png") || fileName.endsWith("bmp")) {
            intent.setDataAndType(fileUri, "image/*");
        } else if (fileName.endsWith("txt")) {
            intent.setDataAndType(fileUri, "text/*");
        } else if (fileName.endsWith("doc") || fileName.endsWith("docx")) {
            intent.setDataAndType(fileUri, "application/msword");
        } else if (fileName.endsWith("xls") || fileName.endsWith("xlsx")) {
            intent.setDataAndType(fileUri, "application/vnd.ms-excel");
        } else if (fileName.endsWith("ppt") || fileName.endsWith("pptx")) {
            intent.setDataAndType(fileUri, "application/vnd.ms-powerpoint");
        } else if (fileName.endsWith("pdf")) {
            intent.setDataAndType(fileUri, "application/pdf");
        } else {
            intent.setData(fileUri);
        }
        return intent;
    }

    public String getFileNameFromUri(Uri uri, Activity activity) {
        // Stays empty when uri or activity is null or the query returns no rows.
        String fileName = "";
        if (uri != null && activity != null) {
            ContentResolver resolver = activity.getContentResolver();
            Cursor cursor;
            try {
                cursor = resolver.query(uri, null, null, null, null);
            } catch (SecurityException e) {
                Toast.makeText(activity.getApplicationContext(), "파일 접근 권한이 없습니다.", Toast.LENGTH_LONG).show();
                return null;
            }
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    fileName = cursor.getString(columnIndex);
                }
            } finally {
                // Closed in finally so the cursor is released even if reading the column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return fileName;
    }

    public boolean makeFloatingBtnDrag(Activity context, View view, MotionEvent event){
        ConstraintLayout constraintLayout = (ConstraintLayout) view.getParent();
        View webview2 = context.findViewById(R.id.webview2);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Example: a view at x 100 touched at raw x 130 gives dX -30; dragging to raw x
                // 200 then places it at 170.
                dX = view.getX() - event.getRawX();
                dY = view.getY() - event.getRawY();
                lastAction = MotionEvent.ACTION_DOWN;
                break;
            case MotionEvent.ACTION_MOVE:
                float newX = event.getRawX() + dX;
                float newY = event.getRawY() + dY;
                // webview2 뷰 영역의 크기를 기반으로 newX, newY의 최소, 최대값 계산
                int minX = webview2.getLeft();
                int minY = webview2.getTop();
                // Keeps the whole button inside webview2: with its right edge at 1080 and a button
                // 150 wide, newX is at most 930.
                int maxX = webview2.getRight() - view.getWidth();
                int maxY = webview2.getBottom() - view.getHeight();
                // 최소값과 최대값을 기반으로 newX, newY 값 조정
                newX = Math.max(minX, Math.min(newX, maxX));
                newY = Math.max(minY, Math.min(newY, maxY));
                view.setX(newX);
                view.setY(newY);
                // Update layout parameters
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                // The clamped position also becomes the start and top margins from the parent, so
                // a later layout pass keeps the button where it was dropped.
                constraintSet.connect(view.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, (int) newX);
                constraintSet.connect(view.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, (int) newY);
                constraintSet.applyTo(constraintLayout);
                // The constraints now hold the position, so the offset that setX and setY left in
                // the translation is taken back before the layout pass.
                view.setTranslationX(0);
                view.setTranslationY(0);
                lastAction = MotionEvent.ACTION_MOVE;
                break;
            case MotionEvent.ACTION_UP:
                // A tap with no move in between becomes a click; after a drag the release is only
                // consumed.
                if (lastAction == MotionEvent.ACTION_DOWN) {
                    view.performClick();
                }
                break;
            default:
                return false;
        }
        return true;
    }
}
