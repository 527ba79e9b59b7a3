/*
 * Registers the Kisi native module with React Native, creating a new instance from the context on
 * each call.
 */
package com.garberel

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class KisiPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(Kisi(reactContext))
}
