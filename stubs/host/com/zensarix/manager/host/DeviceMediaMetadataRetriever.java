package com.zensarix.manager.host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the device's media metadata retriever (registered for every run in
 * robolectric.properties): Robolectric's retriever accepts any source; this one first reads the
 * file's own header as DeviceMediaPlayer does (javax.sound.sampled: WAV, AIFF, AU) and throws an
 * IllegalArgumentException for a file it cannot read, as a device's retriever does. A readable
 * file goes on to Robolectric's retriever, so the tags that the host gives stay.
 */
@Implements(MediaMetadataRetriever.class)
public class DeviceMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        try (InputStream in = new BufferedInputStream(context.getContentResolver().openInputStream(uri))) {
            AudioSystem.getAudioFileFormat(in);
        } catch (IOException | UnsupportedAudioFileException | RuntimeException e) {
            throw new IllegalArgumentException(e);
        }
        super.setDataSource(context, uri);
    }
}
