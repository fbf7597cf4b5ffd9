/*
 * Text view that always reports itself as focused and passes only focus gains, from the view or
 * its window, on to TextView.
 */
package com.ixlerel.dev33120.app971323;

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

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isFocused() {
    // Always true, so TextView acts as focused even while another view holds focus.
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // A loss of focus is dropped, so the view keeps acting focused.
    if(focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    // A loss of window focus is dropped in the same way.
    if(focused) {
      super.onWindowFocusChanged(focused);
    }
  }
}
