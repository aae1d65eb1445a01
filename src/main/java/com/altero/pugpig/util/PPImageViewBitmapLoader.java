package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.altero.pugpig.ui.Size;

import java.lang.ref.WeakReference;
import java.util.HashMap;

// This is a custom designed 'worker thread' that runs to decode image files at a small image size to avoid using the UI thread
// It also associates bitmap data with specific page numbers in the shared HashMap data store
public class PPImageViewBitmapLoader extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Weak references let the store and view be collected while decoding, so a discarded view is
     * not kept alive.
     */
    private WeakReference<HashMap<Integer, Bitmap>> imageStoreWeakReference;
    private int page;
    private String path;
    private Size size;
    private WeakReference<ImageView> imageViewWeakReference;

    public PPImageViewBitmapLoader(int pageNumber, HashMap<Integer, Bitmap> imageStore, String imageFilePath, Size imageSize, ImageView imageView) {
        this.page = pageNumber;
        this.imageStoreWeakReference = new WeakReference<HashMap<Integer, Bitmap>>(imageStore);
        this.path = imageFilePath;
        this.size = imageSize;
        this.imageViewWeakReference = new WeakReference<ImageView>(imageView);
        imageView.setTag(pageNumber);
    }

    // Perform decoding of bitmap data at a specified image size
    @Override
    protected Bitmap doInBackground(Void... params) {
        // Runs off the UI thread; the result may be null.
        return BitmapUtils.loadScaledBitmap(this.path, this.size);
    }

    // Set the decoded bitmap data in the specified image store
    // And if there is an image view available (it existed when the bitmap was decoding) and still tagged with this page, set that images bitmap data
    @Override
    protected void onPostExecute(Bitmap bitmap){

        // If still there
        ImageView imageView = this.imageViewWeakReference.get();
        // The view may have been recycled for another page by now, whose page its tag then holds.
        if (imageView != null && bitmap != null && Integer.valueOf(page).equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }

        HashMap<Integer, Bitmap> imageStore = this.imageStoreWeakReference.get();
        if (imageStore != null) {
            // A null bitmap is stored too, which records a failed decode for this page.
            imageStore.put(page, bitmap);
        }
    }
}
