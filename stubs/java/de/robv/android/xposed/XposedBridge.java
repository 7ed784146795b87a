// Stand-in for the Xposed API's XposedBridge (de.robv.android.xposed, API 82, served by no registry), acting as the host
// that loads a module. A JVM cannot wrap a method in place, so each hook is recorded against its member, and call(...)
// (used by XposedHelpers.callMethod, an example or a test) invokes the member through its recorded callbacks the way
// the hooked member would run: every beforeHookedMethod, the member itself unless a callback set a result, then every
// afterHookedMethod in reverse order.
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    private XposedBridge() { }

    public static XC_MethodHook.Unhook hookMethod(Member member, XC_MethodHook callback) {
        if (!(member instanceof Method) && !(member instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + member);
        }
        hooks.computeIfAbsent(member, key -> new CopyOnWriteArrayList<>()).add(callback);
        return callback.new Unhook(member);
    }

    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> type, String name, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> result = new HashSet<>();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) result.add(hookMethod(method, callback));
        }
        return result;
    }

    public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> type, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> result = new HashSet<>();
        for (Constructor<?> constructor : type.getDeclaredConstructors()) result.add(hookMethod(constructor, callback));
        return result;
    }

    public static void log(String text) { Log.i("Xposed", text); }

    public static void log(Throwable error) { Log.e("Xposed", Log.getStackTraceString(error)); }

    /** Runs member on thisObject (ignored for a constructor) through the callbacks hooked to it. */
    public static Object call(Member member, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks = new ArrayList<>(hooks.getOrDefault(member, List.of()));
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam(
                member, member instanceof Constructor ? null : thisObject, args == null ? new Object[0] : args);
        int ran = 0;
        while (ran < callbacks.size()) {
            try {
                callbacks.get(ran++).beforeHookedMethod(param);
            } catch (Throwable error) {
                log(error);
                param.returnEarly = false;
                param.setResultQuietly(null);
                continue;
            }
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                if (member instanceof Method method) {
                    method.setAccessible(true);
                    param.setResultQuietly(method.invoke(param.thisObject, param.args));
                } else {
                    Constructor<?> constructor = (Constructor<?>) member;
                    constructor.setAccessible(true);
                    param.thisObject = constructor.newInstance(param.args);
                    param.setResultQuietly(param.thisObject);
                }
            } catch (InvocationTargetException error) {
                param.setThrowable(error.getCause());
            }
        }
        for (int i = ran - 1; i >= 0; i--) {
            Object result = param.getResult();
            Throwable thrown = param.getThrowable();
            try {
                callbacks.get(i).afterHookedMethod(param);
            } catch (Throwable error) {
                log(error);
                if (thrown == null) param.setResultQuietly(result); else param.setThrowable(thrown);
            }
        }
        if (param.hasThrowable()) throw param.getThrowable();
        return param.getResult();
    }
}
