package io.github.gartarix.tingyu.chrome;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launch surface: each theme and mode picks a pinned launch style painting its own window colour. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterfaceLaunchThemeTest {
    private static int windowColor(int style) {
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), style);
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        try {
            return ((ColorDrawable) a.getDrawable(0)).getColor();
        } finally {
            a.recycle();
        }
    }

    @Test
    public void launchStylesPaintTheirThemeColours() {
        assertEquals(0xFF0C1420, windowColor(InterfaceThemes.INSTANCE.launchTheme("glacier", "dark")));
        assertEquals(0xFFF4F5EE, windowColor(InterfaceThemes.INSTANCE.launchTheme("classic", "light")));
        // An unknown theme id and an unknown mode both fall back to the classic dark launch.
        assertEquals(0xFF03130E, windowColor(InterfaceThemes.INSTANCE.launchTheme("nope", "auto")));
    }
}
