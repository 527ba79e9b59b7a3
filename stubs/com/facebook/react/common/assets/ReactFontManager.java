package com.facebook.react.common.assets;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for React Native's ReactFontManager: keeps the app's custom font families by name;
 * the text views that would draw with them are React Native's own.
 */
public class ReactFontManager {
  private static ReactFontManager sInstance;
  private final Map<String, Integer> mCustomFonts = new HashMap<>();

  public static ReactFontManager getInstance() {
    if (sInstance == null) {
      sInstance = new ReactFontManager();
    }
    return sInstance;
  }

  /**
   * The context goes unused and no font is loaded; React Native loads the typeface with it.
   */
  public void addCustomFont(Context context, String fontFamily, int fontId) {
    mCustomFonts.put(fontFamily, fontId);
  }
}
