package com.garberel

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import com.facebook.react.ReactActivity
import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app under Robolectric, its host here: the application from the manifest, then the
 * launcher activity through onCreate and onResume, and prints what started.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val application = RuntimeEnvironment.getApplication()
    val launcher = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(ReactActivity::class.java), launcher)
      .setup().get()
    val stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
    val modules = (application as ReactApplication).reactNativeHost.reactInstanceManager.nativeModules
    println("application: ${application.javaClass.name}")
    println("activity: ${activity.javaClass.name} $stage, component '${activity.reactActivityDelegate.mainComponentName}'")
    println("native modules: ${modules.keys}")
  }
}
