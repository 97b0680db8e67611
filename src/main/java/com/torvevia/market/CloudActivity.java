/*
 * Runs a full-screen WebView that loads the cloud web app and links it to native features:
 * microphone capture, file picking, downloads, saving images to the gallery, text-to-speech and
 * back navigation. The page asks for native actions by navigating to parallel-speech and
 * parallel-save URLs, which the WebViewClient intercepts, and answers go back through
 * evaluateJavascript calls to window functions. DownloadPolicy gates these paths by checking the
 * current page URL and any target URL. The pending and speech fields carry a request across
 * permission dialogs and asynchronous callbacks, and onRequestPermissionsResult resumes or fails
 * that request by request code. Only the image download runs on the single-thread executor, and
 * its outcome is posted back to the UI thread.
 */
package com.torvevia.market;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CloudActivity extends Activity {
    /**
     * Base address for the first load, reloads, the offline page's base URL and its retry link;
     * loadCloudApp appends the query "?app=android".
     */
    private static final String CLOUD_APP_URL = "https://app-host.example/app/";
    /**
     * These request codes route answers in onActivityResult and onRequestPermissionsResult to the
     * flow that asked.
     */
    private static final int FILE_CHOOSER_REQUEST = 902;
    private static final int GALLERY_PERMISSION = 903;
    private static final int MICROPHONE_PERMISSION = 904;

    private WebView webView;
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Holds at most one WebView audio request while the runtime RECORD_AUDIO dialog is open; a
     * newer request denies and replaces it.
     */
    private PermissionRequest microphoneRequest;
    /**
     * A single thread, so image saves run one at a time and off the UI thread.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * The pending fields record an accepted image save, so it can resume or report failure once
     * the storage permission result arrives.
     */
    private String pendingUrl;
    private String pendingName;
    private String pendingId;
    private String pendingPage;
    /**
     * True from the moment a save is accepted until its result is posted or the permission is
     * refused; while true, new saves are rejected.
     */
    private boolean savingImage;
    private TextToSpeech vocabularySpeech;
    /**
     * The speech fields describe only the latest request; each new request overwrites them, so
     * status callbacks reach only the newest id.
     */
    private String speechText;
    private String speechLanguage;
    private String speechId;
    private String speechPage;
    /**
     * speechReady keeps the engine's init outcome and speechStarting is true while that init is
     * still running.
     */
    private boolean speechReady;
    private boolean speechStarting;
    private final HomeExitPolicy homeExit = new HomeExitPolicy();
    /**
     * Asset text placed in front of the back-handling script; it is left empty when the asset
     * cannot be read.
     */
    private String appBackScript;
    /**
     * Blocks overlapping back evaluations until the previous script's callback has run.
     */
    private boolean backPending;
    /**
     * Kept so that onDestroy can unregister the same callback.
     */
    private OnBackInvokedCallback backCallback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the asset in 2048-byte chunks until read returns -1, then decodes it as UTF-8.
        try (InputStream asset = getAssets().open("app-back.js")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int count; (count = asset.read(buffer)) != -1; ) output.write(buffer, 0, count);
            appBackScript = output.toString("UTF-8");
        } catch (IOException error) {
            appBackScript = "";
        }
        // From API 33 on, back events reach handleAppBack through the dispatcher; older versions
        // get there through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = this::handleAppBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
        configureSystemBars();
        webView = new WebView(this);

        // Cookies keep the web session; they are flushed after each page load, on pause and on
        // destroy.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // Appends tokens naming the cloud, native-save and native-speech bridges, so the served
        // page can see them in its user agent.
        settings.setUserAgentString(settings.getUserAgentString()
                + " Parallel-Cloud/2.0.15"
                + " Parallel-NativeSave/1"
                + " Parallel-NativeSpeech/1");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                CookieManager.getInstance().flush();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads go through handleAppScheme; the deprecated one has no frame
                // information and treats every URL as main frame.
                return handleAppScheme(view, request.getUrl(), request.isForMainFrame());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleAppScheme(view, Uri.parse(url), true);
            }

            // Custom schemes let the app page trigger native speech and image saving.
            private boolean handleAppScheme(WebView view, Uri uri, boolean mainFrame) {
                // parallel-speech URLs are always consumed, so the WebView never tries to load
                // them; they act only from the main frame of an app page, with host "stop" or
                // "speak".
                if ("parallel-speech".equals(uri.getScheme())) {
                    if (mainFrame && DownloadPolicy.appPage(view.getUrl())) {
                        if ("stop".equals(uri.getHost())) {
                            stopVocabularySpeech();
                        } else if ("speak".equals(uri.getHost())) {
                            speakVocabulary(uri);
                        }
                    }
                    return true;
                }
                // Any other scheme returns false and loads normally in the WebView.
                if (!"parallel-save".equals(uri.getScheme())) return false;
                if (mainFrame && DownloadPolicy.appPage(view.getUrl())
                        && "image".equals(uri.getHost())) {
                    String requestId = uri.getQueryParameter("id");
                    // The id must be 1 to 80 letters, digits, underscores or hyphens, otherwise
                    // the request is dropped with no reply; saveImage checks the url itself
                    // through DownloadPolicy.file.
                    if (requestId != null && requestId.matches("[a-zA-Z0-9_-]{1,80}")) {
                        saveImage(
                                uri.getQueryParameter("url"),
                                uri.getQueryParameter("name"),
                                requestId
                        );
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure swaps in the offline page; failing sub-resources are
                // ignored.
                if (request.isForMainFrame()) {
                    showOfflinePage();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Runs on the UI thread because it reads webView and changes microphoneRequest.
                // The request must include audio capture, come from https at app-host.example and
                // arrive while the current page is an app page.
                runOnUiThread(() -> {
                    Uri origin = request.getOrigin();
                    boolean trusted = Arrays.asList(request.getResources())
                            .contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                            && "https".equals(origin.getScheme())
                            && "app-host.example".equals(origin.getHost())
                            && DownloadPolicy.appPage(webView.getUrl());
                    if (!trusted) {
                        request.deny();
                        return;
                    }
                    // The superseded request is denied so that the page is not left waiting on it.
                    if (microphoneRequest != null) microphoneRequest.deny();
                    microphoneRequest = request;
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Grants audio capture only, even when the page asked for more resources.
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        microphoneRequest = null;
                    } else {
                        // Otherwise the outcome comes later through onRequestPermissionsResult
                        // with MICROPHONE_PERMISSION.
                        requestPermissions(
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                MICROPHONE_PERMISSION
                        );
                    }
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Clears the field only when the cancelled request is the one being held.
                    if (microphoneRequest == request) microphoneRequest = null;
                });
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser that is still open is answered with null before the new callback
                // replaces it, so each callback is answered once.
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                }
                fileChooserCallback = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String[] accept = params.getAcceptTypes();
                ArrayList<String> mimeTypes = new ArrayList<>();
                if (accept != null) {
                    for (String type : accept) {
                        if (type != null && type.contains("/")) mimeTypes.add(type);
                    }
                }
                intent.setType(mimeTypes.size() == 1 ? mimeTypes.get(0) : "*/*");
                if (mimeTypes.size() > 1) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(Intent.createChooser(intent, "选择文件"),
                            FILE_CHOOSER_REQUEST);
                } catch (ActivityNotFoundException error) {
                    callback.onReceiveValue(null);
                    fileChooserCallback = null;
                    Toast.makeText(CloudActivity.this, "未找到文件选择器", Toast.LENGTH_LONG).show();
                }
                // Returning true tells the WebView that this code will answer the callback.
                return true;
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // A download goes ahead only from an app page and only to a URL that
            // DownloadPolicy.file accepts.
            if (!DownloadPolicy.appPage(webView.getUrl())
                    || !DownloadPolicy.file(url)) {
                Toast.makeText(this, "无法下载此文件", Toast.LENGTH_LONG).show();
                return;
            }
            String fileName = URLUtil.guessFileName(
                    url, contentDisposition, mimetype);
            // Image types go through the gallery save with an empty id, so saveResult shows a
            // toast but calls nothing on the page.
            if (mimetype != null && mimetype.startsWith("image/")) {
                saveImage(url, fileName, "");
                return;
            }
            try {
                DownloadManager.Request request =
                        new DownloadManager.Request(Uri.parse(url));
                // Forwards the WebView's cookie and user agent so the DownloadManager request
                // carries the same session.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    request.addRequestHeader("Cookie", cookie);
                }
                request.addRequestHeader("User-Agent", userAgent);
                request.setNotificationVisibility(
                        DownloadManager.Request
                                .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Any character other than a letter, digit, dot, underscore, space or hyphen
                // becomes "_": "report:v2.pdf" is stored as Download/Parallel/report_v2.pdf.
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        "Parallel/" + fileName.replaceAll(
                                "[^\\p{L}\\p{N}._ -]", "_")
                );
                DownloadManager downloads = (DownloadManager)
                        getSystemService(DOWNLOAD_SERVICE);
                downloads.enqueue(request);
                Toast.makeText(this, "已开始下载，请查看系统下载通知", Toast.LENGTH_LONG).show();
            } catch (Exception error) {
                Toast.makeText(this, "下载失败，请重试", Toast.LENGTH_LONG).show();
            }
        });

        setContentView(webView);
        loadCloudApp();
    }

    /**
     * Sets white system bars with dark icons; the light navigation-bar flag is only added from API
     * 26.
     */
    private void configureSystemBars() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the bar styling each time the window regains focus.
        if (hasFocus) configureSystemBars();
    }

    private void stopVocabularySpeech() {
        // Clearing speechText first makes a later playVocabularySpeech, including one from a
        // pending init callback, return without speaking.
        speechText = null;
        if (vocabularySpeech != null) vocabularySpeech.stop();
    }

    private void speakVocabulary(Uri uri) {
        String text = uri.getQueryParameter("text");
        String language = uri.getQueryParameter("lang");
        String id = uri.getQueryParameter("id");
        // Requests are ignored with no reply unless the text is non-blank and at most 300
        // characters, lang is exactly zh-CN or en-US, and id is 1 to 16 digits.
        if (text == null || text.trim().isEmpty()
                || text.length() > 300
                || !("zh-CN".equals(language) || "en-US".equals(language))
                || id == null || !id.matches("[0-9]{1,16}")) return;
        speechText = text;
        speechLanguage = language;
        speechId = id;
        // The page URL is remembered so that playback and results happen only while the same page
        // is shown.
        speechPage = webView.getUrl();
        if (vocabularySpeech == null) {
            // The init callback is moved to the UI thread; speechReady keeps its outcome so later
            // requests skip initialisation, and requests made while it starts wait for it.
            speechStarting = true;
            // Creating the engine starts init; the callback plays whatever request is latest once
            // init finishes, not necessarily the one that created it.
            vocabularySpeech = new TextToSpeech(this, status -> runOnUiThread(() -> {
                speechStarting = false;
                speechReady = status == TextToSpeech.SUCCESS;
                if (speechReady) playVocabularySpeech();
                else speechResult(speechId, "unavailable");
            }));
            vocabularySpeech.setOnUtteranceProgressListener(
                    new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                            // Utterance callbacks arrive off the UI thread; each is moved to it,
                            // and speechResult drops any id that is no longer the latest.
                            runOnUiThread(() -> speechResult(utteranceId, "playing"));
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            runOnUiThread(() -> speechResult(utteranceId, "done"));
                        }

                        @Override
                        public void onError(String utteranceId) {
                            runOnUiThread(() -> speechResult(utteranceId, "unavailable"));
                        }
                    });
        } else if (speechReady) playVocabularySpeech();
        else if (!speechStarting) speechResult(speechId, "unavailable");
    }

    private void playVocabularySpeech() {
        // Stops if the request was cancelled, the activity is ending or the page has changed since
        // the request.
        if (speechText == null || isFinishing() || isDestroyed()
                || !speechPage.equals(webView.getUrl())) return;
        int languageState = vocabularySpeech.setLanguage(
                Locale.forLanguageTag(speechLanguage));
        // setLanguage codes below LANG_AVAILABLE, such as missing data or an unsupported language,
        // are reported as unavailable.
        if (languageState < TextToSpeech.LANG_AVAILABLE) {
            speechResult(speechId, "unavailable");
            return;
        }
        vocabularySpeech.setSpeechRate(0.8f);
        // QUEUE_FLUSH cuts off any utterance still playing, and the request id doubles as the
        // utterance id for the progress callbacks.
        int result = vocabularySpeech.speak(
                speechText,
                TextToSpeech.QUEUE_FLUSH,
                null,
                speechId
        );
        if (result == TextToSpeech.ERROR) speechResult(speechId, "unavailable");
    }

    private void speechResult(String id, String state) {
        // Drops the result if the id is stale, the activity is ending or the page has navigated
        // away.
        if (id == null || !id.equals(speechId) || isFinishing() || isDestroyed()
                || webView == null || !speechPage.equals(webView.getUrl())) return;
        webView.evaluateJavascript(
                "window.parallelVocabularySpeechResult&&window.parallelVocabularySpeechResult("
                        + JSONObject.quote(id) + "," + JSONObject.quote(state) + ");",
                null
        );
    }

    private void saveImage(String imageUrl, String imageName, String requestId) {
        // The page is captured now so that the result goes back only to the page that asked.
        String sourcePage = webView.getUrl();
        if (!DownloadPolicy.file(imageUrl)) {
            saveResult(requestId, sourcePage, false, "图片地址不可用");
            return;
        }
        if (savingImage) {
            saveResult(requestId, sourcePage, false, "请等待当前图片保存完成");
            return;
        }
        savingImage = true;
        pendingUrl = imageUrl;
        pendingName = imageName;
        pendingId = requestId;
        pendingPage = sourcePage;
        // Below Android 10, writing to shared storage needs WRITE_EXTERNAL_STORAGE; the save then
        // resumes from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    GALLERY_PERMISSION
            );
            return;
        }
        savePendingImage();
    }

    private void savePendingImage() {
        // Copies the pending fields into locals so that the background task keeps this request's
        // values.
        String imageUrl = pendingUrl;
        String imageName = pendingName;
        String requestId = pendingId;
        String sourcePage = pendingPage;
        // Cookie and user agent are read on the UI thread before the work is handed to the
        // executor.
        String cookie = CookieManager.getInstance().getCookie(imageUrl);
        String userAgent = webView.getSettings().getUserAgentString();
        Toast.makeText(this, "正在保存图片…", Toast.LENGTH_SHORT).show();
        downloads.execute(() -> {
            boolean ok = false;
            try {
                GalleryDownload.save(
                        getApplicationContext(), imageUrl, imageName, cookie, userAgent);
                ok = true;
            } catch (Exception error) {
                ok = false;
            }
            boolean saved = ok;
            runOnUiThread(() -> {
                // Cleared on the UI thread, so the next save request is accepted only after this
                // result.
                savingImage = false;
                saveResult(requestId, sourcePage, saved,
                        saved ? "已保存到相册 · Parallel" : "保存失败，请检查网络或存储空间后重试");
            });
        });
    }

    private void saveResult(String requestId, String sourcePage,
                            boolean ok, String message) {
        // A toast is shown for every result; the page callback also needs a non-empty id and the
        // original page still loaded.
        if (isFinishing() || isDestroyed()) return;
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (requestId == null || requestId.isEmpty()
                || webView == null
                || !sourcePage.equals(webView.getUrl())) return;
        JSONObject result = new JSONObject();
        try {
            result.put("id", requestId);
            result.put("ok", ok);
            result.put("message", message);
        } catch (Exception ignored) {
            return;
        }
        webView.evaluateJavascript(
                "window.parallelNativeSaveComplete&&window.parallelNativeSaveComplete("
                        + result + ");",
                null
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // appPage is checked again because the page may have navigated while the dialog was
        // showing.
        if (requestCode == MICROPHONE_PERMISSION && microphoneRequest != null) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && DownloadPolicy.appPage(webView.getUrl());
            if (granted) {
                microphoneRequest.grant(
                        new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                microphoneRequest.deny();
            }
            microphoneRequest = null;
        }
        // The savingImage check ignores a storage permission result when no save is waiting for
        // it.
        if (requestCode == GALLERY_PERMISSION && savingImage) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePendingImage();
            } else {
                savingImage = false;
                saveResult(pendingId, pendingPage, false, "未授予保存图片权限");
            }
        }
    }

    private void loadCloudApp() {
        webView.loadUrl(CLOUD_APP_URL + "?app=android");
    }

    private void showOfflinePage() {
        // The retry button navigates to the app URL with a retry value taken from Date.now(), so
        // each press loads a different URL.
        String html = "<!doctype html><html><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<body style='margin:0;background:#fff;font-family:sans-serif;color:#0d0e12;"
                + "display:grid;place-items:center;min-height:100vh'><main style='padding:28px;"
                + "text-align:center'><div style='width:72px;height:72px;margin:auto;border-radius:22px;"
                + "background:#dfff00;display:grid;place-items:center;font-size:34px;font-weight:bold'>P</div>"
                + "<h2>无法连接云端</h2><p style='color:#666;line-height:1.7'>请检查 WLAN 或移动数据后重试。</p>"
                + "<button onclick=\"location.href='" + CLOUD_APP_URL + "?retry='+Date.now()\" "
                + "style='border:0;border-radius:24px;background:#dfff00;padding:14px 28px;font-weight:bold'>"
                + "重新连接</button></main></body></html>";
        // Using CLOUD_APP_URL as the base URL gives the offline page the app's origin.
        webView.loadDataWithBaseURL(CLOUD_APP_URL, html, "text/html", "UTF-8", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && fileChooserCallback != null) {
            Uri[] result = null;
            if (resultCode == RESULT_OK && data != null) {
                // ClipData carries multiple selections and getData a single one; a cancelled pick
                // or missing data passes null, which the WebView treats as cancelled.
                if (data.getClipData() != null) {
                    result = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    result = new Uri[]{data.getData()};
                }
            }
            fileChooserCallback.onReceiveValue(result);
            fileChooserCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        handleAppBack();
    }

    private void handleAppBack() {
        if (webView == null || backPending || isFinishing() || isDestroyed()) {
            return;
        }
        // Away from the app pages, back reloads the app instead of leaving the activity.
        if (!DownloadPolicy.appPage(webView.getUrl())) {
            homeExit.reset();
            loadCloudApp();
            return;
        }
        backPending = true;
        // The asset code and the parallelAppBack call are wrapped in a function with try/catch, so
        // any error or a missing function returns 'unavailable'.
        String script = "(function(){try{" + appBackScript
                + ";return window.parallelAppBack ? window.parallelAppBack() : 'unavailable';}"
                + "catch(error){return 'unavailable';}})();";
        webView.evaluateJavascript(script, result -> {
            backPending = false;
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // evaluateJavascript returns a JSON-encoded value, so the string home arrives with its
            // quotes as "\"home\"".
            if ("\"home\"".equals(result)) {
                // At home, the activity finishes only when homeExit.backAtHome agrees for the
                // current elapsed time; any other result resets homeExit.
                if (homeExit.backAtHome(SystemClock.elapsedRealtime())) {
                    finish();
                }
                return;
            }
            homeExit.reset();
            // "closed" and "returned" mean the page handled back itself; any other result,
            // including 'unavailable' or null, reloads the app.
            if (!"\"closed\"".equals(result) && !"\"returned\"".equals(result)) {
                loadCloudApp();
            }
        });
    }

    @Override
    protected void onPause() {
        // Pausing stops speech, asks the page to pause its music, flushes cookies and resets the
        // home-exit state.
        stopVocabularySpeech();
        if (webView != null) {
            webView.evaluateJavascript(
                    "window.parallelPauseMusic&&window.parallelPauseMusic();",
                    null);
        }
        CookieManager.getInstance().flush();
        homeExit.reset();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A microphone request still waiting is denied so that the page is not left hanging.
        if (microphoneRequest != null) {
            microphoneRequest.deny();
            microphoneRequest = null;
        }
        if (vocabularySpeech != null) {
            vocabularySpeech.stop();
            vocabularySpeech.shutdown();
        }
        CookieManager.getInstance().flush();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        // After shutdown a running save may still finish, but its posted result stops at the
        // isDestroyed check in saveResult.
        downloads.shutdown();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
