/*
 * Fetches the release manifest over HTTPS and turns it into an immutable Release that SellerApk
 * then downloads and verifies. fetch refuses redirects, non-JSON responses and bodies over 16 KiB,
 * then hands the parsed object to parse. parse accepts only this package id, a three-part numeric
 * version name, and a whole, positive version code and size within fixed limits. It also requires
 * a lowercase 64-hex SHA-256 and the one download URL derived from the version name.
 */
package com.pellavex.seller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class SellerUpdate {
    static final String MANIFEST_URL = "https://updates.example/downloads/svc-one-release.json";

    static final class Release {
        final String versionName, downloadUrl, sha256;
        /**
         * When built by parse, sizeBytes is positive and at most 200,000,000, which SellerApk
         * relies on for its percentage and size checks.
         */
        final int versionCode; final long sizeBytes;
        Release(String name, int code, String url, String sha, long size) {
            versionName=name; versionCode=code; downloadUrl=url; sha256=sha; sizeBytes=size;
        }
    }

    static Release parse(JSONObject value) throws Exception {
        Object name = value.opt("versionName"), code = value.opt("versionCode");
        Object size = value.opt("sizeBytes"), sha = value.opt("sha256");
        // The whole-number checks compare doubleValue with longValue, so 12.5 truncates to 12 and
        // fails while 12 passes; the version code cap keeps intValue below int overflow.
        if (!"com.pellavex.seller".equals(value.opt("packageId"))
                || !(name instanceof String) || !((String) name)
                .matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")
                || !(code instanceof Number) || ((Number) code).doubleValue()
                != ((Number) code).longValue() || ((Number) code).longValue() <= 0
                || ((Number) code).longValue() > 2_100_000_000L
                || !(size instanceof Number) || ((Number) size).doubleValue()
                != ((Number) size).longValue() || ((Number) size).longValue() <= 0
                || ((Number) size).longValue() > 200_000_000L
                || !(sha instanceof String) || !((String) sha).matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid update metadata");
        // The URL is rebuilt from the checked name and must equal the manifest's own value, so
        // versionName 1.0.11 only pairs with a URL ending in svc-one-1.0.11.apk.
        String downloadUrl = "https://updates.example/downloads/svc-one-" + name + ".apk";
        if (!downloadUrl.equals(value.opt("downloadUrl")))
            throw new IllegalArgumentException("Invalid APK URL");
        return new Release((String) name, ((Number) code).intValue(), downloadUrl,
                (String) sha, ((Number) size).longValue());
    }

    static Release fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // An unknown length (-1) passes here and is bounded while reading; the content type is
            // compared by lowercase prefix, so a charset parameter after the media type is
            // accepted.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > 16384L
                    || connection.getContentType() == null
                    || !connection.getContentType().toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) throw new IllegalStateException("Update unavailable");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Enforces the 16,384-byte cap on the bytes actually received, checked before
                    // each write.
                    if (output.size() + read > 16384) throw new IllegalStateException("Metadata too large");
                    output.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 before the JSON is parsed.
                return parse(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
            }
        } finally { connection.disconnect(); }
    }
}
