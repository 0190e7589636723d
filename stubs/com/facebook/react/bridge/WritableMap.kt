// Stand-in for React Native's WritableMap: what JavaScript receives as an object.
package com.facebook.react.bridge

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)

  override fun toString(): String = values.toString()
}
