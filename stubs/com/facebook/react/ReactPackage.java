package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

/** Stand-in for React Native's ReactPackage: what gives the host its native modules. */
public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
