/*
 * Plays one video into a TextureView, using an ExoPlayer built at construction and released when
 * the texture surface is destroyed. setVideoURI reads http and https URIs as HLS through a disk
 * cache, and plays anything else as a progressive source. Once the surface exists, it is attached
 * to the player, and activity resume and pause hooks unmute and mute it. Player state changes
 * drive two things: a status listener that shows and hides overlays, and a Handler loop that
 * reports watched-percent milestones to the StoryCallback. All instances share the static cache
 * and the livePlayers count, so the cache outlives any single view.
 */
package so.plotline.insights.FlowViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

import so.plotline.insights.FlowViews.Stories.StoryCallback;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * TextureView that plays HLS streams and local video files with ExoPlayer.
 */
@SuppressLint("UnsafeOptInUsageError")
public class HlsVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Set to null once released in onSurfaceTextureDestroyed; the playback methods here check for
     * null before using it.
     */
    public ExoPlayer player;
    public Player.Listener playerListener;
    public Uri videoUri;
    /**
     * Stays -1 until setHeightVideo or setWidthVideo is called; onMeasure skips aspect scaling
     * while the width is not positive.
     */
    public int videoHeight = -1;
    public int videoWidth = -1;
    /**
     * Read from DimensionUtils at construction; onMeasure overwrites screenHeight with the
     * video-scaled height when fitToWidth is set.
     */
    public int screenHeight, screenWidth;
    public Boolean fillParent = false;
    public Boolean fitToWidth;
    public WeakReference<Runnable> resumeCallback, pauseCallback;
    /** The view holds its callbacks itself, so the weak references above stay filled. */
    public final Runnable resumeAction = this::unmute, pauseAction = this::mute;
    public Surface surface;
    /**
     * Milestones are multiples of percentStep up to 100. This class never removes entries from
     * reportedPercents, so each milestone fires at most once per view, even when playback loops.
     */
    public final int percentStep = 10;
    public HashSet<Integer> reportedPercents = new HashSet<>();
    public Handler progressHandler;
    public Runnable progressTask;
    public StoryCallback progressListener;
    /**
     * In milliseconds, copied from the player on each STATE_READY and used as the divisor in the
     * progress loop.
     */
    public long duration;

    public VideoStatusListener statusListener;

    // Dynamic update interval (1/20th of duration)
    public int updateIntervalMs;
    public int mark = 0;
    /**
     * Static, so all instances share a single cache. It is created lazily by obtainCache and
     * released when the last view with a player lets its player go.
     */
    public static SimpleCache sharedCache;
    /**
     * Incremented for each ExoPlayer built and decremented for each one released; the shared cache
     * is released when the count returns to zero.
     */
    public static int livePlayers = 0;
    public static LeastRecentlyUsedCacheEvictor cacheEvictor;
    public static DatabaseProvider databaseProvider;

    /**
     * Builds the cache on first use in the exoplayer folder under the app cache directory,
     * evicting least recently used entries past 100 MB. If construction throws, the exception is
     * printed and null is returned, so the next call tries again.
     */
    public static SimpleCache obtainCache(Context context) {
        if (sharedCache == null) {
            try {
                File cacheDir = new File(context.getCacheDir(), "exoplayer");
                cacheEvictor = new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024L); // 100MB
                databaseProvider = new StandaloneDatabaseProvider(context);

                sharedCache = new SimpleCache(cacheDir, cacheEvictor, databaseProvider);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sharedCache;
    }


    public HlsVideoView(Context context, AttributeSet attrs, Boolean fitToWidth, Boolean fillParent, StoryCallback progressListener) {
        super(context, attrs);

        this.fitToWidth = fitToWidth;
        screenHeight = DimensionUtils.getScreenHeight();
        screenWidth = DimensionUtils.getScreenWidth();

        setPadding(0, 0, 0, 0);
        setSurfaceTextureListener(this);
        this.fillParent = fillParent;
        this.progressListener = progressListener;

        initPlayer();
    }


    /**
     * Registers an internal listener that starts the progress loop whenever playback starts and
     * stops it whenever playback stops. The same listener maps buffering and ready states to the
     * status listener's showOverlay and hideOverlay.
     */
    public final void initPlayer() {
        player = new ExoPlayer.Builder(getContext()).build();
        livePlayers++;
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    startProgressTracking();
                } else {
                    stopProgressTracking();
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_BUFFERING:
                        DebugHelper.log("[HLS] ExoPlayer Buffering");
                        if (statusListener != null)
                            statusListener.showOverlay();
                        break;

                    case Player.STATE_READY:
                        DebugHelper.log("[HLS] ExoPlayer Ready");
                        // play() is skipped while no surface texture exists.
                        if (!isPlaying())
                            play();

                        // The tick interval is 1/20 of the duration, for example 60,000 ms gives
                        // 3,000 ms.
                        duration = player.getDuration();
                        updateIntervalMs = (int) (duration / 20);
                        startProgressTracking();
                        if (statusListener != null)
                            statusListener.hideOverlay();

                        break;
                }
            }
        });
    }

    /**
     * Sets the URI of the video to play. Remote URIs are streamed as HLS, others are played from local storage.
     */
    @SuppressLint("UnsafeOptInUsageError")
    public void setVideoURI(Uri uri) {
        // The URI is stored even after the player has been released; in that case no source is
        // built.
        this.videoUri = uri;
        if (player != null) {
            MediaItem mediaItem = MediaItem.fromUri(uri);
            MediaSource mediaSource;
            // The scheme match is case-sensitive, so only lowercase http and https take the HLS
            // path. A null scheme, file, content or any other scheme goes to the progressive path.
            if (uri.getScheme() != null && (uri.getScheme().equals("http") ||
                    uri.getScheme().equals("https"))) {
                // Remote stream → HLS streaming
                DefaultHttpDataSource.Factory httpDataSourceFactory =
                        new DefaultHttpDataSource.Factory().setUserAgent("exoplayer-app");
                // FLAG_IGNORE_CACHE_ON_ERROR makes the data source bypass the cache after a cache
                // error instead of failing the read.
                CacheDataSource.Factory cacheDataSourceFactory =
                        new CacheDataSource.Factory()
                                .setCache(obtainCache(getContext()))
                                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

                mediaSource = new HlsMediaSource.Factory(cacheDataSourceFactory).experimentalParseSubtitlesDuringExtraction(true).createMediaSource(mediaItem);
            } else {
                // Local file
                DefaultDataSourceFactory localDataSourceFactory =
                        new DefaultDataSourceFactory(getContext(), "exoplayer-app");

                mediaSource = new ProgressiveMediaSource.Factory(localDataSourceFactory).createMediaSource(mediaItem);
            }
            // prepare starts loading at once; playback itself begins from the STATE_READY handler
            // or from play().
            player.setMediaSource(mediaSource);
            player.prepare();
        }
    }


    public void play() {
        // Requires a surface texture, so calls made before onSurfaceTextureAvailable do nothing.
        if (player != null && !player.isPlaying() && getSurfaceTexture() != null) {
            player.play();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }


    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void mute() {
        setVolume(0);
    }

    public void unmute() {
        setVolume(100);
    }

    /**
     * Maps 0 to 100 percent onto ExoPlayer's 0.0 to 1.0 volume, so mute sets 0f and unmute sets
     * 1f.
     */
    private void setVolume(int percent) {
        if (player != null) {
            float volume = percent / 100f;
            player.setVolume(volume);
        }
    }

    public ExoPlayer getExoPlayer() {
        return player;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With fitToWidth, screenHeight becomes the video height scaled to the screen width. For
        // example, a 1080 px wide screen and a 1920x1080 video give 1080*1080/1920 = 607 after
        // integer division.
        if (fitToWidth) {
            if (videoWidth > 0)
                screenHeight = screenWidth * videoHeight / videoWidth;
        }
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Only a parent exactly as wide as the screen gets the screen-based size; any other width
        // falls through to scaling by the parent's width.
        if (fitToWidth && parentWidth == screenWidth)
            setMeasuredDimension(screenWidth, screenHeight);
        else {
            if (videoWidth > 0 && videoHeight > 0 && parentWidth > 0) {

                // Keeps the video aspect at the parent width. For example, a parent 540 px wide
                // and a 1080x1920 video give 1920*540/1080 = 960.
                int adjustedHeight = videoHeight * parentWidth / videoWidth;

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY)
                );
            } else {
                // Without both video dimensions and a parent width, the default TextureView
                // measurement applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface wrapping the texture is kept in a field so it can be released in
        // onSurfaceTextureDestroyed.
        this.surface = new Surface(surface);
        if (player != null)
            player.setVideoSurface(this.surface);
        // The activity callbacks hold these as weak references, so the registry alone does not
        // keep this view reachable; the view's own fields keep the runnables alive.
        resumeCallback = new WeakReference<>(resumeAction);
        (Plotline.getInstance().getActivityCallback()).addResumeCallback(resumeCallback);

        pauseCallback = new WeakReference<>(pauseAction);
        (Plotline.getInstance().getActivityCallback()).addPauseCallback(pauseCallback);

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // No-op
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // This class does not build a new player afterwards, so the view cannot play again once
        // its surface goes away.
        if (player != null) {
            player.release();
            player = null;
            livePlayers--;
        }
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        try {
            // Other views may still stream through the shared cache, so only the last one
            // releases it. Clearing sharedCache makes the next obtainCache call build a new cache.
            if (sharedCache != null && livePlayers == 0) {
                sharedCache.release();
                sharedCache = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both references are set together in onSurfaceTextureAvailable, so this check skips views
        // whose surface never became available.
        if (resumeCallback != null && pauseCallback != null) {
            (Plotline.getInstance().getActivityCallback()).removeResumeCallback(resumeCallback);
            (Plotline.getInstance().getActivityCallback()).removePauseCallback(pauseCallback);
        }

        // The loop would also end on its next tick, because the player is now null.
        stopProgressTracking();

        // Returning true tells TextureView that the SurfaceTexture may be released now.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // No-op
    }


    /**
     * requestLayout makes onMeasure apply the new aspect.
     */
    public void setHeightVideo(int videoHeight) {
        this.videoHeight = videoHeight;
        requestLayout();
    }

    public void setWidthVideo(int videoWidth) {
        this.videoWidth = videoWidth;
        requestLayout();
    }

    /**
     * Swaps the one external listener set through here, so the previous one is detached; the
     * internal listener from initPlayer is untouched. With no player, the listener is only stored.
     */
    public void setOnPlayerListener(Player.Listener listener) {
        if (playerListener != null && player != null)
            player.removeListener(playerListener);
        playerListener = listener;
        if (player != null)
            player.addListener(listener);
    }

    /**
     * Each call builds a new Handler on the calling thread's Looper and a new self-rescheduling
     * task, replacing the previous fields; the first tick runs as soon as it is posted.
     */
    public final void startProgressTracking() {
        // Tracking starts only when whole seconds exceed the minimum, so 45,900 ms counts as 45;
        // an unknown duration is negative and never passes.
        if (duration / 1000 <= Plotline.getInstance().getMinVideoAnalyticsDuration()) {
            return;
        }
        progressHandler = new Handler();
        progressTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null && player.isPlaying()) {
                        long currentPosition = player.getCurrentPosition();
                        // Percent of the current position; for example, 33,000 ms of 60,000 ms
                        // gives 55.
                        int percent = (int) ((currentPosition * 100) / duration);

                        int threshold = percentStep;
                        // Each threshold claims the band just below it, so 55 falls in (50, 60]
                        // and reports 60, while 0 matches no band. At most one threshold matches
                        // per tick.
                        while (threshold <= 100) {
                            if (percent <= threshold && percent > threshold - percentStep && !reportedPercents.contains(threshold)) {
                                reportPercent(threshold);
                                reportedPercents.add(threshold);
                            }
                            threshold += percentStep;
                        }

                        // The task reschedules itself only while playing; once paused or released,
                        // the loop ends until it is started again.
                        progressHandler.postDelayed(this, updateIntervalMs);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        progressHandler.post(progressTask);
    }

    public final void stopProgressTracking() {
        if (progressHandler != null && progressTask != null)
            progressHandler.removeCallbacks(progressTask);
    }

    /**
     * Drops values outside 1 to 100 and passes the rest to the StoryCallback as a decimal string.
     */
    public final void reportPercent(int percent) {
        if (percent > 0 && percent <= 100 && progressListener != null)
            progressListener.onVideoWatched(String.valueOf(percent));
    }

    public void setVideoStatusListener(VideoStatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * The player listener in initPlayer calls showOverlay while buffering and hideOverlay once
     * ready.
     */
    public interface VideoStatusListener {
        void showOverlay();

        void hideOverlay();
    }
}
