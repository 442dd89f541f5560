/*
 * Installs, once per process, a reflective Activity lifecycle listener that drives created() on
 * each creation and edge() on each resume. created() asks for the notification permission for the
 * activity whose class name ends in RainTVActivity, and edge() pads that activity's content view
 * by the system-window insets. install() must run first with the application context. The SEEN map
 * is the only state edge() keeps between resumes, and every failure is swallowed.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.WeakHashMap;

/*
 * Newer (optional) conveniences, guarded by Compat.sdk(). All reflective so the
 * app still builds/runs unchanged on old SDKs.
 *  - Android 13+ : fire a runtime POST_NOTIFICATIONS request when the main
 *    activity is created (and the permission isn't granted yet).
 *  - Android 15+ : the app runs edge-to-edge; pad the content view by the
 *    system bars so the layout isn't clipped behind the status/nav bars.
 */
final class Modern {
    private Modern() {}

    // ActivityLifecycle hooks fire per-activity, so activities created after
    // registration are handled as well.
    private static boolean installed;
    /**
     * Does nothing when Compat.sdk() is below 33 or app is null. The flag is set before the
     * reflective work, so a failed registration is not tried again. If app lacks
     * registerActivityLifecycleCallbacks, the lookup throws and the throwable is swallowed.
     */
    public static void install(final Context app) {
        if (installed || Compat.sdk() < 33 || app == null) return;
        installed = true;
        try {
            Class<?> cb = Class.forName("android.app.Application$ActivityLifecycleCallbacks");
            Object proxy = Proxy.newProxyInstance(cb.getClassLoader(), new Class<?>[]{cb},
                new InvocationHandler() {
                    @Override public Object invoke(Object p, Method m, Object[] a) {
                        try {
                            // Calls to any other callback, and calls without an Activity as their
                            // first argument, fall through to return null, which suits the
                            // interface's void methods.
                            if (a == null || a.length == 0 || !(a[0] instanceof Activity)) return null;
                            String name = m.getName();
                            if (name.equals("onActivityCreated")) {
                                created((Activity) a[0]);
                            } else if (name.equals("onActivityResumed")) {
                                edge((Activity) a[0]);
                            }
                        } catch (Throwable ignore) {}
                        return null;
                    }
                });
            app.getClass().getMethod("registerActivityLifecycleCallbacks", cb).invoke(app, proxy);
        } catch (Throwable ignore) {}
    }

    // Android 15+ (SDK 35) draws edge-to-edge: the window no longer insets the
    // content view by the system bars, so without handling it the layout
    // slides under the status bar and the side/bottom bars cover it.
    // We restore that inset reflectively (so it builds on any SDK), once per
    // activity; the weak map remembers which activities already got it.
    private static final WeakHashMap SEEN = new WeakHashMap();

    // Called on every Activity.onCreate (via the hooks): ask for the Android
    // 13+ notification permission when RainTVActivity is created.
    public static void created(Activity a) {
        try {
            // Matches by class-name suffix, so the activity's package does not matter. A non-zero
            // checkSelfPermission result means not granted, and only then is the request sent.
            if (a.getClass().getName().endsWith("RainTVActivity")
                && ((Integer) a.getClass().getMethod("checkSelfPermission", String.class).invoke(a, "android.permission.POST_NOTIFICATIONS")).intValue() != 0) {
                a.getClass().getMethod("requestPermissions", String[].class, int.class).invoke(a, new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
            }
        } catch (Throwable ignore) {}
    }

    public static void edge(Activity a) {
        // SEEN is filled before the attempt, so an activity whose content view is missing or whose
        // reflection fails is not tried again. Because edge() runs on every resume, this check is
        // what keeps the listener from being set repeatedly.
        if (Compat.sdk() < 35 || SEEN.containsKey(a)) return;
        SEEN.put(a, Boolean.TRUE);
        try {
            View content = a.findViewById(android.R.id.content);
            if (content == null) return;
            Class<?> listenerClass = Class.forName("android.view.View$OnApplyWindowInsetsListener");
            // Pads all four sides by the system window insets and passes
            // `insets` through unchanged.
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
                new Class<?>[]{listenerClass}, new InvocationHandler() {
                    @Override public Object invoke(Object p, Method m, Object[] args) {
                        try {
                            if (m.getName().equals("onApplyWindowInsets")) {
                                View v = (View) args[0];
                                Object insets = args[1];
                                Class<?> ic = insets.getClass();
                                int l = ((Integer) ic.getMethod("getSystemWindowInsetLeft").invoke(insets)).intValue();
                                int t = ((Integer) ic.getMethod("getSystemWindowInsetTop").invoke(insets)).intValue();
                                int r = ((Integer) ic.getMethod("getSystemWindowInsetRight").invoke(insets)).intValue();
                                int bo = ((Integer) ic.getMethod("getSystemWindowInsetBottom").invoke(insets)).intValue();
                                // Replaces any padding the content view had; for example, insets
                                // 0, 63, 0, 126 give top padding 63 and bottom padding 126.
                                v.setPadding(l, t, r, bo);
                                return insets;
                            }
                        } catch (Throwable ignore) {}
                        // Other proxied calls, and a failed onApplyWindowInsets, return the second
                        // argument if there is one, otherwise null.
                        return (args == null || args.length <= 1) ? null : args[1];
                    }
                });
            content.getClass().getMethod("setOnApplyWindowInsetsListener", listenerClass).invoke(content, listener);
            // Asks for a fresh inset dispatch so the new listener runs now rather than at the next
            // inset change.
            content.getClass().getMethod("requestApplyInsets").invoke(content);
        } catch (Throwable ignore) {
        }
    }
}
