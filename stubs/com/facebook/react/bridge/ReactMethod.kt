// Stand-in for React Native's ReactMethod: marks a native module method that JavaScript calls.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod
