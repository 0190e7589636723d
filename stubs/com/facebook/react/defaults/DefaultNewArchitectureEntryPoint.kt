// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level that the app
// sets at start, and the new architecture's Fabric flag.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel

  val fabricEnabled: Boolean = true
}
