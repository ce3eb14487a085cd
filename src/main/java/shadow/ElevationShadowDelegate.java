/*
 * Implements ShadowDelegate for hosts whose background is a RoundRectDrawable, handing elevation
 * to the host view itself. Color, corner radius and shadow size are read from and written to that
 * drawable. setShadowSize pushes the size into the drawable and then recomputes the host's
 * padding, and both updatePadding and refreshShadow reapply the current size through that same
 * path.
 */
package shadow;

import android.content.res.ColorStateList;

import androidx.annotation.Nullable;

class ElevationShadowDelegate implements ShadowDelegate {
  @Override
  public void initialize() {
    // Nothing to do.
  }

  /**
   * Casts the host background, so a host whose background is not a RoundRectDrawable makes every
   * drawable-based method throw ClassCastException.
   */
  private RoundRectDrawable delegateOf(ShadowHost host) {
    return (RoundRectDrawable) host.getBackground();
  }

  @Override
  public float getElevation(ShadowHost host) {
    return host.getHostView().getElevation();
  }

  @Override
  public void setElevation(ShadowHost host, float elevation) {
    host.getHostView().setElevation(elevation);
  }

  @Override
  public ColorStateList getBackgroundColor(ShadowHost host) {
    return delegateOf(host).getColor();
  }

  @Override
  public void setBackgroundColor(ShadowHost host, @Nullable ColorStateList color) {
    delegateOf(host).setColor(color);
  }

  @Override
  public float getMinShadowSize(ShadowHost host) {
    // Both the minimum and the maximum are twice the corner radius; e.g. a radius of 8 gives 16.
    return getRadius(host) * 2;
  }

  @Override
  public float getMaxShadowSize(ShadowHost host) {
    return getRadius(host) * 2;
  }

  @Override
  public float getRadius(ShadowHost host) {
    return delegateOf(host).getRadius();
  }

  @Override
  public void setRadius(ShadowHost host, float radius) {
    delegateOf(host).setCornerRadius(radius);
  }

  @Override
  public void updatePadding(ShadowHost host) {
    // Re-sets the size the drawable already holds, so padding is recomputed from the host's
    // current flags.
    setShadowSize(host, getShadowSize(host));
  }

  @Override
  public void refreshShadow(ShadowHost host) {
    setShadowSize(host, getShadowSize(host));
  }

  @Override
  public float getShadowSize(ShadowHost host) {
    return delegateOf(host).getPadding();
  }

  @Override
  public void setShadowSize(ShadowHost host, float shadowSize) {
    // The drawable is updated first because applyPadding reads the size and the radius back from
    // it.
    delegateOf(host).setPadding(shadowSize, host.useCompatPadding(), host.preventCornerOverlap());
    applyPadding(host);
  }

  public void applyPadding(ShadowHost host) {
    // Without compat padding, the host gets zero shadow padding whatever the shadow size.
    if (!host.useCompatPadding()) {
      host.setShadowPadding(0, 0, 0, 0);
      return;
    }
    final float shadowSize = getShadowSize(host);
    final float cornerRadius = getRadius(host);
    // Rounded up so fractional shadow space is never cut off; e.g. 3.2 becomes 4.
    int hPadding = (int) Math.ceil(ShadowMath.horizontalPadding(shadowSize, cornerRadius,
      host.preventCornerOverlap()));
    int vPadding = (int) Math.ceil(ShadowMath.verticalPadding(shadowSize, cornerRadius,
      host.preventCornerOverlap()));
    // Left and right share hPadding; top and bottom share vPadding.
    host.setShadowPadding(hPadding, vPadding, hPadding, vPadding);
  }
}
