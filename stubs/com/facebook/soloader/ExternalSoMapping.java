package com.facebook.soloader;

/** Stand-in for SoLoader's ExternalSoMapping: how merged native libraries are found. */
public interface ExternalSoMapping {}
