/*
 * Bridges a Flutter platform view to a native PlotlineWidget, passing JSON messages both ways over
 * one channel per testId. Each incoming message is turned into a map and routed by its "event"
 * value. Gesture events become synthetic MotionEvents, scaled from logical to physical pixels, and
 * a release with velocity also starts a fling. Other events reload the widget or run a change
 * check. Replies, such as the widget's size once ready and the change-check result, go back as
 * JSON objects tagged with a "method" key.
 */
package so.plotline.plotline

import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.JSONMessageCodec
import io.flutter.plugin.platform.PlatformView
import org.json.JSONObject
import so.plotline.insights.FlowViews.PlotlineWidgetListener
import so.plotline.insights.Listeners.PlotlineWidgetChangeListener
import so.plotline.insights.Plotline
import so.plotline.insights.PlotlineWidget

internal class FlutterPlotlineWidget(context: Context, testId: String, binaryMessenger: BinaryMessenger) :
    PlatformView {

    private val binaryMessenger: BinaryMessenger
    private val plotlineWidget: PlotlineWidget

    private val scroller: OverScroller

    /**
     * Nullable so that dispose can cut off later sends: every outgoing message goes through a safe
     * call on this field.
     */
    private var widgetChannel: BasicMessageChannel<Any>? = null

    init {

        this.binaryMessenger = binaryMessenger
        scroller = OverScroller(context)

        // Runs before the PlotlineWidget is built, so the SDK knows the host framework from the
        // start.
        Plotline.setFramework("FLUTTER")

        // The testId suffix gives each widget instance its own channel, so several embedded
        // widgets do not receive each other's events.
        val channel = BasicMessageChannel<Any>(
            binaryMessenger,
            "plotlineWidgetEvents_$testId",
            JSONMessageCodec.INSTANCE
        )
        // The reply is never used, and messages that do not decode to a JSONObject are dropped
        // without notice.
        channel.setMessageHandler { message: Any?, _: BasicMessageChannel.Reply<Any?> ->
            if (message is JSONObject) {
                handleIncomingMessage(jsonObjectToMap(message))
            }
        }
        // Assigned before the widget is constructed, so a ready callback that fires during
        // construction can already send.
        widgetChannel = channel

        plotlineWidget = PlotlineWidget(
            context,
            testId,
            object : PlotlineWidgetListener {
                // Reports the measured size in dp, tagged with the element id, so the Dart side
                // can size its view to match.
                override fun onWidgetReady(widthInDp: Int, heightInDp: Int) {
                    val obj = JSONObject()
                    obj.put("method", "plotlineWidgetDimensions")
                    obj.put("width", widthInDp)
                    obj.put("height", heightInDp)
                    obj.put("clientElementId", testId)
                    widgetChannel?.send(obj)
                }
            }
        )
    }

    override fun getView(): View {
        return this.plotlineWidget
    }

    /**
     * Only drops the channel reference, so callbacks that arrive later send nothing.
     */
    override fun dispose() {
        widgetChannel = null
    }

    /**
     * A missing or non-string "event" makes the cast throw, and the catch below absorbs it.
     * Coordinates that are not decoded as a Double are treated as absent and fall back to 0.
     */
    private fun handleIncomingMessage(messageMap: Map<String, Any>) {
        try {
            when (messageMap["event"] as String) {
                "panStart" -> {
                    val x = messageMap["x"] as? Double
                    val y = messageMap["y"] as? Double
                    dispatchTouchEvent(
                        MotionEvent.ACTION_DOWN, x?.toFloat() ?: 0f, y?.toFloat() ?: 0f
                    )
                }
                "panUpdate" -> {
                    val x = messageMap["x"] as? Double
                    val y = messageMap["y"] as? Double
                    val dx = messageMap["dx"] as? Double
                    val dy = messageMap["dy"] as? Double
                    // A move is sent only when both deltas are present. The position is the start
                    // point plus the delta: x=100 and dx=5 give 105 logical px.
                    if (dx != null && dy != null) {
                        dispatchTouchEvent(
                            MotionEvent.ACTION_MOVE,
                            (x?.toFloat() ?: 0f) +
                                    dx.toFloat(),
                            (y?.toFloat() ?: 0f) +
                                    dy.toFloat()
                        )
                    }
                }
                "panEnd" -> {
                    val x = messageMap["x"] as? Double
                    val y = messageMap["y"] as? Double
                    val vx = messageMap["vx"] as? Double
                    val vy = messageMap["vy"] as? Double
                    // Only this release passes velocities, so it is the only gesture that can
                    // start a fling.
                    dispatchTouchEvent(
                        MotionEvent.ACTION_UP,
                        x?.toFloat() ?: 0f,
                        y?.toFloat() ?: 0f, vx?.toFloat() ?: 0f,
                        vy?.toFloat() ?: 0f
                    )
                }
                "refreshState" -> {
                    plotlineWidget.reload()
                }
                "tapUp"->{
                    val x = messageMap["x"] as? Double
                    val y = messageMap["y"] as? Double
                    dispatchTouchEvent(
                        MotionEvent.ACTION_UP,
                        x?.toFloat() ?: 0f, y?.toFloat() ?: 0f
                    )
                }
                "tapDown" -> {
                    val x = messageMap["x"] as? Double
                    val y = messageMap["y"] as? Double
                    dispatchTouchEvent(
                        MotionEvent.ACTION_DOWN, x?.toFloat() ?: 0f, y?.toFloat() ?: 0f
                    )
                }
                "pointerDown" -> {
                    val x = messageMap["x"] as? Double
                    val y = messageMap["y"] as? Double
                    dispatchTouchEvent(
                        MotionEvent.ACTION_DOWN, x?.toFloat() ?: 0f, y?.toFloat() ?: 0f
                    )
                }
                "pointerUp" -> {
                    val x = messageMap["x"] as? Double
                    val y = messageMap["y"] as? Double
                    dispatchTouchEvent(
                        MotionEvent.ACTION_UP, x?.toFloat() ?: 0f, y?.toFloat() ?: 0f
                    )
                }
                "checkForWidgetChange" -> {
                    // The answer arrives through the listener, possibly later, and is sent back
                    // only while the channel is still set.
                    plotlineWidget.checkForWidgetChange(object : PlotlineWidgetChangeListener {
                        override fun didWidgetChange(didWidgetChange: Boolean) {
                            val obj = JSONObject()
                            obj.put("method", "didWidgetChange")
                            obj.put("didWidgetChange", didWidgetChange)
                            widgetChannel?.send(obj)
                        }
                    })
                }
                else -> {
                }
            }
        } catch (e: Exception) {
            // Any failure while handling one message is printed and swallowed, so the channel
            // keeps taking later messages.
            e.printStackTrace()
        }
    }

    /**
     * Inputs are in logical pixels and are scaled by pxRatio here: at a density of 2.75, x=100
     * becomes 275 px.
     */
    private fun dispatchTouchEvent(action: Int, x: Float, y: Float, vx: Float = 0f, vy: Float = 0f) {
        // Down time and event time are both taken as now, on the uptime clock that motion events
        // use, and each event carries a single pointer with no meta state.
        val timeStamp = SystemClock.uptimeMillis()
        plotlineWidget.dispatchTouchEvent(
            MotionEvent.obtain(
                timeStamp, timeStamp, action, x * pxRatio,
                y * pxRatio, 0
            )
        )
        // A fling starts when either velocity is nonzero, so a release moving along one axis alone
        // flings too.
        if (action == MotionEvent.ACTION_UP && (vx != 0f || vy != 0f)) {
            handleFling(
                plotlineWidget,
                vx * pxRatio,
                vy * pxRatio
            )
        }
    }

    /**
     * Read again on each access and taken from the system display metrics, not from the view's own
     * context.
     */
    private val pxRatio: Float
        get() = Resources.getSystem().displayMetrics.density

    private fun handleFling(view: View, velocityX: Float, velocityY: Float) {
        // The bounds are the full Int range, so the fling is not clamped in either direction. It
        // starts from the view's current scroll offset.
        scroller.fling(
            view.scrollX, view.scrollY, velocityX.toInt(), velocityY.toInt(),
            Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE
        )
        // Asks for a redraw on the next animation frame after the fling starts.
        view.postInvalidateOnAnimation()
    }

    /**
     * Copies only the top level: nested values stay as JSONObject or JSONArray, and keys come in
     * the order the iterator gives them.
     */
    fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        for (key in jsonObject.keys()) {
            map[key] = jsonObject[key]
        }
        return map
    }
}
