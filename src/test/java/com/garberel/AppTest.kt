/*
 * Robolectric tests of the app's start and of its Kisi native module. Each test builds
 * MainActivity and takes the module from the React instance manager. It then checks what
 * SecureUnlockConfiguration's login callback yields for org id 0. The login stored by
 * registerService is expected to survive a new SDK init, and getProximityProof reads from
 * MainActivity.beaconMap.
 */
package com.garberel

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.soloader.SoLoader
import de.telneria.android.SecureUnlockConfiguration
import de.telneria.android.st2u.Login
import io.reactivex.rxjava3.core.Maybe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val login = Login(42, "secret", "0a0b", "cafe")

  /**
   * Setting up the activity is what starts React Native here, so the native module map is read
   * only after setup; the cast throws if no module named Kisi is registered.
   */
  private fun startedKisi(): Kisi {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    return app.reactNativeHost.reactInstanceManager.nativeModules["Kisi"] as Kisi
  }

  /**
   * Asks the SDK's current login callback for org id 0 and blocks until it answers; on an empty
   * Maybe, blockingGet yields null.
   */
  private fun sdkLogin() = SecureUnlockConfiguration.fetchLoginCallback(0).blockingGet()

  @Test
  fun `the app starts with the SDK, React Native and the Kisi module`() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity))
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    assertEquals(777, SecureUnlockConfiguration.clientId)
    assertEquals(Login(0, "", "", ""), sdkLogin())
    assertTrue(SoLoader.isInitialized() && DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertEquals(setOf("Kisi"), app.reactNativeHost.reactInstanceManager.nativeModules.keys)
  }

  @Test
  fun `registerService stores the login for the SDK and the next start`() {
    startedKisi().registerService(42, "secret", "0a0b", "cafe")
    assertEquals(login, sdkLogin())
    // Re-initialising with a callback that finds nothing, then rerunning onCreate, is expected to
    // bring back the stored login.
    SecureUnlockConfiguration.init(app, 1, { Maybe.empty() })
    app.onCreate()
    assertEquals(login, sdkLogin())
  }

  @Test
  fun `registerService without an id or a value keeps the stored login`() {
    val kisi = startedKisi()
    kisi.registerService(42, "secret", "0a0b", "cafe")
    // An id of 0 and a null value are both expected to be ignored, leaving id 42 in the
    // kisiSecrets preferences.
    kisi.registerService(0, "other", "0a0b", "cafe")
    kisi.registerService(43, "other", null, "cafe")
    assertEquals(login, sdkLogin())
    assertEquals(42, app.getSharedPreferences("kisiSecrets", 0).getInt("id", 0))
  }

  @Test
  fun `getProximityProof gives the lock's latest proof or -1`() {
    MainActivity.beaconMap[7L] = "321"
    val kisi = startedKisi()
    assertEquals("321", kisi.getProximityProof(7))
    assertEquals("-1", kisi.getProximityProof(8))
  }
}
