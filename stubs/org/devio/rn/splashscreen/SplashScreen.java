package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * Stand-in for react-native-splash-screen: its theme inherits AppCompat resources that only the
 * Android Gradle toolchain merges, so the splash here is a plain full-screen dialog.
 */
public class SplashScreen {
  public static void show(Activity activity) {
    Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
    dialog.setContentView(new View(activity));
    dialog.setCancelable(false);
    dialog.show();
  }
}
