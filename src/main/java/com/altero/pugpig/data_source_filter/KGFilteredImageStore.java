/*
 * Wraps an image store so that callers can address images by filtered page number: each
 * page-specific call converts the number through the filter's getOriginalPageNumber and forwards
 * it to the wrapped store, while the calls that take no page pass straight through. The wrapped
 * store therefore sees original page numbers, the same ones it would get from a caller using the
 * unfiltered source.
 */
package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.util.RunnableWith;

public class KGFilteredImageStore implements DocumentImageStore
{
  DocumentImageStore mImageSource;
  KGFilteredDataSource mFilter;

  public KGFilteredImageStore(DocumentImageStore imageSource, KGFilteredDataSource filter)
    {
      mImageSource = imageSource;
      mFilter = filter;
    }

  @Override
  public void releaseMemory()
    {
      mImageSource.releaseMemory();
    }

  @Override
  public void saveImage(Bitmap bitmap, int pageNumber, String imageName)
    {
      // A page number at or past the filter's page count becomes -1 here and is forwarded as such.
      int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
      mImageSource.saveImage(bitmap, originalPageNumber, imageName);
    }

  @Override
  public Bitmap imageForPageNumber(int pageNumber, String imageName)
    {
      int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
      return mImageSource.imageForPageNumber(originalPageNumber, imageName);
    }

  @Override
  public boolean hasImageForPageNumber(int pageNumber, String imageName)
    {
      int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
      return mImageSource.hasImageForPageNumber(originalPageNumber, imageName);
    }

  @Override
  public void removeImageForPageNumber(int pageNumber, String imageName)
    {
      int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
      mImageSource.removeImageForPageNumber(originalPageNumber, imageName);
    }

  @Override
  public void removeImagesForPageNumber(int pageNumber)
    {
      int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
      mImageSource.removeImagesForPageNumber(originalPageNumber);
    }

  @Override
  public void removeAllImages()
    {
      // Clears the whole wrapped store, including images of pages the filter hides.
      mImageSource.removeAllImages();
    }

  @Override
  public Bitmap imageForPageNumber(int pageNumber, String imageName, int maxSize)
    {
      int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
      return mImageSource.imageForPageNumber(originalPageNumber, imageName, maxSize);
    }

  @Override
  public boolean threadedImageForPageNumber(int pageNumber, String imageName, int maxSize, RunnableWith<Bitmap> runnable)
    {
      int originalPageNumber = mFilter.getOriginalPageNumber(pageNumber);
      // The callback and the boolean result come straight from the wrapped store; only the page
      // number is translated.
      return mImageSource.threadedImageForPageNumber(originalPageNumber, imageName, maxSize, runnable);
    }
}
