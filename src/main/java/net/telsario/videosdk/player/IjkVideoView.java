/*
 * A video view that decodes with IjkMediaPlayer and renders into a centred TextureView.
 * mCurrentState tracks what the player has reached, and mTargetState records what callers asked
 * for, so a start or seek requested before preparation is carried out by the prepared listener.
 * setVideoPath rebuilds the player through openVideo. The surface is attached there, or later when
 * the texture becomes available. onMeasure fits the texture to the video's aspect ratio unless
 * stretching is on.
 */
package net.telsario.videosdk.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频画面：IjkMediaPlayer 解码，画在 TextureView 上（可截图，可随浮动窗口移动）
 */
public class IjkVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * The playback calls act only in PREPARED, PLAYING, PAUSED and COMPLETED.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private final TextureView mTextureView;
    private Surface mSurface;
    private IjkMediaPlayer mMediaPlayer;
    private String mPath;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * Position in ms to seek to once prepared; 0 means none.
     */
    private int mSeekWhenPrepared;
    private int mBufferPercentage;
    private int mVideoWidth;
    private int mVideoHeight;
    private boolean mFitAspect = true;//false 时拉伸铺满

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setVideoPath(String path) {
        mPath = path;
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
    }

    private void openVideo() {
        if (mPath == null) return;
        // Releases any previous player before building a new one.
        release();
        mCurrentState = STATE_PREPARING;
        mBufferPercentage = 0;
        mVideoWidth = mVideoHeight = 0;
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mp -> {
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
            // The seek runs before start, so playback begins at the requested position; a pending
            // 0 is skipped.
            if (mSeekWhenPrepared != 0) seekTo(mSeekWhenPrepared);
            if (mTargetState == STATE_PLAYING) start();
        });
        mMediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        });
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> mBufferPercentage = percent);
        mMediaPlayer.setOnCompletionListener(mp -> {
            mCurrentState = mTargetState = STATE_COMPLETED;
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mCurrentState = mTargetState = STATE_ERROR;
            // Both states become ERROR, so isInPlaybackState stays false until rePlay or
            // setVideoPath reopens the player.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra));
        try {
            mMediaPlayer.setDataSource(mPath);
            // Without a surface the player still prepares, and onSurfaceTextureAvailable attaches
            // one later.
            if (mSurface != null) mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // 打不开的地址（IOException、IllegalArgumentException）当作播放错误
            mCurrentState = mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) mOnErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Only the current state is reset; stopPlayback clears mTargetState separately.
        mCurrentState = STATE_IDLE;
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // Recorded even when the player is not prepared, so the prepared listener starts playback
        // then.
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        // Pausing before preparation only changes the target, so the prepared listener does not
        // start playback.
        mTargetState = STATE_PAUSED;
    }

    /**
     * 从头重播当前视频；出错或已停止时重新打开
     */
    public void rePlay() {
        // After stopPlayback or an error the player is reopened; a completed video reuses the
        // existing player. seekTo(0) then either seeks at once or, while preparing, stores 0,
        // which the prepared listener treats as no seek.
        if (mMediaPlayer == null || mCurrentState == STATE_ERROR) openVideo();
        seekTo(0);
        start();
    }

    public void stopPlayback() {
        release();
        mTargetState = STATE_IDLE;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // -1 means the duration is not yet known.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    public int getBufferPercentage() {
        return mMediaPlayer != null ? mBufferPercentage : 0;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * 当前画面，还没有画面时为 null
     */
    public Bitmap getScreenShot() {
        return mTextureView.isAvailable() ? mTextureView.getBitmap() : null;
    }

    /**
     * 视频本身的宽高（未知时为 0）
     */
    public int getVideoViewWidth() {
        return mVideoWidth;
    }

    public int getVideoViewHeight() {
        return mVideoHeight;
    }

    /**
     * 在保持比例与拉伸铺满之间切换
     */
    public void toggleAspectRatio() {
        mFitAspect = !mFitAspect;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The FrameLayout pass sizes this view; the texture is then measured at exactly w by h,
        // and centre gravity places it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (mFitAspect && mVideoWidth > 0 && mVideoHeight > 0 && w > 0 && h > 0) {
            // Long products avoid int overflow. Example: a 1080x1080 view with 1920x1080 video
            // gives 1920*1080 > 1080*1080, so h = 1080*1080/1920 = 607 and the texture is
            // letterboxed at 1080x607.
            if ((long) mVideoWidth * h > (long) w * mVideoHeight) {
                h = (int) ((long) w * mVideoHeight / mVideoWidth);
            } else {
                w = (int) ((long) h * mVideoWidth / mVideoHeight);
            }
        }
        mTextureView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        // A player opened before the texture was ready gets its surface here.
        if (mMediaPlayer != null) mMediaPlayer.setSurface(mSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached before the surface is released, so it stops drawing to a dead
        // surface. Returning true lets the TextureView release the SurfaceTexture.
        if (mMediaPlayer != null) mMediaPlayer.setSurface(null);
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
