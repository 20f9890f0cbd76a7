package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Stand-in for ijkplayer's IjkMediaPlayer (a native FFmpeg video player that no registry here serves; a native
 * video renderer cannot be had): the statics IjkPlayer.java calls and the player calls IjkVideoView makes, each
 * handed on to android.media.MediaPlayer, whose callbacks come back as IMediaPlayer ones.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mPlayer = new MediaPlayer();

    /** ijkplayer loads its native libraries here; MediaPlayer is the platform's, so there is none to load. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /** ijkplayer starts its native profiler here; MediaPlayer has none. */
    public static void native_profileBegin(String libName) {
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void seekTo(long msec) {
        mPlayer.seekTo((int) msec);
    }

    public void release() {
        mPlayer.release();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public void setOnPreparedListener(final OnPreparedListener l) {
        mPlayer.setOnPreparedListener(mp -> l.onPrepared(this));
    }

    public void setOnCompletionListener(final OnCompletionListener l) {
        mPlayer.setOnCompletionListener(mp -> l.onCompletion(this));
    }

    public void setOnErrorListener(final OnErrorListener l) {
        mPlayer.setOnErrorListener((mp, what, extra) -> l.onError(this, what, extra));
    }

    public void setOnInfoListener(final OnInfoListener l) {
        mPlayer.setOnInfoListener((mp, what, extra) -> l.onInfo(this, what, extra));
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener l) {
        mPlayer.setOnBufferingUpdateListener((mp, percent) -> l.onBufferingUpdate(this, percent));
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener l) {
        mPlayer.setOnVideoSizeChangedListener((mp, width, height) -> l.onVideoSizeChanged(this, width, height));
    }
}
