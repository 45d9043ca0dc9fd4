/*
 * Robolectric tests for SVCOneFirebaseMessagingService working with MainActivity. One test shows a
 * new FCM token held until a seller page finishes loading, then registered by a script run in that
 * page. The other posts notifications from a notification message and a data-only message and
 * checks their channel, priority, text and tap intent.
 */
package com.pellavex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void newTokenIsRegisteredByEachFinishedSellerPageOnly() {
        // The token arrives before any activity exists, so it has to be kept until a page can
        // register it.
        Robolectric.buildService(SVCOneFirebaseMessagingService.class).create().get().onNewToken("token-1");
        WebView webView = LaunchTest.webView(LaunchTest.launch(null));

        // A finished seller page evaluates a script that posts the token to the push device
        // endpoint with a relative fetch from that page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://seller-portal.example/seller/mobile");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("\"token-1\"") && script.contains("fetch('/api/seller/mobile-push/devices'"));

        // The marker shows that finishing a page on another host evaluates nothing afterwards.
        webView.evaluateJavascript("marker", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://other.example/");
        assertEquals("marker", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void messagePostsAccessNotificationThatOpensItsActionPath() {
        SVCOneFirebaseMessagingService service =
                Robolectric.buildService(SVCOneFirebaseMessagingService.class).create().get();
        Bundle payload = new Bundle();
        // The gcm.n.* keys give this message a notification title and body; dataOnly below has
        // neither.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "방문 요청");
        payload.putString("gcm.n.body", "홍길동 님이 방문을 요청했습니다.");
        payload.putString("actionPath", "/seller/mobile/visits/7");
        service.onMessageReceived(new RemoteMessage(payload));
        Bundle dataOnly = new Bundle();
        dataOnly.putString("actionPath", "/seller/mobile/visits/8");
        service.onMessageReceived(new RemoteMessage(dataOnly));

        ShadowNotificationManager posted = shadowOf(service.getSystemService(NotificationManager.class));
        assertEquals(2, posted.size());
        // Notification ids are the action path's hashCode, so each path gets its own notification
        // and a repeat of a path replaces it.
        Notification notification = posted.getNotification("/seller/mobile/visits/7".hashCode());
        assertEquals("svc_one_access", notification.getChannelId());
        assertEquals(Notification.PRIORITY_HIGH, notification.priority);
        assertEquals("방문 요청", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("홍길동 님이 방문을 요청했습니다.", notification.extras.getString(Notification.EXTRA_TEXT));
        // A tap opens MainActivity with the path in the actionPath extra, the route
        // MainActivityTest's action path test follows.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/seller/mobile/visits/7", open.getStringExtra("actionPath"));

        // Without a notification part, a fixed title and text are used.
        Notification fixed = posted.getNotification("/seller/mobile/visits/8".hashCode());
        assertEquals("SVC ONE 방문 요청", fixed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새 방문 승인 요청이 있습니다.", fixed.extras.getString(Notification.EXTRA_TEXT));
    }
}
