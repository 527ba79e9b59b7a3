package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for React Native's ReactInstanceManager: creates the native modules of the packages
 * with one ReactApplicationContext and keeps them by name, as the JavaScript finds them.
 */
public class ReactInstanceManager {
  private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    ReactApplicationContext reactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        mNativeModules.put(module.getName(), module);
      }
    }
  }

  public Map<String, NativeModule> getNativeModules() {
    return mNativeModules;
  }
}
