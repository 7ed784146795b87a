/*
 * Checks by reflection which of the known card profiles match the classes that a given class
 * loader can load, and caches the result for each loader. For every profile, validate() checks
 * that each named class, field and method exists with compatible types; the first mismatch throws
 * and excludes that profile. verified() collects the profiles that passed, along with a
 * per-profile note written to the static evidence string.
 */
package io.github.gartarix.tingyu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class RearSystemCardCapabilities {
    /**
     * Weak keys let an unloaded class loader drop its entry. Access is guarded by the synchronized
     * verified().
     */
    private static final Map<ClassLoader, List<RearSystemCardProfile>> cache = new WeakHashMap<>();
    /**
     * Written only when a loader is first inspected. A later cache hit leaves the text from
     * whichever loader was inspected last.
     */
    static String evidence = "not inspected";

    static synchronized List<RearSystemCardProfile> verified(ClassLoader loader) {
        List<RearSystemCardProfile> cached = cache.get(loader);
        if (cached != null) return cached;
        List<RearSystemCardProfile> verified = new ArrayList<>();
        StringBuilder detail = new StringBuilder();
        for (RearSystemCardProfile profile : RearSystemCardProfile.all()) {
            try {
                validate(profile, loader);
                verified.add(profile);
                detail.append(profile.version).append(":verified; ");
            } catch (ReflectiveOperationException | LinkageError | IllegalStateException | SecurityException error) {
                String reason = String.valueOf(error.getMessage());
                if (reason.length() > 160) reason = reason.substring(0, 160);
                detail.append(profile.version).append(':').append(error.getClass().getSimpleName())
                        .append('(').append(reason).append("); ");
            }
        }
        evidence = detail.toString();
        // Callers share this cached list, so it is wrapped to stop changes.
        List<RearSystemCardProfile> immutable = Collections.unmodifiableList(verified);
        cache.put(loader, immutable);
        return immutable;
    }

    private static Class<?> type(String name, ClassLoader loader) throws ClassNotFoundException {
        // Loads the class without running its static initialisers.
        return Class.forName(name, false, loader);
    }

    static void field(Class<?> owner, String name, Class<?> expected)
            throws ReflectiveOperationException {
        // Only fields declared on the owner itself are found; inherited fields throw
        // NoSuchFieldException.
        Field field = owner.getDeclaredField(name);
        // For primitive types the expected type must match exactly, because isAssignableFrom on a
        // primitive accepts only the same primitive.
        if (!expected.isAssignableFrom(field.getType()) || Modifier.isStatic(field.getModifiers()))
            throw new IllegalStateException(owner.getName() + "." + name + " field type/static mismatch");
    }

    static Method method(Class<?> owner, String name, Class<?> returnType, Class<?>... parameters)
            throws ReflectiveOperationException {
        Method method = owner.getDeclaredMethod(name, parameters);
        // Same rule for return types: void.class or boolean.class accept only exactly that return
        // type.
        if (!returnType.isAssignableFrom(method.getReturnType()))
            throw new IllegalStateException(owner.getName() + "." + name + " return type mismatch");
        return method;
    }

    static void validate(RearSystemCardProfile profile, ClassLoader loader)
            throws ReflectiveOperationException {
        // Framework types are loaded through the same loader, so the type comparisons use the
        // classes that this loader sees.
        Class<?> bundle = type("android.os.Bundle", loader);
        Class<?> frame = type("android.widget.FrameLayout", loader);
        Class<?> view = type("android.view.View", loader);
        Class<?> viewGroup = type("android.view.ViewGroup", loader);

        Class<?> panel = type(profile.panelClass, loader);
        Class<?> holder = type(profile.holderClass, loader);
        Class<?> widget = type(profile.widgetClass, loader);
        method(panel, profile.bindMethod, void.class, profile.parameters());
        field(panel, profile.holdersField, List.class);
        field(panel, profile.activeField, boolean.class);
        field(holder, profile.holderSlotField, frame);
        field(holder, profile.holderWidgetField, widget);
        field(widget, "n", view);
        field(widget, "p", viewGroup);
        field(widget, "i", bundle);

        Class<?> remote = type(profile.managerClass, loader);
        Class<?> entry = type(profile.entryClass, loader);
        method(remote, profile.updateMethod, void.class, String.class, bundle);
        method(remote, profile.collapseMethod, void.class, boolean.class);
        method(remote, profile.expandMethod, void.class);
        method(remote, profile.removeMethod, void.class);
        field(remote, "a", List.class);
        field(remote, profile.switchesField, Map.class);
        field(remote, "d", int.class);
        field(remote, "e", int.class);
        field(remote, "f", boolean.class);
        field(entry, "a", String.class);
        field(entry, profile.entryDataField, bundle);

        Class<?> gate = type(profile.musicGate, loader);
        Method one = method(gate, "a", String.class, String.class);
        Method set = method(gate, "b", Set.class);
        Method check = method(gate, "c", boolean.class, String.class);
        // All three methods of the gate class must be static, in addition to matching their
        // signatures.
        if (!Modifier.isStatic(one.getModifiers()) || !Modifier.isStatic(set.getModifiers())
                || !Modifier.isStatic(check.getModifiers()))
            throw new IllegalStateException("music gate must be static");

        Class<?> service = type(profile.serviceClass, loader);
        method(service, profile.serviceMethod, void.class, String.class, bundle);
    }

    private RearSystemCardCapabilities() {}
}
