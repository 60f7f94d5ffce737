/*
 * Exercises the viewer screen piece by piece: the floating button's touch handling, which runs
 * through VestMailViewModel.makeFloatingBtnDrag; the WebViewClient's choice of which links stay in
 * the WebView and which go to another app; the zoom setting and the script injected once a page
 * finishes; and the biometric permission request made when MainActivity starts. Each test reads
 * results from Robolectric's shadows: started activities, the WebView's last loaded URL and the
 * last permission request.
 */
package com.seltavel.vestmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ViewModelProvider;

import com.seltavel.vestmail.model.FileStorageManager;
import com.seltavel.vestmail.view.MainActivity;
import com.seltavel.vestmail.viewmodel.VestMailViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The viewer's floating button, links, the zoom script and the permission request. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both zero, so only the action and the coordinates differ
        // from one event to the next.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void floatingButtonDragsInsideWebViewAndTapOpensPicker() {
        MainActivity activity = App.main();
        View button = activity.findViewById(R.id.floatingBtn);
        WebView webView = activity.findViewById(R.id.webview2);
        // Robolectric's WebView takes no size from layout: it gets the area it has on a phone
        webView.setRight(320);
        webView.setBottom(400);
        // Starting MainActivity queues its permission request first; it is taken off so the next
        // intent read is the picker's.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request

        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // A down and an up at the same point count as a tap and open the picker.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("text/html", picker.getType());

        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // A move far past the corner is clamped so the button stays inside the WebView: its x
        // stops at 320 minus its width, its y at 400 minus its height.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 5000));
        ShadowLooper.idleMainLooper(); // the layout pass after the move
        assertEquals(320 - button.getWidth(), button.getX(), 0);
        assertEquals(400 - button.getHeight(), button.getY(), 0);
        // Far the other way, it stops at the WebView's left and top edges.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -5000, -5000));
        ShadowLooper.idleMainLooper();
        assertEquals(webView.getLeft(), button.getX(), 0);
        assertEquals(webView.getTop(), button.getY(), 0);
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -5000, -5000));
        // An up that ends a drag opens no picker.
        assertNull("a drag is no tap", shadowOf(activity).getNextStartedActivityForResult());

        VestMailViewModel viewModel = new ViewModelProvider(activity).get(VestMailViewModel.class);
        // A cancel is not handled, so the helper answers false.
        assertFalse(viewModel.makeFloatingBtnDrag(activity, button, touch(MotionEvent.ACTION_CANCEL, 0, 0)));
    }

    @Test
    public void linkToOtherFileOpensInMatchingApp() throws Exception {
        MainActivity activity = App.mainWith(App.document("page.html"));
        WebView webView = activity.findViewById(R.id.webview2);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Another html file and a web address both stay in the WebView, so the client answers
        // false for them.
        assertFalse(client.shouldOverrideUrlLoading(webView, App.document("next.html").toString()));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        Uri photo = App.document("photo.jpg");
        // A photo link is taken out of the WebView and handed to an ACTION_VIEW intent whose type
        // comes from the same ending rules as openFile.
        assertTrue(client.shouldOverrideUrlLoading(webView, photo.toString()));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(photo, view.getData());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void screenSizeSwitchOnZoomsAndInjectsScriptAfterLoad() throws Exception {
        MainActivity activity = App.mainWith(App.document("zoom.html"));
        WebView webView = activity.findViewById(R.id.webview2);
        // The switch is on by default, so built-in zoom is on from the start.
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        // Called directly, since Robolectric's WebView only records loadUrl and never runs the
        // client's callbacks.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        // The script goes in through loadUrl with a javascript: URL, so it becomes the last loaded
        // URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void screenSizeSwitchOffLeavesPageAsLoaded() throws Exception {
        Uri uri = App.document("plain.html");
        MainActivity activity = App.main();
        // Turned off before the file is picked, so the page loads with the switch already off.
        FileStorageManager.setControllScreenSize(activity, false);
        App.menu(activity, R.id.openFile);
        App.pick(activity, uri);
        WebView webView = activity.findViewById(R.id.webview2);
        assertFalse(webView.getSettings().getBuiltInZoomControls());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        // With the switch off nothing is injected, and the last loaded URL is still the file's
        // Uri.
        assertEquals(uri.toString(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void viewerAsksForBiometricPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(App.main()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.USE_BIOMETRIC}, request.requestedPermissions);
        // The request asks for biometric use alone, under request code 123.
        assertEquals(123, request.requestCode);
    }
}
