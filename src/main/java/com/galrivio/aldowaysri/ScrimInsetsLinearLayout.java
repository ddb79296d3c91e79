/*
 * Extends LinearLayout to record the system window insets it receives and paint a scrim drawable
 * over those four edge bands once its children have drawn. The scrim is read from the
 * ScrimInsetsFrameLayout styleable, the same one the frame layout variant reads. fitSystemWindows
 * stores the insets, enables drawing only when a scrim exists and schedules a redraw; attach and
 * detach connect and release the drawable's callback.
 */
package com.galrivio.aldowaysri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Rect systemInsets;
  private Drawable scrim;

  /**
   * One Rect reused for each band on every draw, avoiding allocation during drawing.
   */
  private Rect scrimBounds = new Rect();

  private OnInsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout (Context context, AttributeSet attrs) {
    super (context, attrs);

    readAttributes (context, attrs, 0);
  }

  public ScrimInsetsLinearLayout (Context context, AttributeSet attrs, int defStyle) {
    super (context, attrs, defStyle);

    readAttributes (context, attrs, defStyle);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context.obtainStyledAttributes (
      attrs, ResourceIds.Styleable.ScrimInsetsFrameLayout, defStyle, 0);

    if (a != null) {
      // Index 0 is the scrim drawable; it stays null when the attribute is absent.
      scrim = a.getDrawable (0);

      a.recycle();

      // Nothing is drawn until fitSystemWindows has both insets and a scrim.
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

      // Offsetting by scroll position pins the bands to the view's visible edges.
      canvas.translate (getScrollX(), getScrollY());

      // Example: width 1080, height 1920, top inset 63 and bottom inset 126 give bands
      // (0,0,1080,63) and (0,1794,1080,1920).
      scrimBounds.set (0, 0, width, systemInsets.top);
      scrim.setBounds (scrimBounds);
      scrim.draw (canvas);

      scrimBounds.set (0, height - systemInsets.bottom, width, height);
      scrim.setBounds (scrimBounds);
      scrim.draw (canvas);

      // Side bands run only from the top band's bottom edge to the bottom band's top edge, leaving
      // corners to the top and bottom bands.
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
    // A copy, so later changes to the passed Rect cannot alter the stored insets.
    systemInsets = new Rect (insets);

    setWillNotDraw (scrim == null);

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation (this);

    // Consumes the insets so child views do not pad for them again.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrim != null) {
      // The drawable can then ask this view to redraw; detach removes the link so a detached view
      // is not kept reachable through it.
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
