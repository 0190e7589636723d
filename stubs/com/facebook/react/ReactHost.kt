// Stand-in for React Native's ReactHost: holds one React instance, whose context creates every
// package's native modules and initializes them, and follows the resumed activity.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(context: Context, packages: List<ReactPackage>) {

  /** Null once the React instance is destroyed. */
  var currentReactContext: ReactApplicationContext? = ReactApplicationContext(context)
    private set

  init {
    val reactContext = currentReactContext!!
    for (reactPackage in packages) {
      for (module in reactPackage.createNativeModules(reactContext)) {
        reactContext.addNativeModule(module)
        module.initialize()
      }
    }
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.onHostResume(activity)
  }

  fun onHostPause(activity: Activity) {
    currentReactContext?.onHostPause(activity)
  }

  /** The React instance goes: its modules are told, and the JavaScript side is gone. */
  fun destroy() {
    currentReactContext?.destroy()
    currentReactContext = null
  }
}
