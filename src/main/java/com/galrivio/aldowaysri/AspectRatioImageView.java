package com.galrivio.aldowaysri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that can size itself to its drawable's intrinsic aspect ratio. Its size limit can
 * also be capped at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean keepWidthRatio;
    private final boolean keepHeightRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;
    
	public AspectRatioImageView( Context context, AttributeSet attrs ) {
		this( context, attrs, 0 );
	}
	
	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
		final TypedArray a = context.obtainStyledAttributes( attrs, ResourceIds.Styleable.AspectRatioImageView,
		        defStyle, 0 );
		// Attribute 0 is a bit set: bit 1 keeps the width ratio and bit 2 keeps the height ratio,
		// so 3 keeps both. It defaults to 0, which keeps neither.
		this.keepWidthRatio = ( a.getInt( 0, 0 ) & 1 ) == 1;
		this.keepHeightRatio = ( a.getInt( 0, 0 ) & 2 ) == 2;
		this.parentViewId = a.getResourceId( 2, View.NO_ID );
		// Both ratios default to 1. When both are 1, the ancestor lookup below is skipped.
		this.widthRatio = a.getFloat( 3, 1f );
		this.heightRatio = a.getFloat( 1, 1f );
		a.recycle();
	}

	@Override
	protected void onMeasure( final int widthMeasureSpec, final int heightMeasureSpec ) {
		
		final int widthMode = MeasureSpec.getMode( widthMeasureSpec );
		final int heightMode = MeasureSpec.getMode( heightMeasureSpec );
		
		final int widthSize = MeasureSpec.getSize( widthMeasureSpec );
		final int heightSize = MeasureSpec.getSize( heightMeasureSpec );
		
		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();
		
		// Room for content after padding. This goes negative when the padding is larger than the
		// spec size. An unspecified size sets no limit.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - paddingHorizontal;
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingVertical;

		if( this.parentViewId != View.NO_ID ) {
			if( this.widthRatio != 1f || this.heightRatio != 1f ) {
				ViewParent parentView = getParent();
				// Walks up until a parent has the given id, and stops at the root, which is no View.
				while( parentView instanceof View ) {
					View view = (View) parentView;
					if( view.getId() == this.parentViewId ) {
						final ViewGroup.LayoutParams parentViewParams = view.getLayoutParams();
						if( parentViewParams != null ) {
							double parWidth, parHeight;
							
							// A positive layout width is a fixed size. MATCH_PARENT and
							// WRAP_CONTENT are negative, so the last measured width is used
							// instead, and that is 0 before the parent's first measure.
							parWidth = parentViewParams.width > 0 ? parentViewParams.width :
							    view.getMeasuredWidth();
							// Example: a parent 400 px wide with ratio 0.5 and 20 px of padding
							// gives a cap of 180.
							double parMaxWidth = parWidth * this.widthRatio - paddingHorizontal;
							
							parHeight = parentViewParams.height > 0 ? parentViewParams.height :
							    view.getMeasuredHeight();
							double parMaxHeight = parHeight * this.heightRatio - paddingVertical;
								
							// A cap can only shrink the limit. A cap of 0 or less is ignored.
							if( parMaxWidth > 0 && maxWidth > parMaxWidth ) 
								maxWidth = parMaxWidth;
							if( parMaxHeight > 0 && maxHeight > parMaxHeight ) 
								maxHeight = parMaxHeight;
						}
						
						break;
					}
					parentView = view.getParent();
				}
			}
		}
		
		final Drawable d = getDrawable();
		
		if( d != null ) {
			
			if( this.keepWidthRatio && this.keepHeightRatio ) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				if( w > 0 && h > 0 ) {
	                // The smaller scale wins, so the result fits inside both limits. Example: a
	                // 200x100 drawable in 300x300 gives scale 1.5, which makes it 300x150. Adding
	                // 0.5 before the int cast rounds to the nearest pixel. With no limit at all, the
	                // drawable keeps its own size.
	                double scale = Math.min( Math.abs( maxWidth / w ), Math.abs( maxHeight / h ) );
	                if( Double.isInfinite( scale ) )
	                	scale = 1;
	                
					// Call with the fixed size. (Use EXACTLY)
	                super.onMeasure(
	                	MeasureSpec.makeMeasureSpec( (int) (w * scale + 0.5) + paddingHorizontal,
	                	    MeasureSpec.EXACTLY ),
	                	MeasureSpec.makeMeasureSpec( (int) (h * scale + 0.5) + paddingVertical,
	                	    MeasureSpec.EXACTLY )
				    );
				} 
				else 
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				return;
			}
			// The width spec passes through unchanged, and the height is derived from the width
			// limit. Example: maxWidth 300 with a 200x100 drawable gives a height of 150 plus
			// padding. With no width limit, the drawable's own width is the limit.
			if( this.keepWidthRatio ) {
				double w = d.getIntrinsicWidth();
				if( w > 0 ) {
		            double h = d.getIntrinsicHeight();
		            
		            // Call with the fixed height. (Use EXACTLY)
		            super.onMeasure(
		            	widthMeasureSpec,
		            	MeasureSpec.makeMeasureSpec( 
		            		(int) ( ( ( Double.isInfinite( maxWidth ) ? w : maxWidth ) * h / w ) + 0.5 ) + paddingVertical,
		            	    MeasureSpec.EXACTLY )
			        );
				} 
				else 
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				return;
			}
			// Mirror of the width case: the height spec passes through and the width follows the
			// height limit, or the drawable's own height when there is none.
			if( this.keepHeightRatio ) {
				double h = d.getIntrinsicHeight();
				if( h > 0 ) {
		            double w = d.getIntrinsicWidth();
		            
		            // Call with the fixed width. (Use EXACTLY)
		            super.onMeasure(
		            	MeasureSpec.makeMeasureSpec( 
		            		(int) ( ( ( Double.isInfinite( maxHeight ) ? h : maxHeight ) * w / h ) + 0.5 ) + paddingHorizontal,
		            	    MeasureSpec.EXACTLY ),
		            	heightMeasureSpec
			        );
				} 
				else 
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				return;
			}
		    
			// A drawable with neither flag set is measured normally.
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			return;
		}
		
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
	
}
