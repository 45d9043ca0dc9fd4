/*
 * Robolectric tests for MainActivity's WebView shell: which URLs it loads or hands to other apps,
 * its back, error and restore behavior, the SVCOneNative JavaScript bridge, and how it answers
 * camera and location requests from the page. Each test launches through LaunchTest.launch and
 * then calls the WebView's shadow clients directly, standing in for the page and the system.
 * Bridge calls go through reflection on the registered interface and reach only
 * @JavascriptInterface methods. Helpers at the bottom build push intents, expected speech events,
 * fake requests and errors.
 */
package com.pellavex.seller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The seller home page; most expected loaded URLs are this URL or a path under it.
     */
    private static final String HOME = "https://seller-portal.example/seller/mobile";
    /**
     * A request id in UUID form; the bad-input test shows that a string of another form is
     * refused.
     */
    private static final String REQUEST_ID = "123e4567-e89b-12d3-a456-426614174000";

    @Test
    public void notificationActionPathOpensOnlySellerMobilePages() {
        // An action path under /seller/mobile is loaded below the home page:
        // /seller/mobile/visits/7 loads HOME plus /visits/7.
        MainActivity activity = LaunchTest.launch(actionPath("/seller/mobile/visits/7"));
        WebView webView = LaunchTest.webView(activity);
        assertEquals(HOME + "/visits/7", shadowOf(webView).getLastLoadedUrl());

        activity.onNewIntent(actionPath("/seller/mobile/orders"));
        assertEquals(HOME + "/orders", shadowOf(webView).getLastLoadedUrl());
        // A path outside /seller/mobile, or a protocol-relative path that names another host,
        // falls back to home.
        activity.onNewIntent(actionPath("/seller/settings"));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        activity.onNewIntent(actionPath("//evil.example/seller/mobile/"));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void deepLinkOpensItsPageAndNfcScanIsReadOnce() throws Exception {
        String link = "https://seller-portal.example/qr/space-12";
        MainActivity viewed = LaunchTest.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, shadowOf(LaunchTest.webView(viewed)).getLastLoadedUrl());
        // A view intent loads the same page but is not an NFC scan, so the flag reads false.
        assertEquals(false, bridge(viewed, "consumeNfcScan"));

        MainActivity tapped = LaunchTest.launch(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(link)));
        assertEquals(link, shadowOf(LaunchTest.webView(tapped)).getLastLoadedUrl());
        // The scan flag is read once: the first call returns true and clears it.
        assertEquals(true, bridge(tapped, "consumeNfcScan"));
        assertEquals(false, bridge(tapped, "consumeNfcScan"));
    }

    @Test
    public void sellerPagesStayInWebViewOthersGoToOtherAppsAndCertificateErrorsAreRefused() {
        MainActivity activity = LaunchTest.launch(null);
        WebView webView = LaunchTest.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the WebView keeps the navigation; the seller origin and the listed sign-in
        // host both stay inside.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME + "/orders", true)));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://sso-partner.example/api/auth/sso/start", true)));
        // Cleared so that the next started activity is the one the outside link opens, not an
        // earlier one.
        shadowOf(activity).clearNextStartedActivities();
        // Any other host returns true and is handed to another app with an ACTION_VIEW intent for
        // the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/place", true)));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://maps.example/place", external.getDataString());

        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // An untrusted certificate on the seller origin is cancelled, not proceeded, so the page
        // does not load over it.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME));
        assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
    }

    @Test
    public void backGoesBackInHistoryAndClosesOnFirstPage() {
        MainActivity activity = LaunchTest.launch(null);
        // With history, back calls goBack once and keeps the activity open; without history, the
        // same press finishes it.
        shadowOf(LaunchTest.webView(activity)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(LaunchTest.webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(LaunchTest.webView(activity)).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedFirstLoadShowsErrorPageThatRetriesHome() {
        WebView webView = LaunchTest.webView(LaunchTest.launch(null));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A subresource error that is not for the main frame and a 404 on the main frame both
        // leave the page alone; only the 503 brings up the error page.
        client.onReceivedError(webView, request(HOME + "/app.js", false), error());
        client.onReceivedHttpError(webView, request(HOME, true),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
        client.onReceivedHttpError(webView, request(HOME, true),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        // The error page is loaded with loadDataWithBaseURL, and its retry sets window.location to
        // HOME.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .contains("window.location.href='" + HOME + "'"));
        // The retry loads home again; when that fails too, the error page is shown once more.
        Object shown = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The retry's navigation to HOME stays in the WebView; its failure then loads a new error
        // page instead of counting the page as loaded.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME, true)));
        client.onReceivedError(webView, request(HOME, true), error());
        assertNotSame(shown, shadowOf(webView).getLastLoadDataWithBaseURL());

        // After onPageFinished the first load counts as done, so a later main-frame error shows no
        // error page.
        WebView loaded = LaunchTest.webView(LaunchTest.launch(null));
        shadowOf(loaded).getWebViewClient().onPageFinished(loaded, HOME);
        shadowOf(loaded).getWebViewClient().onReceivedError(loaded, request(HOME, true), error());
        assertNull(shadowOf(loaded).getLastLoadDataWithBaseURL());
    }

    @Test
    public void appInfoNamesPlatformPackageAndVersion() throws Exception {
        // getAppInfo returns a JSON string; the expected version values are the built app's, so
        // they move with the build configuration.
        JSONObject info = new JSONObject((String) bridge(LaunchTest.launch(null), "getAppInfo"));
        assertEquals("android", info.getString("platform"));
        assertEquals("com.pellavex.seller", info.getString("packageId"));
        assertEquals("1.0.11", info.getString("versionName"));
        assertEquals(12, info.getInt("versionCode"));
    }

    @Test
    public void attendanceSpeechWaitsForTextToSpeechAndReportsTheOutcome() throws Exception {
        MainActivity activity = LaunchTest.launch(actionPath("/seller/mobile/attendance"));
        WebView webView = LaunchTest.webView(activity);
        // The attendance page creates a TextToSpeech engine at launch, and the last instance is
        // that engine.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Before onInit reports success, a speak request is held and not spoken.
        bridge(activity, "speakAttendance", "출근 처리되었습니다.", REQUEST_ID);
        assertNull(speech.getLastSpokenText());

        // Once Korean is available and init succeeds, the held text is spoken in Korean.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("출근 처리되었습니다.", speech.getLastSpokenText());
        assertEquals(Locale.KOREAN, speech.getCurrentLanguage());
        // The result event reaches the page through evaluateJavascript posted to the main looper,
        // so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(event(REQUEST_ID, true), shadowOf(webView).getLastEvaluatedJavascript());

        // An utterance error for the same request id sends a second event with spoken false.
        speech.getUtteranceProgressListener().onError(REQUEST_ID);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(event(REQUEST_ID, false), shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void attendanceSpeechWithoutKoreanReportsNotSpoken() throws Exception {
        MainActivity activity = LaunchTest.launch(actionPath("/seller/mobile/attendance"));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init succeeds, but Korean was never added as available, so nothing is spoken and the
        // page still gets an event with spoken false.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge(activity, "speakAttendance", "출근 처리되었습니다.", REQUEST_ID);
        assertNull(speech.getLastSpokenText());
        assertEquals(event(REQUEST_ID, false), shadowOf(LaunchTest.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void attendanceSpeechIgnoresBadInputAndOtherPages() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        MainActivity attendance = LaunchTest.launch(actionPath("/seller/mobile/attendance"));
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Blank text, 181 characters (over the accepted length) and a malformed request id are
        // each dropped with no event.
        bridge(attendance, "speakAttendance", " ", REQUEST_ID);
        bridge(attendance, "speakAttendance", "가".repeat(181), REQUEST_ID);
        bridge(attendance, "speakAttendance", "출근", "not-a-request-id");
        // On the home page the bridge ignores speech requests even with a ready engine.
        MainActivity home = LaunchTest.launch(null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        bridge(home, "speakAttendance", "출근", REQUEST_ID);
        shadowOf(Looper.getMainLooper()).idle();

        // Neither engine spoke and neither page got an event, even after the looper was idled.
        assertNull(speech.getLastSpokenText());
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertNull(shadowOf(LaunchTest.webView(attendance)).getLastEvaluatedJavascript());
        assertNull(shadowOf(LaunchTest.webView(home)).getLastEvaluatedJavascript());
    }

    @Test
    public void completeAccessSpeaksThenClosesTheTaskAfterDelay() throws Exception {
        MainActivity activity = LaunchTest.launch(null);
        // completeAccess speaks at once, with no init call made in this test.
        bridge(activity, "completeAccess", "입장이 완료되었습니다.");
        assertEquals("입장이 완료되었습니다.",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // The task closes 1800 ms after the call: at 1799 ms it is still open, and one more
        // millisecond finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1799));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraRequestIsGrantedOnlyWithTheAppPermission() {
        MainActivity activity = LaunchTest.launch(null);
        String[] video = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        // first asks for camera and microphone; grants here only ever cover video, so the audio
        // part is dropped.
        RecordedRequest first = new RecordedRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        RecordedRequest refused = new RecordedRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // The first camera request prompts for CAMERA, and declining denies the page's request.
        chrome(activity).onPermissionRequest(refused);
        LaunchTest.answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);

        RecordedRequest audio = new RecordedRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A microphone-only request is denied with no prompt; otherwise the next answerPermissions
        // would find that prompt instead of the CAMERA one.
        chrome(activity).onPermissionRequest(audio);
        assertTrue(audio.denied);

        // The second camera request prompts again; the grant waits for the user's answer and then
        // covers video capture alone.
        chrome(activity).onPermissionRequest(first);
        assertNull(first.granted);
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA),
                LaunchTest.answerPermissions(activity, PackageManager.PERMISSION_GRANTED));
        assertArrayEquals(video, first.granted);

        RecordedRequest held = new RecordedRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // With CAMERA already held, a later request is granted at once, again for video alone.
        chrome(activity).onPermissionRequest(held);
        assertArrayEquals(video, held.granted);
    }

    @Test
    public void locationPromptIsAnsweredAfterPermissionResultForSellerOriginOnly() {
        MainActivity activity = LaunchTest.launch(null);
        Boolean[] answers = new Boolean[2];
        // A prompt from another origin is refused immediately.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://evil.example",
                (origin, allow, retain) -> answers[0] = allow);
        assertEquals(false, answers[0]);

        // The seller origin's prompt waits for the Android permission result; of the two location
        // permissions asked, one granted is enough to allow.
        chrome(activity).onGeolocationPermissionsShowPrompt("https://seller-portal.example",
                (origin, allow, retain) -> answers[1] = allow);
        assertNull(answers[1]);
        LaunchTest.answerPermissions(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, answers[1]);
    }

    @Test
    public void recreatedActivityRestoresPageInsteadOfReloadingHome() {
        LaunchTest.launch(null); // starts Firebase as the device does
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(LaunchTest.webView(controller.get())).pushEntryToHistory(HOME + "/orders");
        // recreate destroys and rebuilds the activity with saved state; the URL pushed into
        // history before it must come back instead of home.
        controller.recreate();
        assertEquals(HOME + "/orders", LaunchTest.webView(controller.get()).getUrl());
    }

    private static Intent actionPath(String path) {
        // Push intents carry the path in MainActivity's extra, as a notification tap delivers it.
        return new Intent().putExtra(MainActivity.PUSH_ACTION_PATH_EXTRA, path);
    }

    /**
     * The exact script text the bridge evaluates: the request id is quoted and spoken is a bare
     * boolean.
     */
    private static String event(String requestId, boolean spoken) {
        return "window.dispatchEvent(new CustomEvent('svc-one-attendance-speech',{detail:{requestId:\""
                + requestId + "\",spoken:" + spoken + "}}))";
    }

    private static android.webkit.WebChromeClient chrome(MainActivity activity) {
        return shadowOf(LaunchTest.webView(activity)).getWebChromeClient();
    }

    /** Calls the SVCOneNative bridge as the page does: only its @JavascriptInterface methods. */
    private static Object bridge(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(LaunchTest.webView(activity)).getJavascriptInterface("SVCOneNative");
        // getDeclaredMethods covers only the bridge's own class, and the first method with a
        // matching name and the annotation is invoked, so args must fit its parameters.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A minimal request where only the URL and main-frame flag vary; every request is a GET
        // with a gesture and no redirect.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A host lookup failure, the error used for every load failure in these tests.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /** A page's media request, as the WebView hands it to the chrome client. */
    private static final class RecordedRequest extends PermissionRequest {
        /**
         * granted stays null until grant is called, which tells a pending request from a granted
         * one; denied records a call to deny.
         */
        private final String[] resources;
        String[] granted;
        boolean denied;

        RecordedRequest(String... resources) { this.resources = resources; }
        /**
         * Every recorded request comes from the seller origin, so only its resource list decides
         * the outcome.
         */
        @Override public Uri getOrigin() { return Uri.parse("https://seller-portal.example/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
