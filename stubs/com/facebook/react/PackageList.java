package com.facebook.react;

import java.util.ArrayList;

/**
 * Stand-in for the PackageList that React Native's autolinking generates: it holds the packages
 * of the app's JavaScript dependencies, and this project has none.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
