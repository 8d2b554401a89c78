package com.calvinia.trip.android.client;

/**
 * Read-only, automatically generated utility class which combines
 * all manifest placeholders as static string constants.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission name derived from the application id.
     */
    public static final String permission = "com.calvinia.trip.android.client.broadcast.permission";
  }
}
