/*
 * Rasterises a bundled SVG nav icon into a square bitmap drawable. The SVG is read on a 24-unit
 * grid scaled to the requested size, and only path and circle elements are drawn, using their
 * fill, stroke, stroke-width and fill-rule. Any failure leaves a blank bitmap rather than
 * throwing.
 */
package io.github.gartarix.tingyu.glass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public final class GlassNavIcons {
  /**
   * Same as the five-argument form with status false, so no "light/" folder.
   */
  public static Drawable load(Context context, String name, boolean selected, int size) {
    return load(context, name, selected, false, size);
  }

  public static Drawable load(
      Context context,
      String name,
      boolean selected,
      boolean status,
      int size
  ) {
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // A size of 72 gives a factor of 3, mapping the 24-unit grid onto the whole bitmap.
    float scale = size / 24f;
    canvas.scale(scale, scale);
    String prefix = status ? "light/" : "";
    // For name "search" while selected this opens public/assets/tingyu-nav/search-active.svg;
    // status inserts "light/" after the folder.
    try (InputStream input = context.getAssets().open(
        "public/assets/tingyu-nav/" + prefix + name + (selected ? "-active.svg" : "-inactive.svg")
    )) {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(input, "UTF-8");
      // Every start tag is checked, so shapes nested inside groups are still drawn, while group
      // attributes such as transforms are ignored.
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
        Path path;
        if ("path".equals(parser.getName())) {
          path = PathParser.createPathFromPathData(parser.getAttributeValue(null, "d"));
        } else if ("circle".equals(parser.getName())) {
          path = new Path();
          path.addCircle(
              number(parser, "cx", 0),
              number(parser, "cy", 0),
              number(parser, "r", 0),
              Path.Direction.CW
          );
        } else {
          continue;
        }
        if ("evenodd".equals(parser.getAttributeValue(null, "fill-rule"))) {
          path.setFillType(Path.FillType.EVEN_ODD);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String fill = parser.getAttributeValue(null, "fill");
        String stroke = parser.getAttributeValue(null, "stroke");
        // A shape can be both filled and stroked, with the fill drawn first. A colour
        // Color.parseColor cannot read throws, which ends the loop and keeps the shapes already
        // drawn.
        if (fill != null && !"none".equals(fill)) {
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(Color.parseColor(fill));
          canvas.drawPath(path, paint);
        }
        if (stroke != null && !"none".equals(stroke)) {
          paint.setStyle(Paint.Style.STROKE);
          // Stroke width is in grid units, defaulting to 1, and grows with the canvas scale.
          paint.setStrokeWidth(number(parser, "stroke-width", 1));
          paint.setStrokeCap(Paint.Cap.ROUND);
          paint.setColor(Color.parseColor(stroke));
          canvas.drawPath(path, paint);
        }
      }
    } catch (Exception ignored) {
      // A missing or unreadable icon leaves the bitmap blank.
    }
    Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
    drawable.setBounds(0, 0, size, size);
    return drawable;
  }

  /**
   * A missing attribute gives the fallback; a malformed number throws, and load then stops
   * drawing.
   */
  private static float number(XmlPullParser parser, String name, float fallback) {
    String value = parser.getAttributeValue(null, name);
    return value == null ? fallback : Float.parseFloat(value);
  }
}
