package shadow;

/**
 * Padding around a card for its shadow. A corner that is kept from overlapping the content adds
 * the part of the radius outside a 45-degree chord, (1 - cos 45) * radius.
 */
final class ShadowMath {

    private static final double COS_45 = Math.cos(Math.toRadians(45));

    /** The shadow falls lower than it spreads, so vertical padding takes one and a half times it. */
    private static final float SHADOW_MULTIPLIER = 1.5f;

    static float horizontalPadding(float shadowSize, float cornerRadius, boolean preventOverlap) {
        return preventOverlap ? (float) (shadowSize + (1 - COS_45) * cornerRadius) : shadowSize;
    }

    static float verticalPadding(float shadowSize, float cornerRadius, boolean preventOverlap) {
        return preventOverlap
                ? (float) (shadowSize * SHADOW_MULTIPLIER + (1 - COS_45) * cornerRadius)
                : shadowSize * SHADOW_MULTIPLIER;
    }
}
