// Stand-in for the QQ open SDK's log settings (com.tencent.open.a.c), the fields f.java reads.
package com.tencent.open.a;

public class c {
    /** Level filter: the levels (bit flags 1..32) that reach the log file. */
    public static int b = 1 | 2 | 4 | 8 | 16 | 32;
    /** Log file name. */
    public static String c = "openSDK_log";
    /** Log directory, under external storage or the internal directory. */
    public static String d = "tencent/openlogs";
    /** Log file extension. */
    public static String e = ".log";
    /** Free external space (bytes) needed before the log goes there. */
    public static long f = 8L * 1024 * 1024;
    /** Most log files kept. */
    public static int g = 3;
    /** Largest size (bytes) of one log file. */
    public static int h = 512 * 1024;
    /** How long (ms) log files are kept. */
    public static long i = 7L * 24 * 60 * 60 * 1000;
    /** Characters buffered before the buffer is written to the file. */
    public static int m = 4096;
    /** Longest time (ms) buffered lines wait before they are written. */
    public static long n = 10 * 1000;
}
