/*
 * Reads an HLS master playlist over HTTP, turns each variant-stream tag's RESOLUTION attribute
 * into a Resolution, and sorts them by pixel area. Failures are logged and leave the list empty.
 * The work runs only inside getResolutions and shares no state.
 */
package so.plotline.insights.Helpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The renditions an HLS story video offers, read from the RESOLUTION attributes of its master
 * playlist. Blocking: call it off the main thread.
 */
public class VideoResolutions {

    /**
     * find() locates the attribute anywhere in a tag line; for example, "RESOLUTION=1280x720"
     * yields groups 1280 and 720.
     */
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    public static class Resolution {
        public int width;
        public int height;

        public Resolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Largest first. Empty when the playlist cannot be read or names no resolution.
     */
    public static List<Resolution> getResolutions(String storyId) {
        List<Resolution> resolutions = new ArrayList<>();
        HttpURLConnection connection = null;
        try {
            // storyId is opened directly as a URL, so a malformed value throws into the catch and
            // yields an empty list.
            connection = (HttpURLConnection) new URL(storyId).openConnection();
            connection.setRequestMethod("GET");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only variant-stream tags carry RESOLUTION, so URI lines and other tags are
                // skipped.
                if (!line.startsWith("#EXT-X-STREAM-INF")) {
                    continue;
                }
                Matcher matcher = RESOLUTION.matcher(line);
                // A variant tag without RESOLUTION, such as an audio-only stream, adds nothing.
                if (matcher.find()) {
                    resolutions.add(new Resolution(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
                }
            }
            reader.close();
        } catch (Exception e) {
            DebugHelper.log("Could not read video resolutions: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Areas are multiplied as long to avoid int overflow, and b before a sorts descending:
        // 1920x1080 (2073600) comes before 1280x720 (921600). The stable sort keeps equal areas in
        // playlist order.
        Collections.sort(resolutions, (a, b) -> Long.compare((long) b.width * b.height, (long) a.width * a.height));
        return resolutions;
    }
}
