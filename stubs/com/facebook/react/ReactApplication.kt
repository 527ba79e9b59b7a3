package com.facebook.react

/** Stand-in for React Native's ReactApplication: the application that holds the React hosts. */
interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}

/** Stand-in for React Native's bridgeless ReactHost, which needs React Native's native libraries. */
interface ReactHost
