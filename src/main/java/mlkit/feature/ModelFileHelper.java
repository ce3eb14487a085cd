/*
 * Holds the MlKitContext given at construction and the directory names for stored models. The
 * static block builds each name from one pattern, so "translate" gives
 * com.google.mlkit.translate.models. The translate and custom names are public, while the base
 * name is package-private.
 */
package mlkit.feature;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.GmsLogger;
import com.google.mlkit.common.sdkinternal.MlKitContext;

@KeepForSdk
public class ModelFileHelper {
    private static final GmsLogger logger;
    @NonNull
    public static final String TRANSLATE_MODELS_DIR;
    @NonNull
    public static final String CUSTOM_MODELS_DIR;
    static final String BASE_MODELS_DIR;
    private final MlKitContext commonComponent;

    public ModelFileHelper(@NonNull MlKitContext commonComponent) {
        this.commonComponent = commonComponent;
    }

    static {
        logger = new GmsLogger("ModelFileHelper", "");
        TRANSLATE_MODELS_DIR = String.format("com.google.mlkit.%s.models", "translate");
        CUSTOM_MODELS_DIR = String.format("com.google.mlkit.%s.models", "custom");
        BASE_MODELS_DIR = String.format("com.google.mlkit.%s.models", "base");
    }
}
