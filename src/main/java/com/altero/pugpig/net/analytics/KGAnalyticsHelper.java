package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;

import java.util.HashSet;

/**
 * Bridges document and page-control observation and purchase notifications into one KGAnalytics
 * instance. Only one shared instance is kept, and it is replaced on each call to
 * createSharedInstanceWithAnalytics.
 */
public class KGAnalyticsHelper {


  private static KGAnalyticsHelper sharedInstance;

  // Keep track of downloading documents so that we
  // send these automatically to analytics

  private HashSet<Document> _observedDocuments = null;

  // Keep track of the current page control for the screen

  private PagedDocControl _pageControl     = null;
  private Document        _currentDocument = null;

  protected Object init() {
    return this;
  }

  private Object initWithAnalytics(KGAnalytics analytics, String singleIssueIdentifierPrefix) {
    if (this != null) {
      setAnalytics(analytics);
      setSingleIssueIdentifierPrefix(singleIssueIdentifierPrefix);
      // Registers by method name; the hook is private and has no other caller in this class, so
      // the method must keep exactly this name.
      NotificationCenter.addObserver(this, "paymentQueueUpdatedTransactions", "KGAuthChangeNotification", null);
      // The documents change with each OPDS fetch, and the new ones are observed from then on.
      NotificationCenter.addObserver(this, "updateTrackedDocumentDownloads", DocumentManager.OPDSChangedNotification, null);
      // Runs after the analytics instance is set, because observing documents can report download
      // events straight to analytics().
      updateTrackedDocumentDownloads();
    }

    return this;
  }


  // Creates a shared instance of the helper class.

