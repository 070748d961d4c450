package so.plotline.insights.Helpers;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FlowViewBuilder;
import so.plotline.insights.FlowViews.LoadListener;
import so.plotline.insights.FlowViews.Stories.MediaCallback;
import so.plotline.insights.FlowViews.WebView.FlowWebView;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.FlowElement;
import so.plotline.insights.Models.FontRequest;
import so.plotline.insights.Models.MediaUrls;
import so.plotline.insights.Models.QuestionModel;
import so.plotline.insights.Modal.PlotlineStudyDialog;
import so.plotline.insights.Tasks.AsyncTaskRunner;
import so.plotline.insights.Tasks.AttributesFetchTask;

/**
 * Loads the assets a flow or study modal needs before it is shown. Each loader takes a
 * Continuation and calls it once its group of assets is finished.
 */
public class FlowHelper {
    ///////////// Load data for flow and wait for completion before continuing /////////////////////
    public interface Continuation {
        void onComplete();
    }
    /**
     * Only animations are loaded here. preloadAnimations also calls back into this method for each
     * remaining key.
     */
    public static void preloadAll(Context context, List<String> lottieKeys, final Continuation whenDone) {
        preloadAnimations(context, lottieKeys, whenDone);
    }

    /**
     * A null whenDone returns without querying. An empty or null key list completes at once.
     */
    public static void loadTextsFromDb(Context context, List<String> textKeys,
                                       Campaign campaign, final Continuation whenDone) {
        if (whenDone == null) return; // Nothing to do
        if (textKeys == null || textKeys.size() == 0) { // don't need anything, so return
            whenDone.onComplete();
            return;
        }
        // Query db for the given keys and update campaign object
        AsyncTaskRunner.execute(new AttributesFetchTask(textKeys, null, (results, asMap) -> {
            // campaign.attributeValues is replaced, not merged. Keys with no row in the results are absent
            // from the map, and if a key appears twice the later row wins.
            Map<String, String> textMap = new HashMap<>();
            for (so.plotline.insights.Database.Campaign campaignDB : results) {
                textMap.put(campaignDB.attributeName, campaignDB.attributeValue);
            }
            // textKeys is stored along with the map, after the query has finished.
            campaign.attributeValues = textMap;
            campaign.attributeKeys = textKeys;
            whenDone.onComplete();
        }));
    }

