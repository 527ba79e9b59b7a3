/*
 * Stand-ins for Expo's wrappers (expo.modules), Kotlin sources that npm ships and that build on the
 * real React Native: each wrapper hands on to the React Native host or delegate that it wraps.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
  override fun getPackages(): List<ReactPackage> = host.packages

  override fun getJSMainModuleName(): String = host.jsMainModuleName

  override fun getUseDeveloperSupport(): Boolean = host.useDeveloperSupport

  companion object {
    /** The bridgeless host needs React Native's native libraries: this one only stands in for it. */
    @JvmStatic
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        object : ReactHost {}
  }
}

class ReactActivityDelegateWrapper(
    activity: Activity,
    private val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getMainComponentName(): String = delegate.mainComponentName

  override fun getReactNativeHost(): ReactNativeHost = delegate.reactNativeHost

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

/** Hands the application's lifecycle to the Expo packages' listeners; no Expo package is linked. */
object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
