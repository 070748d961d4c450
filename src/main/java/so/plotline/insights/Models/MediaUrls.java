package so.plotline.insights.Models;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Player settings of a VIDEO node (its controls, overlay and animation) and the video size found
 * when its metadata is read. JSON keys are the field names; sizes are in dp, videoWidth and
 * videoHeight in px.
 */
public class MediaUrls {
    public boolean autoPlay = false;
    public boolean loopVideo = false;
    public boolean startMuted = false;
    public boolean useOverlay = false;
    public boolean showListIcons = false;
    public String playUrl = "";
    public String pauseUrl = "";
    public String muteUrl = "";
    public String unmuteUrl = "";
    /** A looping animation over the video; empty for none. */
    public String animationUrl = "";
    public float animationSize = 0;
    public float baseIconSize = 0;
    public float liftedIconSize = 0;
    public float iconMargin = 0;
    /** The animation shown while a study step's video loads, and its size. */
    public String lottieUrl = "";
    public float size = 0;
    public int videoWidth = 0;
    public int videoHeight = 0;
    /** Whether the last metadata read failed. */
    public boolean failed = false;

    public MediaUrls() {
    }

    public MediaUrls(JSONObject json) {
        autoPlay = json.optBoolean("autoPlay", false);
        loopVideo = json.optBoolean("loopVideo", false);
        startMuted = json.optBoolean("startMuted", false);
        useOverlay = json.optBoolean("useOverlay", false);
        showListIcons = json.optBoolean("showListIcons", false);
        playUrl = json.optString("playUrl", "");
        pauseUrl = json.optString("pauseUrl", "");
        muteUrl = json.optString("muteUrl", "");
        unmuteUrl = json.optString("unmuteUrl", "");
        animationUrl = json.optString("animationUrl", "");
        animationSize = (float) json.optDouble("animationSize", 0);
        baseIconSize = (float) json.optDouble("baseIconSize", 0);
        liftedIconSize = (float) json.optDouble("liftedIconSize", 0);
        iconMargin = (float) json.optDouble("iconMargin", 0);
        lottieUrl = json.optString("lottieUrl", "");
        size = (float) json.optDouble("size", 0);
        videoWidth = json.optInt("videoWidth", 0);
        videoHeight = json.optInt("videoHeight", 0);
    }

    /**
     * True for an http(s) URL of an HLS playlist (.m3u8), which the player streams. Anything
     * else is a local path, or a video that is played from its downloaded copy.
     */
    public static boolean isRemoteUrl(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase(Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false;
        int end = lower.length();
        int query = lower.indexOf('?');
        if (query >= 0) end = query;
        int fragment = lower.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        return lower.substring(0, end).endsWith(".m3u8");
    }

    /**
     * The id a VIDEO node's metadata is read under: its content.
     */
    public static String storyIdOf(FlowElement element) {
        return element == null ? null : element.content;
    }

    /**
     * The video a VIDEO node plays (its content); null for no node or no video.
     */
    public static String getVideoUrl(FlowElement element) {
        if (element == null || element.content == null || element.content.isEmpty()) return null;
        return element.content;
    }
}
