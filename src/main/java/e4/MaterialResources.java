package e4;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;

/**
 * Colour state lists from styled attributes.
 */
public final class MaterialResources {

    /** The colour state list at index: a colour resource, or a single colour. */
    public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
        int resourceId = attributes.getResourceId(index, 0);
        if (resourceId != 0) {
            ColorStateList list = context.getColorStateList(resourceId);
            if (list != null) {
                return list;
            }
        }
        return attributes.getColorStateList(index);
    }
}
