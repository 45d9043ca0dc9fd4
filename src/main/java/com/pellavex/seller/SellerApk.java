/*
 * Downloads, caches and checks an update APK for this app, and builds the intent that hands the
 * APK to the system installer. prepare clears older cached updates and reuses a cached file that
 * still passes verify. Otherwise it streams the download into a ".part" file, verifies that file
 * and renames it into place. verify checks the size, the SHA-256 hash, the package name, the
 * version, and that the signers match the installed app. Cancellation works through thread
 * interruption, which surfaces as InterruptedIOException.
 */
package com.pellavex.seller;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.system.Os;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SellerApk {
    interface Progress { void changed(int percent); }
    interface Source { InputStream open(SellerUpdate.Release release) throws Exception; }
    static Source testSource;
    static File directory(Context context) { return new File(context.getCacheDir(), "seller-updates"); }
    /**
     * The name embeds the version code and the hash, so a different release never matches an
     * existing cached file.
     */
    static File target(Context context, SellerUpdate.Release release) {
        return new File(directory(context), "seller-" + release.versionCode + "-" + release.sha256 + ".apk");
    }

    /**
     * Synchronized so two callers never write or delete the same files at once.
     */
    static synchronized File prepare(Context context, SellerUpdate.Release release, Progress progress) throws Exception {
        throwIfInterrupted();
        File dir = directory(context), file = target(context, release);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Update directory unavailable");
        File[] children = dir.listFiles();
        // Deletes every other file that matches the update naming pattern, including this
        // release's own ".part" file; the final file of this release is kept, and files that don't
        // match the pattern are left alone.
        if (children != null) for (File child : children) if (!child.equals(file) && child.isFile()
                && child.getName().matches("seller-[0-9]+-[a-f0-9]{64}\\.apk(?:\\.part)?"))
            deleteOwned(child);
        // A cached file that fails verification is deleted and downloaded again, but an
        // interruption is rethrown, so cancelling does not throw away the cached file.
        if (file.exists()) {
            try {
                verify(context, release, file);
                progress.changed(100);
                return file;
            } catch (InterruptedIOException error) {
                throw error;
            } catch (Exception ignored) {
                deleteOwned(file);
            }
        }
        // Needs the expected size plus 8 MiB of headroom; for example, a 40 MiB release needs 48
        // MiB of usable space.
        if (dir.getUsableSpace() < release.sizeBytes + 8L * 1024L * 1024L)
            throw new IOException("Insufficient storage");
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        boolean published = false;
        try {
            InputStream input;
            // Debug builds may read the APK from a test source instead of the network.
            if (!BuildConfig.DEBUG || testSource == null) {
                connection = (HttpURLConnection) new URL(release.downloadUrl).openConnection();
                // Redirects are not followed, so a redirect comes back as a non-200 code and fails
                // the check below.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Accept-Encoding", "identity");
                // A missing length (-1) is accepted, but a declared length must equal sizeBytes;
                // asking for the identity encoding keeps that length equal to the raw APK bytes.
                if (connection.getResponseCode() != 200 || connection.getContentLengthLong() >= 0L
                        && connection.getContentLengthLong() != release.sizeBytes)
                    throw new IOException("Unexpected APK response");
                input = connection.getInputStream();
            } else {
                input = testSource.open(release);
            }
            try (InputStream stream = input;
                 FileOutputStream output = new FileOutputStream(part, false)) {
                byte[] buffer = new byte[32768];
                long total = 0;
                int read, percent = -1;
                while ((read = stream.read(buffer)) != -1) {
                    throwIfInterrupted();
                    total += read;
                    // Stops as soon as more bytes arrive than expected, so an oversized response
                    // cannot fill storage.
                    if (total > release.sizeBytes) throw new IOException("APK exceeds expected size");
                    output.write(buffer, 0, read);
                    // For example, 5,000,000 of 20,000,000 bytes gives 25; progress is reported
                    // only when the whole percent changes.
                    int next = (int) (total * 100L / release.sizeBytes);
                    if (next != percent) progress.changed(percent = next);
                }
                // Flushes the data to disk before verify and the rename, so the published file
                // holds the full content.
                output.getFD().sync();
            }
            verify(context, release, part);
            throwIfInterrupted();
            // The final name appears only after verification succeeds, so a partial or unchecked
            // download never takes it.
            Os.rename(part.getAbsolutePath(), file.getAbsolutePath());
            published = true;
            return file;
        } finally {
            if (connection != null) connection.disconnect();
            // Any failure, including cancellation, removes the partial file.
            if (!published) deleteOwned(part);
        }
    }

    static void verify(Context context, SellerUpdate.Release release, File file) throws Exception {
        if (!file.isFile() || file.length() != release.sizeBytes)
            throw new IOException("APK size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                throwIfInterrupted();
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hash = new StringBuilder();
        // Builds lowercase hex with two characters per byte, 64 in all, and compares it exactly,
        // so release.sha256 must be lowercase to match.
        for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value));
        if (!release.sha256.contentEquals(hash)) throw new IOException("APK checksum mismatch");
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo incoming = manager.getPackageArchiveInfo(file.getPath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        // Rejects an archive with no signers, or with signers other than the installed app's, even
        // when its hash matches.
        if (incoming == null || !context.getPackageName().equals(incoming.packageName)
                || release.versionCode != version(incoming)
                || !release.versionName.equals(incoming.versionName)
                || signers(incoming).isEmpty()
                || !signers(incoming).equals(signers(installed)))
            throw new IOException("APK identity or signing mismatch");
    }

    private static long version(PackageInfo value) {
        return Build.VERSION.SDK_INT >= 28 ? value.getLongVersionCode() : value.versionCode;
    }

    /**
     * Collects the signers as a set, so their order and duplicates don't matter; missing signing
     * info gives an empty set.
     */
    private static Set<String> signers(PackageInfo value) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28)
            signatures = value.signingInfo == null ? null
                    : value.signingInfo.getApkContentsSigners();
        else signatures = value.signatures;
        Set<String> result = new HashSet<>();
        if (signatures != null) for (Signature signature : signatures)
            result.add(signature.toCharsString());
        return result;
    }

    static Intent installIntent(Context context, File file) {
        // FileProvider throws if this authority or the file's location isn't configured for it.
        Uri uri = FileProvider.getUriForFile(context, "com.pellavex.seller.updates", file);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // The ClipData carries the URI so the read permission grant reaches the installer.
        intent.setClipData(ClipData.newRawUri("SVC ONE 업데이트", uri));
        return intent;
    }

    private static void throwIfInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Update cancelled");
    }

    /**
     * A file that is already gone is fine; the method throws only when an existing file cannot be
     * deleted.
     */
    private static void deleteOwned(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("Cannot replace cached update");
    }
}
