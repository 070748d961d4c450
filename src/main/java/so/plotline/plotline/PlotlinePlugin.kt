/*
 * Connects a Flutter app to the native Plotline SDK in both directions. Dart calls on the
 * "plotline" method channel are forwarded to Plotline. During init the plugin installs callbacks
 * that take screenshots from the Flutter renderer and ask Dart for widget positions. Each such
 * request goes out as a JSON message on a second, message-based channel also named "plotline",
 * tagged with a random listenerId. Its listener waits in one of three maps until Dart calls back
 * with the same method name and id; that branch then invokes the listener and removes it. The
 * activity must be attached before any call that uses it.
 */
package so.plotline.plotline

import android.app.Activity
import android.content.res.Resources
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.NonNull

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.JSONMessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformViewRegistry

import org.json.JSONArray
import org.json.JSONObject

import so.plotline.insights.FlowViews.ElementSearchObject
import so.plotline.insights.FlowViews.PlotlineInternal
import so.plotline.insights.FlowViews.PlotlineScreenshotBitmapCallback
import so.plotline.insights.FlowViews.PlotlineScreenshotCallback
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener
import so.plotline.insights.Helpers.DebugHelper
import so.plotline.insights.Models.ClientElementSelector
import so.plotline.insights.Models.ViewPosition
import so.plotline.insights.Plotline

class PlotlinePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  private lateinit var channel : MethodChannel
  /**
   * Set in onAttachedToActivity and again on reattach; reading it before the first attach throws,
   * because it is lateinit.
   */
  private lateinit var activity : Activity
  private lateinit var flutterEngine: FlutterEngine
  /**
   * Nullable, and every send goes through ?., so a request made before onAttachedToEngine is
   * dropped without error.
   */
  private var commandChannel: BasicMessageChannel<Any>? = null

  /**
   * Pending requests, keyed by listenerId. An entry is added when a request is sent and removed
   * only when Dart replies with that id, so an entry stays for as long as Dart gives no reply.
   */
  private val screenshotListenerMap: HashMap<String?, PlotlineScreenshotPositionsCompleteListener?> = HashMap<String?, PlotlineScreenshotPositionsCompleteListener?> ()
  private val viewsPresentListenerMap: HashMap<String?, PlotlineViewsPresenceListener?> = HashMap<String?, PlotlineViewsPresenceListener?> ()
  private val viewsPositionListenerMap: HashMap<String?, PlotlineViewPositionCompleteListener?> = HashMap<String?, PlotlineViewPositionCompleteListener?> ()

  /**
   * The id is drawn from 0..100000 inclusive, so ids can repeat. A request that draws the id of
   * one still pending replaces that listener in its map.
   */
  private fun generateRandomId(): String {
    return (0..100000).random().toString()
  }

  /**
   * Pixels per density-independent pixel of the system display; for example, 2.75 means 1 dp spans
   * 2.75 px. It is sent with every request, next to the screen size in pixels.
   */
  private fun getPxRatio(): Float {
    return Resources.getSystem().displayMetrics.density
  }

  /**
   * Height in pixels of the content view's root. If the lookup throws, for instance because the
   * activity is not yet set, it falls back to the system display height.
   */
  private fun getScreenHeight(): Int {
    return try {
      activity.window.decorView.findViewById<View>(android.R.id.content).rootView.height
    }
    catch (e: Exception) {
      Resources.getSystem().displayMetrics.heightPixels
    }
  }

  /**
   * Width counterpart of getScreenHeight, with the same fallback to the system display width.
   */
  private fun getScreenWidth(): Int {
    return try {
      activity.window.decorView.findViewById<View>(android.R.id.content).rootView.width
    }
    catch (e: Exception) {
      Resources.getSystem().displayMetrics.widthPixels
    }
  }

  private fun registerWidgetFactory(registry: PlatformViewRegistry, binaryMessenger: BinaryMessenger) {
    // The Dart side must create its platform view with this same view-type string, or no factory
    // will match.
    registry.registerViewFactory("so.plotline.plotline/FlutterPlotlineWidget",PlotlineWidgetFactory(binaryMessenger))
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Dart-to-native calls arrive here and are dispatched by onMethodCall.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plotline")
    channel.setMethodCallHandler(this)
    flutterEngine = flutterPluginBinding.flutterEngine
    // Native-to-Dart channel. The JSON codec encodes the JSONObject payloads sent on it, and Dart
    // reads "method" and "listenerId" from each one to route it.
    commandChannel = BasicMessageChannel(
      flutterPluginBinding.binaryMessenger,
      "plotline",
      JSONMessageCodec.INSTANCE
    )
    this.registerWidgetFactory(flutterEngine.platformViewsController.registry, flutterPluginBinding.binaryMessenger)
  }

  /**
   * Most branches fall through to the shared success(null) at the end. Branches that answer on
   * their own, or answer later, return early so the result is never answered twice.
   */
  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when (call.method) {
      "init" -> {
        Plotline.setFramework("FLUTTER")
        // An endpoint that is present and non-null selects the four-argument init; otherwise the
        // SDK's default endpoint overload is used.
        if (call.hasArgument("endpoint") && call.argument<String?>("endpoint") != null) {
          Plotline.init(activity, call.argument<String?>("apiKey"), call.argument<String?>("userId"), call.argument<String?>("endpoint"))
        } else {
          Plotline.init(activity, call.argument<String?>("apiKey"), call.argument<String?>("userId"))
        }
        PlotlineInternal.setScreenshotCallback(object: PlotlineScreenshotCallback {
          // Ignores the activity parameter and uses the plugin's own. The bitmap comes from the
          // Flutter renderer, not from the view hierarchy.
          override fun onScreenshot(activity: Activity, callback: PlotlineScreenshotBitmapCallback?) {
            val rootView = this@PlotlinePlugin.activity.window?.decorView?.rootView
            rootView?.isDrawingCacheEnabled = true
            @Suppress("DEPRECATION")
            val screenshot = this@PlotlinePlugin.flutterEngine.renderer.bitmap
            rootView?.isDrawingCacheEnabled = false
            callback?.onBitmap(screenshot)
          }
        })
        PlotlineInternal.setPositionCallback(object: PlotlineViewPositionCallback {
          // Always returns null, so no native View is offered; positions come only through
          // getViewPosition.
          override fun getView(activity: Activity, clientFragmentId: String?, clientElementId: String?, clientElementSelector: ClientElementSelector?): View? {
            return null
          }

          override fun getViewPosition(activity: Activity, clientFragmentId: String?, clientElementId: String?, clientElementSelector: ClientElementSelector?, viewPositionCompleteListener: PlotlineViewPositionCompleteListener?) {
            // A valid selector matches native views, which Dart cannot search (the request carries
            // no selector), so it gets an immediate null position and Dart is not asked.
            if (ClientElementSelector.isValid(clientElementSelector) && viewPositionCompleteListener != null) {
              viewPositionCompleteListener.onViewReady(null)
              return
            }

            // When the selector is valid but the listener is null, execution reaches this point
            // and Dart is still asked.
            val randId = this@PlotlinePlugin.generateRandomId()
            val jsonObj = JSONObject()
            jsonObj.put("method", "getViewPosition")
            jsonObj.put("listenerId", randId)
            jsonObj.put("clientElementId", clientElementId)
            jsonObj.put("pixelRatio", this@PlotlinePlugin.getPxRatio())
            jsonObj.put("screenWidth", this@PlotlinePlugin.getScreenWidth())
            jsonObj.put("screenHeight", this@PlotlinePlugin.getScreenHeight())

            // Stored before the send, so a reply that arrives quickly finds its listener. A null
            // listener is stored too, and its reply only removes the entry.
            this@PlotlinePlugin.viewsPositionListenerMap[randId] = viewPositionCompleteListener
            this@PlotlinePlugin.commandChannel?.send(jsonObj)

            DebugHelper.log("Flutter:getViewPosition $clientElementId")
          }

          // Asks Dart for every element on screen. The reply branch passes Dart's array to the
          // listener unchanged.
          override fun getAllElements(activity: Activity?, screenshotCompleteListener: PlotlineScreenshotPositionsCompleteListener?) {
            val randId = this@PlotlinePlugin.generateRandomId()
            val jsonObj = JSONObject()
            jsonObj.put("method", "getAllElements")
            jsonObj.put("listenerId", randId)
            jsonObj.put("pixelRatio", this@PlotlinePlugin.getPxRatio())
            jsonObj.put("screenWidth", this@PlotlinePlugin.getScreenWidth())
            jsonObj.put("screenHeight", this@PlotlinePlugin.getScreenHeight())

            this@PlotlinePlugin.screenshotListenerMap[randId] = screenshotCompleteListener
            this@PlotlinePlugin.commandChannel?.send(jsonObj)

            DebugHelper.log("Flutter:getAllElements")
          }

          override fun areViewsPresent(activity: Activity?, searchObjects: MutableList<ElementSearchObject>?, viewPresenceListener: PlotlineViewsPresenceListener?) {
            // A null or empty search list is answered at once with an empty list, and Dart is not
            // contacted.
            if (searchObjects == null || searchObjects.isEmpty()) {
              viewPresenceListener?.onViewsPresent(ArrayList())
              return
            }

            val randId = this@PlotlinePlugin.generateRandomId()
            val jsonObj = JSONObject()
            val jsonArr = JSONArray()
            for (obj in searchObjects) {
              // Each search object is serialized with its own toJSON.
              jsonArr.put(obj.toJSON())
            }
            jsonObj.put("method", "areViewsPresent")
            jsonObj.put("listenerId", randId)
            jsonObj.put("searchElements", jsonArr)
            jsonObj.put("pixelRatio", this@PlotlinePlugin.getPxRatio())
            jsonObj.put("screenWidth", this@PlotlinePlugin.getScreenWidth())
            jsonObj.put("screenHeight", this@PlotlinePlugin.getScreenHeight())

            this@PlotlinePlugin.viewsPresentListenerMap[randId] = viewPresenceListener
            this@PlotlinePlugin.commandChannel?.send(jsonObj)

            DebugHelper.log("Flutter:areViewsPresent ${jsonArr.length()}")
          }
        })
      }
      "debug" -> {
        if (call.arguments is Map<*, *>) {
          // A missing or null "debug" value turns debugging off.
          Plotline.debug(call.argument<Boolean?>("debug") ?: false)
        }
      }
      "identify" -> {
        if (call.arguments is Map<*, *>) {
          // The !! throws if the argument map has no "attributes" entry.
          Plotline.identify(JSONObject(call.argument<Map<String, Any>>("attributes")!!))
        }
      }
      "logout" -> Plotline.logout()
      "track" -> if (call.hasArgument("properties") && call.argument<Map<String, Any>?>("properties") != null) {
        Plotline.track(call.argument<String?>("eventName"), JSONObject(call.argument<Map<String, Any>>("properties")!!), activity)
      } else {
        Plotline.track(call.argument("eventName"), activity)
      }
      "setShouldDisableBackPressedListener" -> {
        if (call.hasArgument("shouldDisableBackPressedListener")) {
          Plotline.setShouldDisableBackPressedListener(call.argument<Boolean?>("shouldDisableBackPressedListener") ?: false)
        }
      }
      "showMockStudy" -> Plotline.showMockStudy(activity)
      "showStory" -> {
        // Both keys must be present; otherwise nothing is shown, but Dart still receives
        // success(null).
        if (call.hasArgument("storyId") && call.hasArgument("slideId")) {
          Plotline.showStory(activity, call.argument<String?>("storyId"), call.argument<String?>("slideId"))
        }
      }
      "setShouldDisablePlotline" -> {
        if (call.hasArgument("shouldDisablePlotline")) {
          Plotline.setShouldDisablePlotline(call.argument<Boolean?>("shouldDisablePlotline") ?: false)
        }
      }
      "notifyScroll" -> Plotline.notifyScroll()
      "setColor" -> if (call.arguments is Map<*, *>) {
        // As with identify, a map without "colors" makes the !! throw.
        Plotline.setColor(JSONObject(call.argument<Map<String, Any>>("colors")!!))
      }
      "setLocale" -> {
        Plotline.setLocale(activity, call.argument<String?>("locale"))
      }
      "setPlotlineEventsListener" -> {
        // Events are forwarded only when both the name and the properties are non-null. This send
        // is made directly on the calling thread.
        Plotline.setPlotlineEventsListener { eventName, properties ->
          if (eventName != null && properties != null) {
            val jsonObj = JSONObject()
            jsonObj.put("method", "setPlotlineEventsListener")
            jsonObj.put("eventName", eventName)
            jsonObj.put("properties", properties)

            this.commandChannel?.send(jsonObj)

            DebugHelper.log("Flutter:setPlotlineEventsListener")
          }
        }
      }
      "setPlotlineRedirectListener" -> {
        Plotline.setPlotlineRedirectListener { redirectData ->
          if (redirectData != null) {
            val jsonObj = JSONObject()
            jsonObj.put("method", "setPlotlineRedirectListener")
            val properties = JSONObject()
            // Copies each redirect entry into a JSONObject so the JSON codec can encode it.
            for (key in redirectData.keys) {
              properties.put(key, redirectData[key])
            }
            jsonObj.put("properties", properties)
            // Flutter channel messages must be sent on the platform thread, so the send is posted
            // to the main looper.
            Handler(Looper.getMainLooper()).post { commandChannel?.send(jsonObj) }
            DebugHelper.log("Flutter:setPlotlineRedirectListener")
          }
        }
      }
      "areViewsPresent" -> {
        // Dart's answer to an areViewsPresent request. An unknown or already-answered listenerId
        // is ignored.
        if (call.arguments is Map<*, *> && call.hasArgument("listenerId") && call.hasArgument("presentElements")) {
          val listenerId = call.argument<String?>("listenerId")
          if (viewsPresentListenerMap.containsKey(listenerId)) {
            val listener = viewsPresentListenerMap[listenerId]
            val presentElements = JSONArray(call.argument<MutableCollection<*>>("presentElements"))
            val presentObjects = ArrayList<ElementSearchObject>()
            for (i in 0 until presentElements.length()) {
              // Each element Dart reports as present is rebuilt into an ElementSearchObject for
              // the listener.
              presentObjects.add(ElementSearchObject(presentElements.getJSONObject(i)))
            }
            listener?.onViewsPresent(presentObjects)
            viewsPresentListenerMap.remove(listenerId)
            DebugHelper.log("Flutter:areViewsPresentCB ${presentObjects.size}")
          }
        }
      }
      "getViewPosition" -> {
        if (call.arguments is Map<*, *> && call.hasArgument("listenerId") && call.hasArgument("position")) {
          val listenerId = call.argument<String?>("listenerId")
          if (viewsPositionListenerMap.containsKey(listenerId)) {
            val listener = viewsPositionListenerMap[listenerId]
            val position = JSONObject(call.argument<Map<String, Any>>("position")!!)
            // getInt coerces numbers to int, so fractions are dropped. For example, x 10, y 20,
            // width 100, height 50 become RectF(10, 20, 110, 70), which is passed as both
            // arguments of ViewPosition.
            val x = position.getInt("x").toFloat()
            val y = position.getInt("y").toFloat()
            val width = position.getInt("width").toFloat()
            val height = position.getInt("height").toFloat()
            val rectf = RectF(x, y, x + width, y + height)
            listener?.onViewReady(ViewPosition(rectf, rectf))
            viewsPositionListenerMap.remove(listenerId)
            DebugHelper.log("Flutter:getViewPosition $position")
          }
        }
      }
      "getAllElements" -> {
        // Dart's answer to getAllElements, looked up the same way as the other replies.
        if (call.arguments is Map<*, *> && call.hasArgument("listenerId") && call.hasArgument("elements")) {
          val listenerId = call.argument<String?>("listenerId")
          if (screenshotListenerMap.containsKey(listenerId)) {
            val listener = screenshotListenerMap[listenerId]
            val elements = JSONArray(call.argument<MutableCollection<*>>("elements"))
            listener?.onPositionsReady(elements)
            screenshotListenerMap.remove(listenerId)
            DebugHelper.log("Flutter:getAllElementsCB ${elements.length()}")
          }
        }
      }
      "trackPage" -> {
        // A missing page name is tracked as an empty string.
        val pageName = call.argument<String?>("pageName") ?: ""
        Plotline.trackPage(pageName)
        DebugHelper.log("Flutter:trackPage $pageName")
      }
      "isFeatureEnabled" -> {
        val featureKey = call.argument<String?>("featureKey")
        if (featureKey != null) {
          // The reply is deferred until the SDK reports that feature flags are loaded. The result
          // is answered from that listener.
          Plotline.setOnFeatureFlagsLoadedListener {
            result.success(Plotline.isFeatureEnabled(featureKey))
          }
        } else {
          // With no key, the answer is false at once.
          result.success(false)
        }
        // The return skips the shared success(null), since the listener answers the result later.
        return
      }
      "getFeatureFlag" -> {
        val featureKey = call.argument<String?>("featureKey")
        if (featureKey != null) {
          Plotline.setOnFeatureFlagsLoadedListener {
            result.success(Plotline.getFeatureFlag(featureKey))
          }
        } else {
          result.success(null)
        }
        return
      }
      "getFeatureFlagPayload" -> {
        val featureKey = call.argument<String?>("featureKey")
        if (featureKey != null) {
          Plotline.setOnFeatureFlagsLoadedListener {
            result.success(Plotline.getFeatureFlagPayload(featureKey))
          }
        } else {
          result.success(null)
        }
        return
      }
      else -> {
        // Unknown methods report notImplemented to Dart and skip the shared success(null).
        result.notImplemented()
        return
      }
    }
    // The feature-flag calls above answer themselves; every other call returns nothing, so Dart's
    // future completes with null once the call has run.
    result.success(null)
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the method handler is cleared; the command channel and any pending listeners are kept.
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Nothing to do: onReattachedToActivityForConfigChanges follows with the recreated activity.
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // The activity was recreated, so the new one replaces the destroyed one.
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    // Do nothing
  }
}
