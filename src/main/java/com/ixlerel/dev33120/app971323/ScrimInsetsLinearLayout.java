/*
 * Linear layout that paints a drawable over the window inset areas it receives through
 * fitSystemWindows. It paints full-width bands at the top and bottom, and side bands between them
 * on the left and right. The drawable is the first attribute of the ScrimInsetsFrameLayout
 * styleable. Bands are painted only once insets have arrived and a drawable exists, and they are
 * drawn after the children so they sit on top.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    // This reads the ScrimInsetsFrameLayout styleable, and index 0 is its first attribute. If the
    // attribute is absent, the drawable is null and no scrim is painted.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
        defStyle, 0);
    if (a == null) {
      return;
    }
    scrimDrawable = a.getDrawable(0);
    a.recycle();
    // The view is marked as not drawing itself until fitSystemWindows finds a drawable.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    // Children are drawn first so the bands cover them.
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      int saveCount = canvas.save();
      // Offsetting by the scroll position keeps the bands on the visible edges while the content
      // scrolls.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Undoes the translation so later drawing is not shifted.
      canvas.restoreToCount(saveCount);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Stored as a copy, so later changes to the passed Rect do not move the bands.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    ViewCompat.postInvalidateOnAnimation(this);
    // Returning true marks the insets as consumed. super, which would apply them as padding, is
    // not called.
    return true;
  }

  public void setOnInsetsCallback(OnInsetsCallback listener) {
    insetsCallback = listener;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Lets the drawable ask this view to redraw. onDetachedFromWindow clears the callback again.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public interface OnInsetsCallback {}

  private Drawable scrimDrawable;
  private Rect scrimBounds = new Rect();
  private OnInsetsCallback insetsCallback;
  private Rect insets;
}
