/*
 * Robolectric tests for the self-update path: MainActivity's APK download link,
 * SellerUpdateActivity, SellerUpdate's manifest rules, and SellerApk's download, cache and signer
 * check. setUp gives the installed package the test APK's signer and starts a local HTTPS
 * ReleaseHost on a temporary folder; publish writes the manifest and APK into its downloads
 * directory. The DeviceShadows named in @Config stand in for the device's file rename and APK
 * signature reading, so verification can run on the JVM. Tests that open the update screen poll
 * with waitFor, because its worker is a real thread that posts back to the main looper.
 */
package com.pellavex.seller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import releasehost.ReleaseHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadows.Linux.class, DeviceShadows.Incremental.class, DeviceShadows.Signing.class})
public class UpdateTest {
    // The link that the page's download listener receives for the app APK.
    private static final String APP_DOWNLOAD = "https://seller-portal.example/downloads/svc-one-latest.apk";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Path downloads;
    private HttpsServer server;
    private Context context;
    // The signed test APK, read from the update test resources.
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        apk = resource("svc-one-1.0.12.apk");
        // The installed app's signer is device state: the test APK's certificate.
        SigningInfo installed = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed))
                .setSignatures(new Signature[]{new Signature(resource("signer.der"))});
        // Set on the package manager's mutable record, so the app's package lookups see this
        // signer.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signingInfo = installed;
        downloads = Files.createDirectories(folder.getRoot().toPath().resolve("downloads"));
        // ReleaseHost is given the temporary root, which holds the downloads directory that
        // publish writes to.
        server = ReleaseHost.start(folder.getRoot().toPath(), 443);
    }

    @After
    public void tearDown() {
        // Stopped with no delay so the port is free for the next test.
        server.stop(0);
    }

    @Test
    public void downloadLinkOpensUpdateScreenThatHandsVerifiedApkToInstaller() throws Exception {
        // versionCode 13 is above the build's 12, so the screen goes on to download.
        publish(manifest(13, apk), apk);
        MainActivity main = LaunchTest.launch(null);
        // Starting a download of the app APK in the page opens SellerUpdateActivity for result.
        shadowOf(LaunchTest.webView(main)).getDownloadListener()
                .onDownloadStart(APP_DOWNLOAD, "", "", "application/vnd.android.package-archive", apk.length);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SellerUpdateActivity.class.getName(), open.getComponent().getClassName());

        // The screen is built from the intent MainActivity started, as the system would build it.
        SellerUpdateActivity screen = Robolectric.buildActivity(SellerUpdateActivity.class, open).setup().get();
        // Waits until the worker has posted the installer step.
        waitFor(() -> status(screen).equals("설치 화면을 여는 중입니다."));
        Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is shared through the app's own content authority, with read permission granted
        // to the installer.
        assertTrue(install.getData().toString().startsWith("content://com.pellavex.seller.updates/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Progress had reached 100 by the time the installer opened.
        assertEquals(100, ((ProgressBar) LaunchTest.<LinearLayout>content(screen).getChildAt(1)).getProgress());
        // target derives the cache file from the parsed release; the install URI names that same
        // file, and its bytes are the published APK.
        File verified = SellerApk.target(context, SellerUpdate.parse(manifest(13, apk)));
        assertEquals(verified.getName(), install.getData().getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(verified.toPath()));

        // A cancelled install says so, and the button tries again.
        shadowOf(screen).receiveResult(install, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED takes the retry branch of onActivityResult.
        assertEquals("업데이트 설치가 취소되었거나 실패했습니다.", status(screen));
        assertTrue(button(screen).isEnabled());
    }

    @Test
    public void updateScreenStopsWhenUpToDateAndOffersRetryOnFailure() throws Exception {
        // A manifest at the build's own versionCode counts as up to date.
        publish(manifest(BuildConfig.VERSION_CODE, apk), apk);
        SellerUpdateActivity upToDate = Robolectric.buildActivity(SellerUpdateActivity.class).setup().get();
        waitFor(() -> button(upToDate).isEnabled());
        assertEquals("최신 버전을 사용하고 있습니다.", status(upToDate));
        assertNull(shadowOf(upToDate).getNextStartedActivityForResult());
        // Nothing was prepared, so SellerApk's directory was never created.
        assertFalse(SellerApk.directory(context).exists());

        // A manifest with only packageId fails to parse, which takes the failure branch.
        Files.writeString(downloads.resolve("svc-one-release.json"), "{\"packageId\":\"com.pellavex.seller\"}");
        SellerUpdateActivity failed = Robolectric.buildActivity(SellerUpdateActivity.class).setup().get();
        waitFor(() -> button(failed).isEnabled());
        assertEquals("업데이트를 내려받지 못했습니다. 잠시 후 다시 시도해 주세요.", status(failed));
        // The click runs startUpdate at once on this thread, so the checking text and the disabled
        // button show before the new worker ends.
        button(failed).performClick();
        assertEquals("업데이트를 확인하는 중입니다.", status(failed));
        assertFalse(button(failed).isEnabled());
        // The retry ends in an enabled button again.
        waitFor(() -> button(failed).isEnabled());
    }

    @Test
    public void parseRejectsManifestsOutsideItsRules() throws Exception {
        JSONObject valid = manifest(13, apk);
        assertEquals(13, SellerUpdate.parse(valid).versionCode);
        // Each row breaks one field of a valid manifest: another package, a fractional
        // versionCode, a size one byte over 200,000,000, an uppercase checksum, and a download URL
        // with a different file name.
        Object[][] broken = {
                {"packageId", "com.other.seller"},
                {"versionCode", 13.5},
                {"sizeBytes", 200_000_001L},
                {"sha256", sha256(apk).toUpperCase(Locale.ROOT)},
                {"downloadUrl", "https://updates.example/downloads/svc-one-latest.apk"},
        };
        for (Object[] field : broken) {
            // Copying through toString keeps valid unchanged from row to row.
            JSONObject value = new JSONObject(valid.toString()).put((String) field[0], field[1]);
            // The field name is the assertion message, so a failure names its row.
            assertThrows(String.valueOf(field[0]), IllegalArgumentException.class, () -> SellerUpdate.parse(value));
        }
    }

    @Test
    public void prepareReusesVerifiedCacheAndDeletesBadDownload() throws Exception {
        // Nothing is published: a cached APK that still verifies is used without a download.
        SellerUpdate.Release release = SellerUpdate.parse(manifest(13, apk));
        File cached = SellerApk.target(context, release);
        assertTrue(cached.getParentFile().mkdirs());
        Files.write(cached.toPath(), apk);
        // Starts at -1 so that the assertion proves the callback ran.
        int[] progress = {-1};
        // The same cache path comes back and progress is reported as 100.
        assertEquals(cached, SellerApk.prepare(context, release, percent -> progress[0] = percent));
        assertEquals(100, progress[0]);

        // A tampered APK that matches its manifest's checksum fails the signer check and is deleted.
        byte[] tampered = apk.clone();
        // Flipping one bit in the middle keeps the length, and the manifest is built from the
        // tampered bytes, so size and checksum both pass.
        tampered[tampered.length / 2] ^= 1;
        SellerUpdate.Release bad = SellerUpdate.parse(manifest(13, tampered));
        publish(manifest(13, tampered), tampered);
        // Only the identity or signer check is left to fail, with this exact message.
        assertEquals("APK identity or signing mismatch", assertThrows(IOException.class,
                () -> SellerApk.prepare(context, bad, percent -> { })).getMessage());
        // The failed download leaves SellerApk's directory empty.
        assertArrayEquals(new String[0], SellerApk.directory(context).list());
    }

    // Every manifest names version 1.0.12 and the same download URL; only versionCode and the size
    // and checksum taken from the bytes vary.
    private JSONObject manifest(int versionCode, byte[] bytes) throws Exception {
        return new JSONObject()
                .put("packageId", "com.pellavex.seller")
                .put("versionName", "1.0.12")
                .put("versionCode", versionCode)
                .put("sizeBytes", bytes.length)
                .put("sha256", sha256(bytes))
                .put("downloadUrl", "https://updates.example/downloads/svc-one-1.0.12.apk");
    }

    // Overwrites both files each time, so a test can publish again.
    private void publish(JSONObject manifest, byte[] bytes) throws IOException {
        Files.writeString(downloads.resolve("svc-one-release.json"), manifest.toString());
        Files.write(downloads.resolve("svc-one-1.0.12.apk"), bytes);
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x gives two lowercase hex digits per byte, 64 in all, the case that parse accepts.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    private static byte[] resource(String name) throws IOException {
        // Resources live under /update on the test classpath; a missing one leaves input null and
        // the read throws.
        try (InputStream input = UpdateTest.class.getResourceAsStream("/update/" + name)) {
            return input.readAllBytes();
        }
    }

    private static String status(SellerUpdateActivity screen) {
        return ((TextView) LaunchTest.<LinearLayout>content(screen).getChildAt(0)).getText().toString();
    }

    private static Button button(SellerUpdateActivity screen) {
        return (Button) LaunchTest.<LinearLayout>content(screen).getChildAt(2);
    }

    /** Runs the main looper, as a device's UI thread would, until the worker thread is done. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds; each pass sleeps 20 ms to let the worker run, then idles the
        // main looper to run what it posted.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
