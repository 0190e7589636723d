// Stand-in for Expo's ExpoReactHostFactory: builds the React host from the package list.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost {
    check(ReactNativeApplicationEntryPoint.isLoaded) { "React Native is not loaded" }
    return ReactHost(context, packageList)
  }
}
