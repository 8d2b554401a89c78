// Stand-in for ARouter (com.alibaba.android.arouter): opens the activity declared in the app's
// manifest whose class carries @Route with the requested path; an unknown path opens nothing.
package com.alibaba.android.arouter.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;

import java.util.HashMap;
import java.util.Map;

public final class ARouter {

    private static final ARouter INSTANCE = new ARouter();
    private static Context appContext;

    private Map<String, Class<?>> routes;

    private ARouter() {
    }

    public static void init(Application application) {
        appContext = application;
    }

    /**
     * Works even when init was never called, unlike ARouter, which throws if getInstance comes
     * before init.
     */
    public static ARouter getInstance() {
        return INSTANCE;
    }

    public Postcard build(String path) {
        return new Postcard(path);
    }

    /** Starts the route's activity; returns null (no activity for the path, or it was started). */
    public Object navigation(Context context, Postcard postcard, int requestCode) {
        Context ctx = context != null ? context : applicationContext();
        if (ctx == null) {
            return null;
        }
        Class<?> target = routes(ctx).get(postcard.getPath());
        if (target == null) {
            return null;
        }
        Intent intent = new Intent(ctx, target);
        intent.putExtras(postcard.getExtras());
        if (ctx instanceof Activity) {
            if (requestCode >= 0) {
                ((Activity) ctx).startActivityForResult(intent, requestCode);
            } else {
                ctx.startActivity(intent);
            }
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
        return null;
    }

    private synchronized Map<String, Class<?>> routes(Context ctx) {
        if (routes != null) {
            return routes;
        }
        Map<String, Class<?>> map = new HashMap<>();
        try {
            PackageInfo info = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    try {
                        Class<?> cls = Class.forName(activity.name, false, ctx.getClassLoader());
                        Route route = cls.getAnnotation(Route.class);
                        if (route != null) {
                            map.put(route.path(), cls);
                        }
                    } catch (ClassNotFoundException | LinkageError ignored) {
                        // A declared activity that is not in the app: no route.
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        routes = map;
        return routes;
    }

    /** The application, from init, or else the running process's application. */
    private static Context applicationContext() {
        if (appContext != null) {
            return appContext;
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
