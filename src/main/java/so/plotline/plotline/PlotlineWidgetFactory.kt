/*
 * Creates the native platform view for each Flutter widget instance, passing it the "testId"
 * creation argument and the messenger.
 */
package so.plotline.plotline

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PlotlineWidgetFactory (private val binaryMessenger: BinaryMessenger) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
      // The cast throws if args is null or not a map. A missing "testId" becomes the string
      // "null".
      val argsMap = args as Map<*, *>
      val testId = argsMap["testId"].toString()
      return FlutterPlotlineWidget(context, testId, binaryMessenger)
    }
}
