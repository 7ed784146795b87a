// Stand-in for the Xposed API's IXposedHookLoadPackage (de.robv.android.xposed, API 82, served by no registry):
// the entry a module names in assets/xposed_init; the host calls it once per loaded package.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
