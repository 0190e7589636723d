// Stand-in for React Native's Promise: settles the JavaScript promise of a native method call.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)
}
