// Stand-in for React Native's ReactNativeApplicationEntryPoint: loading React Native must come
// before any React host is built.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Volatile
  var isLoaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    isLoaded = true
  }
}
