package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import so.plotline.insights.Models.FontRequest;

/**
 * Resolves fonts by name: first the app's assets ("fonts/&lt;name&gt;.ttf", name matched without
 * regard to case), then the fonts of the system. Resolved typefaces are kept by name.
 */
public class TypefaceLoader {

    public interface TypefaceCallback {
        /**
         * The typeface is null when the request names no font.
         */
        void onTypeface(Typeface typeface);
    }

    private static final Map<String, Typeface> typefaces = new ConcurrentHashMap<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "plotline-fonts");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Resolves the font off the main thread and calls back once, on the main thread.
     */
    public static void load(Context context, FontRequest request, TypefaceCallback callback) {
        Context appContext = context.getApplicationContext();
        executor.execute(() -> {
            Typeface typeface = resolve(appContext, request);
            mainHandler.post(() -> callback.onTypeface(typeface));
        });
    }

    /**
     * The typeface already resolved for this request, else the system font of that name; null
     * when the request names no font.
     */
    public static Typeface load(FontRequest request) {
        return resolve(null, request);
    }

    /**
     * Without a context only the cache and the system fonts are looked at.
     */
    private static Typeface resolve(Context context, FontRequest request) {
        String name = nameOf(request);
        if (name == null) {
            return null;
        }
        Typeface cached = typefaces.get(key(name));
        if (cached != null) {
            return cached;
        }
        Typeface typeface = context == null ? null : assetTypeface(context.getAssets(), name);
        if (typeface == null) {
            typeface = systemTypeface(name);
        }
        if (typeface != null) {
            typefaces.put(key(name), typeface);
        }
        return typeface;
    }

    private static Typeface assetTypeface(AssetManager assets, String name) {
        try {
            String[] fonts = assets.list("fonts");
            if (fonts == null) {
                return null;
            }
            for (String font : fonts) {
                if (font.equalsIgnoreCase(name + ".ttf")) {
                    return Typeface.createFromAsset(assets, "fonts/" + font);
                }
            }
        } catch (Exception e) {
            DebugHelper.log("Could not load font: " + e.getMessage());
        }
        return null;
    }

    /**
     * The system family of that name; for a name the system does not know, Typeface.create gives
     * the default family.
     */
    private static Typeface systemTypeface(String name) {
        return Typeface.create(name, Typeface.NORMAL);
    }

    private static String nameOf(FontRequest request) {
        if (request == null || request.fontName == null || request.fontName.trim().isEmpty()) {
            return null;
        }
        return request.fontName.trim();
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