  public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics analytics, String singleIssueIdentifierPrefix) {
    // Replaces any earlier shared instance, which first lets go of its notification and document
    // observers.
    if (sharedInstance != null) {
      NotificationCenter.removeObserver(sharedInstance, null, null);
      sharedInstance.removeAllObservedDocuments();
    }
    sharedInstance = (KGAnalyticsHelper) new KGAnalyticsHelper().initWithAnalytics(analytics, singleIssueIdentifierPrefix);
    return sharedInstance;
  }

  public static KGAnalyticsHelper sharedInstance() {
    return sharedInstance;
  }

  // Creates the shared instance for the manager, then adds to the manager one back end for each
  // entry of the config's "Analytics" dictionary: a class name (a short one is looked up in this
  // package) with the settings its init is given. A name that matches no class is skipped.

  public static KGAnalyticsHelper createSharedInstanceWithConfig(KGAnalyticsManager manager) {
    createSharedInstanceWithAnalytics(manager, null);
    Dictionary analyticsConfig = PPConfig.sharedConfig().analyticsDictionary();
    for (String className : analyticsConfig.allKeys()) {
      KGAnalytics analytics = customAnalyticsClass(className, (Dictionary)analyticsConfig.objectForKey(className));
      if (analytics != null)
        manager.addAnalytics(analytics);
    }
    return sharedInstance;
  }


  // Causes document downloads to be tracked.  Use after the document manager gains
  // new documents, such as after fetching OPDS

  public void updateTrackedDocumentDownloads() {
    if (observedDocuments() == null)
      setObservedDocuments(new HashSet<Document>());

    // Start tracking any documents that aren't already being observed

    HashSet<Document> allDocs = new HashSet<Document>();
    // Snapshots the manager's list into a set so membership checks and removeAll below are hash
    // lookups; duplicate documents collapse to one entry.
    allDocs.addAll(DocumentManager.sharedManager().documents());
    for (Document doc : allDocs) {
      // The contains check keeps each document from being observed twice, so one state change
      // never yields two download events.
      if (!observedDocuments().contains(doc)) {
        doc.addObserver(this, "state", Observable.OptionOld, null);
        observedDocuments().add(doc);
      }
    }

    // Remove any observed documents that are no longer found

    HashSet<Document> oldDocs = (HashSet<Document>)observedDocuments().clone();
    oldDocs.removeAll(allDocs);
    for (Document doc : oldDocs) {
      doc.removeObserver(this, "state");
      observedDocuments().remove(doc);
    }
  }



  // Subscribe to updates in the page number of a PagedDocControl.  Use from view.

  public void startUpdatingScreensForPageControl(PagedDocControl pageControl, Document document) {
    setCurrentDocument(document);
    setPageControl(pageControl);
    // Calling this twice without stopUpdatingScreensForPageControl in between leaves the first
    // control still observed, and its page changes are then reported against the new document.
    pageControl().addObserver(this, "pageNumber", 0, null);
  }

  public void stopUpdatingScreensForPageControl() {
    if (pageControl() != null) {
      pageControl().removeObserver(this, "pageNumber");
      setPageControl(null);
    }
    // The current document is cleared even when no page control was set, so a stop call is always
    // safe to repeat.
    setCurrentDocument(null);
  }

  /**
   * After this, observedDocuments() is null until updateTrackedDocumentDownloads recreates the
   * set.
   */
  private void removeAllObservedDocuments() {
    for (Document document : observedDocuments())
      document.removeObserver(this, "state");
    setObservedDocuments(null);
  }


  // KVO for document state and current page number

  public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
    // Documents are matched by type and page controls by identity; a page-number change from any
    // control other than pageControl() is ignored.
    if (Document.class.isAssignableFrom(object.getClass())) {
      Document doc = (Document)object;
      // Only states 3 and 5 produce events; every other state change is dropped silently, and so is
      // the garbage collector's return from 6 to 5, which ends no download.
      if (doc.state() == 3)
        analytics().trackDownloadStart(doc);
      else if (doc.state() == 5 && !Integer.valueOf(6).equals(change.objectForKey(Observable.ChangeOldKey)))
        analytics().trackDownloadEnd(doc);
    }
    else if (object == pageControl())
      analytics().setPageViewInPageControl(pageControl(), currentDocument());
  }


  // Hook for purchase notification

  private void paymentQueueUpdatedTransactions(Notification notification) {
    // Notifications without userInfo are ignored rather than treated as a purchase.
    if (notification == null || notification.userInfo() == null)
      return;

    Authorisation.ChangeType changeType = (Authorisation.ChangeType)notification.userInfo().objectForKey("type");
    String identifier = (String)notification.userInfo().objectForKey("identifier");

    Object itemExtra = notification.userInfo().objectForKey("extra");
    // Returns only when both values are null; if only one is present, tracking goes ahead and
    // identifier may be null.
    if (itemExtra == null && identifier == null)
      return;

    // Any change type other than purchase or subscribe is ignored.
    if (changeType == Authorisation.ChangeType.purchase) {  // This is a new individual purchase
      KGMultipleStoreAuthorisation storeAuthorisation = PPPurchasesManager.sharedManager().singleAuth;
      analytics().trackSingleIssuePurchase(identifier, storeAuthorisation.getPriceCurrency(identifier), storeAuthorisation.getPriceValue(identifier));
    }
    else if (changeType == Authorisation.ChangeType.subscribe) {
      KGMultipleStoreSubscriptionAuthorisation storeAuthorisation = PPPurchasesManager.sharedManager().subsAuth;
      analytics().trackSubscriptionPurchase(identifier, storeAuthorisation.getPriceCurrency(identifier), storeAuthorisation.getPriceValue(identifier));
    }
  }


  // Properties

  private KGAnalytics       _analytics;            // Set during init
  private boolean           _tracking;
  private String            _singleIssueIdentifierPrefix;
                                                   // Set during init

  KGAnalytics analytics()  { return _analytics;  }
  void setAnalytics(KGAnalytics analytics)  { _analytics = analytics; }

  boolean tracking()  { return _tracking;  }
  void setTracking(boolean tracking)  { _tracking = tracking; }

  String singleIssueIdentifierPrefix() { return _singleIssueIdentifierPrefix; }
  void setSingleIssueIdentifierPrefix(String singleIssueIdentifierPrefix) { _singleIssueIdentifierPrefix = singleIssueIdentifierPrefix; }

  HashSet<Document> observedDocuments() {  return _observedDocuments; }
  void setObservedDocuments(HashSet<Document> observedDocuments) { _observedDocuments = observedDocuments; }

  PagedDocControl pageControl() { return _pageControl; }
  void setPageControl(PagedDocControl pageControl) { _pageControl = pageControl; }

  Document currentDocument() { return _currentDocument; }
  void setCurrentDocument(Document currentDocument) { _currentDocument = currentDocument; }



  // Creates a KGAnalytics instance based on the className passed. If the className doesn't directly fit, we
  // then retry with this package's name as a prefix. The dictionary is passed to the init of the new KGAnalytics.

  public static KGAnalytics customAnalyticsClass(String className, Dictionary dictionary) {
    KGAnalytics instance = null;

    try {
      Class<?> c = Class.forName(className);
      instance = (KGAnalytics)c.newInstance();
    } catch (ClassNotFoundException cnfe) {

      // Package.toString() yields "package <name>", so the prefix is stripped. For example, "Foo"
      // is retried as "com.altero.pugpig.net.analytics.Foo".
      String packageName = KGAnalyticsHelper.class.getPackage().toString().replace("package ", "") + ".";
      // The contains check stops the retry after one prefixed attempt, so the recursion cannot
      // loop.
      if (!className.contains(packageName)) {
        return customAnalyticsClass(packageName + className, dictionary);
      }

      Helper.Log("ClassNotFoundException: %s", cnfe.getMessage());
    } catch (IllegalAccessException iae) {
      Helper.Log("IllegalAccessException: %s", iae.getMessage());
    } catch (InstantiationException ie) {
      Helper.Log("InstantiationException: %s", ie.getMessage());
    }

    // If every lookup failed, instance is still null here and so is the result.
    return instance == null ? null : (KGAnalytics)instance.init(dictionary);
  }
}
