package com.facebook.react;

import android.app.Application;
import java.util.List;

/**
 * Stand-in for React Native's ReactNativeHost: holds the app's packages and creates the
 * ReactInstanceManager, with their native modules, the first time it is asked for.
 */
public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
    }
    return mReactInstanceManager;
  }

  public abstract List<ReactPackage> getPackages();

  public abstract String getJSMainModuleName();

  public abstract boolean getUseDeveloperSupport();
}
