/*
 * Checks that colours taken from the default Robolectric theme come out as expected: the check
 * box's button tint for each enabled and checked combination, and the elevation overlay's blend of
 * a surface colour. Both tests use one set-up activity and compare colours channel by channel
 * through assertNear.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;

import app.elevation.ElevationOverlay;
import app.ui.checkbox.MaterialCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeColoursTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own freshly set up
     * activity.
     */
    private final Activity themed = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Gives the opaque grey that covers white with the given fraction of black; for example 0.54
     * gives round(255 * 0.46) = round(117.3) = 117, so rgb(117, 117, 117).
     */
    private static int grey(float black) {
        int level = Math.round(255 * (1 - black));
        return Color.rgb(level, level, level);
    }

    /**
     * Allows one step of alpha and two of each colour channel, which absorbs rounding in blended
     * and resolved colours.
     */
    private static void assertNear(int expected, int actual) {
        assertEquals(Color.alpha(expected), Color.alpha(actual), 1);
        assertEquals(Color.red(expected), Color.red(actual), 2);
        assertEquals(Color.green(expected), Color.green(actual), 2);
        assertEquals(Color.blue(expected), Color.blue(actual), 2);
    }

    @Test
    public void checkBoxTintsItsThreeStatesFromTheme() {
        MaterialCheckBox box = new MaterialCheckBox(themed, null);
        box.setUseMaterialThemeColors(true);
        ColorStateList tint = box.getButtonTintList();
        int enabled = android.R.attr.state_enabled;
        int checked = android.R.attr.state_checked;
        assertNear(Color.parseColor("#CC092F"), tint.getColorForState(new int[]{enabled, checked}, 0));
        // Enabled but unchecked expects 54% black on white; disabled expects 38% whether checked
        // or not.
        assertNear(grey(0.54f), tint.getColorForState(new int[]{enabled}, 0));
        assertNear(grey(0.38f), tint.getColorForState(new int[]{checked}, 0));
        assertNear(grey(0.38f), tint.getColorForState(new int[]{}, 0));
    }

    @Test
    public void overlayBlendsSurfaceByElevation() {
        ElevationOverlay overlay = new ElevationOverlay(themed);
        assertEquals(Color.WHITE, overlay.apply(Color.WHITE, 0f));
        float density = themed.getResources().getDisplayMetrics().density;
        float alpha = overlay.overlayAlpha(density);
        // At an elevation equal to the density (one dp), the expected alpha is (4.5 * ln 2 + 2) /
        // 100, about (3.119 + 2) / 100 = 0.0512.
        assertEquals((4.5f * (float) Math.log1p(1) + 2f) / 100f, alpha, 1e-6f);
        assertNear(grey(alpha), overlay.apply(Color.WHITE, density));
        // The same elevation leaves red exactly as it was.
        assertEquals(Color.RED, overlay.apply(Color.RED, density));
    }
}
