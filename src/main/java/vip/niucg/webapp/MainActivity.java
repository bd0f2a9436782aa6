/*
 * Hosts one full-screen WebView that loads a fixed home page and connects the page to the camera
 * and file pickers. A web camera request is granted only when every resource it asks for is video
 * capture and the Android CAMERA permission is held, asking the user first if needed. A file input
 * opens a dialog that either captures a photo into a new MediaStore entry or launches the chooser
 * intent the page describes. Runtime permission requests park a continuation, plus any web
 * PermissionRequest, in fields that onRequestPermissionsResult takes once. Both activity results
 * end in finishFile, which answers the pending file callback. Main-frame load failures show a
 * local retry page.
 */
package vip.niucg.webapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    private static final String HOME = "https://app.example";
    /**
     * Request codes let the result callbacks tell their own requests apart; onActivityResult
     * ignores any code other than the photo and pick codes.
     */
    private static final int REQ_PERM = 1;
    private static final int REQ_PHOTO = 2;
    private static final int REQ_PICK = 3;
    private static final String VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE";

    private WebView web;
    /**
     * Set while a page file chooser is open; finishFile answers it and then clears it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Content URI of the MediaStore row the camera writes into; it is deleted if the camera cannot
     * be started or the capture does not return RESULT_OK.
     */
    private Uri photoOutput;
    private Runnable afterPermission;
    private PermissionRequest webPermission;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                for (String r : req.getResources()) {
                    // One foreign resource denies the whole request, so a page asking for video
                    // and audio together gets nothing.
                    if (!VIDEO_CAPTURE.equals(r)) { req.deny(); return; }
                }
                // The request is passed along so a refused CAMERA permission can deny it.
                ensurePerms(new String[]{android.Manifest.permission.CAMERA}, new Runnable() {
                    @Override public void run() { req.grant(new String[]{VIDEO_CAPTURE}); }
                }, req);
            }

            @Override public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb,
                                                       WebChromeClient.FileChooserParams params) {
                // An older chooser still waiting is answered with null before it is replaced, so
                // it is not left pending.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("添加图片")
                    .setItems(new String[]{"拍照", "从相册选择"}, (d, w) -> {
                        if (w == 0) {
                            // Below API 29 the storage write permission is requested along with
                            // the camera.
                            String[] perms = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                ? new String[]{android.Manifest.permission.CAMERA,
                                               android.Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                : new String[]{android.Manifest.permission.CAMERA};
                            ensurePerms(perms, new Runnable() {
                                @Override public void run() { takePhoto(); }
                            }, null);
                        } else {
                            // The intent comes from the page's file input parameters, so its
                            // accept types shape the picker.
                            startActivityForResult(params.createIntent(), REQ_PICK);
                        }
                    })
                    .setOnCancelListener(dl -> finishFile(null))
                    .show();
                // Returning true tells WebView the callback will be answered here.
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                if (req.isForMainFrame()) showError(req.getUrl().toString());
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
                if (req.isForMainFrame() && res.getStatusCode() >= 400)
                    showError(req.getUrl().toString());
            }
            // 兼容 API 23 以下（onReceivedError 无 request 形式）
            @Override public void onReceivedError(WebView v, int code, String desc, String url) {
                // On API 23 and later the request-based overload above reports errors, so this one
                // acts only on older releases.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) showError(url);
            }
        });

        web.loadUrl(HOME);
        setContentView(web);
    }

    private void ensurePerms(String[] perms, Runnable then, PermissionRequest pending) {
        List<String> need = new ArrayList<>();
        for (String p : perms)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                need.add(p);
        // With nothing missing, including below API 23 where every permission counts as held, the
        // action runs at once.
        if (need.isEmpty()) { then.run(); return; }
        // Only one pending request is kept; a later call before the result arrives replaces both
        // fields.
        afterPermission = then;
        webPermission = pending;
        requestPermissions(need.toArray(new String[0]), REQ_PERM);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code != REQ_PERM) return;
        // An empty result array, as from an interrupted request, counts as refusal.
        boolean ok = res.length > 0;
        for (int r : res) if (r != PackageManager.PERMISSION_GRANTED) ok = false;
        Runnable then = afterPermission;
        PermissionRequest pending = webPermission;
        // The fields are cleared before the continuation runs, so it may start a new request of
        // its own.
        afterPermission = null; webPermission = null;
        if (ok && then != null) { then.run(); return; }
        if (pending != null) pending.deny();
        // Any refusal also releases a waiting file chooser with null.
        finishFile(null);
        Toast.makeText(this, "需要相机权限才能使用拍照", Toast.LENGTH_SHORT).show();
    }

    private void takePhoto() {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        photoOutput = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        // The insert can return null; the chooser is then answered with null instead of launching
        // the camera.
        if (photoOutput == null) { finishFile(null); return; }
        try {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoOutput);
            startActivityForResult(i, REQ_PHOTO);
        } catch (Exception e) { getContentResolver().delete(photoOutput, null, null); finishFile(null); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req != REQ_PHOTO && req != REQ_PICK) return;
        Uri[] out = null;
        if (res == Activity.RESULT_OK) {
            if (req == REQ_PHOTO) {
                // The camera writes to EXTRA_OUTPUT, so the result is the pre-made URI, not the
                // returned intent.
                if (photoOutput != null) out = new Uri[]{photoOutput};
            } else if (data != null) {
                // A multiple selection arrives as ClipData; a single pick arrives as getData.
                if (data.getClipData() != null) {
                    out = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < out.length; i++) out[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) out = new Uri[]{data.getData()};
            }
        } else if (req == REQ_PHOTO && photoOutput != null) {
            // A cancelled or failed capture removes the empty entry made in takePhoto.
            getContentResolver().delete(photoOutput, null, null);
        }
        // Reached on every photo or pick result, so the page always gets an answer, null when
        // nothing was chosen.
        finishFile(out);
    }

    private void finishFile(Uri[] out) {
        if (fileCallback != null) { fileCallback.onReceiveValue(out); fileCallback = null; }
        photoOutput = null;
    }

    // 错误页中“点击重试”跳转的地址
    private String failedUrl = HOME;

    private void showError(String url) {
        // Only http or https URLs replace the retry target; otherwise the last one is kept,
        // starting with HOME.
        if (url != null && url.startsWith("http")) failedUrl = url;
        // The ampersand is escaped first so later entities are not escaped twice; for example
        // a?x=1&y='2' becomes a?x=1&amp;y=&#39;2&#39;.
        String href = failedUrl.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
        String html =
            "<!DOCTYPE html><html><head><meta charset='utf-8'>"
          + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
          + "<style>html,body{margin:0;height:100%;background:#f5f6f7}"
          + "a{display:flex;height:100%;box-sizing:border-box;padding:24px;flex-direction:column;"
          + "align-items:center;justify-content:center;text-decoration:none;color:#333;"
          + "font-family:sans-serif;text-align:center}"
          + ".t{font-size:16px;color:#666;line-height:1.7}"
          + ".b{margin-top:22px;padding:10px 30px;border-radius:24px;background:#2e7d46;color:#fff;font-size:15px}"
          + "</style></head><body><a href='" + href + "'>"
          + "<div class='t'>页面加载失败<br>请检查网络后重试</div>"
          + "<div class='b'>点击重试</div></a></body></html>";
        // Loading with HOME as the base URL gives the error page the home page's origin.
        web.loadDataWithBaseURL(HOME, html, "text/html", "utf-8", null);
    }

    /**
     * Back closes the activity rather than stepping back through WebView history.
     */
    @Override public void onBackPressed() { super.onBackPressed(); }
}
