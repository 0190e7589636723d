// Stand-in for React Native's WritableArray: what JavaScript receives as an array.
package com.facebook.react.bridge

class WritableArray {
  private val values = ArrayList<Any?>()

  fun pushString(value: String?) {
    values.add(value)
  }

  fun size(): Int = values.size

  fun toArrayList(): ArrayList<Any?> = ArrayList(values)

  override fun toString(): String = values.toString()
}
