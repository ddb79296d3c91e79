/*
 * Extends RelativeLayout to record the system window insets it receives and paint a scrim drawable
 * over those four edge bands after its children draw. The scrim comes from the first attribute of
 * the ScrimInsetsFrameLayout styleable. fitSystemWindows stores the insets, turns drawing on only
 * if a scrim exists and schedules a redraw, while attach and detach hook the drawable's callback
 * to the view and remove it again.
 */
package com.galrivio.aldowaysri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Draws a scrim over the areas covered by the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
  private Rect systemInsets;
  private Drawable scrim;

  /**
   * Shared by the four band draws so no Rect is created per frame.
   */
  private Rect scrimBounds = new Rect();

  private OnInsetsCallback insetsCallback;

  public ScrimInsetsRelativeLayout (Context context, AttributeSet attrs) {
    super (context, attrs);

    readAttributes (context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout (Context context, AttributeSet attrs, int defStyle) {
    super (context, attrs, defStyle);

    readAttributes (context, attrs, defStyle);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context.obtainStyledAttributes (
      attrs, ResourceIds.Styleable.ScrimInsetsFrameLayout, defStyle, 0);

    if (a != null) {
      // The scrim is styleable index 0 and is null when not given.
      scrim = a.getDrawable (0);

      a.recycle();

      // Drawing is held off until fitSystemWindows delivers insets with a scrim present.
      setWillNotDraw (true);
    }
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw (canvas);

    int width = getWidth(), height = getHeight();

    if (systemInsets != null && scrim != null) {
      // Draw the scrim over the inset areas
      int sc = canvas.save();

      // Adding the scroll offset keeps the bands on the visible edges while content scrolls.
      canvas.translate (getScrollX(), getScrollY());

      // Example: in a 1080×1920 view with top 63 and bottom 126, the top band is (0,0,1080,63) and
      // the bottom band is (0,1794,1080,1920).
      scrimBounds.set (0, 0, width, systemInsets.top);
      scrim.setBounds (scrimBounds);
      scrim.draw (canvas);

      scrimBounds.set (0, height - systemInsets.bottom, width, height);
      scrim.setBounds (scrimBounds);
      scrim.draw (canvas);

      // Left and right bands are clipped between the top and bottom bands so no corner is painted
      // twice; a zero side inset gives an empty band.
      scrimBounds.set (0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
      scrim.setBounds (scrimBounds);
      scrim.draw (canvas);

      scrimBounds.set (width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
      scrim.setBounds (scrimBounds);
      scrim.draw (canvas);

      canvas.restoreToCount (sc);
    }
  }

  // Stores the system window insets and consumes them
  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Copied so a Rect the caller reuses cannot change the stored insets.
    systemInsets = new Rect (insets);

    setWillNotDraw (scrim == null);

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation (this);

    // Returning true marks the insets as consumed, so children leave them alone.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrim != null) {
      // Allows the drawable to invalidate this view; cleared on detach so a detached view is not
      // held through the drawable.
      scrim.setCallback (this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (scrim != null) {
      scrim.setCallback (null);
    }
  }

  public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
    this.insetsCallback = onInsetsCallback;
  }

  public interface OnInsetsCallback {
  }
}
