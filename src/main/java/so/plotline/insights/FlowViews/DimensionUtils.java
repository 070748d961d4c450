package so.plotline.insights.FlowViews;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ImagePreloader;
import so.plotline.insights.Models.StudyStyle;

/**
 * Unit conversion, screen size, image loading, cache paths and text placeholders for the views.
 */
public class DimensionUtils {

    /**
     * A placeholder is a key between double braces, e.g. "Hi {{name}}".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^{}]+?)\\s*\\}\\}");

    public interface FlowMediaListener {
        void onSuccess();

        void onFailure();
    }

    // ---------------- UNITS ---------------- //

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * dp to px.
     */
    public static float toPx(double dp) {
        return (float) (dp * metrics().density);
    }

    /**
     * px to dp.
     */
    public static float pxToDp(double px) {
        return (float) (px / metrics().density);
    }

    /**
     * A length in the CSS pixels of a web page at its default zoom, as px.
     */
    public static float scale(double cssPx) {
        return toPx(cssPx);
    }

    // ---------------- SCREEN ---------------- //

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /**
     * The height of the context's display in px, less offset px.
     */
    public static int getScreenHeight(Context context, int offset) {
        return context.getResources().getDisplayMetrics().heightPixels - offset;
    }

    /**
     * The width of the context's display in px, less offset px.
     */
    public static int getScreenWidth(Context context, int offset) {
        return context.getResources().getDisplayMetrics().widthPixels - offset;
    }

    /**
     * (width, height) in px.
     */
    public static Pair<Integer, Integer> screenSize() {
        DisplayMetrics metrics = metrics();
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    // ---------------- IMAGES AND FILES ---------------- //

    public static void loadImage(String url, Context context, ImageView imageView) {
        if (url == null || url.isEmpty() || imageView == null) {
            return;
        }
        try {
            Glide.with(context).load(url).into(imageView);
        } catch (Exception e) {
            DebugHelper.log("Could not load image " + url + ": " + e.getMessage());
        }
    }

    /**
     * Downloads the file at url into the image cache, so a later loadImage of the same url needs
     * no network. The listener, when given, is called once: onSuccess when the file is cached (or
     * there is nothing to load), onFailure otherwise.
     */
    public static void loadFile(String url, Context context, FlowMediaListener listener) {
        if (url == null || url.isEmpty()) {
            if (listener != null) listener.onSuccess();
            return;
        }
        try {
            Glide.with(context.getApplicationContext())
                    .downloadOnly()
                    .load(url)
                    .listener(new RequestListener<File>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                            DebugHelper.log("Could not preload " + url);
                            if (listener != null) listener.onFailure();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                            if (listener != null) listener.onSuccess();
                            return false;
                        }
                    })
                    .preload();
        } catch (Exception e) {
            DebugHelper.log("Could not preload " + url + ": " + e.getMessage());
            if (listener != null) listener.onFailure();
        }
    }

    /**
     * A background covers its element and is cropped to it.
     */
    public static ImageView.ScaleType backgroundScaleType(StudyStyle style) {
        return ImageView.ScaleType.CENTER_CROP;
    }

    /**
     * Adds the background (an image, or a looping animation when imageType is "LOTTIE") to the
     * frame, so views added after it draw on top. width and height are the element's size in dp;
     * 0 or less fills the frame.
     */
    public static void loadBackground(Context context, FrameLayout frame, String url, ImageView.ScaleType scaleType,
                                      String imageType, float width, float height) {
        if (url == null || url.isEmpty()) {
            return;
        }
        ImageView background;
        if ("LOTTIE".equals(imageType)) {
            LottieAnimationView animationView = new LottieAnimationView(context);
            ImagePreloader.loadAnimation(context, animationView, url);
            animationView.setRepeatCount(LottieDrawable.INFINITE);
            animationView.playAnimation();
            background = animationView;
        } else {
            background = new ImageView(context);
            loadImage(url, context, background);
        }
        background.setScaleType(scaleType);
        background.setLayoutParams(new FrameLayout.LayoutParams(
                width > 0 ? (int) toPx(width) : ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? (int) toPx(height) : ViewGroup.LayoutParams.MATCH_PARENT
        ));
        frame.addView(background);
    }

    /**
     * An icon of size x size px placed in a FrameLayout by gravity and margins (px, in the order
     * top, right, bottom, left). Null when there is no url.
     */
    public static ImageView buildIcon(Context context, String url, int size, int gravity,
                                      int top, int right, int bottom, int left) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        ImageView icon = new ImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
        params.setMargins(left, top, right, bottom);
        icon.setLayoutParams(params);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        loadImage(url, context, icon);
        return icon;
    }

    /**
     * Resizes an icon made by buildIcon and sets its margins (px, top, right, bottom, left).
     */
    public static void setMargins(View view, int size, int top, int right, int bottom, int left) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    /**
     * The local file a video at url is cached in: filesDir/storyVideos/&lt;hash of url&gt;&lt;extension&gt;.
     * The same url always gives the same path. Null when there is no url or the directory cannot be
     * made.
     */
    public static String cachePath(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        File directory = new File(context.getFilesDir(), "storyVideos");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return new File(directory, hash(url) + extension(url)).getAbsolutePath();
    }

    private static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return String.format("%064x", new BigInteger(1, digest.digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    private static String extension(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment != null) {
            int dot = segment.lastIndexOf('.');
            if (dot >= 0 && segment.length() - dot <= 6 && segment.length() - dot > 1) {
                return segment.substring(dot);
            }
        }
        return ".mp4";
    }

    // ---------------- TEMPLATES ---------------- //

    /**
     * The keys of the {{key}} placeholders in text, in order; empty when there are none.
     */
    public static List<String> extractPlaceholders(String text) {
        List<String> keys = new ArrayList<>();
        if (text == null) {
            return keys;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) {
            keys.add(matcher.group(1));
        }
        return keys;
    }

    /**
     * The template with every {{key}} replaced by its value, or null when a key has no value.
     */
    public static String fillPlaceholders(String template, Map<String, ?> values) {
        if (template == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            Object value = values == null ? null : values.get(matcher.group(1));
            if (value == null) {
                return null;
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(value)));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
