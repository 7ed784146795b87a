/*
 * Holds, for each supported version code of the host package, the class, method and field names
 * that the reflection code looks up. Capabilities validates profiles from all(), and choose()
 * picks the one to use from the installed version code and the verified list. matchesTypes()
 * checks live holder and widget objects against the profile's class names.
 */
package io.github.gartarix.tingyu;

import java.util.List;

final class RearSystemCardProfile {
    /**
     * The arguments are positional: version, bind method, holder, widget, music gate, manager,
     * entry, service class, service method, update, collapse, expand, remove, switches field and
     * entry data field.
     */
    static final RearSystemCardProfile JANUARY = new RearSystemCardProfile(
            26_010_521L, "n", "Z1.s0", "r2.r", "n2.a", "Z1.V", "Z1.U", "Y1.b",
            "a", "f", "j", "i", "g", "q", "k");

    /**
     * This profile shares its bind method name with the next one. On the same panel class, both
     * can therefore resolve to one Method, which the binding's install hooks only once.
     */
    static final RearSystemCardProfile SEPTEMBER = new RearSystemCardProfile(
            426_091_419L, "y", "k2.o0", "E2.w", "A2.a", "k2.V", "k2.U", "F2.g",
            "a", "f", "j", "i", "g", "q", "l");
    static final RearSystemCardProfile SEPTEMBER_23 = new RearSystemCardProfile(
            426_092_316L, "y", "U1.O0", "q2.v", "m2.a", "U1.r0", "U1.q0", "T1.c",
            "b", "g", "k", "j", "h", "r", "l");

    final long version;
    final String bindMethod;
    final String holderClass;
    final String widgetClass;
    final String panelClass;
    final String holdersField;
    final String activeField;
    final String holderWidgetField;
    final String holderSlotField;
    final String musicGate;
    final String managerClass;
    final String entryClass;
    final String serviceClass;
    final String serviceMethod;
    final String updateMethod;
    final String collapseMethod;
    final String expandMethod;
    final String removeMethod;
    final String switchesField;
    final String entryDataField;

    private RearSystemCardProfile(long version, String bindMethod, String holderClass,
                                  String widgetClass, String musicGate, String managerClass,
                                  String entryClass, String serviceClass, String serviceMethod,
                                  String updateMethod, String collapseMethod, String expandMethod,
                                  String removeMethod, String switchesField, String entryDataField) {
        this.version = version;
        // The panel class and its holder/widget field names are shared by all profiles.
        this.panelClass = "com.xiaomi.subscreencenter.SmartAssistantPanel";
        this.holdersField = "i";
        this.activeField = "x";
        this.holderWidgetField = "b";
        this.holderSlotField = "a";
        this.bindMethod = bindMethod;
        this.holderClass = holderClass;
        this.widgetClass = widgetClass;
        this.musicGate = musicGate;
        this.managerClass = managerClass;
        this.entryClass = entryClass;
        this.serviceClass = serviceClass;
        this.serviceMethod = serviceMethod;
        this.updateMethod = updateMethod;
        this.collapseMethod = collapseMethod;
        this.expandMethod = expandMethod;
        this.removeMethod = removeMethod;
        this.switchesField = switchesField;
        this.entryDataField = entryDataField;
    }

    static RearSystemCardProfile[] all() {
        return new RearSystemCardProfile[]{JANUARY, SEPTEMBER, SEPTEMBER_23};
    }

    static RearSystemCardProfile forPanel(long version, String panelClass) {
        return "com.xiaomi.subscreencenter.SmartAssistantPanel".equals(panelClass) ? forVersion(version) : null;
    }

    /**
     * Returns a new array on each call, so callers cannot change a shared signature.
     */
    Class<?>[] parameters() {
        return new Class<?>[]{int.class, int.class, int.class, int.class, Runnable.class};
    }

    /**
     * Only exact version codes match, and there is no range matching.
     */
    static RearSystemCardProfile forVersion(long versionCode) {
        if (versionCode == JANUARY.version) return JANUARY;
        if (versionCode == SEPTEMBER.version) return SEPTEMBER;
        if (versionCode == SEPTEMBER_23.version) return SEPTEMBER_23;
        return null;
    }

    /**
     * An exact match wins only if that profile was also verified. Otherwise the lone verified
     * profile is used regardless of version. For example, an unknown version with two verified
     * profiles, or with none, gives null.
     */
    static RearSystemCardProfile choose(long versionCode, List<RearSystemCardProfile> verified) {
        RearSystemCardProfile exact = forVersion(versionCode);
        if (exact != null && verified.contains(exact)) return exact;
        return verified.size() == 1 ? verified.get(0) : null;
    }

    /**
     * The holder class must match exactly by name. The widget may be a subclass, because its
     * superclass chain is searched up to Object.
     */
    boolean matchesTypes(Class<?> actualHolder, Class<?> actualWidget) {
        if (!holderClass.equals(actualHolder.getName())) return false;
        for (Class<?> type = actualWidget; type != null; type = type.getSuperclass())
            if (widgetClass.equals(type.getName())) return true;
        return false;
    }
}
