/*
 * A video player view that inflates its own layout, wraps an IjkVideoView and manages an overlay
 * of controls, status messages and gesture indicators around it. Playback callbacks from the video
 * view feed statusChange, which records the state and picks which overlay parts to show. show and
 * hide manage the control bars for the current window mode (normal, small or fullscreen). One
 * main-thread Handler carries all timed work: the once-per-second progress refresh, auto-hiding
 * the controls, applying a gesture seek, clearing the gesture indicators and retrying a failed
 * live stream. The host passes a URL to play, forwards its lifecycle through onPause, onResume and
 * onDestroy, sets the mode with setWindowState, and receives taps and playback events through
 * OnCtlClick and the listener hooks.
 */
package net.telsario.videosdk.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.telsario.videosdk.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放器视图
 */
public class IjkPlayer extends FrameLayout implements View.OnClickListener {
    private String TAG = IjkPlayer.class.getSimpleName();

    /**
     * Message codes for the handler below: progress refresh, control auto-hide, applying a gesture
     * seek, clearing the gesture indicators and retrying playback.
     */
    private static final int MESSAGE_SHOW_PROGRESS = 1;
    private static final int MESSAGE_FADE_OUT = 2;
    private static final int MESSAGE_SEEK_NEW_POSITION = 3;
    private static final int MESSAGE_HIDE_CENTER_BOX = 4;
    private static final int MESSAGE_RESTART_PLAY = 5;

    /**
     * Playback states written to status by statusChange; showStatus, doPauseResume, onPause and
     * onResume branch on them.
     */
    private int STATUS_ERROR = -1;
    private int STATUS_IDLE = 0;
    private int STATUS_LOADING = 1;
    private int STATUS_PLAYING = 2;
    private int STATUS_PAUSE = 3;
    private int STATUS_COMPLETED = 4;
    private int STATUS_PREPARED = 5;
    private int status = STATUS_IDLE;

    /**
     * isLive hides the bottom seek controls, download and share, blocks gesture seeks and enables
     * timed retry on error; isLocal hides download and share; the support flags gate gestures,
     * download and share.
     */
    private boolean isLive = false;
    private boolean isLocal = false;
    private boolean supportGesture = true;
    private boolean supportDownload = true;
    private boolean supportShare = true;
    /**
     * Milliseconds the controls stay visible after show before MESSAGE_FADE_OUT hides them.
     */
    private int defaultTimeout = 3000;

    private IjkVideoView mVideoView;

    private ImageView mVideoPlayPause, mVideoFullscreen;
    private FrameLayout mVideoCenterBox, mVideoPrepareLoading;
    private LinearLayout mVideoPlayPauseBox;
    private ProgressBar mVideoVolumeProgress, mVideoBrightnessProgress, mVideoLoading;

    private ImageView videoVolumeIcon, mVideoBrightnessIcon, mVideoFastForwardIcon, mVideoStatusIcon, mVideoCtlPlayPause;
    private TextView mVideoFastForwardText, mVideoStatusText;
    private LinearLayout mVideoVolumeBox, mVideoBrightnessBox, mVideoFastForwardBox, mVideoStatus;
    private RelativeLayout mVideoBottomBox, mVideoTopBox, mVideoBox;
    private SeekBar mVideoSeekBar;
    private TextView mVideoCurrentTime, mVideoEndTime, mVideoTitle, mNoWifiPrompt;
    private ImageButton mVideoFinish, mVideoDownload, mVideoShare;

    /**
     * Values for currentWindowState; show, updatePausePlay and the gesture listener lay out and
     * react differently for each.
     */
    public static final int WINDOW_NORMAL = 1001;//常规窗口
    public static final int WINDOW_SMALL = 1002;//小窗口
    public static final int WINDOW_FULLSCREEN = 1003;//全屏

    private AudioManager audioManager;
    private int mMaxVolume;
    /**
     * Screen width captured at construction; a vertical swipe starting right of its middle adjusts
     * volume, left of it brightness.
     */
    private int screenWidthPixels;
    /**
     * -1 means no slide is in progress, so the next volume or brightness slide first reads the
     * current value as its base; endGesture resets both to -1.
     */
    private float brightness = -1;//当前亮度
    private int volume = -1;//当前声音
    private String url;
    /**
     * True only when the native libraries loaded; when false, play and rePlay only store the URL.
     */
    private boolean playerSupport;
    /**
     * Whether the control bars are up; show lays them out again only when this is false, and the
     * progress loop keeps running only while it is true.
     */
    private boolean isShowing;
    private boolean isDragging;
    /**
     * Last duration read by setProgress, used to turn seek bar positions (0..1000) into
     * milliseconds.
     */
    private long duration;
    /**
     * -1 means no gesture seek is pending.
     */
    private long newPosition = -1;//滑动的目标位置
    private String title;
    private long pauseTime;
    /**
     * A value of 0 or less disables the live retry.
     */
    private long defaultRetryTime = 5000;//直播出错后重试的延迟
    /**
     * Position saved in onPause for on-demand video and restored in onResume.
     */
    private int currentPosition;

