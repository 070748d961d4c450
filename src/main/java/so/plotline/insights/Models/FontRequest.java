package so.plotline.insights.Models;

/**
 * A font to load for a style: the style's font name.
 */
public class FontRequest {
    public String fontName;

    public FontRequest(StudyStyle style) {
        this.fontName = style == null ? null : style.fontName;
    }

    /**
     * Valid when it names a font.
     */
    public boolean isValid() {
        return fontName != null && !fontName.trim().isEmpty();
    }
}
