// Stand-in for React Native's ReactApplicationContext: the application context of one React
// instance, with its native modules, the resumed activity and the modules that the JavaScript side
// registers.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private final Map<Class<?>, Object> jsModules = new HashMap<>();
  private Activity currentActivity;

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.add(module);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : nativeModules) {
      if (moduleClass.isInstance(module)) return moduleClass.cast(module);
    }
    return null;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostPause(Activity activity) {
    if (currentActivity == activity) currentActivity = null;
  }

  /** What the JavaScript bundle registers; here the JavaScript side is played by its caller. */
  public <T> void registerJSModule(Class<T> moduleInterface, T module) {
    jsModules.put(moduleInterface, module);
  }

  public <T> T getJSModule(Class<T> moduleInterface) {
    Object module = jsModules.get(moduleInterface);
    if (module == null) {
      throw new IllegalStateException("JavaScript module " + moduleInterface.getSimpleName() + " is not registered");
    }
    return moduleInterface.cast(module);
  }

  public void destroy() {
    for (NativeModule module : nativeModules) {
      module.onCatalystInstanceDestroy();
    }
    jsModules.clear();
    currentActivity = null;
  }
}
