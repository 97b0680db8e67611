/*
 * Launches CloudActivity through Robolectric and takes its single WebView and that view's shadow.
 * The tests then call the view's WebViewClient, WebChromeClient and DownloadListener the way the
 * framework would: load errors, parallel-speech and parallel-save URL overrides, back presses
 * answered through the evaluateJavascript callback, downloads, file choosers and permission
 * requests. Each assertion reads what the activity loaded, evaluated, toasted, queued or asked
 * for. The @Before launch must run first, because every helper uses the webView and shadow it
 * stores.
 */
package com.torvevia.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Each job of CloudActivity, driven the way Android drives it. */
@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {
    /**
     * The start address; the back tests expect a reload to return to exactly this URL.
     */
    private static final String APP_URL = "https://app-host.example/app/?app=android";

    private ActivityController<CloudActivity> controller;
    private CloudActivity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void launch() {
        // setup drives the activity through creation to the resumed state, so its WebView is
        // configured and has already loaded before any test starts.
        controller = Robolectric.buildActivity(CloudActivity.class).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Exactly one child is required, so the WebView is the whole content view.
        assertEquals(1, content.getChildCount());
        webView = (WebView) content.getChildAt(0);
        web = shadowOf(webView);
    }

    @Test
    public void startShowsTheCloudAppFullScreen() {
        System.out.println("CloudActivity loaded " + web.getLastLoadedUrl());
        assertEquals(APP_URL, web.getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // Only the ending is checked, so the default user agent that comes before the suffix can
        // differ between environments.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(
                " Parallel-Cloud/2.0.15 Parallel-NativeSave/1 Parallel-NativeSpeech/1"));
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void onlyMainFrameErrorsShowTheOfflinePage() {
        // A failed subresource must leave the page alone: nothing is loaded with
        // loadDataWithBaseURL. The error argument is null because only the request is used here.
        web.getWebViewClient().onReceivedError(webView,
                request("https://app-host.example/app/logo.png", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());

        web.getWebViewClient().onReceivedError(webView, request(APP_URL, true), null);
        ShadowWebView.LoadDataWithBaseURL offline = web.getLastLoadDataWithBaseURL();
        // The offline page is loaded with the app directory as its base URL, and its retry link
        // goes back to the app with a retry parameter.
        assertEquals("https://app-host.example/app/", offline.baseUrl);
        assertTrue(offline.data.contains("无法连接云端"));
        assertTrue(offline.data.contains("location.href='https://app-host.example/app/?retry="));
    }

    @Test
    public void backAtHomeTwiceClosesTheApp() {
        // The answer carries quotes because evaluateJavascript hands back the script's value
        // encoded as JSON.
        answerBack("\"home\"");
        assertFalse(activity.isFinishing());
        answerBack("\"home\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeepsAReturnedPageAndReloadsOnAnyOtherAnswer() {
        webView.loadUrl("https://app-host.example/app/#/cards");
        answerBack("\"returned\"");
        // Each back press runs a script that defines window.parallelAppBack before its answer
        // arrives.
        assertTrue(web.getLastEvaluatedJavascript().contains("window.parallelAppBack = function"));
        // "returned" means the page handled the back itself, so no reload happens and the last URL
        // is still the cards route.
        assertEquals("https://app-host.example/app/#/cards", web.getLastLoadedUrl());

        answerBack("\"unavailable\"");
        // Any answer other than "returned" or "home" reloads the start address instead of leaving
        // the app.
        assertEquals(APP_URL, web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOffTheAppPagesReloadsTheApp() {
        // /help/ is not an app path under DownloadPolicy, so the back press reloads the app
        // without running any script.
        webView.loadUrl("https://app-host.example/help/");
        activity.onBackPressed();
        assertNull(web.getLastEvaluatedJavascript());
        assertEquals(APP_URL, web.getLastLoadedUrl());
    }

    @Test
    public void speechIsSpokenAndReportedToThePage() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // true means the activity intercepted the custom scheme, so the WebView never tries to
        // load it.
        assertTrue(navigate("parallel-speech://speak?text=apple&lang=en-US&id=42"));
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech is checked only after the init listener reports SUCCESS and the main looper has
        // run the work posted to it.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("apple", shadowOf(speech).getLastSpokenText());
        // The && guard makes the callback do nothing on a page that does not define the function.
        assertEquals("window.parallelVocabularySpeechResult&&window.parallelVocabularySpeechResult("
                + "\"42\",\"done\");", web.getLastEvaluatedJavascript());

        assertTrue(navigate("parallel-speech://stop"));
        assertTrue(shadowOf(speech).isStopped());
    }

    @Test
    public void badSpeechRequestsAreDropped() {
        // An unregistered language and a non-numeric id are both consumed without creating a
        // speech engine or sending anything back to the page.
        assertTrue(navigate("parallel-speech://speak?text=apple&lang=fr-FR&id=1"));
        assertTrue(navigate("parallel-speech://speak?text=apple&lang=en-US&id=x1"));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test
    public void imageSaveReportsItsOutcomeToThePage() {
        // The image address travels percent-encoded inside the url query parameter.
        assertTrue(navigate("parallel-save://image?url=https%3A%2F%2Fapp-host.example%2Fcards%2Fa.png"
                + "&name=a.png&id=first"));
        // A second save while the first is still running is refused at once with a busy message
        // under its own id.
        navigate("parallel-save://image?url=https%3A%2F%2Fapp-host.example%2Fcards%2Fb.png&id=second");
        assertTrue(web.getLastEvaluatedJavascript().contains(
                "{\"id\":\"second\",\"ok\":false,\"message\":\"请等待当前图片保存完成\"}"));

        // The cloud host resolves to this machine, where nothing serves it: the fetch fails.
        String script = awaitScript("\"first\"");
        assertTrue(script.startsWith("window.parallelNativeSaveComplete&&"));
        assertTrue(script.contains("\"ok\":false,\"message\":\"保存失败，请检查网络或存储空间后重试\""));
    }

    @Test
    public void untrustedImageAddressIsRefused() {
        // A host outside the allowed list is refused before any fetch, both to the page and with a
        // toast.
        navigate("parallel-save://image?url=https%3A%2F%2Fother.example%2Fcards%2Fa.png&id=x");
        assertTrue(web.getLastEvaluatedJavascript().contains(
                "{\"id\":\"x\",\"ok\":false,\"message\":\"图片地址不可用\"}"));
        assertEquals("图片地址不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trustedFileGoesToDownloadManager() {
        // A cookie set for the host must be copied into the queued request's headers.
        CookieManager.getInstance().setCookie("https://app-host.example", "session=abc");
        web.getDownloadListener().onDownloadStart("https://app-host.example/downloads/report.pdf",
                "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        Cursor queued = manager.query(new DownloadManager.Query());
        queued.moveToFirst();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(
                queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
        // The file name comes from the Content-Disposition header, and the file goes into a
        // Parallel folder under the public Download directory.
        assertTrue(request.getDestination().getPath().endsWith("/Download/Parallel/report.pdf"));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "Agent/1")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                request.getNotificationVisibility());

        // An image download is not queued; it takes the gallery path instead, so the request count
        // stays at 1 and a saving toast is shown.
        web.getDownloadListener().onDownloadStart("https://app-host.example/cards/c.png",
                "Agent/1", null, "image/png", 10);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("正在保存图片…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void untrustedDownloadIsRefused() {
        // /private/ is not one of the public paths listed in DownloadPolicy, so nothing is queued.
        web.getDownloadListener().onDownloadStart("https://app-host.example/private/a.pdf",
                "Agent/1", null, "application/pdf", 10);
        assertEquals("无法下载此文件", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void fileChooserAnswersThePageWithThePickOrNull() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = web.getWebChromeClient();
        // Returning true means the activity now owns the callback and must answer it exactly once.
        assertTrue(chrome.onShowFileChooser(webView, callback, chooser("image/png")));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker intent is wrapped in a chooser and carried in its EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/png", pick.getType());
        Uri picked = Uri.parse("content://media/picked/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(0)[0]);

        chrome.onShowFileChooser(webView, callback, chooser("image/png", "application/pdf"));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Several accept types are reduced to the wildcard type instead of choosing one of them.
        assertEquals("*/*", pick.getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled pick still answers the callback, with null, so each request produces exactly
        // one entry.
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void microphoneIsGrantedToTheAppHostOnceRecordAudioIsGranted() {
        Microphone request = new Microphone("https://app-host.example");
        web.getWebChromeClient().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // An empty answer means the page request is still waiting while the runtime RECORD_AUDIO
        // prompt is open.
        assertEquals("", request.answer);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", request.answer);

        Microphone other = new Microphone("https://other.example");
        web.getWebChromeClient().onPermissionRequest(other);
        // Another origin is denied at once, without a runtime permission prompt.
        assertEquals("denied", other.answer);
    }

    @Test
    public void leavingStopsSpeechAndClosingReleasesEverything() {
        navigate("parallel-speech://speak?text=apple&lang=en-US&id=1");
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Microphone waiting = new Microphone("https://app-host.example");
        web.getWebChromeClient().onPermissionRequest(waiting);

        // Pausing stops speech and tells the page to pause its music.
        controller.pause();
        assertTrue(shadowOf(speech).isStopped());
        assertEquals("window.parallelPauseMusic&&window.parallelPauseMusic();",
                web.getLastEvaluatedJavascript());

        controller.stop().destroy();
        // A request still waiting at destroy is denied, so the page is not left without an answer.
        assertEquals("denied", waiting.answer);
        assertTrue(shadowOf(speech).isShutdown());
        assertTrue(web.wasDestroyCalled());
    }

    private void answerBack(String answer) {
        activity.onBackPressed();
        // onBackPressed makes the activity evaluate the back script; the answer is fed to the
        // callback it registered.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    private boolean navigate(String url) {
        // Every navigation is sent as a main-frame request and returns whether the activity
        // intercepted it.
        return web.getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true));
    }

    private String awaitScript(String part) {
        // Gives up after 20 s. idle delivers the results that background work posts to the main
        // looper, and yield lets that work run between polls.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = web.getLastEvaluatedJavascript();
            if (script != null && script.contains(part)) return script;
            Thread.yield();
        }
        throw new AssertionError("No script with " + part);
    }

    /**
     * A minimal GET request with no headers, which is enough for the error and override callbacks.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebChromeClient.FileChooserParams chooser(String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** A page's audio-capture request that remembers how it was answered. */
    private static final class Microphone extends PermissionRequest {
        private final Uri origin;
        /**
         * Starts empty and becomes "granted" or "denied" when the activity answers the request.
         */
        String answer = "";

        Microphone(String origin) {
            this.origin = Uri.parse(origin);
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { answer = "granted"; }
        public void deny() { answer = "denied"; }
    }
}
