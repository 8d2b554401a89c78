package com.calvinia.trip.android.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvinia.trip.android.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 9213;
  public static final String VERSION_NAME = "V6.1.9.90";
  // Fields from build type: release
  public static final String HOST = "https://api.rideapp.example/";
  public static final String H5_HOST = "https://h5.rideapp.example/";
  public static final String IMG_SERVER = "https://assets.rideapp.example/";
  public static final String VERSION_DATA = "version_placeholder";
  public static final boolean IS_ENCRYPT = true;
}
