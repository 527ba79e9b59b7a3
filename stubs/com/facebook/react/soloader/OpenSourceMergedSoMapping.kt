/* Stand-in for React Native's OpenSourceMergedSoMapping: its merged native libraries are not in this build. */
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping
