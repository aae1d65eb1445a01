/*
 * Positions, adds and styles Android views from frame rectangles given as origin and size.
 * setViewFrame and the addSubview overloads turn a frame into layout params for the parent type,
 * then call layout so the child has bounds at once. The other helpers reach view methods and
 * drawable state by reflection, and cache the screen density and the setAlpha check in static
 * fields.
 */
package com.altero.pugpig.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {
    /**
     * Each flag is its own bit, so masks combine with |; for example FlexibleWidth |
     * FlexibleHeight is 0x12. Only the mask overload of addSubview reads them, and only for
     * RelativeLayout parents.
     */
    static final int                FlexibleLeftMargin      = 0x0001,
                                    FlexibleWidth           = 0x0002,
                                    FlexibleRightMargin     = 0x0004,
                                    FlexibleTopMargin       = 0x0008,
                                    FlexibleHeight          = 0x0010,
                                    FlexibleBottomMargin    = 0x0020;
    
    /**
     * Applies a frame through the params the view already has: AbsoluteLayout takes x and y
     * directly, RelativeLayout takes them as left and top margins, no params gets plain width and
     * height, and any other params type throws UnsupportedOperationException.
     */
    static void setViewFrame(View view, Rect frame) {
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        if(vlp instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams lp =
                new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height,
                                                (int)frame.origin.x, (int)frame.origin.y);
            AbsoluteLayout.LayoutParams oldlp = (AbsoluteLayout.LayoutParams)vlp;
            // Unchanged position and size skip setLayoutParams, which would request a new layout
            // pass.
            if(!(lp.x == oldlp.x && lp.y == oldlp.y && lp.width == oldlp.width && lp.height == oldlp.height)) {
                view.setLayoutParams(lp);
                view.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
            }
        }
        else if(vlp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams((int)frame.size.width, (int)frame.size.height);
            lp.setMargins((int)frame.origin.x, (int)frame.origin.y, 0, 0);
            RelativeLayout.LayoutParams oldlp = (RelativeLayout.LayoutParams)vlp;
            if(!(lp.topMargin == oldlp.topMargin && lp.leftMargin == oldlp.leftMargin && lp.width == oldlp.width && lp.height == oldlp.height)) {
                view.setLayoutParams(lp);
                view.layout((int)frame.origin.x, (int)frame.origin.y,
                            (int)(frame.origin.x + frame.size.width), (int)(frame.origin.y + frame.size.height));
            }
        }
        else if(vlp == null) {
            // With no params there is nothing to compare, so params and bounds are always set, and
            // the origin reaches the view only through layout.
            ViewGroup.LayoutParams lp =
                new ViewGroup.LayoutParams((int)frame.size.width, (int)frame.size.height);
            view.setLayoutParams(lp);
            view.layout((int)frame.origin.x, (int)frame.origin.y,
                        (int)(frame.origin.x + frame.size.width), (int)(frame.origin.y + frame.size.height));
        }
        else
            throw new UnsupportedOperationException();
    }
    
    static Rect getViewFrame(View v) {
    	AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
    	return new Rect(lp.x, lp.y, lp.width, lp.height);
    }
    
    /**
     * For a RelativeLayout the right and bottom distances come from the parent's current size, and
     * the mask anchors each axis: no flexible margin sticks to left or top, only the leading
     * margin flexible sticks to right or bottom, both flexible centres. A FrameLayout parent fills
     * and centres the child, ignoring the frame in its params.
     */
    static void addSubview(ViewGroup parent, View child, Rect frame, int mask) {
        ViewGroup.LayoutParams lp = null;
        
        if(parent instanceof RelativeLayout) {
            int cw = parent.getWidth();
            int ch = parent.getHeight();
            
            float w  = frame.size.width;
            float h  = frame.size.height;
            float pl = frame.origin.x;
            // Example: parent 300 wide, x 20 and width 100 give pl 20 and pr 180.
            float pr = cw - w - pl;
            float pt = frame.origin.y;
            float pb = ch - h - pt;
            
            // A flexible size becomes MATCH_PARENT and that axis gets no alignment rule, so both
            // of its margins are kept as computed.
            if((mask & FlexibleWidth)   != 0) w  = RelativeLayout.LayoutParams.MATCH_PARENT;
            if((mask & FlexibleHeight)  != 0) h  = RelativeLayout.LayoutParams.MATCH_PARENT;
            
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)w, (int)h);
            rlp.alignWithParent = true;
            
            if((mask & FlexibleWidth) == 0) {
                if((mask & FlexibleLeftMargin) != 0) {
                    if((mask & FlexibleRightMargin) != 0) {
                        // With pl 20 and pr 180 this leaves pl 0 and pr 160 under
                        // CENTER_HORIZONTAL, keeping the offset from centre.
                        float minPadding = Math.min(pl, pr);
                        pl -= minPadding;
                        pr -= minPadding;
                        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    }
                    else {
                        // Anchored right, pr keeps the distance to the right edge, 180 in the
                        // example.
                        pl = 0;
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                }
                else {
                    pr = 0;
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }
            }
            
            if((mask & FlexibleHeight) == 0) {
                if((mask & FlexibleTopMargin) != 0) {
                    if((mask & FlexibleBottomMargin) != 0) {
                        float minPadding = Math.min(pt, pb);
                        pt -= minPadding;
                        pb -= minPadding;
                        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                    }
                    else {
                        pt = 0;
                        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                }
                else {
                    pb = 0;
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }
            }
            
            rlp.setMargins((int)pl, (int)pt, (int)pr, (int)pb);
            lp = rlp;
        }
        else if(parent instanceof FrameLayout) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                              FrameLayout.LayoutParams.MATCH_PARENT,
                                              Gravity.CENTER);
        }
        
        
        int l = (int)frame.origin.x;
        int t = (int)frame.origin.y;
        int r = l + (int)frame.size.width;
        int b = t + (int)frame.size.height;
        // Giving the child bounds before adding it places it at the frame until the parent's next
        // layout pass positions it by lp.
        child.layout(l,t,r,b);
        parent.addView(child, lp);
    }

    static void addSubview(ViewGroup parent, View child, Rect frame) {
        AbsoluteLayout.LayoutParams lp =
                new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height,
                                                (int)frame.origin.x, (int)frame.origin.y);

        child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
        parent.addView(child, lp);
    }
    
    
    /**
     * Any exception, such as the method being absent, leaves the view unchanged.
     */
    static void disableViewOverscroll(View view) {
        try {
            Method m = view.getClass().getMethod("setOverScrollMode", new Class[]{int.class});
            m.invoke(view, View.OVER_SCROLL_NEVER);
        } catch(Exception e) {}
    }
    
    /**
     * Returns 0 when there is no background, when it is neither a PaintDrawable nor a
     * ColorDrawable, or when both color lookups fail.
     */
    static int getBackgroundColor(View view) {
    	Drawable drawable = view.getBackground();
    	int res = 0;
    	
    	if(drawable != null) {
    		if(PaintDrawable.class.isAssignableFrom(drawable.getClass()))
    			return ((PaintDrawable)drawable).getPaint().getColor();
    		else if(ColorDrawable.class.isAssignableFrom(drawable.getClass())) {
    			try {
					// If getColor cannot be found or invoked, the private mUseColor field of the
					// drawable's constant state is read instead.
					Method getColor = drawable.getClass().getMethod("getColor");
					return (Integer)getColor.invoke(drawable);
				} catch (Exception e) {
					// Fall back to the drawable's internal state
					Drawable.ConstantState state = drawable.getConstantState();
        			try {
						Field mUseColor = state.getClass().getDeclaredField("mUseColor");
						mUseColor.setAccessible(true);
						return mUseColor.getInt(state);
					} catch (Exception e1) {}
				}
    		}
    	}
    	
    	return res;
    }
    
    /**
     * Because the new background is a PaintDrawable, a later getBackgroundColor reads the color
     * back from its paint.
     */
    static void setCornerRadius(View view, float radius) {
        PaintDrawable roundedDrawable = new PaintDrawable();
        roundedDrawable.getPaint().setColor(getBackgroundColor(view));
        roundedDrawable.setCornerRadius(radius);
        
        view.setBackgroundDrawable(roundedDrawable);
    }
    
    
    // MARK: Screen density
    private static float screenDensity = 0.f;
    /**
     * Zero marks the density as unread, so the first call needs Application.context() to be
     * available.
     */
    static float screenDensity() {
        if(screenDensity == 0.f)
            screenDensity = Application.context().getResources().getDisplayMetrics().density;
        return screenDensity;
    }

    // MARK : setAlpha
    
    private static boolean setAlphaChecked = false;
    private static boolean setAlphaSupported = false;

    /**
     * Checks once whether View has setAlpha and caches the answer; when it is absent the call does
     * nothing.
     */
    public static void setAlpha(View view, float alpha) {
        if(!setAlphaChecked) {
            try {
                View.class.getMethod("setAlpha", float.class);
                setAlphaSupported = true;
            }
            catch (NoSuchMethodException e) {
                setAlphaSupported = false;
            }
            setAlphaChecked = true;
        }
        
        if(setAlphaSupported)
            view.setAlpha(alpha);
    }
    
    /**
     * Alpha is an int in the 0 to 255 range of Drawable.setAlpha; every background gets it, then
     * image, text color or progress drawable for those leaf types, and ViewGroups pass it to each
     * child.
     */
    private static void recursiveSetAlpha(View view, int alpha) {
    	Drawable drawable = view.getBackground();
    	if(drawable != null)
    		drawable.setAlpha(alpha);
    	
    	if(view instanceof ImageView)
    		((ImageView)view).setAlpha(alpha);
    	else if(view instanceof TextView)
    		((TextView)view).setTextColor(((TextView)view).getTextColors().withAlpha(alpha));
    	else if(view instanceof ProgressBar)
    		((ProgressBar)view).getProgressDrawable().setAlpha(alpha);
    	else if(view instanceof ViewGroup) {
    		int count = ((ViewGroup)view).getChildCount();
    		for(int i = 0; i < count; i++)
    			recursiveSetAlpha(((ViewGroup)view).getChildAt(i), alpha);
    	}
    }
}
