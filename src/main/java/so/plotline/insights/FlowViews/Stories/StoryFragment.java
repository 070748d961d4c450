/*
 * Shows one story slide's media as a pager page and reports to the dialog through StoryNavigator.
 * The media URL, type and background color travel in the arguments, while the callback, listener
 * and config are plain fields; storyConfig is read in onCreateView and listener in the media
 * callbacks, so both setters must run before those points. An IMAGE slide loads through Glide; a
 * VIDEO slide has its metadata resolved in the background before an HlsVideoView plays it. Ready
 * media calls markStoryViewed to start the progress bar and failed media calls nextSlide to skip.
 * Touches go to StoryTouchListener, which shares the paused flag.
 */
package so.plotline.insights.FlowViews.Stories;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import so.plotline.insights.R;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.HlsVideoView;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.FlowHelper;
import so.plotline.insights.Helpers.ImagePreloader;
import so.plotline.insights.Helpers.StyleHelper;
import so.plotline.insights.Models.MediaUrls;
import so.plotline.insights.Models.StoryConfig;
import so.plotline.insights.Models.SlideModel;
import so.plotline.insights.Tasks.AsyncTaskRunner;

public class StoryFragment extends Fragment implements MediaCallback {
    /**
     * Every media callback and gesture reaches the dialog through this.
     */
    public StoryNavigator listener;
    public HlsVideoView videoView;
    public FrameLayout mediaContainer;
    public ImageView imageView;
    public LottieAnimationView loader;
    public StoryCallback storyCallback;
    /**
     * An empty config until setStoryConfig replaces it; onCreateView reads its loader settings.
     */
    public StoryConfig storyConfig = new StoryConfig();
    /**
     * Set by a long press and cleared by StoryTouchListener on the next finger release.
     */
    public Boolean paused = false;

    /**
     * The callback is kept on the instance, not in the arguments bundle.
     */
    public static StoryFragment newInstance(SlideModel story, StoryCallback callback) {
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        args.putString("story_url", story.getMediaUrl());
        args.putString("slide_type", story.type);
        args.putString("slide_background_color", story.backgroundColor);
        fragment.setArguments(args);
        fragment.storyCallback = callback;
        return fragment;
    }

    public void setStoryConfig(StoryConfig config) {
        this.storyConfig = config;
    }

    public void setListener(StoryNavigator listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        String url = getArguments().getString("story_url");
        String slideType = getArguments().getString("slide_type");
        String backgroundColor = getArguments().getString("slide_background_color");
        View view;
        // IMAGE gets the image layout; any other type, null included, gets the video layout.
        if(slideType != null && slideType.equals("IMAGE")) view = inflater.inflate(R.layout.plotline_story_fragment_layout, container, false);
        else view = inflater.inflate(R.layout.plotline_story_video_fragment_layout, container, false);

        // Color.parseColor is only given strings that pass isHexColor.
        if(StyleHelper.isHexColor(backgroundColor))
            view.setBackgroundColor(Color.parseColor(backgroundColor));
        loader = view.findViewById(R.id.story_loader);

        // An empty loaderAnimation leaves the loader as the layout defines it; otherwise it loops
        // forever, centered, loaderSize dp square.
        if(!storyConfig.loaderAnimation.isEmpty()) {
            loader.setRepeatCount(LottieDrawable.INFINITE);
            ImagePreloader.loadAnimation(getContext(), loader, storyConfig.loaderAnimation);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)DimensionUtils.toPx(storyConfig.loaderSize), (int)DimensionUtils.toPx(storyConfig.loaderSize));
            params.gravity = Gravity.CENTER;
            loader.setLayoutParams(params);
            loader.playAnimation();
        }

        if(slideType != null && slideType.equals("IMAGE")){
            imageView = view.findViewById(R.id.story_image);
            // Stays transparent until the image is ready, then fades in over 300 ms.
            imageView.setAlpha(0f);

            Glide.with(this)
                    .load(url)
                    .fitCenter()
                    .listener(new RequestListener<Drawable>() {
                        // A slide whose image fails is skipped, as one whose video fails. The skip
                        // is posted, since Glide starts no loads from inside its callbacks.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            new Handler(Looper.getMainLooper()).post(listener::nextSlide);
                            // Returning false lets Glide also notify the target of the failure.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                           Target<Drawable> target, DataSource dataSource,
                                                           boolean isFirstResource) {
                            try {
                                // The bar starts only once the image is ready, so load time is not
                                // taken from the slide's duration.
                                listener.markStoryViewed();
                                loader.setVisibility(View.GONE);

                                imageView.animate()
                                        .alpha(1f)
                                        .setDuration(300)
                                        .start();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                            // Returning false lets Glide go on and set the image into imageView.
                            return false;
                        }
                    })
                    .into(imageView);
        } else if(slideType != null && slideType.equals("VIDEO")){
            mediaContainer = view.findViewById(R.id.media_container);
            FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            videoLayoutParams.gravity = Gravity.CENTER;

            // Built in code and only added to mediaContainer in onSuccess, once a path is known.
            videoView = new HlsVideoView(getContext(), null,
                    false, false, storyCallback);

            videoView.setLayoutParams(videoLayoutParams);
            // showOverlay freezes the dialog's progress and shows the loader; hideOverlay undoes
            // both. Exceptions in either are printed and dropped.
            videoView.setVideoStatusListener(new HlsVideoView.VideoStatusListener() {
                @Override
                public void showOverlay() {
                    try {
                        listener.onPause();
                        loader.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void hideOverlay() {
                    try {
                        listener.onResume();
                        loader.setVisibility(View.GONE);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

            try {
                // Metadata is resolved in the background. The result arrives in onSuccess or
                // onError.
                FlowHelper.VideoMetadataTask videoMetadataTask = new FlowHelper.VideoMetadataTask(getContext(), url, this);
                AsyncTaskRunner.execute(videoMetadataTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Attached to the root view for every slide type.
        view.setOnTouchListener(new StoryTouchListener(this, slideType));
        return view;
    }

    @Override
    public void onSuccess(String path, int videoHeight, int videoWidth) {
        try {
            if (path != null && !path.isEmpty()) {
                loader.setVisibility(View.GONE);
                videoView.setHeightVideo(videoHeight);
                videoView.setWidthVideo(videoWidth);
                // The bar starts before playback; later showOverlay calls pause it through the
                // dialog.
                listener.markStoryViewed();
                if (MediaUrls.isRemoteUrl(path)) {
                    videoView.setVideoURI(Uri.parse(path));
                } else {
                    videoView.setVideoURI(Uri.fromFile(new File(path)));
                }
            } else {
                // Nothing to play: the slide is skipped, as on a failed load.
                listener.nextSlide();
                return;
            }

            mediaContainer.addView(videoView);
            videoView.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception e) {
        listener.nextSlide();
        DebugHelper.log(e.getMessage());
    }
}
