package so.plotline.insights.Helpers;

import android.content.Context;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import so.plotline.insights.FlowViews.LoadListener;

/**
 * Fetches Lottie animations ahead of time and keeps the parsed compositions by URL, so a flow can
 * show them without waiting for the network.
 */
public class ImagePreloader {
    private static ImagePreloader instance;

    private final Map<String, LottieComposition> compositions = new ConcurrentHashMap<>();

    public static synchronized ImagePreloader getInstance() {
        if (instance == null) {
            instance = new ImagePreloader();
        }
        return instance;
    }

    /**
     * The cached composition for this URL, or null.
     */
    public LottieComposition getComposition(String url) {
        return url == null ? null : compositions.get(url);
    }

    /**
     * Fetches and caches the animation at url. The listener is called once, whether the fetch
     * worked or not.
     */
    public void preload(Context context, String url, LoadListener listener) {
        if (url == null || url.isEmpty() || compositions.containsKey(url)) {
            listener.onLoaded();
            return;
        }
        try {
            LottieCompositionFactory.fromUrl(context, url)
                    .addListener(composition -> {
                        compositions.put(url, composition);
                        listener.onLoaded();
                    })
                    .addFailureListener(error -> {
                        DebugHelper.log("Could not load animation " + url + ": " + error);
                        listener.onLoaded();
                    });
        } catch (Exception e) {
            DebugHelper.log("Could not load animation " + url + ": " + e.getMessage());
            listener.onLoaded();
        }
    }

    /**
     * Shows the animation at url in the view, from the cache when it is there. A failed fetch leaves
     * the view empty.
     */
    public static void loadAnimation(Context context, LottieAnimationView view, String url) {
        getInstance().preload(context, url, () -> {
            LottieComposition composition = getInstance().getComposition(url);
            if (composition != null) {
                view.setComposition(composition);
            }
        });
    }
}
