/*
 * Extends FrameLayout to record the system window insets it receives and paint a scrim drawable
 * over those four edge bands after its children draw. The scrim is the first attribute of the
 * ScrimInsetsFrameLayout styleable. fitSystemWindows stores the insets, enables drawing only when
 * a scrim exists and schedules a redraw, while attach and detach connect and release the
 * drawable's callback.
 */
package com.galrivio.aldowaysri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws a scrim over the areas covered by the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
  private Rect systemInsets;
  private Drawable scrim;

  /**
   * Reused for all four bands on every draw instead of allocating a Rect each frame.
   */
  private Rect scrimBounds = new Rect();

  private OnInsetsCallback insetsCallback;

  public ScrimInsetsFrameLayout (Context context, AttributeSet attrs) {
    super (context, attrs);

    readAttributes (context, attrs, 0);
  }

  public ScrimInsetsFrameLayout (Context context, AttributeSet attrs, int defStyle) {
    super (context, attrs, defStyle);

    readAttributes (context, attrs, defStyle);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context.obtainStyledAttributes (
      attrs, ResourceIds.Styleable.ScrimInsetsFrameLayout, defStyle, 0);

    if (a != null) {
      // Index 0 of the styleable is the scrim; null when the attribute is not set.
      scrim = a.getDrawable (0);

      a.recycle();

      // Drawing stays off until fitSystemWindows supplies insets and finds a scrim.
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

      // Shifting by the scroll offset keeps the bands fixed to the visible edges when the content
      // is scrolled.
      canvas.translate (getScrollX(), getScrollY());

      // Example: a 1080×1920 view with insets top 63, bottom 126, left 0, right 0 gives a top band
      // (0,0,1080,63) and a bottom band (0,1794,1080,1920).
      scrimBounds.set (0, 0, width, systemInsets.top);
      scrim.setBounds (scrimBounds);
      scrim.draw (canvas);

      scrimBounds.set (0, height - systemInsets.bottom, width, height);
      scrim.setBounds (scrimBounds);
      scrim.draw (canvas);

      // The side bands span only between the top and bottom bands, so corners are not painted
      // twice; with left 0 this band is empty.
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
    // Copied so later changes to the caller's Rect do not alter the stored insets.
    systemInsets = new Rect (insets);

    setWillNotDraw (scrim == null);

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation (this);

    // Returning true consumes the insets, so children do not also apply them.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrim != null) {
      // Lets the drawable request redraws of this view; detaching clears it so the drawable stops
      // referring to a view no longer on screen.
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
