package com.pellavex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** Starts the app as a device does: the manifest's FirebaseInitProvider, then MainActivity. */
    static MainActivity launch(Intent intent) {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pellavex.seller.firebaseinitprovider");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The first child of the activity's content view. */
    static <T> T content(Activity activity) {
        @SuppressWarnings("unchecked")
        T child = (T) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return child;
    }

    static WebView webView(MainActivity activity) {
        return (WebView) LaunchTest.<ViewGroup>content(activity).getChildAt(0);
    }

    @Test
    public void launchShowsSellerHomeInWebView() {
        MainActivity activity = launch(null);

        WebView webView = webView(activity);
        assertEquals("https://seller-portal.example/seller/mobile", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("svc_one_access"));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }
}
