package com.zensarix.manager.host;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the device's image decoder on a file descriptor (registered for every run in
 * robolectric.properties): Robolectric's decoder lacks the file-descriptor entry that ImageView
 * uses for a content URI since Android 12; this one reads the file as a stream.
 */
@Implements(ImageDecoder.class)
public class FdImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
    }
}
