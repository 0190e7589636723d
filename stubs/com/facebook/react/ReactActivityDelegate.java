// Stand-in for React Native's ReactActivityDelegate: shows the main component's root view and
// tells the application's React host which activity is resumed.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    // The first activity builds the application's React host, as loading the app does.
    getReactHost();
    activity.setContentView(new ReactRootView(activity, getMainComponentName()));
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onPause() {
    getReactHost().onHostPause(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {}

  /** True when the JavaScript side handled back; it has no handler here. */
  public boolean onBackPressed() {
    return false;
  }
}
