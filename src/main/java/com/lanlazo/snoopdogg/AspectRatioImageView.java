/*
 * An ImageView that sizes itself so its drawable keeps its aspect ratio within the space it is
 * offered. The constructor reads the fit flags, an ancestor id and two ratios from layout
 * attributes once. onMeasure then removes padding from the offered size and may cap that size at a
 * fraction of a chosen ancestor. It scales the drawable's intrinsic size to fill the width, the
 * height or both, and passes EXACTLY specs to ImageView's measurement. With no drawable, no fit
 * flag, or a non-positive intrinsic dimension, the incoming specs are passed on unchanged.
 */
package com.lanlazo.snoopdogg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
  extends ImageView
{
  private final boolean fitHeight;
  private final boolean fitWidth;
  private final double heightRatio;
  /**
   * Holds -1 when the attribute is absent, which turns the ancestor cap off.
   */
  private final int parentViewId;
  /**
   * Both ratios default to 1.0, and the cap runs only when at least one of them differs from 1.0.
   */
  private final double widthRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    // Passes 0 as defStyleAttr, so only the layout attributes and the theme supply values.
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
    // The fit attribute holds flags: 1 = fit width, 2 = fit height
    fitWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x1) == 1;
    // For example, a fit value of 3 sets both flags.
    fitHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x2) == 2;
    parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    // The TypedArray must not be read after recycle, so every value is copied into a final field
    // first.
    attributes.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // Each spec's mode is ignored and only its size is used, so the available space is zero or
    // negative when padding meets or exceeds the offered size.
    double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    // Cap the available size at a fraction of the ancestor view with the configured id
    if ((parentViewId != -1) && ((widthRatio != 1.0D) || (heightRatio != 1.0D)))
    {
      ViewParent parent = getParent();
      // Walks up the parents until it finds the matching id or reaches a parent that is not a
      // View.
      for (;;)
      {
        if (!(parent instanceof View)) {
          break;
        }
        View ancestor = (View)parent;
        if (ancestor.getId() == parentViewId)
        {
          ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
          if (layoutParams != null)
          {
            // A fixed layout width wins; MATCH_PARENT, WRAP_CONTENT or 0 fall back to the
            // ancestor's last measured width. For example, a width of 400 with widthRatio 0.5 and
            // padding 20 gives a cap of 180.
            double capWidth = (layoutParams.width > 0 ? layoutParams.width : ancestor.getMeasuredWidth()) * widthRatio - horizontalPadding;
            double capHeight;
            if (layoutParams.height > 0) {
              capHeight = layoutParams.height * heightRatio - verticalPadding;
            } else {
              capHeight = ancestor.getMeasuredHeight() * heightRatio - verticalPadding;
            }
            // The cap only shrinks the space, and a non-positive cap is ignored.
            if ((capWidth > 0.0D) && (availableWidth > capWidth)) {
              availableWidth = capWidth;
            }
            if ((capHeight > 0.0D) && (availableHeight > capHeight)) {
              availableHeight = capHeight;
            }
          }
          // The search stops at the first ancestor with the id, even when it has no layout params.
          break;
        }
        parent = ancestor.getParent();
      }
    }
    Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if ((fitWidth) && (fitHeight))
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
        {
          // For example, 300x200 of available space and a 100x100 drawable give min(3, 2) = 2, so
          // the view becomes 200x200 plus padding. Math.abs keeps the scale positive when the
          // space is negative.
          double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
          // Adding 0.5 before the int cast rounds non-negative sizes to nearest.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5D) + horizontalPadding, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5D) + verticalPadding, View.MeasureSpec.EXACTLY));
          return;
        }
        // Drawables without an intrinsic size report -1 and reach this fallback.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (fitWidth)
      {
        double intrinsicWidth = drawable.getIntrinsicWidth();
        if (intrinsicWidth > 0.0D)
        {
          // For example, an available width of 300 and a 150x100 drawable give a height of 200
          // plus vertical padding. The width spec passes through unchanged.
          int size = (int)(0.5D + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + verticalPadding;
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      if (fitHeight)
      {
        double intrinsicHeight = drawable.getIntrinsicHeight();
        if (intrinsicHeight > 0.0D)
        {
          // This mirrors the fit-width case. For example, an available height of 200 and a 150x100
          // drawable give a width of 300 plus horizontal padding.
          int size = (int)(0.5D + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding;
          super.onMeasure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), heightMeasureSpec);
          return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
