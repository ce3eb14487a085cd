/*
 * Robolectric test of ElevationShadowDelegate.setShadowSize, driven through Card, a fake
 * ShadowHost that always requests compat padding and records the padding it is given. The same
 * shadow size is applied to two cards that differ only in preventCornerOverlap, and the recorded
 * paddings are compared.
 */
package shadow;

import static org.junit.Assert.assertArrayEquals;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShadowPaddingTest {

    /** A card as the caller hands it in. */
    private static final class Card implements ShadowHost {
        final View view = new View(RuntimeEnvironment.getApplication());
        /**
         * The corner radius of 10 is the radius behind the extra corner term in the second
         * expectation.
         */
        final RoundRectDrawable background = new RoundRectDrawable(ColorStateList.valueOf(Color.WHITE), 10f);
        final boolean preventOverlap;
        /**
         * Stays null until the delegate calls setShadowPadding, and is then ordered left, top,
         * right, bottom.
         */
        int[] padding;

        Card(boolean preventOverlap) {
            this.preventOverlap = preventOverlap;
        }

        @Override
        public Drawable getBackground() {
            return background;
        }

        @Override
        public View getHostView() {
            return view;
        }

        @Override
        public boolean useCompatPadding() {
            // Fixed to true so that preventCornerOverlap is the only input that differs between
            // the two cards.
            return true;
        }

        @Override
        public boolean preventCornerOverlap() {
            return preventOverlap;
        }

        @Override
        public void setShadowPadding(int left, int top, int right, int bottom) {
            padding = new int[]{left, top, right, bottom};
        }
    }

    @Test
    public void paddingGrowsByCornerOnlyWhenOverlapIsPrevented() {
        ElevationShadowDelegate delegate = new ElevationShadowDelegate();
        Card plain = new Card(false);
        delegate.setShadowSize(plain, 4f);
        // Without overlap prevention, the horizontal padding equals the shadow size of 4 and the
        // vertical padding is 1.5 times it, 6.
        assertArrayEquals(new int[]{4, 6, 4, 6}, plain.padding);

        Card kept = new Card(true);
        delegate.setShadowSize(kept, 4f);
        // 4 + (1 - cos 45) * 10 = 6.93 and 6 + 2.93 = 8.93, rounded up
        assertArrayEquals(new int[]{7, 9, 7, 9}, kept.padding);
    }
}
