package com.lanlazo.snoopdogg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself to its drawable's aspect ratio along the flagged axes, and can cap the available
 * size at a fraction of an ancestor's size.
 */
public class AspectRatioImageView
  extends ImageView
{
  private final boolean fitHeight;
  private final boolean fitWidth;
  private final double heightRatio;
  private final int parentViewId;
  private final double widthRatio;
  
  /**
   * Used for XML inflation; passes 0 as the default style attribute.
   */
  public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet)
  {
    this(paramContext, paramAttributeSet, 0);
  }
  
  public AspectRatioImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, AppResources.Styleable.AspectRatioImageView, paramInt, 0);
    // Attribute 0 holds flags: 1 = fit width, 2 = fit height
    fitWidth = (localTypedArray.getInt(0, 0) & 0x1) == 1;
    fitHeight = (localTypedArray.getInt(0, 0) & 0x2) == 2;
    // -1 means no ancestor cap; both ratios default to 1.0, and with both at 1.0 the ancestor
    // search is skipped.
    parentViewId = localTypedArray.getResourceId(2, -1);
    widthRatio = localTypedArray.getFloat(3, 1.0F);
    heightRatio = localTypedArray.getFloat(1, 1.0F);
    // The fields are final, so every attribute must be read before the array is recycled.
    localTypedArray.recycle();
  }
  
  @Override
  protected void onMeasure(int paramInt1, int paramInt2)
  {
    View.MeasureSpec.getMode(paramInt1);
    View.MeasureSpec.getMode(paramInt2);
    View.MeasureSpec.getSize(paramInt1);
    View.MeasureSpec.getSize(paramInt2);
    int k = getPaddingLeft() + getPaddingRight();
    int m = getPaddingTop() + getPaddingBottom();
    // Available content size is the spec size minus padding, and goes negative when the padding is
    // larger.
    double d1 = View.MeasureSpec.getSize(paramInt1) - k;
    double d2 = View.MeasureSpec.getSize(paramInt2) - m;
    // Cap the available size at a fraction of the ancestor view with the configured id
    if ((parentViewId != -1) && ((widthRatio != 1.0D) || (heightRatio != 1.0D)))
    {
      ViewParent localViewParent = getParent();
      for (;;)
      {
        // The walk ends at the first parent that is not a View, leaving the sizes uncapped if no
        // ancestor has the id.
        if (!(localViewParent instanceof View)) {
          break;
        }
        View localView = (View)localViewParent;
        if (localView.getId() == parentViewId)
        {
          ViewGroup.LayoutParams localLayoutParams = localView.getLayoutParams();
          if (localLayoutParams != null)
          {
            // A fixed layout width (>0) wins; MATCH_PARENT and WRAP_CONTENT are negative, so the
            // measured width is used. Example: width 400, ratio 0.5, padding 20 gives a cap of
            // 180.
            double d3 = (localLayoutParams.width > 0 ? localLayoutParams.width : localView.getMeasuredWidth()) * widthRatio - k;
            double d4;
            if (localLayoutParams.height > 0) {
              d4 = localLayoutParams.height * heightRatio - m;
            } else {
              d4 = localView.getMeasuredHeight() * heightRatio - m;
            }
            // A cap only shrinks the size and is ignored when zero or negative.
            if ((d3 > 0.0D) && (d1 > d3)) {
              d1 = d3;
            }
            if ((d4 > 0.0D) && (d2 > d4)) {
              d2 = d4;
            }
          }
          // Only the nearest matching ancestor is used, even when it has no layout params.
          break;
        }
        localViewParent = localView.getParent();
      }
    }
    Drawable localDrawable = getDrawable();
    if (localDrawable != null)
    {
      if ((fitWidth) && (fitHeight))
      {
        double d3 = localDrawable.getIntrinsicWidth();
        double d4 = localDrawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so default measuring is used.
        if ((d3 > 0.0D) && (d4 > 0.0D))
        {
          // The smaller scale keeps the drawable inside both bounds. Example: 300x300 available,
          // drawable 100x50: min(3, 6) = 3, giving 300x150 plus padding.
          double d5 = Math.min(Math.abs(d1 / d3), Math.abs(d2 / d4));
          // 1073741824 is MeasureSpec.EXACTLY; adding 0.5 before the int cast rounds non-negative
          // sizes to nearest.
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)(d3 * d5 + 0.5D) + k, 1073741824), View.MeasureSpec.makeMeasureSpec((int)(d4 * d5 + 0.5D) + m, 1073741824));
          return;
        }
        super.onMeasure(paramInt1, paramInt2);
        return;
      }
      if (fitWidth)
      {
        double d3 = localDrawable.getIntrinsicWidth();
        if (d3 > 0.0D)
        {
          // Height follows the available width while the width spec passes through. Example: 200
          // wide, drawable 100x50: 100 plus vertical padding.
          int j = (int)(0.5D + d1 * localDrawable.getIntrinsicHeight() / d3) + m;
          super.onMeasure(paramInt1, View.MeasureSpec.makeMeasureSpec(j, 1073741824));
          return;
        }
        super.onMeasure(paramInt1, paramInt2);
        return;
      }
      if (fitHeight)
      {
        double d3 = localDrawable.getIntrinsicHeight();
        if (d3 > 0.0D)
        {
          // Width follows the available height while the height spec passes through. Example: 200
          // high, drawable 100x50: 400 plus horizontal padding.
          int j = (int)(0.5D + d2 * localDrawable.getIntrinsicWidth() / d3) + k;
          super.onMeasure(View.MeasureSpec.makeMeasureSpec(j, 1073741824), paramInt2);
          return;
        }
        super.onMeasure(paramInt1, paramInt2);
        return;
      }
      super.onMeasure(paramInt1, paramInt2);
      return;
    }
    super.onMeasure(paramInt1, paramInt2);
  }
}