    private int currentWindowState = IjkPlayer.WINDOW_NORMAL;//默认为常规窗口


    /**
     * Each constructor hands straight to initPlayer; field initializers such as the handler and
     * the no-op listeners have already run by then, so initPlayerView can call them.
     */
    public IjkPlayer(Context context) {
        super(context);

        initPlayer(context);
    }

    public IjkPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPlayer(context);
    }

    public IjkPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPlayer(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IjkPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initPlayer(context);
    }

    /**
     * May stay null; each use checks for it.
     */
    private IjkPlayer.OnCtlClick onCtlClick;

    public void setOnCtlClick(IjkPlayer.OnCtlClick onCtlClick) {
        this.onCtlClick = onCtlClick;
    }

    public void initPlayer(Context context) {
        // Throwable is caught so a device without the native libraries still gets a view, with
        // playerSupport left false.
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            playerSupport = true;
        } catch (Throwable e) {
            Log.e(TAG, "loadLibraries error", e);
        }
        screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
        initPlayerView(context);
    }

    public void initPlayerView(Context context) {
        // Inflates the layout into this FrameLayout and looks up each child by id for later use.
        View.inflate(context, R.layout.view_ijkplayer, this);

        mVideoView = (IjkVideoView) findViewById(R.id.video_view);

        mVideoPlayPause = (ImageView) findViewById(R.id.video_play_pause);
        mVideoPlayPauseBox = (LinearLayout) findViewById(R.id.video_play_pause_box);
        mVideoVolumeProgress = (ProgressBar) findViewById(R.id.video_volume_progress);
        videoVolumeIcon = (ImageView) findViewById(R.id.video_volume_icon);
        mVideoVolumeBox = (LinearLayout) findViewById(R.id.video_volume_box);
        mVideoBrightnessProgress = (ProgressBar) findViewById(R.id.video_brightness_progress);
        mVideoBrightnessIcon = (ImageView) findViewById(R.id.video_brightness_icon);
        mVideoBrightnessBox = (LinearLayout) findViewById(R.id.video_brightness_box);
        mVideoFastForwardIcon = (ImageView) findViewById(R.id.video_fastForward_icon);
        mVideoFastForwardText = (TextView) findViewById(R.id.video_fastForward_text);
        mVideoFastForwardBox = (LinearLayout) findViewById(R.id.video_fastForward_box);
        mVideoCenterBox = (FrameLayout) findViewById(R.id.video_center_box);
        mVideoPrepareLoading = (FrameLayout) findViewById(R.id.video_prepareLoading);
        mVideoStatusText = (TextView) findViewById(R.id.video_status_text);
        mVideoStatusIcon = (ImageView) findViewById(R.id.video_status_icon);
        mVideoStatus = (LinearLayout) findViewById(R.id.video_status);
        mVideoLoading = (ProgressBar) findViewById(R.id.video_loading);
        mVideoCtlPlayPause = (ImageView) findViewById(R.id.video_ctl_play_pause);
        mVideoSeekBar = (SeekBar) findViewById(R.id.video_seekBar);
        mVideoCurrentTime = (TextView) findViewById(R.id.video_currentTime);
        mVideoEndTime = (TextView) findViewById(R.id.video_endTime);
        mVideoFullscreen = (ImageView) findViewById(R.id.video_fullscreen);
        mVideoBottomBox = (RelativeLayout) findViewById(R.id.video_bottom_box);
        mVideoFinish = (ImageButton) findViewById(R.id.video_finish);
        mVideoTitle = (TextView) findViewById(R.id.video_title);
        mVideoDownload = (ImageButton) findViewById(R.id.video_download);
        mVideoShare = (ImageButton) findViewById(R.id.video_share);
        mVideoTopBox = (RelativeLayout) findViewById(R.id.video_top_box);
        mVideoBox = (RelativeLayout) findViewById(R.id.video_box);
        mNoWifiPrompt = (TextView) findViewById(R.id.noWifi_prompt);

        // Video view callbacks go through statusChange first and are then forwarded to the host
        // hooks, which default to no-ops so they can be called without a null check.
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                statusChange(STATUS_PREPARED);
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                statusChange(STATUS_COMPLETED);
                oncomplete.run();
            }
        });

        // Returning true tells the player the error was handled here.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                statusChange(STATUS_ERROR);
                onErrorListener.onError(what, extra);
                return true;
            }
        });

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
                // Rendering start and buffering end both mean frames are flowing, so both map to
                // STATUS_PLAYING; buffering start shows the spinner via STATUS_LOADING. Returning
                // false leaves the info event unconsumed.
                switch (arg1) {
                    case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START://视频开始渲染
                        statusChange(STATUS_PLAYING);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        statusChange(STATUS_LOADING);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        statusChange(STATUS_PLAYING);
                        break;
                }
                onInfoListener.onInfo(arg1, arg2);
                return false;
            }
        });

        // The seek bar works in thousandths of the duration, so its scale does not depend on the
        // video length.
        mVideoSeekBar.setMax(1000);
        mVideoSeekBar.setOnSeekBarChangeListener(mSeekListener);
        mVideoPlayPause.setOnClickListener(this);
        mVideoCtlPlayPause.setOnClickListener(this);
        mVideoFinish.setOnClickListener(this);
        mVideoDownload.setOnClickListener(this);
        mVideoShare.setOnClickListener(this);
        mVideoFullscreen.setOnClickListener(this);

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new PlayerGestureListener());
        // Being clickable makes the box's own onTouchEvent claim ACTION_DOWN, so the later move
        // and up events still reach this listener even though the detector's onDown returns false.
        mVideoBox.setClickable(true);
        mVideoBox.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event)) return true;

                // 处理手势结束
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        endGesture();
                        break;
                }

                return false;
            }
        });
        // Starts with every overlay hidden, then shows either an unsupported-format error or the
        // loading status; statusChange runs first because showStatus picks its icon from the
        // stored status.
        hideAll();
        if (!playerSupport) {
            statusChange(STATUS_ERROR);
            showStatus("格式不支持");
        } else {
            statusChange(STATUS_PREPARED);
        }
    }

    /**
     * 手势结束
     */
    private void endGesture() {
        // Resetting to -1 makes the next slide re-read the current system volume and window
        // brightness.
        volume = -1;
        brightness = -1f;
        // A pending seek from onProgressSlide is applied at once through the handler; removing
        // first keeps only one queued.
        if (newPosition >= 0) {
            handler.removeMessages(MESSAGE_SEEK_NEW_POSITION);
            handler.sendEmptyMessage(MESSAGE_SEEK_NEW_POSITION);
        }
        // The indicators stay on screen for 500 ms after the finger lifts.
        handler.removeMessages(MESSAGE_HIDE_CENTER_BOX);
        handler.sendEmptyMessageDelayed(MESSAGE_HIDE_CENTER_BOX, 500);
    }

    /**
     * 设置播放进度
     *
     * @return
     */
    private long setProgress() {
        // While the user drags, the seek bar is left alone so the thumb is not pulled back under
        // the finger.
        if (isDragging) {
            return 0;
        }
        long position = mVideoView.getCurrentPosition();
        long duration = mVideoView.getDuration();
        if (mVideoSeekBar != null) {
            // Example: 30000 ms of 120000 ms gives 1000*30000/120000 = 250, and a 40 percent
            // buffer gives secondary progress 400. A duration of 0 or less skips the primary
            // progress, avoiding a division by zero.
            if (duration > 0) {
                long pos = 1000L * position / duration;
                mVideoSeekBar.setProgress((int) pos);
            }
            int percent = mVideoView.getBufferPercentage();
            mVideoSeekBar.setSecondaryProgress(percent * 10);
        }

        // Cached for the seek bar listener, which converts thumb positions with it.
        this.duration = duration;

        mVideoCurrentTime.setText(generateTime(position));
        mVideoEndTime.setText(" / " + generateTime(this.duration));

        return position;
    }

    public boolean isPlayerError() {
        return status == STATUS_ERROR;
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    /**
     * 开始播放
     *
     * @param url
     */
    public void play(String url) {
        // Puts the view into the loading state before setting the path and starting; the stored
        // url is what MESSAGE_RESTART_PLAY replays.
        this.url = url;
        if (playerSupport) {
            statusChange(STATUS_PREPARED);
            mVideoView.setVideoPath(url);
            start();

        }
    }

    /**
     * 重播
     *
     * @param url
     */
    public void rePlay(String url) {
        // Same sequence as play, but finishes with the video view's rePlay instead of start.
        this.url = url;
        if (playerSupport) {
            statusChange(STATUS_PREPARED);
            mVideoView.setVideoPath(url);
            reStart();

        }
    }

    /**
     * 播放时间装换
     *
     * @param milliseconds
     * @return
     */
    private String generateTime(long milliseconds) {
        // Hours appear only when nonzero: 3725000 ms is 3725 s, giving 01:02:05, while 65000 ms
        // gives 01:05. Sub-second remainders are dropped.
        int totalSeconds = (int) (milliseconds / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * 设置retry倒计时
     *
     * @param time
     */
    public void setDefaultRetryTime(long time) {
        this.defaultRetryTime = time;
    }

    /**
     * Kept as a String so the share and download callbacks can pass it along.
     */
    public void setTitle(CharSequence title) {
        this.title = title.toString();
        mVideoTitle.setText(title);
    }

    /**
     * 滑动改变进度
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Only user drags react. Example: duration 200000 ms and progress 250 give
            // 200000*250/1000 = 50000 ms, shown as 00:50. With instantSeeking the video seeks on
            // every change; otherwise the time label only previews the target.
            if (!fromuser) {
                return;
            }
            mVideoStatus.setVisibility(View.GONE);
            long newPosition = (duration * progress) * 1L / 1000;
            int pos = (int) newPosition;
            String time = generateTime(pos);
            if (instantSeeking) {
                mVideoView.seekTo(pos);
            }
            mVideoCurrentTime.setText(time);
        }

        public void onStartTrackingTouch(SeekBar bar) {
            isDragging = true;
            // show(3600000) keeps the controls up for an hour, in effect for the whole drag, and
            // stopping the progress loop keeps setProgress from moving the thumb. The music stream
            // is muted while instant seeks play out.
            show(3600000);
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            if (instantSeeking) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            // Seeks once to the released position when not seeking instantly, restores the normal
            // auto-hide timeout, unmutes, and restarts the progress loop one second later.
            if (!instantSeeking) {
                mVideoView.seekTo((int) (duration * bar.getProgress() * 1L / 1000));
            }
            show(defaultTimeout);
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            isDragging = false;
            handler.sendEmptyMessageDelayed(MESSAGE_SHOW_PROGRESS, 1000);
        }
    };

    /**
     * Chooses between seeking on every drag step and seeking once on release; only the seek
     * listener reads it.
     */
    private boolean instantSeeking;


    private void doPauseResume() {
        // After completion the play button is hidden and playback restarts from 0; otherwise it
        // toggles. Only the pause branch records a status here, and the icons are then refreshed
        // from the video view's actual playing state.
        if (status == STATUS_COMPLETED) {
            mVideoPlayPause.setVisibility(View.GONE);
            mVideoView.seekTo(0);
            start();
        } else if (mVideoView.isPlaying()) {
            statusChange(STATUS_PAUSE);
            pause();
        } else {
            start();
        }
        updatePausePlay();
    }

    /**
     * 全屏切换
     */
    public void toggleFullScreen() {
        // Does not change currentWindowState itself; it reports whether the view is fullscreen now
        // and leaves the switch to the host, since the mode only changes through setWindowState.
        if (onCtlClick != null) {
            onCtlClick.onScreenToggleClick(currentWindowState == WINDOW_FULLSCREEN);
        }
        updateFullScreenButton();
    }

    private void updateFullScreenButton() {
        // Fullscreen shows the shrink icon, any other mode the enlarge icon.
        if (currentWindowState == WINDOW_FULLSCREEN) {
            mVideoFullscreen.setImageResource(R.drawable.icon_video_small);

        } else {
            mVideoFullscreen.setImageResource(R.drawable.icon_video_large);
        }
    }

    /**
     * 获取当前窗口模式
     *
     * @return
     */
    public int getCurrentWindowState() {
        return currentWindowState;
    }

    /**
     * activity的方法
     */
    public void onPause() {
        // show(0) schedules no fade-out, so the controls stay visible while the host is paused.
        // Only a playing video is paused, and its position is saved only for on-demand video,
        // since onResume restarts live streams from 0.
        pauseTime = System.currentTimeMillis();
        show(0); // show until stop
        if (status == STATUS_PLAYING) {
            pause();
            if (!isLive) {
                currentPosition = mVideoView.getCurrentPosition();
            }
        }

    }

    public void onResume() {
        pauseTime = 0;
        // pause() does not change status, so a video that was playing at onPause still reads
        // STATUS_PLAYING here and is resumed; a paused or completed one is left alone. Live
        // streams seek to 0; on-demand video returns to the saved position when there is one.
        if (status == STATUS_PLAYING) {
            if (isLive) {
                mVideoView.seekTo(0);
            } else {
                if (currentPosition > 0) {
                    mVideoView.seekTo(currentPosition);
                }
            }
            start();
        }
    }

    public void setVideoSize(final int width, final int height) {
        // The resize is posted 200 ms later and applied to the box holding the video and its
        // overlays, then the fullscreen icon is synced to the current mode.
        if (mVideoView != null) {
            // 延时设置视频区域宽高
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = mVideoBox.getLayoutParams();
                    layoutParams.width = width;
                    layoutParams.height = height;
                    mVideoBox.setLayoutParams(layoutParams);
                    updateFullScreenButton();
                }
            }, 200);

        }
    }

    public Bitmap getCurrentFrame() {
        return mVideoView.getScreenShot();
    }

    public int getVideoWidth() {
        return mVideoView.getVideoViewWidth();
    }

    public int getVideoHeight() {
        return mVideoView.getVideoViewHeight();
    }

    public void onDestroy() {
        // Drops every pending handler message, which ends the progress loop, auto-hide and any
        // queued live retry, then stops playback.
        handler.removeCallbacksAndMessages(null);
        mVideoView.stopPlayback();
    }

    public void start() {
        mVideoView.start();
    }

    public void reStart() {
        mVideoView.rePlay();
    }

    public void pause() {
        mVideoView.pause();
    }

    /**
     * 隐藏播放器控制栏
     */
    public void hide(boolean force) {
        // force hides even when isShowing is false; setWindowState and the volume slide use it.
        // Stopping the progress loop here pairs with show restarting it, and the fullscreen button
        // goes INVISIBLE rather than GONE so it keeps its space.
        if (force || isShowing) {
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);

            showBottomControl(false);
            mVideoTopBox.setVisibility(View.GONE);
            mVideoPlayPauseBox.setVisibility(View.GONE);
            mVideoFullscreen.setVisibility(View.INVISIBLE);
            isShowing = false;
            onControlPanelVisibilityChangeListener.change(false);

        }
    }

    /**
     * 播放状态改变时处理
     *
     * @param status
     */
    private void statusChange(int status) {
        // The status is stored first because showStatus reads it to choose the spinner or the
        // error icon. PREPARED shows a loading message with seeking off; on-demand COMPLETED shows
        // the big play button; ERROR shows a failure message and, for live streams with a positive
        // delay, queues a retry; LOADING shows the buffering spinner; PLAYING clears overlays and
        // re-enables seeking for on-demand video. PAUSE and a live COMPLETED only update the
        // stored value.
        this.status = status;
        if (status == STATUS_PREPARED) {
            hideAll();
            showStatus("加载中...");
            setCtlEnable(false);
        } else if (!isLive && status == STATUS_COMPLETED) {
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            hideAll();
            mVideoPlayPause.setVisibility(VISIBLE);
            setCtlEnable(true);
        } else if (status == STATUS_ERROR) {
            handler.removeMessages(MESSAGE_SHOW_PROGRESS);
            hideAll();
            if (isLive) {
                showStatus("加载失败");
                if (defaultRetryTime > 0) {
                    handler.sendEmptyMessageDelayed(MESSAGE_RESTART_PLAY, defaultRetryTime);
                }
            } else {
                showStatus("加载失败");
            }
            setCtlEnable(false);
        } else if (status == STATUS_LOADING) {
            hideAll();
            mVideoLoading.setVisibility(VISIBLE);
            setCtlEnable(true);
        } else if (status == STATUS_PLAYING) {
            hideAll();
            if (!isLive) {
                setCtlEnable(true);
            }
        }
    }

    public void setCtlEnable(boolean enable) {
        mVideoSeekBar.setEnabled(enable);
    }

    /**
     * Hiding with force resets isShowing, so the following show lays out every control again for
     * the new mode and restarts the auto-hide timer.
     */
    public void setWindowState(int state) {
        currentWindowState = state;
        hide(true);
        show(defaultTimeout);
    }

    /**
     * Clears the controls and status overlays but not the volume, brightness and seek indicators,
     * which MESSAGE_HIDE_CENTER_BOX clears.
     */
    private void hideAll() {
        mVideoPlayPause.setVisibility(View.GONE);
        mVideoTopBox.setVisibility(View.GONE);
        mVideoLoading.setVisibility(View.GONE);
        mVideoFullscreen.setVisibility(View.INVISIBLE);
        mVideoStatus.setVisibility(View.GONE);
        showBottomControl(false);
        onControlPanelVisibilityChangeListener.change(false);
    }

    /**
     * The icon choice follows the stored status, so callers set it through statusChange
     * beforehand.
     */
    private void showStatus(String text) {
        mVideoStatus.setVisibility(View.VISIBLE);
        mVideoStatusText.setText(text);
        if (status == STATUS_PREPARED) {
            mVideoStatusIcon.setVisibility(View.GONE);
            mVideoPrepareLoading.setVisibility(View.VISIBLE);
        } else if (status == STATUS_ERROR) {
            mVideoPrepareLoading.setVisibility(View.GONE);
            mVideoStatusIcon.setVisibility(View.VISIBLE);
        } else {
            mVideoPrepareLoading.setVisibility(View.GONE);
            mVideoStatusIcon.setVisibility(View.GONE);
        }
    }

    /**
     * No-op defaults let the callbacks run without null checks; the onComplete, onError, onInfo
     * and visibility setters below replace them.
     */
    private Runnable oncomplete = new Runnable() {
        @Override
        public void run() {
        }
    };

    public interface OnErrorListener {
        void onError(int errorCode, int extra);
    }

    public interface OnInfoListener {
        void onInfo(int errorCode, int extra);
    }


    private OnErrorListener onErrorListener = new OnErrorListener() {
        @Override
        public void onError(int errorCode, int extra) {
        }
    };

    private OnInfoListener onInfoListener = new OnInfoListener() {
        @Override
        public void onInfo(int errorCode, int extra) {

        }
    };

    public interface OnControlPanelVisibilityChangeListener {
        void change(boolean visible);
    }

    private OnControlPanelVisibilityChangeListener onControlPanelVisibilityChangeListener = new OnControlPanelVisibilityChangeListener() {
        @Override
        public void change(boolean visible) {

        }
    };

    /**
     * Icons follow the video view's real playing state. In the small window the centre button is
     * the only play control, so it is hidden while playing and shown while paused.
     */
    private void updatePausePlay() {
        if (mVideoView.isPlaying()) {
            mVideoPlayPause.setImageResource(R.drawable.icon_video_window_pause);
            mVideoCtlPlayPause.setImageResource(R.drawable.icon_video_pause);
            if (currentWindowState == WINDOW_SMALL) {
                mVideoPlayPauseBox.setVisibility(GONE);
                mVideoPlayPause.setVisibility(GONE);

            }
        } else {
            mVideoPlayPause.setImageResource(R.drawable.icon_video_window_play);
            mVideoCtlPlayPause.setImageResource(R.drawable.icon_video_play);
            if (currentWindowState == WINDOW_SMALL) {
                mVideoPlayPauseBox.setVisibility(VISIBLE);
                mVideoPlayPause.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * 显示控制栏
     *
     * @param timeout
     */
    public void show(int timeout) {
        // The bars are laid out only when hidden, and live streams never get the bottom seek
        // controls. Each call refreshes the icons, triggers an immediate progress update that then
        // repeats each second, and replaces any pending fade-out; a timeout of 0 leaves the
        // controls up.
        if (!isShowing) {
            mVideoTopBox.setVisibility(VISIBLE);
            if (!isLive) {
                showBottomControl(true);
            }
            mVideoFullscreen.setVisibility(VISIBLE);
            isShowing = true;
            onControlPanelVisibilityChangeListener.change(true);
        }
        updatePausePlay();
        handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        handler.removeMessages(MESSAGE_FADE_OUT);
        if (timeout != 0) {
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_FADE_OUT), timeout);
        }

        //小窗口下只显示点击暂停继续按钮
        if (currentWindowState == WINDOW_SMALL) {
            // The fade-out is cancelled again in the small window, so controls there do not
            // auto-hide; only finish, fullscreen and, when paused, the centre play button stay
            // visible.
            handler.removeMessages(MESSAGE_FADE_OUT);
            mVideoTopBox.setVisibility(VISIBLE);

            mVideoShare.setVisibility(GONE);
            mVideoDownload.setVisibility(GONE);
            mVideoFinish.setVisibility(VISIBLE);
            if (!mVideoView.isPlaying()) {
                mVideoPlayPauseBox.setVisibility(VISIBLE);
                mVideoPlayPause.setVisibility(VISIBLE);
            }

            mVideoFullscreen.setVisibility(VISIBLE);
            mVideoCurrentTime.setVisibility(GONE);
            mVideoSeekBar.setVisibility(GONE);
            mVideoCtlPlayPause.setVisibility(GONE);
            mVideoEndTime.setVisibility(GONE);
            mVideoTitle.setVisibility(GONE);
            mVideoFastForwardBox.setVisibility(GONE);
        } else if (currentWindowState == WINDOW_NORMAL) {
            // Share needs a non-local source and download also needs on-demand content, each with
            // its support flag; this block only turns buttons on, while the setters and live or
            // isLocal turn them off.
            if (!isLocal && supportShare) {
                mVideoShare.setVisibility(VISIBLE);
            }
            if (!isLocal && !isLive && supportDownload) {
                mVideoDownload.setVisibility(VISIBLE);
            }
            mVideoPlayPauseBox.setVisibility(VISIBLE);
            mVideoPlayPause.setVisibility(VISIBLE);
            mVideoCtlPlayPause.setVisibility(GONE);
            mVideoTitle.setVisibility(GONE);
        } else if (currentWindowState == WINDOW_FULLSCREEN) {
            if (!isLocal && supportShare) {
                mVideoShare.setVisibility(VISIBLE);
            }
            if (!isLocal && !isLive && supportDownload) {
                mVideoDownload.setVisibility(VISIBLE);
            }
            mVideoPlayPauseBox.setVisibility(GONE);
            mVideoPlayPause.setVisibility(GONE);
            mVideoCtlPlayPause.setVisibility(VISIBLE);
            mVideoTitle.setVisibility(VISIBLE);
        }
    }

    /**
     * Toggles the play button, both time labels and the seek bar together.
     */
    private void showBottomControl(boolean show) {
        mVideoCtlPlayPause.setVisibility(show ? VISIBLE : GONE);
        mVideoCurrentTime.setVisibility(show ? VISIBLE : GONE);
        mVideoEndTime.setVisibility(show ? VISIBLE : GONE);
        mVideoSeekBar.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * 点击事件处理
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both play/pause buttons toggle playback and then restart the auto-hide timer.
        if (id == R.id.video_fullscreen) {
            toggleFullScreen();
        } else if (id == R.id.video_play_pause) {
            doPauseResume();
            show(defaultTimeout);
        } else if (id == R.id.video_ctl_play_pause) {
            doPauseResume();
            show(defaultTimeout);
        } else if (id == R.id.video_finish) {
            // Playback is stopped and handler messages dropped before the host hears of the finish
            // tap.
            onDestroy();
            if (onCtlClick != null) {
                onCtlClick.onFinishClick();
            }
        } else if (id == R.id.video_share) {
            // Share and download need a non-empty URL and pass the title plus a screenshot of the
            // current frame.
            if (onCtlClick != null && !TextUtils.isEmpty(url)) {
                onCtlClick.onShareClick(url, title, getCurrentFrame());
            }
        } else if (id == R.id.video_download) {
            if (onCtlClick != null && !TextUtils.isEmpty(url)) {
                onCtlClick.onDownloadClick(url, title, getCurrentFrame());
            }
        }
    }

    /**
     * 音量改变
     *
     * @param percent
     */
    private void onVolumeSlide(float percent) {
        // The base volume is read once per slide and the percent is applied as a fraction of the
        // maximum on top of it. Example: max 15, base 5, slide 0.2 gives 3+5 = 8, shown as 53
        // percent. The result is clamped to 0..max, and hide(true) clears the bars so the volume
        // box stands alone.
        if (volume == -1) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0)
                volume = 0;
        }

        hide(true);

        int index = (int) (percent * mMaxVolume) + volume;
        if (index > mMaxVolume) {
            index = mMaxVolume;
        } else if (index < 0) {
            index = 0;
        }

        // 变更声音
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        // 变更进度条
        int i = (int) (index * 1.0 / mMaxVolume * 100);
        String s = i + "%";

        mVideoBrightnessBox.setVisibility(View.GONE);
        mVideoVolumeBox.setVisibility(VISIBLE);

        mVideoVolumeProgress.setProgress(i);
        mVideoVolumeProgress.setVisibility(VISIBLE);
    }

    /**
     * 滑动改变播放进度
     *
     * @param percent
     */
    private void onProgressSlide(float percent) {
        // A full-width swipe moves at most 100 seconds or the remaining time, whichever is less.
        // Example: at 10000 ms of 60000 ms, a half-width swipe left gives deltaMax 50000 and delta
        // -25000; the target -15000 clamps to 0, delta becomes -10000 and a 10 second rewind is
        // shown. The seek waits in newPosition until endGesture.
        long position = mVideoView.getCurrentPosition();
        long duration = mVideoView.getDuration();
        long deltaMax = Math.min(100 * 1000, duration - position);
        long delta = (long) (deltaMax * percent);

        newPosition = delta + position;
        if (newPosition > duration) {
            newPosition = duration;
        } else if (newPosition <= 0) {
            newPosition = 0;
            // delta is recomputed so the label shows the distance actually travelled.
            delta = -position;
        }
        int showDelta = (int) delta / 1000;
        // Moves under one second leave the indicator unchanged.
        if (showDelta != 0) {
            mVideoFastForwardBox.setVisibility(VISIBLE);
            String text = showDelta > 0 ? ("快进" + showDelta) : ("快退" + -showDelta);
            if (showDelta > 0) {
                mVideoFastForwardIcon.setImageResource(R.drawable.icon_video_forward);
            } else {
                mVideoFastForwardIcon.setImageResource(R.drawable.icon_video_back);
            }
            mVideoFastForwardText.setText(text + "秒");
        }
    }

    /**
     * 滑动改变亮度
     *
     * @param percent
     */
    private void onBrightnessSlide(float percent) {
        // The base is the window's brightness override, read once per slide; zero or negative,
        // which includes the unset value, becomes 0.5. The percent is added directly and clamped
        // to 0.01..1.0, so 0.5 plus 0.3 gives 0.8, shown as 80. The casts require the context to
        // be an Activity.
        if (brightness < 0) {
            brightness = ((Activity) getContext()).getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f) {
                brightness = 0.50f;
            } else if (brightness < 0.01f) {
                brightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        mVideoBrightnessBox.setVisibility(VISIBLE);
        WindowManager.LayoutParams lpa = ((Activity) getContext()).getWindow().getAttributes();
        lpa.screenBrightness = brightness + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        mVideoBrightnessProgress.setProgress((int) (lpa.screenBrightness * 100));
        ((Activity) getContext()).getWindow().setAttributes(lpa);

    }

    /**
     * Bound to the main looper, so all timed UI work runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_PROGRESS:
                    // The refresh reschedules itself each second only while the controls show and
                    // no drag is active, which lets show and hide start and stop the loop.
                    setProgress();
                    if (!isDragging && isShowing) {
                        msg = obtainMessage(MESSAGE_SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000);
                        updatePausePlay();
                    }
                    break;
                case MESSAGE_FADE_OUT:
                    hide(false);
                    break;
                case MESSAGE_SEEK_NEW_POSITION:
                    // Live streams never apply gesture seeks; the target is cleared after use so a
                    // later endGesture does not seek again.
                    if (!isLive && newPosition >= 0) {
                        mVideoView.seekTo((int) newPosition);
                        newPosition = -1;
                    }
                    break;
                case MESSAGE_HIDE_CENTER_BOX:
                    mVideoVolumeBox.setVisibility(View.GONE);
                    mVideoBrightnessBox.setVisibility(View.GONE);
                    mVideoFastForwardBox.setVisibility(View.GONE);
                    break;
                case MESSAGE_RESTART_PLAY:
                    // Retry for a failed live stream, replaying the last URL.
                    play(url);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 手势监听
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Per-gesture choices fixed on the first scroll after onDown: direction (seek or vertical)
         * and side (volume or brightness).
         */
        private boolean firstTouch;
        private boolean volumeControl;
        private boolean toSeek;


        @Override
        public boolean onDown(MotionEvent e) {
            firstTouch = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent firstXY, MotionEvent lastXY, float distanceX, float distanceY) {
            if (!supportGesture) return super.onScroll(firstXY, lastXY, distanceX, distanceY);
            // Distances are measured from the gesture's start, not the previous event: mOldY is
            // positive for an upward swipe and -mOldDelta positive for a rightward one, each
            // divided by the view size. Example: a 540 px swipe right on a 1080 px wide view seeks
            // by 0.5 of the range.
            float mOldX = firstXY.getX();
            float mOldY = firstXY.getY() - lastXY.getY();
            float mOldDelta = mOldX - lastXY.getX();

            if (firstTouch) {
                // Equal horizontal and vertical movement counts as a seek.
                toSeek = Math.abs(distanceX) >= Math.abs(distanceY);
                volumeControl = mOldX > screenWidthPixels * 0.5f;
                firstTouch = false;
            }

            if (toSeek) {
                // Seeking works only for on-demand video outside the small window; volume and
                // brightness respond only in fullscreen.
                if (!isLive && currentWindowState != WINDOW_SMALL) {
                    onProgressSlide(-mOldDelta / mVideoView.getWidth());
                }
            } else if (currentWindowState == WINDOW_FULLSCREEN) {
                float percent = mOldY / mVideoView.getHeight();
                if (volumeControl) {
                    onVolumeSlide(percent);
                } else {
                    onBrightnessSlide(percent);
                }
            }
            return super.onScroll(firstXY, lastXY, distanceX, distanceY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps are consumed with no action.
            return true;
        }


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap hides visible controls, except in the small window where it toggles
            // play/pause; a tap on hidden controls shows them.
            if (isShowing) {
                if (currentWindowState != WINDOW_SMALL) {
                    hide(false);
                } else {
                    doPauseResume();
                }
            } else {
                show(defaultTimeout);
            }
            return true;
        }
    }

    /**
     * Fluent setters replacing the default hooks; the hook is called without a null check, so it
     * must be non-null.
     */
    public IjkPlayer onError(OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
        return this;
    }

    public IjkPlayer onComplete(Runnable runnable) {
        this.oncomplete = runnable;
        return this;
    }

    public IjkPlayer onInfo(OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
        return this;
    }

    /**
     * Same effect as onControlPanelVisibilityChange below.
     */
    public IjkPlayer onControlPanelVisibilityChang(OnControlPanelVisibilityChangeListener onControlPanelVisibilityChange) {
        this.onControlPanelVisibilityChangeListener = onControlPanelVisibilityChange;
        return this;
    }

    public void live(boolean boo) {
        isLive = boo;

        // Download and share are hidden when live but not restored when switched back; the seek
        // bar is disabled for live and enabled otherwise.
        if (boo) {
            mVideoDownload.setVisibility(GONE);
            mVideoShare.setVisibility(GONE);
        }
        setCtlEnable(!boo);
    }

    public void isLocal(boolean boo) {
        isLocal = boo;
        if (boo) {
            mVideoDownload.setVisibility(GONE);
            mVideoShare.setVisibility(GONE);
        }
    }

    public IjkPlayer toggleAspectRatio() {
        if (mVideoView != null) {
            mVideoView.toggleAspectRatio();
        }
        return this;
    }

    public void setSupportGesture(boolean supportGesture) {
        this.supportGesture = supportGesture;
    }

    /**
     * Sets visibility directly; show later forces it visible in the small window.
     */
    public void setFinishBtnVisiable(boolean visiable) {
        mVideoFinish.setVisibility(visiable ? VISIBLE : GONE);
    }

    public void setSupportDownload(boolean supportDownload) {
        this.supportDownload = supportDownload;
        // Turning support on only lets a later show reveal the button.
        if (!supportDownload) {
            mVideoDownload.setVisibility(GONE);
        }
    }

    public void setSupportShare(boolean supportShare) {
        this.supportShare = supportShare;
        if (!supportShare) {
            mVideoShare.setVisibility(GONE);
        }
    }

    public IjkPlayer onControlPanelVisibilityChange(OnControlPanelVisibilityChangeListener onControlPanelVisibilityChange) {
        this.onControlPanelVisibilityChangeListener = onControlPanelVisibilityChange;
        return this;
    }

    /**
     * Host callbacks for the finish, download, share and fullscreen buttons; onScreenToggleClick
     * receives whether the view is fullscreen before the switch.
     */
    public interface OnCtlClick {
        void onFinishClick();

        void onDownloadClick(String url, String title, Bitmap bitmap);

        void onShareClick(String url, String title, Bitmap bitmap);

        void onScreenToggleClick(boolean isFullscreen);
    }

    public int dip2pixel(Context context, float n) {
        // Example: 16 dp at density 3.0 gives 48 px, truncated to int.
        int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n, context.getResources().getDisplayMetrics());
        return value;
    }

    public float pixel2dip(Context context, float n) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi 480 gives a factor of 3, so 48 px becomes 16 dp.
        float dp = n / (metrics.densityDpi / 160f);
        return dp;
    }

}
