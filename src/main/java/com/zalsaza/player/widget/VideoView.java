/*
 * Holds at most one MediaPlayer, built by openVideo from the stored path and bound to the holder
 * once a surface exists; releasePlayer ends it. The surface callbacks set its life: surfaceCreated
 * reopens the path when no player is left, surfaceDestroyed releases the player, and stopPlayback
 * clears the path so a new surface opens nothing. Every control call does nothing while there is
 * no player, and getCurrentPosition then reports 0.
 */
package com.zalsaza.player.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a file on a surface with Android's MediaPlayer. setVideoPath starts playback by itself;
 * the listener hears 7 each time playback is prepared and started (again after the surface comes
 * back, as when the activity resumes) and 4 when it completes.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    public static final int MSG_COMPLETED = 4;
    public static final int MSG_STARTED = 7;

    private MediaPlayer mPlayer;
    private String mPath;
    private MediaPlayerListener mListener;
    /**
     * True from surfaceCreated until surfaceDestroyed; openVideo binds the display only then, and
     * surfaceCreated binds a player made earlier.
     */
    private boolean mHasSurface;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setMediaPlayerListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setVideoPath(String path) {
        mPath = path;
        openVideo();
    }

    /**
     * The Message gets no target Handler; it only carries the what code to the listener's notify.
     */
    private void send(int what) {
        if (mListener != null) {
            mListener.notify(Message.obtain(null, what));
        }
    }

    private void openVideo() {
        // Releasing first keeps a single player when setVideoPath or surfaceCreated opens the file
        // again.
        releasePlayer();
        // A path cleared by stopPlayback leaves the view with no player.
        if (mPath == null) {
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mPath);
            // Before the surface exists, the player is made without a display; surfaceCreated
            // gives it the holder later.
            if (mHasSurface) {
                mPlayer.setDisplay(getHolder());
            }
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts as soon as preparation ends, so each prepare sends
                    // MSG_STARTED exactly once.
                    mp.start();
                    send(MSG_STARTED);
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    send(MSG_COMPLETED);
                }
            });
            // Returns at once; the start and the 7 message come later from onPrepared.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            // A path or state the player rejects throws here; the player is dropped, and neither 7
            // nor 4 is sent.
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void start() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    public void pause() {
        // The isPlaying check keeps pause from being called on a player that is not playing.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void seekTo(int ms) {
        if (mPlayer != null) {
            mPlayer.seekTo(ms);
        }
    }

    public int getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void stopPlayback() {
        // With the path cleared, a later surfaceCreated finds nothing to open.
        mPath = null;
        releasePlayer();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        // After a destroyed surface there is no player, so the file is opened again and plays from
        // its start.
        if (mPlayer == null) {
            openVideo();
        } else {
            // A player made before the surface existed gets its display here.
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /** The player goes with the surface; playback starts over when the surface comes back. */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        releasePlayer();
    }
}
