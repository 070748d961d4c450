package so.plotline.insights.Helpers;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.airbnb.lottie.FontAssetDelegate;

import so.plotline.insights.Models.StudyStyle;
import so.plotline.insights.Models.FontRequest;

public class AssetFontProvider extends FontAssetDelegate {
    public final AssetManager assetManager;

    public AssetFontProvider(AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    /**
     * Looks for "<fontName>.ttf" in assets/fonts, matching names case-insensitively. Any
     * exception, or no typeface from either source, returns Typeface.DEFAULT, so the result is
     * never null.
     */
    @Override
    public Typeface fetchFont(String fontName) {
        try {
            // Try to get typeface from bundled assets first
            String[] fontList = assetManager.list("fonts");

            if (fontList != null) {
                for (String font : fontList) {
                    if (font.equalsIgnoreCase(fontName + ".ttf")) {
                        // The file is opened under its own spelling, which may differ in case.
                        return Typeface.createFromAsset(assetManager, "fonts/" + font);
                    }
                }
            }

            // If the font isn't there in assets, fall back to the typeface loader
            StudyStyle fontStyle = new StudyStyle();
            fontStyle.fontName = fontName;
            Typeface typeface = TypefaceLoader.load(new FontRequest(fontStyle));
            if (typeface != null) {
                return typeface;
            }
        } catch (Exception e) {
        }
        return Typeface.DEFAULT;
    }

}
