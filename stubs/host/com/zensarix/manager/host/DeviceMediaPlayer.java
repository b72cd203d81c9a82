package com.zensarix.manager.host;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for the device's media player (registered for every run in robolectric.properties):
 * Robolectric's player plays a source only when told its length; this one reads the length from
 * the file's own header (the formats javax.sound.sampled reads: WAV, AIFF, AU). A file it cannot
 * read fails in setDataSource with an IOException, as Android's player does.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    protected void setDataSource(Context context, Uri uri) throws IOException {
        try (InputStream in = new BufferedInputStream(context.getContentResolver().openInputStream(uri))) {
            AudioFileFormat file = AudioSystem.getAudioFileFormat(in);
            int ms = (int) (file.getFrameLength() * 1000L / file.getFormat().getFrameRate());
            addMediaInfo(DataSource.toDataSource(context, uri), new MediaInfo(ms, 0));
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(e);
        }
        super.setDataSource(context, uri);
    }
}
