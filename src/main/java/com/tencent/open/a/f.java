/*
 * Keeps one shared logger instance, created lazily with double-checked locking, and offers static
 * helpers that pass a tag, message and optional throwable to its instance method a with a fixed
 * level for each helper. The static initializer picks a file through c() and builds field c before
 * any instance exists, and each instance builds its own field b from c. Every message goes to e.a.
 * A message goes to b only when a level check against com.tencent.open.a.c.b passes. The first
 * message after an instance is created is preceded by a device-info header. b() releases the
 * instance through d() and clears the shared reference.
 */
package com.tencent.open.a;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * 日志工具，写入日志文件，使用前需要获取[f]的实例
 */
public class f
{
    public static f a;

    // 第一次写日志时需要先写入版本信息
    private static boolean d;

    /**
     * 定义日志输出的格式
     */
    protected static final b c;

    protected a b = new a(f.c);

    /**
     * 初始化日志配置
     */
    static
    {
        int bufferSize = com.tencent.open.a.c.m;
        long speriod = com.tencent.open.a.c.n;
        File logFile = c();

        c = new b(logFile,
                bufferSize,
                com.tencent.open.a.c.g,
                com.tencent.open.a.c.h,
                com.tencent.open.a.c.c,
                com.tencent.open.a.c.i,
                10,
                com.tencent.open.a.c.e,
                speriod);
    }

    public static f a()
    {
        // The lock is taken only while the field is null; later calls return the existing instance
        // without locking.
        if (a == null)
        {
            synchronized (f.class)
            {
                if (a == null)
                {
                    a = new f();
                    // d is set only when a new instance is created, so the header is written again
                    // if b() releases the instance and a later call creates a new one.
                    d = true;
                }
            }
        }
        return a;
    }

    private f()
    {
    }

    /**
     * 写日志的方法
     */
    protected void a(int level, String tag, String msg, Throwable t)
    {
        // The header is written only when deviceInfo is non-empty, and otherwise d stays true and
        // the next call tries again. If b is null at this point, the method returns before the
        // current message is passed on at all.
        if (d)
        {
            // 第一次写log，首先写入版本信息
        	String deviceInfo = com.tencent.open.utils.d.b();
            if(!TextUtils.isEmpty(deviceInfo)){
            	
            	deviceInfo += " SDK_VERSION:" + "3.1.2.lite";
	            if (null == b)
	            {
	                return;
	            }
	            e.a.b(32, Thread.currentThread(), System.currentTimeMillis(), "openSDK_LOG", deviceInfo, null);
	            b.b(32, Thread.currentThread(), System.currentTimeMillis(), "openSDK_LOG", deviceInfo, null);
	            d = false;
            }
        }

        e.a.b(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg, t);

        if (com.tencent.open.a.d.a.a(com.tencent.open.a.c.b, level))
        {
            if (null == b)
            {
                return;
            }
            b.b(level, Thread.currentThread(), System.currentTimeMillis(), tag, msg, t);
        }
    }

    /**
     * 外部存储空间足够时返回外部存储中的日志文件，否则返回内部目录下的日志文件
     */
    protected static File c()
    {
        String path = com.tencent.open.a.c.d;

        d.c storage = com.tencent.open.a.d.b.b();
        // External storage is chosen only when the storage object is non-null and its c() value
        // exceeds com.tencent.open.a.c.f; otherwise the same relative path is placed under the
        // directory from com.tencent.open.utils.d.c().
        boolean bFlag = (null != storage && storage.c() > com.tencent.open.a.c.f);

        return (bFlag) ? new File(Environment.getExternalStorageDirectory(), path) :new File(com.tencent.open.utils.d.c(), path);
    }


    protected void d()
    {
        if(null != b)
        {
        	b.a();
        	b.b();
            // Once b is cleared, later calls still pass messages to e.a but return before the b
            // branch.
            b = null;
        }
     }

    public static final void a(String tag, String msg)
    {
        a().a(1, tag, msg, null);
    }

    public static final void b(String tag, String msg)
    {
        a().a(2, tag, msg, null);
    }

    public static final void a(String tag, String msg, Throwable t)
    {
        a().a(2, tag, msg, t);
    }

    public static final void c(String tag, String msg)
    {
        a().a(4, tag, msg, null);
    }

    public static final void d(String tag, String msg)
    {
        a().a(8, tag, msg, null);
    }

    public static final void e(String tag, String msg)
    {
        a().a(16, tag, msg, null);
    }

    public static final void b(String tag, String msg, Throwable t)
    {
        a().a(16, tag, msg, t);
    }

    /**
     * 释放[f]的共用实例
     */
    public static void b()
    {
        synchronized (f.class)
        {
            // 先关闭当前日志流再进行销毁操作
            a().d();
            if (null != a)
            {
                a = null;
            }
        }
    }

}
