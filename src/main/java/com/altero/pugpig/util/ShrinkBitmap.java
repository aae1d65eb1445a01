package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

/**
 * The RenderScript kernel BitmapUtils tries for shrinking bitmaps on SDK 19 and older. The
 * compiled kernel is not part of this build, so create() always throws and BitmapUtils falls
 * back to Bitmap.createScaledBitmap; no instance is ever made, and the members below only give
 * BitmapUtils the shape it calls.
 */
public class ShrinkBitmap {
    public Script script;

    /**
     * Private, and create() throws, so no instance can exist.
     */
    private ShrinkBitmap() {
    }

    /**
     * Throws on every call; BitmapUtils has to catch this to reach its fallback.
     */
    public static ShrinkBitmap create(RenderScript renderScript) {
        throw new UnsupportedOperationException("ShrinkBitmap RenderScript kernel is not available");
    }

    /**
     * These return null or do nothing; they are never reached, as no instance is made.
     */
    public Allocation createAllocationFromBitmap(RenderScript rs, Bitmap bitmap, boolean input) { return null; }
    public Allocation createAllocationSizedI32(RenderScript rs, int count) { return null; }
    public void copyAllocationFrom(Allocation allocation, int[] values) { }
    public void copyAllocationTo(Allocation allocation, Bitmap bitmap) { }
    public void set_script(Script value) { }
    public void set_using32bit(int value) { }
    public void set_srcWidth(int value) { }
    public void set_dstWidth(int value) { }
    public void set_xSpan(float value) { }
    public void set_ySpan(float value) { }
    public void set_srcRows(Allocation value) { }
    public void set_dstRows(Allocation value) { }
    public void set_rowCount(int value) { }
    public void bind_srcImage32(Allocation value) { }
    public void bind_dstImage32(Allocation value) { }
    public void bind_parameters() { }
    public void invoke_filter() { }
}
