/*
 * Assembles one video element of a flow: an HlsVideoView filling the frame and an optional looping
 * Lottie animation shown while the player buffers. On top of these it adds either a
 * caller-supplied overlay view or tap-driven play and pause icons, plus mute and unmute icons for
 * some campaign types. The first rendered frame finishes setup once: it reveals the overlay and
 * applies looping and the starting mute state. For PIPVIDEO campaigns, setState shows or hides the
 * overlay and moves the mute icons by topOffset.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import androidx.media3.common.Player;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import so.plotline.insights.DataRegistry.ActionHandler;
import so.plotline.insights.FlowViews.Stories.StoryCallback;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ImagePreloader;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.MediaUrls;

public class VideoOverlayView extends FrameLayout {
    public Context context;
    public HlsVideoView player;
    public FlowElement storyData;
    public View overlayView;
    public Campaign flowModel;
    public ImageView playIcon, pauseIcon, muteIcon, unmuteIcon;
    public Boolean active = false;
    /**
     * In pixels; starts as half the vertical space left over when the video is fitted to the
     * screen width, and setState may raise it to the overlay's height.
     */
    public int topOffset = 0;
    public LottieAnimationView animationView;
    public StoryCallback storyListener;

    public ActionHandler analytics;

    public VideoOverlayView(Context context, FlowElement storyData,
                            View overlayView, Campaign flowModel, StoryCallback listener, ActionHandler analytics) {
        super(context);
        this.context = context;
        this.storyData = storyData;
        this.overlayView = overlayView;
        this.flowModel = flowModel;
        this.storyListener = listener;
        this.analytics = analytics;
        buildViews();
    }

    /**
     * Children are added in stacking order: the player at the bottom, the animation above it, then
     * the overlay or icons.
     */
    public void buildViews() {
        LayoutParams fillParentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fillParentParams.gravity = Gravity.CENTER;
        int playIconSize = (int) DimensionUtils.toPx(40);
        if (storyData.mediaUrls.videoHeight != 0) {
            // For example, a 2340 px high, 1080 px wide screen and a 1920-high, 1080-wide video
            // give 1920*1080/1080 = 1920, then (2340-1920)/2 = 210.
            topOffset = (DimensionUtils.getScreenHeight() - ((storyData.mediaUrls.videoHeight * DimensionUtils.getScreenWidth()) / storyData.mediaUrls.videoWidth))/2;
        }
        // Each icon is null-checked here and where it is added, so a missing icon simply leaves
        // its control out.
        playIcon = DimensionUtils.buildIcon(context, storyData.mediaUrls.playUrl, playIconSize, Gravity.CENTER, 0, 0, 0, 0);
        if(playIcon!= null){
            playIcon.setOnClickListener(this::onPlayClicked);
        }
        pauseIcon = DimensionUtils.buildIcon(context, storyData.mediaUrls.pauseUrl, playIconSize, Gravity.CENTER, 0, 0, 0, 0);
        if(pauseIcon!= null){
            pauseIcon.setVisibility(GONE);
            pauseIcon.setOnClickListener(this::onPauseClicked);
        }
        int iconSize = (int) DimensionUtils.toPx(playIconSize);
        // Only these campaign types size the mute icons from baseIconSize and ever add them to the
        // view.
        List<String> mutingFormats = Arrays.asList("BOTTOMSHEET", "MODAL", "PIPVIDEO", "FULLPAGECONTENT");

        if (mutingFormats.contains(flowModel.type)) {
            iconSize = (int) DimensionUtils.toPx(storyData.mediaUrls.baseIconSize);
        }
        muteIcon = DimensionUtils.buildIcon(context, storyData.mediaUrls.muteUrl, iconSize, Gravity.BOTTOM | Gravity.RIGHT, 0,
                (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), 0);
        if(muteIcon!= null){
            muteIcon.setVisibility(INVISIBLE);
            muteIcon.setOnClickListener(this::onMuteClicked);
        }
        unmuteIcon = DimensionUtils.buildIcon(context, storyData.mediaUrls.unmuteUrl, iconSize, Gravity.BOTTOM | Gravity.RIGHT, 0,
                (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), 0);
        if(unmuteIcon!= null){
            unmuteIcon.setVisibility(INVISIBLE);
            unmuteIcon.setOnClickListener(this::onUnmuteClicked);
        }

        // fitToWidth is true when the element has no explicit size (both dimensions -1);
        // fillParent is true for PIPVIDEO campaigns.
        player = new HlsVideoView(context, null, storyData.width == -1 && storyData.height == -1,
                flowModel.type.equals("PIPVIDEO"), storyListener);
        // Set before layout so that onMeasure can scale to the video aspect.
        player.setHeightVideo(storyData.mediaUrls.videoHeight);
        player.setWidthVideo(storyData.mediaUrls.videoWidth);

        player.setLayoutParams(fillParentParams);


        // Remote URLs are streamed; anything else is resolved to a local file path by
        // DimensionUtils.cachePath.
        String url = MediaUrls.getVideoUrl(storyData);
        if (MediaUrls.isRemoteUrl(url)) {
            player.setVideoURI(Uri.parse(url));
        } else {
            String filePath = DimensionUtils.cachePath(context, url);
            if (url != null)
                player.setVideoURI(Uri.fromFile(new File(filePath)));
        }
        player.setClipToOutline(true);

        if (storyData.mediaUrls.autoPlay) {
            // HlsVideoView.play() does nothing until the texture surface exists, and the player
            // also calls play itself when it reaches the ready state.
            player.play();
            if(playIcon!= null)
                playIcon.setVisibility(GONE);
        } else {
            if(playIcon!= null)
                playIcon.setVisibility(VISIBLE);
        }

        this.addView(player);

        // An empty animationUrl skips the animation; the value must be non-null here.
        if (!storyData.mediaUrls.animationUrl.isEmpty()) {
            animationView = new LottieAnimationView(getContext());
            animationView.setRepeatCount(LottieDrawable.INFINITE);
            ImagePreloader.loadAnimation(context, animationView, storyData.mediaUrls.animationUrl);

            int size = (int) DimensionUtils.toPx(storyData.mediaUrls.animationSize);
            LayoutParams params = new LayoutParams(size, size);
            params.gravity = Gravity.CENTER;
            animationView.setLayoutParams(params);
            animationView.playAnimation();
            this.addView(animationView);
        }

        // With an overlay, the overlay starts invisible and the frame gets no tap handler. Without
        // one, play and pause icons are added only when both exist, and taps on the frame toggle
        // them.
        if (storyData.mediaUrls.useOverlay) {
            if (overlayView != null)
                this.addView(overlayView);
            if (overlayView != null)
                overlayView.setVisibility(INVISIBLE);

            if (storyData.mediaUrls.showListIcons && muteIcon != null && unmuteIcon != null && mutingFormats.contains(flowModel.type)) {
                this.addView(muteIcon);
                this.addView(unmuteIcon);
            }
        } else {
            if (playIcon != null && pauseIcon != null) {
                this.addView(playIcon);
                this.addView(pauseIcon);
            }
            if (storyData.mediaUrls.showListIcons && muteIcon != null && unmuteIcon != null && mutingFormats.contains(flowModel.type)) {
                this.addView(muteIcon);
                this.addView(unmuteIcon);
            }
            this.setOnClickListener(this::onSurfaceTapped);
        }
        // The animation works as a buffering indicator: HlsVideoView shows it on buffering and
        // hides it on ready.
        player.setVideoStatusListener(new HlsVideoView.VideoStatusListener() {
            @Override
            public void showOverlay() {
                if (animationView != null)
                    animationView.setVisibility(VISIBLE);
            }

            @Override
            public void hideOverlay() {
                if (animationView != null)
                    animationView.setVisibility(GONE);
            }
        });
        player.setOnPlayerListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                DebugHelper.log("[HLS] First Frame Rendered");
                try {
                    // Removing itself makes this setup run at most once.
                    player.getExoPlayer().removeListener(this);
                    // PIPVIDEO overlays are left to setState instead.
                    if (overlayView != null && storyData.mediaUrls.useOverlay && !(flowModel.type.equals("PIPVIDEO")))
                        overlayView.setVisibility(View.VISIBLE);
                    if (playIcon != null) {
                        playIcon.setVisibility(GONE);
                    }
                    // loop playback
                    if (storyData.mediaUrls.loopVideo)
                        player.getExoPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                    if (muteIcon != null && unmuteIcon != null) {
                        // muteIcon is the control shown while sound is on and unmuteIcon the one
                        // shown while muted, so startMuted shows the unmute control.
                        if (storyData.mediaUrls.startMuted) {
                            player.mute();
                            muteIcon.setVisibility(GONE);
                            unmuteIcon.setVisibility(VISIBLE);
                        } else {
                            player.unmute();
                            muteIcon.setVisibility(VISIBLE);
                            unmuteIcon.setVisibility(GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onPauseClicked(View view) {
        // Ignored while paused, so the icons change only when a pause actually happens.
        if (player.isPlaying()) {
            player.pause();
            pauseIcon.setVisibility(GONE);
            playIcon.setVisibility(View.VISIBLE);
        }
    }

    private void onSurfaceTapped(View view) {
        // Acts only when neither control is showing. A paused player shows the play icon until it
        // is tapped; a playing one shows the pause icon for 2,000 ms.
        if (playIcon != null && pauseIcon != null && playIcon.getVisibility() != View.VISIBLE && pauseIcon.getVisibility() != View.VISIBLE) {
            if (!player.isPlaying()) {
                playIcon.setVisibility(View.VISIBLE);
                pauseIcon.setVisibility(GONE);
                playIcon.bringToFront();
            } else {
                pauseIcon.setVisibility(View.VISIBLE);
                playIcon.setVisibility(GONE);
                pauseIcon.bringToFront();
                postDelayed(this::hidePauseIcon, 2000);
            }
        }
    }

    /**
     * Reports the tap through the ActionHandler before changing the volume and swapping icons; the
     * mute handler below follows the same order.
     */
    private void onUnmuteClicked(View view) {
        if (analytics != null)
            analytics.onAction(flowModel.id, "UNMUTE", "UNMUTE", null, "ANDROID", false, false);
        player.unmute();
        muteIcon.setVisibility(VISIBLE);
        unmuteIcon.setVisibility(GONE);
    }

    private void onMuteClicked(View view) {
        if (analytics != null)
            analytics.onAction(flowModel.id, "MUTE", "MUTE", null, "ANDROID", false, false);

        player.mute();
        // INVISIBLE keeps the icon's space in the layout, unlike the GONE used in the unmute
        // handler.
        muteIcon.setVisibility(INVISIBLE);
        unmuteIcon.setVisibility(VISIBLE);

    }

    private void hidePauseIcon() {
        pauseIcon.setVisibility(GONE);
    }

    /**
     * Hides both controls after starting playback; the pause icon comes back only through a tap on
     * the frame.
     */
    private void onPlayClicked(View view) {
        if (!player.isPlaying()) {
            player.play();
            playIcon.setVisibility(GONE);
            pauseIcon.setVisibility(GONE);
        }
    }

    /**
     * The new value is always stored, but it has an effect only for PIPVIDEO campaigns with an
     * overlay. Active shows the overlay and lifts the mute icons; inactive hides it and restores
     * the base margins.
     */
    public void setState(boolean state) {
        active = state;
        if (overlayView != null && (flowModel.type.equals("PIPVIDEO"))) {
            if (active) {
                overlayView.setVisibility(View.VISIBLE);
                if (overlayView.getHeight() != DimensionUtils.getScreenHeight()) {
                    // An overlay shorter than the screen raises topOffset to its height but never
                    // lowers it; for example, offset 210 and overlay height 400 give 400. A
                    // full-height overlay leaves the offset unchanged.
                    topOffset = Math.max(topOffset, overlayView.getHeight());
                }
                if (muteIcon != null && unmuteIcon != null) {
                    // Posting runs the margin change on a later pass of the main thread.
                    muteIcon.post(this::applyLiftedMargins);
                }
            } else {
                overlayView.setVisibility(View.INVISIBLE);
                if (muteIcon != null && unmuteIcon != null) {
                    muteIcon.post(this::applyBaseMargins);
                }
            }

            invalidate();
            requestLayout();
        }
    }

    /**
     * Restores the icons to baseIconSize with the plain iconMargin values.
     */
    private void applyBaseMargins() {
        int iconSize = (int) DimensionUtils.toPx(storyData.mediaUrls.baseIconSize);

        DimensionUtils.setMargins(muteIcon, iconSize, 0, (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), 0);
        DimensionUtils.setMargins(unmuteIcon, iconSize, 0, (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), 0);
    }

    /**
     * Same as applyBaseMargins, but with liftedIconSize and with topOffset added to the second
     * iconMargin value.
     */
    private void applyLiftedMargins() {
        int iconSize = (int) DimensionUtils.toPx(storyData.mediaUrls.liftedIconSize);

        DimensionUtils.setMargins(muteIcon, iconSize, 0, (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin) + topOffset, 0);
        DimensionUtils.setMargins(unmuteIcon, iconSize, 0, (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin), (int) DimensionUtils.toPx(storyData.mediaUrls.iconMargin) + topOffset, 0);
    }
}
