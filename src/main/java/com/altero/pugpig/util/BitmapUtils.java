/*
 * Wraps Android bitmap creation, decoding, scaling, saving and drawing. An OutOfMemoryError in
 * most of these is logged and turned into a null result, and outOfMemory posts onLowMemory to the
 * top activity. createScaledBitmap sets up a RenderScript shrink script once, guarded by
 * renderLock and the shared static fields. It uses that script when the image only shrinks, and
 * Bitmap.createScaledBitmap otherwise. The sampled decoders first read only the image bounds and
 * then pick an inSampleSize.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BitmapUtils {

	/**
	 * This shared config is read by decodeFile and loadScaledBitmap, so changing it affects both.
	 */
	public static Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

	public static Bitmap createBitmap(float width, float height, Bitmap.Config config) {
		// The float sizes are truncated, so 10.9 becomes 10.
		final int intWidth = (int) width;
		final int intHeight = (int) height;
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(intWidth, intHeight, config);
		}
		catch (OutOfMemoryError ex) {
			Helper.Log("Exception in Bitmap.createBitmap: %s", ex);
			outOfMemory();
		}
		return bitmap;
	}

	public static Bitmap decodeFile(String pathName) {
		Bitmap bitmap = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = preferredConfig;
			bitmap = BitmapFactory.decodeFile(pathName, options);
		}
		catch (OutOfMemoryError ex) {
			Helper.Log("Exception in BitmapFactory.decodeFile: %s", ex);
			outOfMemory();
		}
		return bitmap;
	}

	/**
	 * Returns false when the image or path is null, when the file can't be opened or closed, or
	 * when compress reports failure.
	 */
	public static boolean writeToFile(Bitmap image, String pathName, Bitmap.CompressFormat format, int quality) {
		boolean success;
		if (image != null && pathName != null) {
			try {
				final FileOutputStream cacheStream = new FileOutputStream(pathName);
                success = image.compress(format, quality, cacheStream);
				cacheStream.close();
			}
			catch (FileNotFoundException e) {
				success = false;
			}
			catch (IOException e) {
				success = false;
			}
		}
        else {
			success = false;
		}
        return success;
    }

	private static final Object renderLock = new Object();
    /**
     * On API levels above KITKAT this starts as true, so the setup block never runs, shrinkScript
     * stays null, and every scale uses Bitmap.createScaledBitmap.
     */
    private static boolean renderInitialised = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
	private static RenderScript renderScript = null;
	private static ShrinkBitmap shrinkScript = null;

	public static Bitmap createScaledBitmap(Bitmap srcImage, Size dstSize) {
		Bitmap dstImage = null;
		try {
			// one time initialisation
			synchronized (renderLock) {
				if (!renderInitialised) {
					// The flag is set before any attempt, so a failed setup is not retried on
					// later calls.
					renderInitialised = true;
					// use RenderScript.create(Context) where available, swallowing any failure
					try {
						// This lookup throws when create(Context) is absent, which skips straight
						// to the catch and leaves renderScript null.
						RenderScript.class.getDeclaredMethod("create", new Class [] {Context.class});
						renderScript = android.renderscript.RenderScript.create(Application.context());
					}
					catch (Exception ex) {
						renderScript = null;
					}
					if (renderScript == null) {
						// fall back to the no-argument create() via reflection
						try {
							Method create = RenderScript.class.getDeclaredMethod("create");
							// create is static, so the receiver passed to invoke is ignored.
							renderScript = (RenderScript) create.invoke(RenderScript.class);
							// clear the message callback
							Field messageCallback = RenderScript.class.getField("mMessageCallback");
							messageCallback.set(renderScript, null);
						}
						catch (Exception ex) {
							renderScript = null;
						}
					}
					// load the ShrinkBitmap script into the RenderScript
					try {
						// When renderScript is still null, any exception here is caught, and
						// shrinkScript stays null so the plain scaling path is used.
						shrinkScript = ShrinkBitmap.create(renderScript);
					}
					catch (Exception ex) {
						shrinkScript = null;
					}
				}
			}
			// now, if we have RenderScript and the image actually needs shrinking we can use it
			final int srcw = srcImage.getWidth();
			final int srch = srcImage.getHeight();
			final int dstw = (int)dstSize.width;
			final int dsth = (int)dstSize.height;
			// The script path runs only when neither dimension grows. Enlarging in either
			// direction falls to the else branch.
			if (shrinkScript != null && srcw >= dstw && srch >= dsth) {
				dstImage = Bitmap.createBitmap(dstw, dsth, Bitmap.Config.ARGB_8888);
				// These are source pixels per destination pixel. Shrinking 1000x800 to 250x200
				// gives xspan 4.0 and yspan 4.0.
				final float xspan = (float)srcw / (float)dstw;
				final float yspan = (float)srch / (float)dsth;
				final Allocation srcImageAlloc = shrinkScript.createAllocationFromBitmap(renderScript, srcImage, true);
				final Allocation dstImageAlloc = shrinkScript.createAllocationFromBitmap(renderScript, dstImage, false);
				final int [] srcRows = new int [dsth];
				final int [] dstRows = new int [dsth];
				for (int r = 0; r < dsth; r ++) {
					// The tables hold the pixel index where each row starts. With the example
					// above, r 3 gives srcy 12, so srcRows[3] is 12000 and dstRows[3] is 750.
					int srcy = (int)((float)r * yspan);
					srcRows[r] = srcy * srcw;
					dstRows[r] = r * dstw;
				}
				final Allocation srcRowsAlloc = shrinkScript.createAllocationSizedI32(renderScript, dsth);
				final Allocation dstRowsAlloc = shrinkScript.createAllocationSizedI32(renderScript, dsth);
				shrinkScript.copyAllocationFrom(srcRowsAlloc, srcRows);
				shrinkScript.copyAllocationFrom(dstRowsAlloc, dstRows);
				// All globals and bindings are set before invoke_filter, which runs the script.
				// The result is then copied back into dstImage.
				shrinkScript.set_script(shrinkScript.script);
				shrinkScript.set_using32bit(1);
				shrinkScript.set_srcWidth(srcw);
				shrinkScript.set_dstWidth(dstw);
				shrinkScript.set_xSpan(xspan);
				shrinkScript.set_ySpan(yspan);
				shrinkScript.set_srcRows(srcRowsAlloc);
				shrinkScript.set_dstRows(dstRowsAlloc);
				shrinkScript.set_rowCount(dsth);
				shrinkScript.bind_srcImage32(srcImageAlloc);
				shrinkScript.bind_dstImage32(dstImageAlloc);
				shrinkScript.bind_parameters();
				shrinkScript.invoke_filter();
				shrinkScript.copyAllocationTo(dstImageAlloc, dstImage);
				// release the allocations
				shrinkScript.set_script(null);
				shrinkScript.set_srcRows(null);
				shrinkScript.set_dstRows(null);
				shrinkScript.bind_srcImage32(null);
				shrinkScript.bind_dstImage32(null);
				srcImageAlloc.destroy();
				dstImageAlloc.destroy();
				srcRowsAlloc.destroy();
				dstRowsAlloc.destroy();
			}
			// otherwise do things the usual way
			else {
				dstImage = Bitmap.createScaledBitmap(srcImage, dstw, dsth, true);
			}
		}
		catch (OutOfMemoryError ex) {
			Helper.Log("Exception in Bitmap.createScaledBitmap: %s", ex);
			outOfMemory();
		}
		return dstImage;
	}

	/** Create a bitmap from the supplied data.
	 */
	public static Bitmap decodeByteArray(byte [] data) {
		return data == null ? null : decodeByteArray(data, 0, data.length);
	}

	/**
	 * A null array gives null without calling the decoder.
	 */
	private static Bitmap decodeByteArray(byte [] data, int off, int length) {
		Bitmap bitmap = null;
		if (data != null) {
			try {
				bitmap = BitmapFactory.decodeByteArray(data, off, length);
			}
			catch (OutOfMemoryError ex) {
				Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", ex);
				outOfMemory();
			}
		}
		return bitmap;
	}

	/**
	 * This makes two decodes. The first, with inJustDecodeBounds, only fills outWidth and
	 * outHeight. The second decodes pixels at the chosen sample size.
	 */
	public static Bitmap decodeByteArrayWithSizeLimit(byte[] data, int off, int length, Size maxSize) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, off, length, options);
		int w = options.outWidth;
		int h = options.outHeight;
		if (h > maxSize.height || w > maxSize.width) {
			if (w > h) {
				// This uses integer-valued float division rounded to the nearest whole number. For
				// example, w 3000 over a max of 1000 gives a sample size of 3. A result of 0 or 1
				// means no subsampling.
				options.inSampleSize = Math.round(w / maxSize.width);
			}
			else {
				// This branch also handles square images, where the height ratio decides the
				// sample size.
				options.inSampleSize = Math.round(h / maxSize.height);
			}
		}
		else {
			options.inSampleSize = 1;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, off, length, options);
		}
		catch (OutOfMemoryError ex) {
			Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", ex);
			outOfMemory();
		}
		return bitmap;
	}

	/**
	 * The whole image is stretched into rect. Coordinates are truncated to int, and the right edge
	 * is origin.x plus width.
	 */
	public static void drawInRect(Bitmap image, final Rect rect, final Canvas canvas) {
		final android.graphics.Rect src = new android.graphics.Rect(0, 0, image.getWidth(), image.getHeight());
		final android.graphics.Rect dst = new android.graphics.Rect((int)rect.origin.x, (int)rect.origin.y, (int)(rect.origin.x + rect.size.width), (int)(rect.origin.y + rect.size.height));
		canvas.drawBitmap(image, src, dst, null);
	}

	/**
	 * Nothing happens when there is no top activity. onLowMemory is posted to Dispatch.mainQueue()
	 * rather than called here.
	 */
	private static void outOfMemory() {
		final Activity activity = Application.topActivity();
		if (activity != null)
			Dispatch.mainQueue().post(new Runnable() {
				@Override
				public void run() {
					activity.onLowMemory();
				}
			});
	}

	/**
	 * A width or height of -1 decodes at full size. Otherwise the bounds are read from the path
	 * and the pixels from the already open stream's descriptor. Every Exception and Error is
	 * swallowed, so failure returns null, and the stream is always closed.
	 */
	public static Bitmap loadScaledBitmap(String path, Size size)
	{
		FileInputStream inputStream = null;
		Bitmap bmp = null;
		try {
			inputStream = new FileInputStream(path);
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = BitmapUtils.preferredConfig;
            if ( size.width == -1 || size.height == -1 ) {
                bmp = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, opts);
            } else {
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = calculateInSampleSize(opts, (int) size.width, (int) size.height);
                opts.inPurgeable = true;
                bmp = BitmapFactory.decodeFileDescriptor(inputStream.getFD(), null, opts);
            }
		} catch (Exception ex) {
			// throw it away
		} catch (Error ex) {
			// throw it away
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
				finally {
					inputStream = null;
				}
			}
		}
		return bmp;
	}

    /**
     * For example, 4000x3000 with a request of 500x500 gives halves of 2000 and 1500. The loop
     * then moves from 1 to 2 to 4, and stops because 1500/4 = 375 is not above 500. The result of
     * 4 decodes 1000x750, which is still at least the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half the height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Choose the largest power of two that keeps both halved dimensions
            // larger than the requested height and width.
            while (heightRatio / inSampleSize > reqHeight
                    && widthRatio / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
