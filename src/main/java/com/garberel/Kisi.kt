/*
 * Exposes a React Native module named Kisi that keeps four unlock credentials in private shared
 * preferences and passes them to SecureUnlockConfiguration. registerService saves them through
 * saveKisi and then reinitializes through loadKisi, which reads them back. MainApplication also
 * calls loadKisi at startup. getProximityProof reads the beacon map that MainActivity fills.
 */
package com.garberel

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import de.telneria.android.SecureUnlockConfiguration
import de.telneria.android.st2u.Login
import io.reactivex.rxjava3.core.Maybe

class Kisi(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "Kisi"
  }

  companion object {
    fun saveKisi(appCtx: Context, id: Int, secret: String?, phoneKey: String?, onlineCertificate: String?) {
      // Incomplete input is dropped silently, so earlier stored values stay and the following
      // loadKisi rereads them. An id of 0 counts as missing because loadKisi uses 0 as its
      // default.
      if (id == 0 || secret == null || phoneKey == null || onlineCertificate == null) {
        return
      }

      val sharedPref = appCtx.getSharedPreferences("kisiSecrets", Context.MODE_PRIVATE)
      with(sharedPref.edit()) {
        putInt("id", id)
        putString("secret", secret)
        putString("phoneKey", phoneKey)
        putString("onlineCertificate", onlineCertificate)
        apply()
      }
    }

    fun loadKisi(appCtx: Context) {
      val sharedPref = appCtx.getSharedPreferences("kisiSecrets", Context.MODE_PRIVATE)
      val id = sharedPref.getInt("id", 0)
      val secret = sharedPref.getString("secret", null)
      val phoneKey = sharedPref.getString("phoneKey", null)
      val onlineCertificate = sharedPref.getString("onlineCertificate", null)

      if (id == 0 || secret == null || phoneKey == null || onlineCertificate == null) {
        // No stored credentials yet: initialize with an empty login
        SecureUnlockConfiguration.init(
          appCtx,
          777,
          {
            Maybe.just(Login(0, "", "", ""))
          },
          { _, _ -> }
        )
        return
      }
  
      // The Login supplier captures the values read above, so a later save takes effect only after
      // loadKisi runs again.
      SecureUnlockConfiguration.init(
        appCtx,
        777,
        { Maybe.just(Login(id, secret, phoneKey, onlineCertificate)) },
        { _, _ -> }
      )
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun registerService(id: Int, secret: String?, phoneKey: String?, onlineCertificate: String?) {
    saveKisi(reactContext, id, secret, phoneKey, onlineCertificate)
    loadKisi(reactContext)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getProximityProof(lockId: Int): String {
    // A lock id with no stored proof returns "-1". The id is widened to Long to match the map
    // keys.
    return MainActivity.beaconMap.get(lockId.toLong()) ?: "-1"
  }
}
