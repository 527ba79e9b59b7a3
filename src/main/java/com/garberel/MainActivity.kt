/*
 * Hosts the React Native screen and ranges for lock beacons while the activity is in the
 * foreground. Each reported proximity proof is copied into the shared beaconMap that
 * Kisi.getProximityProof reads.
 */
package com.garberel

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import de.telneria.android.nearby.KisiBeaconTracker
import expo.modules.ReactActivityDelegateWrapper
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

  companion object {
    @JvmField
    var beaconMap: HashMap<Long, String> = hashMapOf()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreen.show(this)
    super.onCreate(null)
  }

  // Keeps the latest proximity proof for each lock id in range
  private val beaconTracker: KisiBeaconTracker = KisiBeaconTracker(
    this,
    {},
    {
      for ((lockId, proximityProofMessage) in it) {
        beaconMap.put(lockId, proximityProofMessage.toString())
      }
    }
  )

  override fun onPause() {
    super.onPause()
    beaconTracker.stopRanging()
  }

  override fun onResume() {
    super.onResume()
    beaconTracker.startRanging()
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegateWrapper =
      ReactActivityDelegateWrapper(this, true, DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled))
}
