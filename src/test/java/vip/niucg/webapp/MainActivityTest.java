/*
 * Drives MainActivity under Robolectric and checks how its WebView behaves: the home page load and
 * settings, page requests for camera capture, the two-item image chooser that answers the page's
 * file callback, and the retry page shown after main-frame failures. Each test starts from a fresh
 * activity launched through the package's launcher intent. It reaches the WebView as the first
 * child of the content view and takes its chrome and view clients from the shadow. The chooser
 * callback writes into answered and answer, which tests read after feeding the activity a result
 * or a cancel.
 */
package vip.niucg.webapp;

import static android.Manifest.permission.CAMERA;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity a;
    private WebView web;
    private WebChromeClient chrome;
    /**
     * Set true whenever the chooser callback fires, so a null answer can be told apart from no
     * answer at all.
     */
    private boolean answered;
    /**
     * Last array handed to the chooser callback; null stands for a cancelled or refused choice.
     */
    private Uri[] answer;
    /**
     * Returned by createIntent; the gallery test compares the started intent to this one with
     * filterEquals.
     */
    private final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");

    /** A page's permission request that keeps what it was answered. */
    private static class Req extends PermissionRequest {
        final String[] resources;
        /**
         * Stays null until grant or deny is called, which lets a test see that a request is still
         * pending.
         */
        String result;
        Req(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return null; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { result = "grant " + String.join(",", r); }
        @Override public void deny() { result = "deny"; }
    }

    /**
     * The first assertion proves the manifest launches MainActivity; setup then takes the activity
     * through create, start and resume.
     */
    @Before public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("vip.niucg.webapp");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        chrome = shadowOf(web).getWebChromeClient();
    }

    /**
     * onShowFileChooser must return true, meaning the activity keeps the callback. The params ask
     * for a single image, and the newest alert dialog is taken to be the chooser it opened.
     */
    private ShadowAlertDialog openChooser() {
        assertTrue(chrome.onShowFileChooser(web, v -> { answered = true; answer = v; },
            new WebChromeClient.FileChooserParams() {
                @Override public int getMode() { return MODE_OPEN; }
                @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                @Override public boolean isCaptureEnabled() { return false; }
                @Override public CharSequence getTitle() { return null; }
                @Override public String getFilenameHint() { return null; }
                @Override public Intent createIntent() { return pick; }
            }));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * CAMERA is granted first so that item 0 starts the camera at once instead of asking for the
     * permission.
     */
    private Intent takePhoto() {
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        openChooser().clickOnItem(0);
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        return capture;
    }

    /**
     * Replays the request code of the last permission request so the activity can match the answer
     * to its pending request. An empty results array stands for a dismissed permission dialog.
     */
    private void permissionResult(int[] results) {
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
            new String[]{CAMERA}, results);
    }

    /**
     * The proxy answers getUrl with the parsed URL and every other call with mainFrame, so
     * isForMainFrame reports it.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class},
            (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test public void launchLoadsHomePage() {
        assertEquals("https://app.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        System.out.println("MainActivity loaded " + shadowOf(web).getLastLoadedUrl());
    }

    /**
     * With CAMERA held, a request for video alone is granted, but one that also asks for audio is
     * denied.
     */
    @Test public void cameraRequestIsGrantedForVideoOnlyWithCameraHeld() {
        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        Req video = new Req(RESOURCE_VIDEO_CAPTURE), both = new Req(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(video);
        chrome.onPermissionRequest(both);
        assertEquals("grant " + RESOURCE_VIDEO_CAPTURE, video.result);
        assertEquals("deny", both.result);
    }

    /**
     * Without CAMERA the page's request stays unanswered until the permission result arrives, and
     * then it is granted.
     */
    @Test public void cameraRequestAsksForCameraFirst() {
        Req video = new Req(RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        assertNull(video.result);
        assertArrayEquals(new String[]{CAMERA}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        permissionResult(new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant " + RESOURCE_VIDEO_CAPTURE, video.result);
    }

    @Test public void fileInputDialogCancelledAnswersNull() {
        ShadowAlertDialog dialog = openChooser();
        assertEquals("添加图片", dialog.getTitle().toString());
        assertEquals("[拍照, 从相册选择]", Arrays.toString(dialog.getItems()));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // The cancel listener runs only after the main looper is idled, so the callback is checked
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered);
        assertNull(answer);
    }

    /**
     * The capture intent already carries its output Uri, so a successful result with null data
     * answers with that Uri.
     */
    @Test public void photoAnswersItsMediaStoreUri() {
        Intent capture = takePhoto();
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(photo);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answer);
    }

    /**
     * A cancelled capture removes the prepared row and answers null.
     */
    @Test public void cancelledPhotoDeletesItsRow() {
        Intent capture = takePhoto();
        shadowOf(a).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)),
            shadowOf(a.getContentResolver()).getDeletedUris());
        assertTrue(answered);
        assertNull(answer);

        // With no camera app to start, the row is deleted too.
        shadowOf(a.getApplication()).checkActivities(true);
        answered = false;
        openChooser().clickOnItem(0);
        assertEquals(2, shadowOf(a.getContentResolver()).getDeletedUris().size());
        assertTrue(answered);
    }

    /**
     * A result with ClipData answers every item in order, here two. A result with only setData
     * answers that single Uri.
     */
    @Test public void galleryPickAnswersEveryChosenUri() {
        Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
        openChooser().clickOnItem(1);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertTrue(pick.filterEquals(started));
        Intent many = new Intent();
        many.setClipData(ClipData.newRawUri(null, one));
        many.getClipData().addItem(new ClipData.Item(two));
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[]{one, two}, answer);

        openChooser().clickOnItem(1);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, new Intent().setData(two));
        assertArrayEquals(new Uri[]{two}, answer);
    }

    /**
     * Item 0 without CAMERA makes the activity ask for it. The page's video request then waits on
     * the same result, so one denial denies the page, answers the chooser with null and shows a
     * toast.
     */
    @Test public void refusedPermissionDeniesReleasesAndWarns() {
        openChooser().clickOnItem(0);
        Req video = new Req(RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        permissionResult(new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("deny", video.result);
        assertTrue(answered);
        assertNull(answer);
        assertEquals("需要相机权限才能使用拍照", ShadowToast.getTextOfLatestToast());

        Req again = new Req(RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(again);
        // An empty results array is treated as a refusal as well.
        permissionResult(new int[0]);
        assertEquals("deny", again.result);
    }

    /**
     * A failure of a sub-resource and an HTTP 200 on the main frame both leave the page untouched.
     */
    @Test public void mainFrameFailureShowsRetryPage() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = "https://app.example/a?x=1&y='2'";
        client.onReceivedError(web, request(url, false), null);
        client.onReceivedHttpError(web, request(url, true),
            new WebResourceResponse("text/html", "utf-8", 200, "OK", null, null));
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        client.onReceivedError(web, request(url, true), null);
        LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        // The failed URL goes into a single-quoted href, so & becomes &amp; and ' becomes &#39;.
        assertTrue(page.data.contains("href='https://app.example/a?x=1&amp;y=&#39;2&#39;'"));
        // A failed URL that is not http(s) keeps the last retry target.
        client.onReceivedHttpError(web, request("file:///x", true),
            new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // A new retry page is loaded, but it keeps the data and the link of the earlier http URL.
        assertNotSame(page, shadowOf(web).getLastLoadDataWithBaseURL());
        assertEquals(page.data, shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    /**
     * With no page history in the WebView, back finishes the activity.
     */
    @Test public void backFinishes() {
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
