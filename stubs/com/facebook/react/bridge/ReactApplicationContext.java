package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** Stand-in for React Native's ReactApplicationContext: the application context that modules get. */
public class ReactApplicationContext extends ContextWrapper {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
