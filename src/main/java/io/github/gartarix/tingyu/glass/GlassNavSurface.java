/*
 * Styles the glass panel and fills it with a row of four buttons. decorate applies a translucent
 * dark gradient with rounded corners and clips the children to that same outline. buttons rebuilds
 * every child from the labels and the selected index, and wires each click to the navigate
 * callback with its slot index. density is the CSS-to-pixel factor supplied by the controller.
 */
package io.github.gartarix.tingyu.glass;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getcapacitor.JSArray;

import java.util.function.IntConsumer;

final class GlassNavSurface {
  /**
   * Fixes both the slot count and the icon asset names; extra labels are ignored, and a missing
   * label shows as empty text.
   */
  private static final String[] ICONS = {"recommend", "library", "search", "settings"};

  static void decorate(FrameLayout root, float density) {
    GradientDrawable background = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[]{Color.argb(0x87, 21, 34, 32), Color.argb(0x96, 11, 20, 19)}
    );
    // At density 3 this gives an 84 px corner radius, matched by the outline below.
    background.setCornerRadius(28 * density);
    // The border is at least 1 px even when density is below 1.
    background.setStroke(Math.max(1, Math.round(density)), Color.argb(0x28, 255, 255, 255));
    root.setBackground(background);
    // Clipping to the rounded outline keeps the blur and the buttons inside the corners.
    root.setClipToOutline(true);
    root.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 28 * density);
      }
    });
  }

  static void buttons(
      Context context,
      FrameLayout root,
      float density,
      JSArray labels,
      int selected,
      IntConsumer navigate
  ) {
    // Clearing first means a rebuild replaces the row instead of stacking a second one.
    root.removeAllViews();
    LinearLayout row = new LinearLayout(context);
    row.setGravity(Gravity.CENTER);
    int pad = Math.round(6 * density);
    row.setPadding(pad, pad, pad, pad);
    for (int i = 0; i < ICONS.length; i++) {
      final int index = i;
      TextView item = new TextView(context);
      item.setGravity(Gravity.CENTER);
      item.setText(labels.optString(i));
      item.setContentDescription(labels.optString(i));
      // A selected value of -1 leaves every slot unselected.
      item.setSelected(i == selected);
      int ink = i == selected ? Color.rgb(0xac, 0xe6, 0xcb) : Color.rgb(0xd8, 0xe1, 0xdc);
      item.setTextColor(ink);
      item.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * density);
      // Icons are 24 units square, so 72 px at density 3.
      item.setCompoundDrawables(null, GlassNavIcons.load(
          context,
          ICONS[i],
          i == selected,
          Math.round(24 * density)
      ), null, null);
      item.setCompoundDrawablePadding(Math.round(3 * density));
      // Only the selected slot gets the lighter rounded chip behind it.
      if (i == selected) {
        GradientDrawable chip = new GradientDrawable();
        chip.setColor(Color.argb(23, 255, 255, 255));
        chip.setCornerRadius(21 * density);
        chip.setStroke(Math.max(1, Math.round(density)), Color.argb(25, 255, 255, 255));
        item.setBackground(chip);
      }
      item.setOnClickListener(click -> navigate.accept(index));
      // Zero width with weight 1 splits the row evenly across all four slots.
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(0, -1, 1);
      row.addView(item, params);
    }
    root.addView(row, new FrameLayout.LayoutParams(-1, -1));
  }
}
