/*
 * Hosts a seller web app in a full-screen WebView and connects it to device features: push tokens,
 * runtime permissions, text-to-speech and NFC-launched deep links. onCreate builds the WebView and
 * wires the page client, the chrome client and the JavaScript bridge. It then loads a start URL
 * that launchUrl picks from the launching intent, and onNewIntent makes the same pick for later
 * intents. Navigation stays on seller URLs, while other links go to external apps and one update
 * path goes to SellerUpdateActivity. Camera and location prompts from the page park their callback
 * in a field until onRequestPermissionsResult answers it, and attendance speech results return to
 * the page as a DOM event.
 */
package com.pellavex.seller;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    /**
     * Start page used for a fresh launch, for rejected notification paths and as the retry target
     * of the connection error page.
     */
    private static final String SELLER_MOBILE_HOME_URL = "https://seller-portal.example/seller/mobile";
    private static final String SELLER_HOST = "seller-portal.example";
    /**
     * This second host is accepted only for https paths under the SSO prefix checked in
     * isSellerWebUrl.
     */
    private static final String FARMTRIO_HOST = "sso-partner.example";
    /**
     * The request codes let onRequestPermissionsResult tell which pending WebView callback a
     * system permission answer belongs to.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 301;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 302;
    private static final int LOCATION_PERMISSION_REQUEST = 303;
    /**
     * Preference file and key holding the last push token, which registerPushTokenInSellerSession
     * reads back on each seller page load.
     */
    private static final String PUSH_PREFERENCES = "svc_one_push";
    private static final String FCM_TOKEN_KEY = "fcm_token";
    /**
     * Intent extra carrying a relative seller path, which notificationActionUrl turns into a start
     * URL.
     */
    public static final String PUSH_ACTION_PATH_EXTRA = "actionPath";

    private WebView webView;
    /**
     * Only one camera request and one location request can wait at a time; a second prompt before
     * the answer replaces the stored one.
     */
    private PermissionRequest pendingCameraRequest;
    private GeolocationPermissions.Callback pendingLocationCallback;
    private String pendingLocationOrigin;
    private TextToSpeech textToSpeech;
    /**
     * speechInitialized turns true once the TextToSpeech init callback has run, whatever its
     * status; speechReady is true only if that status was success and Korean could be set.
     */
    private boolean speechInitialized;
    private boolean speechReady;
    /**
     * Holds one attendance utterance queued while the engine is still starting; a non-null
     * pendingSpeechId marks that something is queued.
     */
    private String pendingSpeech;
    private String pendingSpeechId;
    /**
     * Volatile because launchUrl writes it on the main thread and the JavaScript bridge reads it
     * on another thread.
     */
    private volatile boolean pendingNfcScan;
    /**
     * Connection errors lead to the error page only while this is true; it turns false for good
     * after the first seller page finishes, so later outages keep the WebView's own error view.
     */
    private boolean initialPageLoad = true;
    /**
     * Stops repeated errors from reloading the error page. It is cleared when a seller page
     * finishes or a seller navigation (such as the retry) starts, not when the local page loads.
     */
    private boolean showingConnectionError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back first walks the WebView history.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            // 첫 화면에서 되돌아갈 페이지가 없을 때만 액티비티를 닫는다.
                            finish();
                        }
                    }
                }
        );
        // The window draws edge to edge, and applySystemBarInsets then pads the root so content
        // clears the bars, the cutout and the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        FrameLayout contentRoot = new FrameLayout(this);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        // The light status bar flag gives dark status icons on the white bar set above.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
        // Settings, clients and the bridge must be in place before the first loadUrl or
        // restoreState below.
        configureWebView(webView);
        contentRoot.addView(
                webView,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
        );
        setContentView(contentRoot);
        applySystemBarInsets(contentRoot);
        // The channel is created up front so pushes arriving before any page loads have a channel
        // to post to.
        SVCOneFirebaseMessagingService.ensureNotificationChannel(this);
        textToSpeech = new TextToSpeech(
                this,
                status -> {
                    // setLanguage returns LANG_AVAILABLE or higher when Korean is usable; missing
                    // data or an unsupported language gives a negative value, which leaves
                    // speechReady false so later requests are reported as not spoken.
                    speechInitialized = true;
                    speechReady = status == TextToSpeech.SUCCESS
                            && textToSpeech != null
                            && textToSpeech.setLanguage(Locale.KOREAN)
                            >= TextToSpeech.LANG_AVAILABLE;
                    // Replays the single request that speakAttendance queued before init; the
                    // fields are cleared first so speakAttendanceMessage starts with an empty
                    // queue.
                    if (pendingSpeechId != null) {
                        String speech = pendingSpeech;
                        String requestId = pendingSpeechId;
                        pendingSpeech = null;
                        pendingSpeechId = null;
                        speakAttendanceMessage(speech, requestId);
                    }
                }
        );
        // Completion callbacks report back to the page through finishAttendanceSpeech, keyed by
        // the utterance id, which for attendance requests is the page's requestId.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finishAttendanceSpeech(utteranceId, true);
            }

            @Override
            public void onError(String utteranceId) {
                finishAttendanceSpeech(utteranceId, false);
            }
        });
        requestNotificationPermission();
        preparePushToken();

        // A fresh start picks its URL from the intent; after recreation the WebView's saved back
        // stack and page are restored instead, so the launch intent is not applied again.
        if (savedInstanceState == null) {
            webView.loadUrl(launchUrl(getIntent()));
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * JavaScript and DOM storage are needed by the seller app and by the injected scripts that
     * read sessionStorage and localStorage.
     */
    private void configureWebView(WebView view) {
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Zero leaves scaling to the WebView default, which together with wide viewport and
        // overview mode fits the page to the screen width.
        view.setInitialScale(0);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // File-scheme cookies stay off while network cookies are accepted.
        CookieManager.setAcceptFileSchemeCookies(false);

        view.setWebViewClient(new SellerWebViewClient());
        view.setWebChromeClient(new SellerWebChromeClient());
        // Exposes SellerNativeBridge to page JavaScript; its methods are called off the main
        // thread, which is why they hand their work to runOnUiThread.
        view.addJavascriptInterface(new SellerNativeBridge(), "SVCOneNative");
        // Downloads other than the app update package are ignored; the update package goes through
        // openAppDownload, which also checks the current page.
        view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Uri uri = Uri.parse(url);
            if (isAppDownload(uri)) {
                openAppDownload(uri);
            }
        });
    }

    /**
     * Static so it can be applied to any root view; it uses only the insets passed in.
     */
    static void applySystemBarInsets(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(
                root,
                (target, insets) -> {
                    // Example: a status bar of 24 on top, a navigation bar of 48 at the bottom and
                    // an open keyboard of 300 give top padding 24 and bottom padding max(48, 300)
                    // = 300; with the keyboard closed the bottom padding is 48.
                    Insets systemBars = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout()
                    );
                    Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
                    // 상태 바/카메라 영역/키보드 영역이 웹 콘텐츠와 겹치지 않게 여백을 준다.
                    target.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            Math.max(systemBars.bottom, ime.bottom)
                    );
                    // The consumed types are zeroed in the returned insets so child views do not
                    // pad for the same bars again.
                    return new WindowInsetsCompat.Builder(insets)
                            .setInsets(
                                    WindowInsetsCompat.Type.systemBars()
                                            | WindowInsetsCompat.Type.displayCutout()
                                            | WindowInsetsCompat.Type.ime(),
                                    Insets.NONE
                            )
                            .build();
                }
        );
        // Asks for an inset pass now so the padding is set on the first layout instead of waiting
        // for the next inset change.
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * The token is stored before registration so later page loads can send it again, even if this
     * first attempt runs before any seller session exists.
     */
    private void preparePushToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (
                    task.isSuccessful()
                            && task.getResult() != null
                            && !task.getResult().trim().isEmpty()
            ) {
                storePushToken(task.getResult().trim());
                registerPushTokenInSellerSession();
            }
        });
    }

    private void storePushToken(String token) {
        SharedPreferences preferences = getSharedPreferences(PUSH_PREFERENCES, MODE_PRIVATE);
        preferences.edit().putString(FCM_TOKEN_KEY, token).apply();
    }

    private String storedPushToken() {
        return getSharedPreferences(PUSH_PREFERENCES, MODE_PRIVATE)
                .getString(FCM_TOKEN_KEY, "");
    }

    /**
     * Sends the stored token to the seller backend from inside the page, so the request carries
     * the page's cookies and its stored auth and seller headers; it is called after each token
     * fetch and each time a seller page finishes.
     */
    private void registerPushTokenInSellerSession() {
        if (webView == null) {
            return;
        }
        String token = storedPushToken();
        // An empty string is the stored default, so when no token is stored no script is run.
        if (token == null || token.trim().isEmpty()) {
            return;
        }
        String deviceLabel = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        // JSONObject.quote turns the token and label into escaped JavaScript string literals; the
        // fetch path is relative, so it goes to the origin of whatever page is loaded, and the
        // script swallows any network failure.
        String javascript = "(async()=>{"
                + "const token="
                + JSONObject.quote(token)
                + ";const deviceLabel="
                + JSONObject.quote(deviceLabel)
                + ";const authToken=sessionStorage.getItem('auth_token');"
                + "const headers={'Content-Type':'application/json'};"
                + "if(authToken)headers.Authorization='Bearer '+authToken;"
                + "const sellerId=localStorage.getItem('currentSellerId');"
                + "const membershipId=localStorage.getItem('currentSellerMembershipId');"
                + "if(sellerId)headers['X-FarmTrio-Seller-Id']=sellerId;"
                + "if(membershipId)headers['X-FarmTrio-Seller-Membership-Id']=membershipId;"
                + "try{"
                + "await fetch('/api/seller/mobile-push/devices',{"
                + "method:'POST',credentials:'include',headers,"
                + "body:JSON.stringify({token,platform:'android',deviceLabel})"
                + "});"
                + "}catch(_){ }"
                + "})()";
        webView.evaluateJavascript(javascript, null);
    }

    private String initialLoginUrl() {
        return SELLER_MOBILE_HOME_URL;
    }

    /**
     * POST_NOTIFICATIONS became a runtime permission in API 33, so earlier versions need no
     * request.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST
            );
        }
    }

    /**
     * Accepts only a relative path under /seller/mobile/; anything else, including a missing extra
     * or a null intent, falls back to the start page.
     */
    private String notificationActionUrl(Intent intent) {
        String actionPath = intent == null
                ? ""
                : intent.getStringExtra(PUSH_ACTION_PATH_EXTRA);
        // A leading double slash would be read as a host, so it is rejected before parsing.
        if (
                actionPath == null
                        || !actionPath.startsWith("/seller/mobile/")
                        || actionPath.startsWith("//")
        ) {
            return initialLoginUrl();
        }
        // Parsing checks again that no scheme or host slipped in. Example:
        // "/seller/mobile/orders?id=5" passes and becomes https, then the seller host, then that
        // same string.
        Uri uri = Uri.parse(actionPath);
        if (
                uri.isAbsolute()
                        || uri.getHost() != null
                        || uri.getPath() == null
                        || !uri.getPath().startsWith("/seller/mobile/")
        ) {
            return initialLoginUrl();
        }
        return "https://" + SELLER_HOST + actionPath;
    }

    /**
     * Every call resets the NFC flag, so the flag stays set for the page only when the launch
     * itself is an NFC scan.
     */
    private String launchUrl(Intent intent) {
        pendingNfcScan = false;
        Uri deepLink = intent == null ? null : intent.getData();
        // Deep links are taken only for https seller URLs whose path starts with /qr/ or
        // /seller/space/q/; the SSO host cannot pass because isSellerWebUrl limits it to its SSO
        // prefix. Other intents use the notification path or the start page.
        if (
                deepLink != null
                        && isSellerWebUrl(deepLink)
                        && deepLink.getPath() != null
                        && (
                                deepLink.getPath().startsWith("/qr/")
                                        || deepLink.getPath().startsWith("/seller/space/q/")
                        )
        ) {
            // NFC 태그로 열린 경우 웹 페이지가 스캔 여부를 한 번 가져갈 수 있게 표시한다.
            pendingNfcScan = NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())
                    || intent.hasExtra(NfcAdapter.EXTRA_TAG);
            // Example: an NDEF-discovered intent for a /qr/ link loads that link with the flag
            // true; the same link opened from a browser loads with the flag false.
            return deepLink.toString();
        }
        return notificationActionUrl(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent);
        if (webView != null) {
            webView.loadUrl(launchUrl(intent));
        }
    }

    /**
     * Loads a local page styled as a maintenance notice, whose button navigates to the start page.
     */
    private void showConnectionErrorPage() {
        // The guard stops repeated errors from reloading this page over itself.
        if (showingConnectionError || webView == null) {
            return;
        }

        showingConnectionError = true;
        String retryUrl = initialLoginUrl();
        String html = "<!doctype html><html lang=\"ko\"><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, viewport-fit=cover\">"
                + "<style>"
                + "*{box-sizing:border-box}"
                + "body{margin:0;min-height:100vh;background:#eef5f1;color:#102a24;"
                + "font-family:-apple-system,BlinkMacSystemFont,'Noto Sans KR',sans-serif}"
                + ".page{min-height:100vh;padding:44px 24px 32px;display:flex;flex-direction:column;"
                + "align-items:center;background:linear-gradient(145deg,#0b382c 0,#155844 40%,#e2e5cf 130%)}"
                + ".brand{width:100%;max-width:440px;color:#fff}"
                + ".brand small{display:block;margin:14px 0 10px;color:#e9c77a;font-size:12px;"
                + "font-weight:800;letter-spacing:.7px}"
                + ".brand-title{display:flex;align-items:center;gap:12px;font-size:30px;font-weight:900;"
                + "letter-spacing:-.7px}"
                + ".brand-title img{width:46px;height:46px;object-fit:contain;border-radius:8px}"
                + ".brand p{margin:12px 0 36px;color:#d8ebe3;font-size:14px;font-weight:700}"
                + ".card{width:100%;max-width:440px;padding:32px 25px 26px;"
                + "border:1px solid rgba(255,255,255,.7);border-radius:24px;"
                + "background:rgba(255,255,255,.96);box-shadow:0 18px 44px rgba(4,36,27,.23);"
                + "text-align:center}"
                + ".status{width:58px;height:58px;margin:0 auto 18px;border-radius:50%;display:grid;"
                + "place-items:center;background:#e4f4ed;color:#13614d;font-size:29px;font-weight:900}"
                + ".card h1{margin:0;font-size:23px;letter-spacing:-.7px}"
                + ".card p{margin:13px 0 25px;color:#59706a;font-size:14px;line-height:1.7}"
                + ".retry{width:100%;border:0;border-radius:13px;padding:15px;background:#125640;"
                + "color:#fff;font-size:16px;font-weight:800}"
                + ".notice{margin:18px 4px 0;color:#778984;font-size:12px;line-height:1.55}"
                + ".footer{margin-top:auto;padding-top:36px;color:rgba(255,255,255,.65);font-size:11px;"
                + "font-weight:700;letter-spacing:.3px}"
                + "@media(max-width:360px){.page{padding:32px 18px 24px}.brand p{margin-bottom:26px}"
                + ".card{padding:27px 20px 22px}}"
                + "</style></head><body><main class=\"page\">"
                + "<section class=\"brand\"><small>FIELD PARTNERS · WEBVIEW</small>"
                + "<div class=\"brand-title\">"
                + "<img src=\"file:///android_res/drawable/service_korea_launcher_foreground.png\" alt=\"필드파트너스\">"
                + "SVC ONE</div>"
                + "<p>현장 업무용 모바일 통합운영센터</p></section>"
                + "<section class=\"card\"><div class=\"status\">!</div>"
                + "<h1>서버 점검중입니다.</h1>"
                + "<p>현재 서비스에 연결할 수 없습니다.<br>잠시 후 다시 연결해 주세요.</p>"
                + "<button class=\"retry\" onclick=\"window.location.href='"
                + retryUrl
                + "'\">다시 연결하기</button>"
                + "<div class=\"notice\">문제가 계속되면 필드파트너스 관리자에게 문의해 주세요.</div>"
                + "</section>"
                + "<div class=\"footer\">FIELD PARTNERS · SVC ONE</div>"
                + "</main></body></html>";
        // The file base URL is not a seller URL, so this page's own onPageFinished changes neither
        // flag; a retry click is a navigation that passes through shouldOverrideUrlLoading.
        webView.loadDataWithBaseURL(
                "file:///android_asset/",
                html,
                "text/html",
                "UTF-8",
                null
        );
    }

    /**
     * Decides which URLs stay inside the WebView and which pages may use bridge features; the
     * scheme must be https, host comparison ignores case, and a missing host never matches.
     */
    private boolean isSellerWebUrl(Uri uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }

        String host = uri.getHost();
        if (
                SELLER_HOST.equalsIgnoreCase(host)
                        || ("www." + SELLER_HOST).equalsIgnoreCase(host)
        ) {
            return true;
        }

        return FARMTRIO_HOST.equalsIgnoreCase(host)
                && uri.getPath() != null
                && uri.getPath().startsWith("/api/auth/sso/");
    }

    /**
     * Hands the URL to the system, so non-seller links and other schemes such as tel: open in
     * whatever app handles them; if no app can, the exception is swallowed.
     */
    private void openExternalUrl(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            // 외부 앱으로 열 수 없으면 현재 화면을 그대로 유지한다.
        }
    }

    /**
     * Matches only the exact update package path on the seller host, over https with the default
     * port or 443 and no user info; a query string does not change getPath, so a URL with one
     * still matches.
     */
    private static boolean isAppDownload(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme())
                && (
                SELLER_HOST.equalsIgnoreCase(uri.getHost())
                        || ("www." + SELLER_HOST).equalsIgnoreCase(uri.getHost())
        )
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null
                && "/downloads/svc-one-latest.apk".equals(uri.getPath());
    }

    /**
     * The current page must be a seller URL, so a link to the package from a foreign page does
     * nothing; the package is not fetched here, and SellerUpdateActivity is started instead.
     */
    private void openAppDownload(Uri uri) {
        if (webView == null || webView.getUrl() == null) {
            return;
        }
        Uri currentPage = Uri.parse(webView.getUrl());
        if (!isSellerWebUrl(currentPage)) {
            return;
        }
        try {
            startActivity(new Intent(this, SellerUpdateActivity.class));
        } catch (Exception ignored) {
            Toast.makeText(
                    this,
                    "업데이트 화면을 열 수 없습니다. 잠시 후 다시 시도해 주세요.",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history so restoreState in onCreate can rebuild it after recreation.
        if (webView != null) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Fields are nulled after release so that callbacks posted later see null and return
        // early.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps navigation inside seller URLs and decides when the error page appears.
     */
    private final class SellerWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(
                WebView view,
                SslErrorHandler handler,
                SslError error
        ) {
            // 인증서 오류가 있는 연결은 모두 거부한다.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Only a seller page counts as a real load: it ends the first-load window, re-arms the
            // error page and sends the push token again under the now-current session.
            if (isSellerWebUrl(uri)) {
                initialPageLoad = false;
                showingConnectionError = false;
                registerPushTokenInSellerSession();
            }
        }

        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
        ) {
            // Only first-load failures of the main document on a seller URL lead to the error
            // page; failed images or scripts and later navigations keep the WebView's own
            // handling.
            if (
                    initialPageLoad
                            && request.isForMainFrame()
                            && isSellerWebUrl(request.getUrl())
            ) {
                showConnectionErrorPage();
            }
        }

        @Override
        public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse
        ) {
            // Only server errors count: a 503 on the first load shows the error page, while a 404
            // leaves the server's page in view.
            if (
                    initialPageLoad
                            && request.isForMainFrame()
                            && isSellerWebUrl(request.getUrl())
                            && errorResponse.getStatusCode() >= 500
            ) {
                showConnectionErrorPage();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the WebView's own load of the URL.
            Uri uri = request.getUrl();
            if (isAppDownload(uri)) {
                // The update URL is never loaded here, and SellerUpdateActivity opens only for a
                // top-level navigation the user tapped, not for redirects or frames.
                if (request.isForMainFrame() && request.hasGesture()) {
                    openAppDownload(uri);
                }
                return true;
            }
            if (isSellerWebUrl(uri)) {
                // Returning false lets the WebView load the URL itself. A new load, such as the
                // error page's retry, may show the error page again if it fails.
                showingConnectionError = false;
                return false;
            }
            openExternalUrl(uri);
            return true;
        }

        /**
         * String form of the URL callback, used by WebView versions that call only this form.
         */
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (isAppDownload(uri)) {
                openAppDownload(uri);
                return true;
            }
            if (isSellerWebUrl(uri)) {
                return false;
            }
            openExternalUrl(uri);
            return true;
        }
    }

    /**
     * Answers the page's requests for device capabilities and grants them only to seller origins.
     */
    private final class SellerWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(
                String origin,
                GeolocationPermissions.Callback callback
        ) {
            // Only a seller origin may get location; the callback is invoked with retain false, so
            // the WebView asks again on the next request instead of remembering the answer.
            if (
                    origin == null
                            || callback == null
                            || !isSellerWebUrl(Uri.parse(origin))
            ) {
                // 판매자 웹 주소가 아닌 출처에는 WebView 위치를 허용하지 않는다.
                callback.invoke(origin, false, false);
                return;
            }
            // Either fine or coarse location is enough to grant.
            boolean hasLocation = ContextCompat.checkSelfPermission(
                    MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                    MainActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
            if (hasLocation) {
                callback.invoke(origin, true, false);
                return;
            }
            // Without permission, the callback waits in fields until onRequestPermissionsResult
            // answers it.
            pendingLocationOrigin = origin;
            pendingLocationCallback = callback;
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    LOCATION_PERMISSION_REQUEST
            );
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // 카메라 요청만 허용하고 다른 WebView 권한은 거부한다.
            boolean cameraRequested = false;
            // A request that includes video capture counts as a camera request; only video capture
            // is granted, so an audio part in the same request is not granted.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    cameraRequested = true;
                    break;
                }
            }
            if (!cameraRequested) {
                request.deny();
                return;
            }
            if (ContextCompat.checkSelfPermission(
                    MainActivity.this,
                    Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                return;
            }

            // The WebView request is held until the system dialog answers, and is then granted or
            // denied in onRequestPermissionsResult.
            pendingCameraRequest = request;
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST
            );
        }
    }

    /**
     * Methods called from page JavaScript on a background thread; the speech and exit methods
     * check the current page before touching UI or speech.
     */
    private final class SellerNativeBridge {
        /**
         * Returns a JSON string of the form
         * {"platform":"android","packageId":"...","versionName":"...","versionCode":12}, with
         * versionCode as a bare number.
         */
        @JavascriptInterface
        public String getAppInfo() {
            // The package and version values come from BuildConfig, not from the package manager.
            return "{"
                    + "\"platform\":\"android\","
                    + "\"packageId\":"
                    + JSONObject.quote(BuildConfig.APPLICATION_ID)
                    + ","
                    + "\"versionName\":"
                    + JSONObject.quote(BuildConfig.VERSION_NAME)
                    + ","
                    + "\"versionCode\":"
                    + BuildConfig.VERSION_CODE
                    + "}";
        }

        @JavascriptInterface
        public synchronized boolean consumeNfcScan() {
            boolean result = pendingNfcScan;
            // NFC 스캔 표시는 한 번만 반환한다.
            pendingNfcScan = false;
            return result;
        }

        @JavascriptInterface
        public void speakAttendance(String speech, String requestId) {
            // The text must be non-blank and at most 180 characters, and the id must be 36 hex
            // digits or hyphens, the length of a UUID in 8-4-4-4-12 form; input that breaks these
            // rules is dropped with no event back to the page.
            if (
                    speech == null
                            || speech.trim().isEmpty()
                            || speech.length() > 180
                            || requestId == null
                            || !requestId.matches("[a-fA-F0-9-]{36}")
            ) {
                return;
            }
            // The WebView and the speech fields are touched only on the main thread.
            runOnUiThread(() -> {
                if (webView == null || webView.getUrl() == null) {
                    return;
                }
                Uri currentPage = Uri.parse(webView.getUrl());
                // Speech is allowed only on https pages of the exact seller host whose path starts
                // with /seller/mobile/attendance.
                if (
                        !"https".equalsIgnoreCase(currentPage.getScheme())
                                || !SELLER_HOST.equalsIgnoreCase(currentPage.getHost())
                                || currentPage.getPath() == null
                                || !currentPage.getPath().startsWith("/seller/mobile/attendance")
                ) {
                    return;
                }
                // Before the engine finishes starting, only the newest request is kept; an older
                // queued one is reported to the page as not spoken.
                if (!speechInitialized) {
                    if (pendingSpeechId != null) {
                        finishAttendanceSpeech(pendingSpeechId, false);
                    }
                    pendingSpeech = speech;
                    pendingSpeechId = requestId;
                    return;
                }
                speakAttendanceMessage(speech, requestId);
            });
        }

        @JavascriptInterface
        public void completeAccess(String speech) {
            runOnUiThread(() -> {
                if (
                        webView == null
                                || webView.getUrl() == null
                                || !isSellerWebUrl(Uri.parse(webView.getUrl()))
                ) {
                    return;
                }
                if (textToSpeech != null) {
                    textToSpeech.speak(
                            speech,
                            TextToSpeech.QUEUE_FLUSH,
                            null,
                            "seller-qr-access-complete"
                    );
                }
                // 안내 음성이 재생될 시간을 둔 뒤 작업을 닫는다.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> {
                            // finishAndRemoveTask also removes the task from the recents list; the
                            // isFinishing check skips it if the activity is already closing.
                            if (!isFinishing()) {
                                finishAndRemoveTask();
                            }
                        },
                        1800L
                );
            });
        }
    }

    /**
     * Reports failure at once if the engine is not ready or speak returns ERROR; otherwise the
     * progress listener reports the outcome later under requestId.
     */
    private void speakAttendanceMessage(String speech, String requestId) {
        if (
                !speechReady
                        || textToSpeech == null
                        || textToSpeech.speak(
                        speech,
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        requestId
                ) == TextToSpeech.ERROR
        ) {
            finishAttendanceSpeech(requestId, false);
        }
    }

    /**
     * Called from the progress listener's thread as well as the main thread, so the script runs
     * through runOnUiThread; for example, a finished utterance dispatches detail
     * {requestId:"<id>",spoken:true}.
     */
    private void finishAttendanceSpeech(String requestId, boolean spoken) {
        if (requestId == null) {
            return;
        }
        runOnUiThread(() -> {
            if (webView == null) {
                return;
            }
            String script =
                    "window.dispatchEvent(new CustomEvent('svc-one-attendance-speech',"
                            + "{detail:{requestId:"
                            + JSONObject.quote(requestId)
                            + ",spoken:"
                            + spoken
                            + "}}))";
            webView.evaluateJavascript(script, null);
        });
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera result uses the first grant entry; an empty array, as from a cancelled
        // dialog, leads to deny.
        if (requestCode == CAMERA_PERMISSION_REQUEST && pendingCameraRequest != null) {
            if (
                    grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                pendingCameraRequest.grant(
                        new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}
                );
            } else {
                pendingCameraRequest.deny();
            }
            pendingCameraRequest = null;
            return;
        }
        if (requestCode == LOCATION_PERMISSION_REQUEST && pendingLocationCallback != null) {
            // Location reads the permission state again instead of grantResults, so granting only
            // coarse location still counts as granted.
            boolean granted = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
            pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
            // The fields are cleared after the answer so the same callback is not invoked twice.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        }
    }
}
