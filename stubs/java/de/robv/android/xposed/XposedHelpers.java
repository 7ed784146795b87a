// Stand-in for the Xposed API's XposedHelpers (de.robv.android.xposed, API 82, served by no registry): plain reflection
// over classes, fields, methods and constructors; methods and constructors run through XposedBridge.call so that the
// callbacks hooked to them run as they would in the host.
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() { }

    public static Class<?> findClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader == null ? XposedBridge.class.getClassLoader() : loader);
        } catch (ClassNotFoundException error) {
            // The real XposedHelpers.findClass throws its own XposedHelpers.ClassNotFoundError;
            // this stub throws NoClassDefFoundError, which findClassIfExists catches.
            NoClassDefFoundError missing = new NoClassDefFoundError(name);
            missing.initCause(error);
            throw missing;
        }
    }

    public static Class<?> findClassIfExists(String name, ClassLoader loader) {
        try { return findClass(name, loader); } catch (NoClassDefFoundError missing) { return null; }
    }

    public static Field findFieldIfExists(Class<?> type, String name) {
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            try {
                Field field = at.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) {
        Field field = findFieldIfExists(type, name);
        if (field == null) throw new NoSuchFieldError(type.getName() + "#" + name);
        return field;
    }

    public static Object getObjectField(Object target, String name) {
        try { return field(target.getClass(), name).get(target); }
        catch (IllegalAccessException error) { throw new IllegalAccessError(error.getMessage()); }
    }

    public static boolean getBooleanField(Object target, String name) {
        try { return field(target.getClass(), name).getBoolean(target); }
        catch (IllegalAccessException error) { throw new IllegalAccessError(error.getMessage()); }
    }

    public static int getIntField(Object target, String name) {
        try { return field(target.getClass(), name).getInt(target); }
        catch (IllegalAccessException error) { throw new IllegalAccessError(error.getMessage()); }
    }

    public static void setIntField(Object target, String name, int value) {
        try { field(target.getClass(), name).setInt(target, value); }
        catch (IllegalAccessException error) { throw new IllegalAccessError(error.getMessage()); }
    }

    public static int getStaticIntField(Class<?> type, String name) {
        try { return field(type, name).getInt(null); }
        catch (IllegalAccessException error) { throw new IllegalAccessError(error.getMessage()); }
    }

    /** The last argument is the callback; the others are the method's exact parameter types. */
    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> type, String name, Object... typesAndCallback) {
        if (typesAndCallback.length == 0 || !(typesAndCallback[typesAndCallback.length - 1] instanceof XC_MethodHook callback)) {
            throw new IllegalArgumentException("No callback for " + name);
        }
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        // The real findAndHookMethod also takes parameter types given as class-name strings; here
        // every entry before the callback must be a Class, or the cast throws ClassCastException.
        for (int i = 0; i < types.length; i++) types[i] = (Class<?>) typesAndCallback[i];
        try {
            return XposedBridge.hookMethod(type.getDeclaredMethod(name, types), callback);
        } catch (NoSuchMethodException error) {
            throw new NoSuchMethodError(type.getName() + "#" + name + Arrays.toString(types));
        }
    }

    public static Object callMethod(Object target, String name, Object... args) {
        for (Class<?> at = target.getClass(); at != null; at = at.getSuperclass()) {
            for (Method method : at.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method, args)) return invoke(method, target, args);
            }
        }
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && accepts(method, args)) return invoke(method, target, args);
        }
        throw new NoSuchMethodError(target.getClass().getName() + "#" + name);
    }

    public static Object newInstance(Class<?> type, Object... args) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (accepts(constructor, args)) return invoke(constructor, null, args);
        }
        throw new NoSuchMethodError(type.getName() + "#<init>");
    }

    private static boolean accepts(Executable executable, Object[] args) {
        Class<?>[] types = executable.getParameterTypes();
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (args[i] == null ? type.isPrimitive() : !box(type).isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        return Character.class;
    }

    /**
     * The real callMethod and newInstance wrap an exception thrown by the target in
     * XposedHelpers.InvocationTargetError; this stub rethrows unchecked ones as they are and wraps
     * checked ones in RuntimeException.
     */
    private static Object invoke(Member member, Object target, Object[] args) {
        try {
            return XposedBridge.call(member, target, args);
        } catch (RuntimeException | Error unchecked) {
            throw unchecked;
        } catch (Throwable checked) {
            throw new RuntimeException(checked);
        }
    }
}
