/*
 * Declares the operations a shadow strategy provides for a ShadowHost: getting and setting
 * elevation, background color, corner radius and shadow size, along with an initialize hook and
 * padding and shadow refresh. Every per-host method takes the host as an argument, so an
 * implementation need hold no per-host state.
 */
package shadow;

import android.content.res.ColorStateList;

import androidx.annotation.Nullable;

interface ShadowDelegate {
  float getElevation(ShadowHost host);

  void setBackgroundColor(ShadowHost host, @Nullable ColorStateList color);

  void setRadius(ShadowHost host, float radius);

  void setShadowSize(ShadowHost host, float shadowSize);

  void refreshShadow(ShadowHost host);

  float getMaxShadowSize(ShadowHost host);

  float getRadius(ShadowHost host);

  void initialize();

  void setElevation(ShadowHost host, float elevation);

  ColorStateList getBackgroundColor(ShadowHost host);

  float getMinShadowSize(ShadowHost host);

  float getShadowSize(ShadowHost host);

  void updatePadding(ShadowHost host);
}
