// Stand-in for the Xposed API's XC_LoadPackage (de.robv.android.xposed.callbacks, API 82, served by no registry):
// only LoadPackageParam, which the host fills for the package it loads the module into.
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() { }

    public static final class LoadPackageParam {
        public final String packageName;
        public final String processName;
        public final ClassLoader classLoader;

        public LoadPackageParam(String packageName, String processName, ClassLoader classLoader) {
            this.packageName = packageName;
            this.processName = processName;
            this.classLoader = classLoader;
        }
    }
}
