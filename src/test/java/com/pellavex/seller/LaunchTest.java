package com.pellavex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSellerHomeInWebView() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pellavex.seller.firebaseinitprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        WebView webView = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
        assertEquals("https://seller-portal.example/seller/mobile", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("svc_one_access"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }
}
