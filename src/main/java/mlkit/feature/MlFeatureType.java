/*
 * Lists kinds of ML features; the enum and its last three constants carry KeepForSdk.
 */
package mlkit.feature;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public enum MlFeatureType {
    @NonNull
    FACE_DETECTION,
    @NonNull
    SMART_REPLY,
    @NonNull @KeepForSdk
    TRANSLATE,
    @NonNull @KeepForSdk
    ENTITY_EXTRACTION,
    @NonNull @KeepForSdk
    TOXICITY_DETECTION
}
