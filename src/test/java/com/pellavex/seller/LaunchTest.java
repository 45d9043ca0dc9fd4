/*
 * Shared launch helpers and a smoke test for the seller app under Robolectric. launch runs the
 * Firebase content provider and then MainActivity in device order, and answers the notification
 * permission prompt. answerPermissions feeds a permission result back as the system dialog would,
 * and content and webView dig views out of the activity's tree; the other test classes reuse these
 * helpers. The one test checks the first page, the WebView settings, cookies and the notification
 * channel after launch.
 */
package com.pellavex.seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Starts the app as a device does: the manifest's FirebaseInitProvider, then MainActivity,
     * whose notification permission prompt the user declines.
     */
    static MainActivity launch(Intent intent) {
        // The provider is set up before the activity, in the order a device runs them.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.pellavex.seller.firebaseinitprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Launch expects exactly one first prompt, for notifications alone; any other prompt fails
        // every test that launches through here.
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
                answerPermissions(activity, PackageManager.PERMISSION_DENIED));
        return activity;
    }

    /** Answers the latest permission prompt as the user would; returns the permissions it asked. */
    static List<String> answerPermissions(Activity activity, int... results) {
        // The permission dialog is an activity started for result, and its intent carries the
        // requested permission names.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // results is indexed in step with names, so callers pass one result per requested
        // permission in the prompt's order; fewer results fail with an index error.
        for (int i = 0; i < names.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                // Granting on the application shadow makes later permission checks see the
                // permission as held, as on a device after the user allows it.
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            }
        }
        // The reply carries the names and results extras that the permission request contract
        // reads, so the activity's registered callback runs.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return Arrays.asList(names);
    }

    /** The first child of the activity's content view. */
    static <T> T content(Activity activity) {
        // The cast is unchecked: a wrong T only fails where the caller uses the value.
        @SuppressWarnings("unchecked")
        T child = (T) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return child;
    }

    static WebView webView(MainActivity activity) {
        // MainActivity's content root holds the WebView as its first child, one level below the
        // content view.
        return (WebView) LaunchTest.<ViewGroup>content(activity).getChildAt(0);
    }

    @Test
    public void launchShowsSellerHomeInWebView() {
        MainActivity activity = launch(null);

        WebView webView = webView(activity);
        // The checks cover what launch sets up: the seller home URL, JavaScript and DOM storage
        // for the web app, cookies accepted, and the access notification channel created.
        assertEquals("https://seller-portal.example/seller/mobile", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("svc_one_access"));
    }
}
