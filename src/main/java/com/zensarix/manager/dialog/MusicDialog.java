/*
 * Plays the audio URI passed in the launching Intent inside a bottom-styled activity and shows its
 * album, album artist, title and embedded art. onCreate first reads the metadata with
 * MediaMetadataRetriever, which also rejects unreadable sources. It then prepares and starts a
 * MediaPlayer and starts a getPosition thread that polls the position every 200 ms, updating the
 * seek bar and posting the elapsed-time text to the main thread through mHandler. The play button
 * pauses playback or resumes it with a new poll thread. Open-with hands the URI to another audio
 * app and closes. Back and destroy interrupt and join the poll thread before releasing the player.
 */
package com.zensarix.manager.dialog;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensarix.manager.R;
import com.zensarix.manager.util.Util;

import java.io.IOException;
import java.util.List;

public class MusicDialog extends BottomActivity {
    private MediaPlayer mp;
    private Handler mHandler;

    private SeekBar seekBarMusic;
    private ImageView musicArt, btnPlay, btnOpenwith;
    private TextView musicTitle, musicArtist, musicAlbum, musicTime, musicTotal, dialogTitle;

    /**
     * A Java Thread can run only once, so this object is replaced on each resume and cleared
     * during shutdown.
     */
    private getPosition thread = new getPosition();
    private Uri data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_musicplayer);

        onBottomDraw();

        musicArt = findViewById(R.id.imageview_musicart);
        dialogTitle = findViewById(R.id.textview_title);
        musicTitle = findViewById(R.id.textview_musictitle);
        musicArtist = findViewById(R.id.textview_musicartist);
        musicAlbum = findViewById(R.id.textview_musicalbum);
        musicTime = findViewById(R.id.textview_musicplaytime);
        musicTotal = findViewById(R.id.textview_musictotaltime);
        seekBarMusic = findViewById(R.id.seekbar_music);

        btnPlay = findViewById(R.id.imageview_musicplay);
        btnOpenwith = findViewById(R.id.imageview_openwith);
        dialogTitle.setText(R.string.musicplayer);

        // The Handler is created on the main thread here, so the runnables the poll thread posts
        // run there.
        mHandler = new Handler();
        Intent intent = getIntent();
        if (intent != null) {
            data = intent.getData();
            if (data != null) {
                // Opening the retriever first acts as a format check. A RuntimeException from
                // setDataSource shows a toast and finishes the activity before any player is
                // created.
                MediaMetadataRetriever retriver = new MediaMetadataRetriever();
                try {
                    retriver.setDataSource(MusicDialog.this, data);
                } catch (RuntimeException e) {
                    try { retriver.release(); } catch (IOException ignored) { }
                    Util.showToast(MusicDialog.this, getString(R.string.notsupportedfile));
                    finish();
                    return;
                }

                String album = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                // The artist comes from the album-artist key. Any missing key yields null, which
                // is passed to setText as it is.
                String artist = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                String title = retriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                byte[] img = retriver.getEmbeddedPicture();
                try { retriver.release(); } catch (IOException ignored) { }

                if (img != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
                    BitmapDrawable background = new BitmapDrawable(getResources(), bmp);
                    musicArt.setImageDrawable(background);
                }

                musicAlbum.setText(album);
                musicTitle.setText(title);
                musicArtist.setText(artist);

                // prepare() is synchronous, so the duration is known before the seek bar maximum
                // is set and playback starts. Failures here are logged and close the dialog.
                try {
                    mp = new MediaPlayer();
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    mp.setDataSource(this, data);
                    mp.prepare();
                    seekBarMusic.setMax(mp.getDuration());
                    mp.start();

                    // The poll thread starts only after start(), because its loop runs only while
                    // isPlaying() is true.
                    thread.start();

                    musicTotal.setText(getTimeFromDuration(mp.getDuration()));
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    Util.showToast(MusicDialog.this, getString(R.string.notsupportedfile));
                    // Releasing the player and setting it to null here means the cleanup in
                    // onDestroy skips the player, and the return skips wiring up the listeners.
                    mp.release();
                    mp = null;
                    finish();
                    return;
                }
                seekBarMusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seeking is limited to user drags; the poll thread's setProgress calls
                        // arrive with fromUser false, so they never trigger seekTo. Progress is in
                        // milliseconds because the maximum is the duration.
                        if (fromUser) mp.seekTo(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pausing makes isPlaying() false, which ends the current poll loop, so
                        // resuming must start a new thread to keep the bar moving.
                        if (mp.isPlaying()) {
                            mp.pause();
                            btnPlay.setImageDrawable(getDrawable(R.drawable.ic_play_circle_outline_black_24dp));
                        } else {
                            mp.start();
                            btnPlay.setImageDrawable(getDrawable(R.drawable.ic_pause_circle_outline_black_24dp));
                            thread = new getPosition();
                            thread.start();
                        }
                    }
                });
                btnOpenwith.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isIntentSafe = false;
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the same URI.
                        // The activity is started only if queryIntentActivities finds at least one
                        // handler.
                        final Intent openIntent = new Intent(Intent.ACTION_VIEW,data);
                        openIntent.setDataAndType(data, "audio/*");
                        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(openIntent,0);
                        if(activities.size() > 0){
                            isIntentSafe = true;
                        }else{
                            isIntentSafe = false;
                        }
                        if(isIntentSafe) startActivity(openIntent);
                        // The local player is stopped and released, and the activity finishes
                        // whether or not another app was opened.
                        if (mp != null) {
                            mp.stop();
                            mp.reset();
                            mp.release();
                        }
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the poll thread and waits for it, then drops the reference before stopping and
        // releasing the player.
        if (thread != null) {
            try {
                // interrupt makes the current or next Thread.sleep in the loop throw, which breaks
                // the loop, so join waits for at most about one polling step.
                thread.interrupt();
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
        if (mp != null) {
            mp.stop();
            mp.reset();
            mp.release();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The same shutdown as on back press; setting mp to null after release stops any later
        // code from touching the released player.
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    /**
     * Formats milliseconds as minutes:seconds, padding one-digit parts with a zero. For example,
     * 65000 gives 1 minute and 5 seconds, shown as "01:05", and 725000 gives "12:05". Minutes are
     * not capped at 59, so 100 minutes prints as "100:00".
     */
    private String getTimeFromDuration(int duration) {
        String second = String.valueOf(duration % (1000 * 60) / 1000);
        String minute = String.valueOf(duration / (1000 * 60));
        if (minute.length() == 1) {
            if (second.length() == 1) {
                minute = "0" + minute;
                second = "0" + second;
                return minute + ":" + second;
            } else {
                minute = "0" + minute;
                return minute + ":" + second;
            }
        } else {
            if (second.length() == 1) {
                second = "0" + second;
                return minute + ":" + second;
            } else {
                return minute + ":" + second;
            }
        }
    }


    /**
     * Each instance runs one polling loop on its own thread and keeps the last read position in
     * currentPosition for the posted text update.
     */
    public class getPosition extends Thread {
        int currentPosition = 0;

        @Override
        public void run() {
            // The loop runs only while playback is active, so pausing ends the thread on its own.
            while (mp.isPlaying()) {
                try {
                    currentPosition = mp.getCurrentPosition();
                    seekBarMusic.setProgress(currentPosition);

                    // The time text is set through mHandler, so it changes on the main thread. It
                    // formats whatever currentPosition holds when the runnable runs.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Thread.currentThread().isAlive()) {
                                musicTime.setText(getTimeFromDuration(currentPosition));
                            }
                        }
                    });
                    Thread.sleep(200); // one update per 200 ms instead of flooding the main thread
                } catch (InterruptedException e) {
                    // An interrupt from onBackPressed or onDestroy ends the loop here.
                    break;
                } catch (IllegalStateException e) {
                    // On an illegal player state the player is reset and the position re-read. The
                    // loop condition is then checked again before the next step.
                    mp.reset();
                    currentPosition = mp.getCurrentPosition();
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }
        }
    }

    /**
     * Plain pass-through to the BottomActivity layout step that onCreate calls.
     */
    @Override
    public void onBottomDraw() {
        super.onBottomDraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