    /**
     * A null targetPath returns without any network call. Any earlier file at that path is
     * removed, so the file holds only this response body.
     */
    public static void downloadFile(String url, String targetPath) throws IOException {
        if (targetPath == null) {
            return;
        }
        File cacheFile = new File(targetPath);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();

        // The body is copied in chunks of up to 1024 bytes until read() returns -1 at end of
        // stream. The streams and the connection are closed whether or not the copy worked.
        try (FileOutputStream fileOutput = new FileOutputStream(cacheFile);
             InputStream inputStream = urlConnection.getInputStream()) {
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            while ((bufferLength = inputStream.read(buffer)) != -1) {
                fileOutput.write(buffer, 0, bufferLength);
            }
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * A null or empty URL completes at once. Otherwise listener runs from onPostExecute once the
     * task finishes, whether or not the download worked.
     */
    public static void downloadVideo(Context context, String url, Campaign campaign, Continuation listener) {
        if (url == null || url.isEmpty()) {
            listener.onComplete();
            return;
        }
        DownloadVideoTask downloadVideoTask = new DownloadVideoTask(context, url, listener, campaign);
        AsyncTaskRunner.execute(downloadVideoTask);
    }

    public static class DownloadVideoTask extends AsyncTask<Void, Void, Void> {
        public Context context;
        public String url;
        public Continuation listener;
        public Campaign campaign;

        public DownloadVideoTask(Context context, String url, Continuation listener, Campaign campaign) {
            this.context = context;
            this.url = url;
            this.listener = listener;
            this.campaign = campaign;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                //Download Video and Cache it
                String targetPath = DimensionUtils.cachePath(context, url);
                if (targetPath == null) {
                    return null;
                }
                File f = new File(targetPath);
                if (f.exists()) {
                    f.delete();
                }
                FlowHelper.downloadFile(url, targetPath);
                // Cleared only after downloadFile returns without throwing. A failure or a null
                // path leaves needsDownload as it was.
                campaign.needsDownload = false;
            } catch (Exception exception) {
                // a failed download is ignored
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Runs on every outcome, so the loading chain always moves on.
            listener.onComplete();
        }
    }

    /**
     * Each group starts only after the previous one completes, and whenDone runs after the last
     * one. The loaders remove keys from these lists as they go, so the collected lists are
     * consumed.
     */
    public static void loadFlowAssets(Context context, Campaign campaign, Continuation whenDone) {

        // Collect the assets of the flow so they can be cached before it is shown
        List<String> imageKeys = FlowViewBuilder.collectImageKeys(campaign.root);
        List<FontRequest> fontKeys = FlowViewBuilder.collectFontSpecs(campaign.root);
        List<FlowElement> videoKeys = FlowViewBuilder.collectVideoNodes(campaign.root);
        List<String> textKeys = FlowViewBuilder.collectTextKeys(campaign.root);
        List<String> lottieKeys = FlowViewBuilder.collectLottieKeys(campaign.root);
        List<FlowElement> webViewElements = FlowViewBuilder.collectWebViewNodes(campaign.root);
        String videoUrl = campaign.videoUrl;

        // Load the asset groups one after the other, in this order
        loadImageFiles(context, imageKeys, () -> {
            loadFonts(context, fontKeys, () -> {
                loadStoryMetadata(context, videoKeys, () -> {
                    downloadVideo(context, videoUrl, campaign, () -> {
                        loadTextsFromDb(context, textKeys, campaign, () -> {
                            loadStoryWebViews(context, webViewElements, () -> {
                                preloadAnimations(context, lottieKeys, whenDone);
                            });
                        });
                    });
                });
            });
        });
    }


    /**
     * Fonts load one at a time. Each loaded spec is removed from fontKeys before recursing, so the
     * list must be mutable and ends up empty.
     */
    public static void loadFonts(Context context, List<FontRequest> fontKeys, final Continuation whenDone) {
        if (whenDone == null) return;
        if (fontKeys == null || fontKeys.size() == 0) {
            whenDone.onComplete();
            return;
        }
        // take one out, and if there are more, load 1 more and repeat process
        FontRequest fontSpec = fontKeys.get(0); // just load the first one
        TypefaceLoader.load(context, fontSpec, (typeface -> {
            // If the spec was already taken out of the list, the chain ends here and completes.
            if (fontKeys.contains(fontSpec)) {
                fontKeys.remove(fontSpec);
                loadFonts(context, fontKeys, whenDone);
            } else {
                whenDone.onComplete();
            }
        }));
    }

    /**
     * Files load one at a time and are removed from imageKeys as each one succeeds. One failure
     * skips every remaining key and completes the chain, leaving those keys in the list.
     */
    public static void loadImageFiles(Context context, List<String> imageKeys, final Continuation whenDone) {
        if (whenDone == null) return;
        if (imageKeys == null || imageKeys.size() == 0) {
            whenDone.onComplete();
            return;
        }
        // take one out, and if there are more, load 1 more and repeat process
        String key = imageKeys.get(0); // just load the first one
        DimensionUtils.loadFile(key, context, new DimensionUtils.FlowMediaListener() {
            @Override
            public void onSuccess() {
                if (imageKeys.contains(key)) {
                    imageKeys.remove(key);
                    loadImageFiles(context, imageKeys, whenDone);
                } else {
                    whenDone.onComplete();
                }
            }

            @Override
            public void onFailure() {
                whenDone.onComplete();
            }
        });
    }

    /**
     * Animations load one at a time and are removed from lottieKeys as each one loads. The
     * recursion goes through preloadAll.
     */
    public static void preloadAnimations(Context context, List<String> lottieKeys, final Continuation whenDone) {
        if (whenDone == null) return;
        if (lottieKeys == null || lottieKeys.isEmpty()) {
            whenDone.onComplete();
            return;
        }
        // take one out, and if there are more, load 1 more and repeat process
        String key = lottieKeys.get(0); // just load the first one
        ImagePreloader.getInstance().preload(context, key, new LoadListener() {
            @Override
            public void onLoaded() {
                if (lottieKeys.contains(key)) {
                    lottieKeys.remove(key);
                    preloadAll(context, lottieKeys, whenDone);
                } else {
                    whenDone.onComplete();
                }
            }
        });
    }

    /**
     * Works out the pixel size of one story video. Video-story IDs pick from the known
     * resolutions; any other ID is treated as a URL that is downloaded into the cache and
     * measured.
     */
    public static class VideoMetadataTask extends AsyncTask<Void, Void, Void> {

        public Context context;
        public String storyId;
        public int videoWidth = 0, videoHeight = 0;
        public int maxCachedVideos = 15;
        public MediaCallback listener;
        public Exception error;

        public VideoMetadataTask(Context context, String storyId, MediaCallback listener) {
            this.context = context;
            this.storyId = storyId;
            this.listener = listener;
        }
        /**
         * Files are sorted by lastModified, newest first, and every file after the first
         * maxCachedVideos in that order is deleted. With 18 files, the 3 oldest are removed.
         * If the directory does not exist, listFiles returns null, and the exception that follows
         * is caught and logged.
         */
        public final void trimStoryCache() {
            File storyVideoDirectory = new File(context.getFilesDir(), "storyVideos");
            try {
                File[] files = storyVideoDirectory.listFiles();
                String size = String.valueOf(files.length);

                DebugHelper.log("Number of files: " + size);
                if(files.length > maxCachedVideos) {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return Long.compare(f2.lastModified(), f1.lastModified());
                        }
                    });

                    List<File> filesList = Arrays.asList(Arrays.copyOfRange(files, maxCachedVideos, files.length));
                    for(File oldFile: filesList) {
                        boolean deleted = oldFile.delete();
                        if(!deleted)
                            DebugHelper.log("Error Removing File:" + oldFile.getPath());
                    }
                }
            } catch (Exception e) {
                DebugHelper.log("Error reading contents of storyVideos directory: " + e.getMessage());
            }

        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                Pair<Integer, Integer> screenSize = DimensionUtils.screenSize();
                if (MediaUrls.isRemoteUrl(storyId)) {
                    List<VideoResolutions.Resolution> urls = VideoResolutions.getResolutions(storyId);
                    // The limit is the longer screen side. On a 1080x2400 screen the limit is
                    // 2400, so a 1920x1080 entry fits.
                    int screenResolution = Math.max(screenSize.first, screenSize.second);
                    // If no resolution fits, width and height stay 0.
                    if (!urls.isEmpty()) {
                        for (VideoResolutions.Resolution res : urls) {
                            if (res.width <= screenResolution && res.height <= screenResolution) {
                                // Use the first resolution that fits the screen
                                videoWidth = res.width;
                                videoHeight = res.height;
                                break;
                            }
                        }
                    }
                } else {
                    String targetPath = DimensionUtils.cachePath(context, storyId);
                    File f = new File(targetPath);
                    if (targetPath == null)
                        return null;
                    // The cache is trimmed and the file downloaded only when nothing is cached yet
                    // for this ID.
                    if (!f.exists()) {
                        trimStoryCache();
                        FlowHelper.downloadFile(storyId, targetPath);
                    }
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    try {
                        metaRetriever.setDataSource(targetPath);
                        // parseInt throws if the metadata is missing. The exception is caught
                        // below and reported in onPostExecute.
                        videoWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        videoHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    } finally {
                        metaRetriever.release();
                    }
                }

            } catch (Exception exception) {
                // failures are reported in onPostExecute
                error = exception;
            }
            return null;
        }

        /**
         * A failed download or measurement, and sizes larger than the longer screen side, are
         * reported as errors. Sizes of 0 pass this check and go to onSuccess.
         */
        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (error != null) {
                listener.onError(error);
                return;
            }
            try {
                Pair<Integer, Integer> screenSize = DimensionUtils.screenSize();
                int screenResolution = Math.max(screenSize.first, screenSize.second);
                if (videoWidth > screenResolution || videoHeight > screenResolution) {
                    Exception ex = new Exception("Video Corrupted");
                    listener.onError(ex);
                } else {
                    // Video-story IDs hand back the ID itself as the path; other IDs hand back the
                    // local cache path.
                    if (MediaUrls.isRemoteUrl(storyId)) {
                        listener.onSuccess(storyId, videoHeight, videoWidth);
                        return;
                    }
                    String targetPath = DimensionUtils.cachePath(context, storyId);
                    listener.onSuccess(targetPath, videoHeight, videoWidth);
                }
            } catch (Exception exception) {
                listener.onError(exception);
            }
        }
    }

    /**
     * Only the first element is measured, and the list is never modified, so a fixed-size list
     * works. onFinished runs once, on success or on error. A null list throws.
     */
    public static void loadStoryMetadata(Context context, List<FlowElement> videoElements, Continuation onFinished) {
        if(videoElements.size() == 0) {
            onFinished.onComplete();
            return;
        }
        FlowElement firstElement = videoElements.get(0);
        VideoMetadataTask videoMetadataTask = new VideoMetadataTask(context, MediaUrls.storyIdOf(firstElement), new MediaCallback() {
            @Override
            public void onSuccess(String videoPath, int videoHeight, int videoWidth) {
                firstElement.mediaUrls.videoWidth = videoWidth;
                firstElement.mediaUrls.videoHeight = videoHeight;
                // failed records the outcome of the last measurement on the element's mediaUrls.
                firstElement.mediaUrls.failed = false;
                onFinished.onComplete();
            }

            @Override
            public void onError(Exception e) {
                firstElement.mediaUrls.failed = true;
                onFinished.onComplete();
            }
        });
        AsyncTaskRunner.execute(videoMetadataTask);
    }

    /**
     * WebViews load one at a time: the next one is created only after the previous page finishes.
     * Entries are removed from the front, so the list must be mutable. If a page never finishes
     * loading, onFinished is never called.
     */
    public static void loadStoryWebViews(Context context, List<FlowElement> webViewElements, Continuation onFinished) {
        if(webViewElements.size() == 0) {
            onFinished.onComplete();
            return;
        }
        FlowWebView webView = new FlowWebView(context, webViewElements.get(0));
        // The WebView is stored on the element so that later code can use this already-loaded
        // instance.
        webViewElements.get(0).webView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViewElements.remove(0);
                loadStoryWebViews(context, webViewElements, onFinished);
            }
        });
    }

    ///////////// Load data for flow and wait for completion before continuing /////////////////////


    //////////////////////////// BULK OF STUDY MODAL ASSET PRELOADING //////////////////////////////
    public static void loadModalAssets(Context context, List<QuestionModel> questions, final Continuation onFinished) {
        // Collect the assets of the questions so they can be cached before they are shown
        List<String> imageKeys = PlotlineStudyDialog.collectAssetUrls(questions);
        // Study modals have no story metadata, video or database texts, so only these four groups
        // load.
        List<FontRequest> fontKeys = PlotlineStudyDialog.getStudyFonts();
        List<String> lottieKeys = PlotlineStudyDialog.getLottieUrls(questions);
        List<FlowElement> webViews = PlotlineStudyDialog.getWebViewSteps(questions);

        // Load the asset groups one after the other, in this order
        loadImageFiles(context, imageKeys, () -> {
            loadFonts(context, fontKeys, () -> {
                loadStoryWebViews(context, webViews, () -> {
                    preloadAnimations(context, lottieKeys, onFinished);
                });
            });
        });
    }
}
