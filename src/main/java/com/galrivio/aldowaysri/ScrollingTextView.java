/*
 * A TextView that always reports itself focused and ignores losing view or window focus, so
 * focus-dependent behaviour such as marquee scrolling keeps running.
 */
package com.galrivio.aldowaysri;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
  public ScrollingTextView(Context context) {
    super(context);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttrs) {
    super(context, attrs, defStyleAttrs);
  }

  @Override
  public boolean isFocused() {
    // Reports focus whatever the real focus state is.
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // Only gaining focus reaches TextView; a loss is dropped so the view keeps acting as focused.
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    // Losing window focus is dropped for the same reason; gaining it is passed on.
    if (hasWindowFocus) {
      super.onWindowFocusChanged(hasWindowFocus);
    }
  }
}
