/*
 * Base of the patch steps: each subclass names its op and applies itself to a JsonTarget, with op
 * filled in at construction.
 */
package so.plotline.insights.JsonPatch.operation;

import com.google.gson.annotations.SerializedName;

import so.plotline.insights.JsonPatch.JsonPointer;

public abstract class PatchOperation {
    @SerializedName("op")
    public String op;

    public JsonPointer path;

    public abstract String getOp();

    public abstract void apply(JsonTarget target);

    public PatchOperation() {
        op = getOp();
    }
}
