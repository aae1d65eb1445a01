/*
 * Presents a subset of another data source's pages as a data source of its own, renumbered from
 * zero in the source's order. Each constructor runs a predicate once over every source page and
 * builds two lookup tables, filtered-to-original and original-to-filtered, which are never
 * rebuilt, so later changes to the source's page set are not reflected. Every per-page accessor
 * translates the filtered page number to the original one and forwards the call to the source,
 * while pageNumberForURL translates the other way.
 */
package com.altero.pugpig.data_source_filter;

import android.util.SparseIntArray;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KGFilteredDataSource implements DocumentExtendedDataSource
  {
    protected DocumentExtendedDataSource mSource;

    protected List<Integer> mFilteredToOriginalPageNumbers; // look up array of filtered print order. Value is index into the original source's pages
    protected SparseIntArray mOriginalToFilteredPageNumbers; // look up of original page numbers. Value is index into filtered source's pages

    // filter the data source with a predicate that specifies whether
    // each page should be included
    public KGFilteredDataSource(DocumentDataSource source,FilterPredicate predicate)
    {
      // The source must also implement DocumentExtendedDataSource, otherwise this cast throws
      // ClassCastException.
      mSource = (DocumentExtendedDataSource) source;

      mFilteredToOriginalPageNumbers = new ArrayList<Integer>(source.numberOfPages());

      // Example: a five-page source whose predicate accepts pages 1, 3 and 4 gives the filtered
      // list [1, 3, 4] and the reverse map {1→0, 3→1, 4→2}, so numberOfPages returns 3.
      for (int i = 0; i < mSource.numberOfPages(); i++)
      {
        if (predicate.apply(mSource, i))
        {
          if(!mFilteredToOriginalPageNumbers.contains(i))
            {
              mFilteredToOriginalPageNumbers.add(i);
            }
        }//
      }//for

      int filteredArraySize = mFilteredToOriginalPageNumbers.size();
      // The size is a capacity hint only; the map ends up with one entry per kept page, keyed by
      // its original number.
      mOriginalToFilteredPageNumbers = new SparseIntArray(filteredArraySize);
      for(int i = 0; i < filteredArraySize; i++)
        {
          Integer originalPageNumber = mFilteredToOriginalPageNumbers.get(i);
          mOriginalToFilteredPageNumbers.put(originalPageNumber, i);
        }
    }

    /**
     * Same filtering, but the predicate sees each page's AtomEntry, which is null unless the
     * source is an AtomFeedDataSource or another KGFilteredDataSource, so the predicate must cope
     * with null.
     */
    public KGFilteredDataSource(DocumentDataSource source,Predicate<AtomEntry> predicate)
      {
        mSource = (DocumentExtendedDataSource) source;

        mFilteredToOriginalPageNumbers = new ArrayList<Integer>(source.numberOfPages());

        for (int i = 0; i < mSource.numberOfPages(); i++)
          {
            AtomEntry item = sourceEntryForPageNumber(i);
            if (predicate.apply(item))
              {
                if(!mFilteredToOriginalPageNumbers.contains(i))
                  {
                    mFilteredToOriginalPageNumbers.add(i);
                  }
              }//
          }//for

        int filteredArraySize = mFilteredToOriginalPageNumbers.size();
        mOriginalToFilteredPageNumbers = new SparseIntArray(filteredArraySize);
        for(int i = 0; i < filteredArraySize; i++)
          {
            Integer originalPageNumber = mFilteredToOriginalPageNumbers.get(i);
            mOriginalToFilteredPageNumbers.put(originalPageNumber, i);
          }
      }

    /**
     * Returns -1 when the filtered number is at or past the end, e.g. 3 in the example above; the
     * accessors below pass that -1 to the source unchanged.
     */
    public int getOriginalPageNumber(int filteredPageNumber)
    {
      int filteredPageCount = mFilteredToOriginalPageNumbers.size();
      if(filteredPageNumber >= filteredPageCount)// out of range
      {
        return -1;
      }
      else
        {
          return mFilteredToOriginalPageNumbers.get(filteredPageNumber);
        }
    }

    /**
     * Returns -1 for an original page the predicate rejected, e.g. 2 in the example above, and for
     * any number outside the source.
     */
    public int getFilteredPageNumber(int originalPageNumber)
    {
      return mOriginalToFilteredPageNumbers.get(originalPageNumber, -1);
    }

    public String titleForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.titleForPageNumber(originalPageNumber);
      }
    }

    public String summaryForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.summaryForPageNumber(originalPageNumber);
      }
    }

    public String authorForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.authorForPageNumber(originalPageNumber);
      }
    }

    public Date dateForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.dateForPageNumber(originalPageNumber);
      }
    }

    public String sectionForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.sectionForPageNumber(originalPageNumber);
      }
    }

    public URL externalURLForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.externalURLForPageNumber(originalPageNumber);
      }
    }

    public String uniqueIdForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.uniqueIdForPageNumber(originalPageNumber);
      }
    }

    public String pageTypeForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.pageTypeForPageNumber(originalPageNumber);
      }
    }

    public Dictionary propertiesForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.propertiesForPageNumber(originalPageNumber);
      }
    }

    public ArrayList propertiesForPageNumber(int filteredPageNumber, String propertyName)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.propertiesForPageNumber(originalPageNumber, propertyName);
      }
    }

    public int numberOfPages()
    {
      return mFilteredToOriginalPageNumbers.size();
    }

    public URL urlForPageNumber(int filteredPageNumber)
    {
      int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
      {
        return mSource.urlForPageNumber(originalPageNumber);
      }
    }

    /**
     * If the source's answer is not a kept page, including any negative answer, the result is -1
     * because the reverse map holds only kept pages.
     */
    public int pageNumberForURL(URL url)
    {
      int originalPageNumber = mSource.pageNumberForURL(url);
      {
        return getFilteredPageNumber(originalPageNumber);
      }
    }

    /**
     * Goes through the static dispatcher with the original number, so a filter built on another
     * filter resolves through each level in turn.
     */
    public AtomEntry entryForPageNumber(int filteredPageNumber)
      {
        final int originalPageNumber = getOriginalPageNumber(filteredPageNumber);
        return sourceEntryForPageNumber(originalPageNumber);
      }//entryForPageNumber

    private AtomEntry sourceEntryForPageNumber(int sourcePageNumber)
      {
        return KGFilteredDataSource.entryForPageNumber(mSource, sourcePageNumber);
      }//sourceEntryForPageNumber

    /**
     * Returns the wrapped source with its original, unfiltered numbering.
     */
    public DocumentExtendedDataSource source()
    {
      return mSource;
    }

    /**
     * Lists the same two types that the static entryForPageNumber below dispatches on.
     */
    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource)
    {
      return (dataSource instanceof AtomFeedDataSource) || (dataSource instanceof KGFilteredDataSource);
    }

    /**
     * Returns null for any other source type instead of throwing; a KGFilteredDataSource takes a
     * filtered position here, an AtomFeedDataSource its own position.
     */
    public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int position)
    {
      return (dataSource instanceof AtomFeedDataSource) ? ((AtomFeedDataSource) dataSource).entryForPageNumber(position)
            : ((dataSource instanceof KGFilteredDataSource) ? ((KGFilteredDataSource) dataSource).entryForPageNumber(position) : null);
    }

    /**
     * Decides inclusion from the source and a page index of that source; used by the first
     * constructor.
     */
    public interface FilterPredicate
    {
      public boolean apply(DocumentExtendedDataSource source,int pageIndex);
    }

    /**
     * Decides inclusion from a page's AtomEntry alone; used by the second constructor.
     */
    public interface Predicate<T>
    {
      public boolean apply(T item);
    }
  }
