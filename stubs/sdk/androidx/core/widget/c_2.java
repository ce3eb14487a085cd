// Stand-in for AndroidX Core's compound-button helpers (under their shrunk name): the button tint,
// handed on to the platform.
package androidx.core.widget;

import android.content.res.ColorStateList;
import android.widget.CompoundButton;

public class c_2 {

    public static ColorStateList b(CompoundButton button) {
        return button.getButtonTintList();
    }

    public static void c(CompoundButton button, ColorStateList tint) {
        button.setButtonTintList(tint);
    }
}
