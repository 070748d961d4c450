/*
 * Callback contract with one method for a parsed JSON response and one for completion.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface JsonCallback {
  void onResult(JSONObject response);
  void onComplete();
}
