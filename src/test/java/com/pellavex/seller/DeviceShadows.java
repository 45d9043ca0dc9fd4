package com.pellavex.seller;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowSigningInfo;

/** Where Robolectric falls short of a device in the update job, these play the device's part. */
final class DeviceShadows {
    private DeviceShadows() {}

    /** Os.rename does nothing under Robolectric; a device moves the file atomically. */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
    public static class Linux extends ShadowLinux {
        @Implementation
        public void rename(String from, String to) throws ErrnoException {
            try {
                Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException error) {
                throw new ErrnoException("rename", OsConstants.EIO);
            }
        }
    }

    /** Lets the v2 signature verifier read the APK without the mmap that fails here. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    public static class Incremental {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** A parsed archive's signers live in its SigningDetails, which the stock shadow ignores. */
    @Implements(value = SigningInfo.class, minSdk = 28)
    public static class Signing extends ShadowSigningInfo {
        @RealObject private SigningInfo realObject;

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] signatures = super.getApkContentsSigners();
            if (signatures != null || realObject.getSigningDetails() == null) return signatures;
            return realObject.getSigningDetails().getSignatures();
        }
    }
}
