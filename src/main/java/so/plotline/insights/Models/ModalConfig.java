package so.plotline.insights.Models;

/**
 * Settings of a ModalPopupWindow: background color (hex), image and its width (dp), and the delay
 * (ms) after which it closes itself (0 or less: never).
 */
public class ModalConfig {
    public String backgroundColor;
    public String imageUrl;
    public float imageWidth;
    public long autoDismissDelay;
}
