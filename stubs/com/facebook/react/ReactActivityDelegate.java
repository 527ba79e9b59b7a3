package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for React Native's ReactActivityDelegate: on create it takes the application's
 * ReactNativeHost and has it create the native modules of its packages, as React Native does
 * before the JavaScript app calls them by name. No JavaScript runs here.
 */
public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  /**
   * Starts no app and sets no root view, unlike React Native.
   */
  public void onCreate(Bundle savedInstanceState) {
    getReactNativeHost().getReactInstanceManager();
  }
}
