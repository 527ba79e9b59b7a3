/*
 * Stand-ins for React Native's defaults for the new architecture. Its entry point loads native
 * libraries that can't run here, so load() only records that the new architecture is on.
 */
package com.facebook.react.defaults

import android.app.Activity
import android.app.Application
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    fabricEnabled = true
  }
}

/**
 * fabricEnabled is never read here; React Native builds its root view with it.
 */
open class DefaultReactActivityDelegate(
    activity: Activity,
    mainComponentName: String,
    private val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean = false
  open val isHermesEnabled: Boolean = true
}
