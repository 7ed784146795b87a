/*
 * Looks up hidden View methods by reflection and reads a 42-float glass material recipe from the
 * system UI package's resources. If any step fails, recipe stays null, available() reports false,
 * and detail holds the exception class and message; otherwise detail holds a fixed status message.
 * apply switches the effect on with a set sequence of calls, and clear undoes each of them with
 * zero values in reverse order.
 */
package io.github.gartarix.tingyu.glass;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import java.lang.reflect.Method;

final class XiaomiGlass {
  private final Method glass;
  private final Method radius;
  private final Method background;
  private final Method backgroundRadius;
  private final Method viewMode;
  private final Method pass;
  private final float[] recipe;
  final String detail;

  /**
   * Everything is collected in locals so each final field is assigned exactly once, whichever step
   * fails. The methods may already be found when the recipe step fails, but availability depends
   * on the recipe alone.
   */
  XiaomiGlass(Context context) {
    Method nextGlass = null;
    Method nextRadius = null;
    Method nextBackground = null;
    Method nextBackgroundRadius = null;
    Method nextViewMode = null;
    Method nextPass = null;
    float[] nextRecipe = null;
    String nextDetail;
    try {
      nextGlass = View.class.getMethod("setMiGlass", float[].class);
      nextRadius = View.class.getMethod("setMiGlassBlurRadius", int.class, int.class);
      nextBackground = View.class.getMethod("setMiBackgroundBlurMode", int.class);
      nextBackgroundRadius = View.class.getMethod("setMiBackgroundBlurRadius", int.class);
      nextViewMode = View.class.getMethod("setMiViewBlurMode", int.class);
      nextPass = View.class.getMethod("setPassWindowBlurEnabled", boolean.class);
      Context system = context.createPackageContext("com.android.systemui", 0);
      int id = system.getResources().getIdentifier(
          "notification_glass_params_normal",
          "array",
          "com.android.systemui"
      );
      // getIdentifier returns 0 when the resource name does not exist.
      if (id == 0) throw new IllegalStateException("No system glass recipe");
      TypedArray array = system.getResources().obtainTypedArray(id);
      try {
        float[] values = new float[array.length()];
        for (int i = 0; i < values.length; i++) {
          // NaN is the default, so an entry that cannot be read as a float fails the finite check.
          values[i] = array.getFloat(i, Float.NaN);
          if (!Float.isFinite(values[i])) throw new IllegalStateException("Invalid system recipe");
        }
        if (values.length != 42) {
          throw new IllegalStateException("Unrecognized system recipe size " + values.length);
        }
        nextRecipe = values;
      } finally {
        // Recycled in finally, even when validation throws.
        array.recycle();
      }
      nextDetail = "系统玻璃方法和原始材质参数可读取；实际效果以本机预览为准。";
    } catch (Exception error) {
      nextDetail = "小米系统玻璃暂不可用：" + error.getClass().getSimpleName() +
          " / " + error.getMessage();
    }
    glass = nextGlass;
    radius = nextRadius;
    background = nextBackground;
    backgroundRadius = nextBackgroundRadius;
    viewMode = nextViewMode;
    pass = nextPass;
    recipe = nextRecipe;
    detail = nextDetail;
  }

  boolean available() {
    return recipe != null;
  }

  /**
   * Throws with the stored detail when the recipe is unavailable, which update passes back to the
   * page.
   */
  void apply(View view, float density) throws Exception {
    if (!available()) throw new IllegalStateException(detail);
    pass.invoke(view, true);
    background.invoke(view, 1);
    backgroundRadius.invoke(view, Math.round(24 * density));
    viewMode.invoke(view, 1);
    // A copy is passed, so the callee cannot change the stored recipe.
    glass.invoke(view, recipe.clone());
    // At density 3 these are 30 and 72.
    radius.invoke(view, Math.round(10 * density), Math.round(24 * density));
  }

  void clear(View view) {
    if (!available()) return;
    try {
      radius.invoke(view, 0, 0);
      // A zeroed 42-float array takes the place of the recipe.
      glass.invoke(view, new float[42]);
      viewMode.invoke(view, 0);
      backgroundRadius.invoke(view, 0);
      background.invoke(view, 0);
      pass.invoke(view, false);
    } catch (Exception ignored) {
      // Clearing is cleanup only.
    }
  }
}
