// Stand-in for ParcelFileDescriptor.detachFd() on the JVM.
package com.example.myvpn.shadows;

import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Adds detachFd() (the real one calls the Android-only FileDescriptor.getOwnerId$) to Robolectric's shadow.
 * reset() is the inherited one of ShadowParcelFileDescriptor.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorDetach extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        // Ownership stays, unlike on Android, so a later close() still closes this fd.
        return getFd();
    }
}
