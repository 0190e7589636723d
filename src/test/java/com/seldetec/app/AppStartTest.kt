/*
 * Checks the app's start-up under Robolectric. It covers the application booting React Native with
 * the VPN module registered, and MainActivity showing the JavaScript component with the app theme.
 * It also covers how the answer to the VPN permission prompt turns into a service start, and how
 * back behaves at different API levels. Each test gets a fresh AppHost from setUp, which resets
 * VpnState and the pending config, so no test sees another's leftovers.
 */
package com.seldetec.app

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactRootView
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.core.interfaces.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * Rebuilt before each test. Its constructor resets the shared VPN state and installs the
   * JavaScript event emitter.
   */
  private lateinit var host: AppHost

  @Before
  fun setUp() {
    host = AppHost()
  }

  @Test
  fun applicationLoadsReactNativeAndRegistersVpnModule() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.isLoaded)
    assertNotNull(host.vpn)
    // The module is expected to install a status listener on VpnState when it is built. A non-null
    // listener therefore shows the module was constructed, not merely listed by VpnPackage.
    assertNotNull("VpnModule was initialized", VpnState.statusListener)

    val seen = mutableListOf<Configuration>()
    // A listener added to Expo's dispatcher must receive exactly the Configuration object the
    // application got. The listener list is cleared right after, so later tests do not carry this
    // listener.
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        seen += newConfig
      }
    }
    val config = Configuration()
    host.app.onConfigurationChanged(config)
    ApplicationLifecycleDispatcher.listeners.clear()
    assertEquals(listOf(config), seen)
  }

  @Test
  fun activityShowsTheMainComponentWithAppTheme() {
    val activity = host.openActivity()
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertEquals("com.seldetec.app:style/AppTheme", activity.resources.getResourceName(R.style.AppTheme))
    // The React root view is the first child of the content frame. Its module name must be "main"
    // for the JavaScript component to mount.
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    assertEquals("main", root.jsModuleName)
    // The activity's delegate is Expo's wrapper, which holds the default new-architecture delegate
    // inside it.
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    // The React context must see this activity as current, because startVpn rejects with
    // NO_ACTIVITY when there is none.
    assertSame(activity, host.reactContext.currentActivity)
  }

  @Test
  fun permissionAnswerStartsTheServiceOnlyWhenAllowedWithAPendingConfig() {
    val activity = host.openActivity()
    host.call { host.vpn.startVpn("{}", it) }
    // startVpn keeps the config pending and opens the system VPN prompt for a result with request
    // code 100. The test then feeds the answer back with that same intent.
    val prompt = shadowOf(activity).nextStartedActivityForResult
    assertEquals(100, prompt.requestCode)
    // Allowing sends ACTION_START with the pending text as the "config" extra and clears the
    // pending config.
    shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
    val started = shadowOf(host.app).nextStartedService
    assertEquals(SeldeTecService.ACTION_START, started.action)
    assertEquals("{}", started.getStringExtra("config"))
    assertNull(VpnModule.pendingConfig)

    // Denied: nothing starts and the config is dropped; then a result without a pending config.
    host.call { host.vpn.startVpn("{}", it) }
    shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
    assertNull(VpnModule.pendingConfig)
    // A second OK with nothing pending must start nothing, so the start depends on a pending
    // config and not on the result code alone.
    shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null)
    assertNull(shadowOf(host.app).nextStartedService)
  }

  @Test
  fun backGoesToTheBackgroundOnlyUpToApi30() {
    val activity = host.openActivity()
    // At the default emulated SDK level, back finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    val old = host.openActivity()
    // SDK_INT is patched to 30 to take the older path, where back must not finish the activity.
    // The finally block sets it back to 35 even if the call throws, so later tests run at the
    // usual level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      old.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertFalse(old.isFinishing)
  }
}
