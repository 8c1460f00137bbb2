/*
 * Robolectric tests for the page features the activity's WebChrome client handles: file upload
 * through a chooser, geolocation and media permission prompts, and the back button. Each test
 * starts the activity online, drives the client's callbacks directly, and answers system
 * permission prompts with the answer helper. Lists passed as callbacks collect what is delivered
 * to the page, so assertions read them by index in call order. The next helper skips
 * permission-screen launches to reach the intent under test.
 */
package com.almero.xzapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * Without clearing, a later test could resolve file URIs against roots pointing at an earlier
     * test's cache directory.
     */
    @org.junit.Before
    public void forgetFileProviderRoots() {
        // FileProvider caches its roots per process; each test's app has its own cache directory.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /**
     * Answers the most recent permission request; results follow the order of the requested
     * permissions, with 0 meaning granted and -1 denied.
     */
    static void answer(MainActivity a, int... results) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // What the system's permission screen does on return: the next request is a new one.
        org.robolectric.util.ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
        // Runs work the result handler posted, so callers can assert right after answering.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the next activity started for result whose action does not end in
     * REQUEST_PERMISSIONS, discarding permission-screen launches on the way; it expects such an
     * intent to be queued.
     */
    static Intent next(MainActivity a) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivityForResult().intent;
        } while (i.getAction().endsWith("REQUEST_PERMISSIONS"));
        return i;
    }

    /**
     * Opens a file chooser whose callback appends each delivered array, or null, to the given
     * list, and returns that same list so calls can share it.
     */
    static List<Uri[]> choose(MainActivity a, List<Uri[]> got) {
        shadowOf(a.webView).getWebChromeClient().onShowFileChooser(a.webView, got::add, null);
        return got;
    }

    @Test
    public void fileUploadAsksOpensChooserAndDeliversPicks() {
        // Permissions start unheld, so each chooser below is preceded by a permission prompt that
        // is granted with three zeros.
        MainActivity a = StartTest.start(true).get();
        List<Uri[]> got = choose(a, new ArrayList<>());
        answer(a, 0, 0, 0);
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The camera capture intent is the first initial intent offered in the chooser, and its
        // output URI is the photo location.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Uri picked = Uri.parse("content://docs/1");
        // A single pick arrives as the result's data and is delivered as a one-element array.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, got.get(0));

        choose(a, got);
        answer(a, 0, 0, 0);
        chooser = next(a);
        Intent many = new Intent();
        // With several picks in the ClipData, every item is delivered in order, here the document
        // and then the photo URI.
        many.setClipData(new ClipData("f", new String[] {"*/*"}, new ClipData.Item(picked)));
        many.getClipData().addItem(new ClipData.Item(photo));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[] {picked, photo}, got.get(1));
    }

    @Test
    public void fileUploadCameraCancelDenialTimeoutAndSecondRequest() {
        MainActivity a = StartTest.start(true).get();
        // Granting all three up front means no permission prompt, so next returns the chooser
        // directly.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        List<Uri[]> got = choose(a, new ArrayList<>());
        Intent chooser = next(a);
        Uri photo = a.fileUploadModule.cameraUri;
        // An OK result with no data means the camera was used, so the page receives the camera
        // URI.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, got.get(0));

        choose(a, got);
        // A cancelled chooser delivers null.
        shadowOf(a).receiveResult(next(a), Activity.RESULT_CANCELED, null);
        assertNull(got.get(1));

        choose(a, got);
        // Opening a second chooser while one is still pending makes null get delivered, recorded
        // here at index 2.
        choose(a, got);
        assertNull(got.get(2));

        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        got.clear();
        choose(a, got);
        // With camera denied the prompt appears again; denying all three delivers null and shows
        // the denial toast.
        answer(a, -1, -1, -1);
        assertNull(got.get(0));
        assertEquals(a.getString(R.string.permission_upload_denied_toast), ShadowToast.getTextOfLatestToast());

        choose(a, got);
        // This request is left unanswered; after 15 seconds it is ended with null and the module
        // drops its stored callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(got.get(got.size() - 1));
        assertNull(a.fileUploadModule.uploadCallback);
    }

    @Test
    public void geolocationAsksAndAnswersThePage() {
        MainActivity a = StartTest.start(true).get();
        List<Object> got = new ArrayList<>();
        shadowOf(a.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://page.test", (o, allow, retain) -> got.add(o + allow));
        answer(a, -1);
        assertEquals(a.getString(R.string.location_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(a.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://page.test", (o, allow, retain) -> got.add(o + allow));
        answer(a, 0);
        assertEquals(List.of("https://page.testfalse", "https://page.testtrue"), got);
    }

    @Test
    public void mediaRequestsGrantHeldAskRestAndDenyOthers() {
        MainActivity a = StartTest.start(true).get();
        WebChromeClient client = shadowOf(a.webView).getWebChromeClient();
        StartTest.FakeRequest both = new StartTest.FakeRequest(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        client.onPermissionRequest(both);
        // Camera granted and microphone denied: only video capture is granted to the page.
        answer(a, 0, -1);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);

        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StartTest.FakeRequest held = new StartTest.FakeRequest(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        // With camera already held, video capture is granted without a prompt, so no answer call
        // is needed.
        client.onPermissionRequest(held);
        assertArrayEquals(held.resources, held.granted);

        StartTest.FakeRequest none = new StartTest.FakeRequest(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        client.onPermissionRequest(none);
        // When every asked-for permission is denied, the whole request is denied.
        answer(a, -1);
        assertTrue(none.denied);

        StartTest.FakeRequest other = new StartTest.FakeRequest(new String[] {PermissionRequest.RESOURCE_MIDI_SYSEX});
        // A resource outside video and audio capture is denied at once, without a prompt.
        client.onPermissionRequest(other);
        assertTrue(other.denied);
    }

    @Test
    public void backLeavesFullscreenThenGoesBackThenAsksToExit() {
        MainActivity a = StartTest.start(true).get();
        View video = new View(a);
        boolean[] hidden = {false};
        // Entering fullscreen puts the custom view on the decor view and hides the WebView.
        shadowOf(a.webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, a.webView.getVisibility());
        assertSame(a.getWindow().getDecorView(), video.getParent());
        // First press leaves fullscreen: the hide callback runs, the WebView returns and the
        // custom view is detached.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertNull(video.getParent());

        shadowOf(a.webView).setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        // Resetting this lets the third press fall through to the exit dialog instead of another
        // goBack.
        shadowOf(a.webView).setCanGoBack(false);
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());

        a.getOnBackPressedDispatcher().onBackPressed();
        // Idling lets the exit dialog show before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
