package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for SoLoader (com.facebook.soloader). The served 0.12.1 can't start under Robolectric:
 * its init reads the application's nativeLibraryDir, which Robolectric leaves null, and this
 * build has no native libraries to load. It records the mapping that it was initialised with.
 */
public class SoLoader {
  private static ExternalSoMapping sExternalSoMapping;

  public static void init(Context context, ExternalSoMapping externalSoMapping) {
    sExternalSoMapping = externalSoMapping;
  }

  /**
   * Init with a null mapping leaves this false, unlike SoLoader.
   */
  public static boolean isInitialized() {
    return sExternalSoMapping != null;
  }
}
