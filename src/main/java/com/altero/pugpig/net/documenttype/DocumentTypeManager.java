package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Maps MIME types to the DocumentTypeDelegate classes that handle them. The delegate classes
 * register themselves from their static initialisers, so this needs no Context; a later
 * registration of a type replaces the earlier one.
 */
public class DocumentTypeManager {

    /**
     * Created when the class loads, so a delegate registering from its own static initialiser
     * always finds it.
     */
    private static final DocumentTypeManager sharedManager = new DocumentTypeManager();

    private final HashMap<String, Class> delegateClasses = new HashMap<String, Class>();

    public static DocumentTypeManager sharedManager() {
        return sharedManager;
    }

    public boolean registerClass(Class delegateClass, String mimeType) {
        // Always true, so a delegate can register from the initialiser of a static field.
        delegateClasses.put(mimeType, delegateClass);
        return true;
    }

    /**
     * A new delegate for every call, since a delegate keeps the state of one document's download;
     * it is set up by its init() where the class has one. Null for a null or unknown type.
     */
    public DocumentTypeDelegate delegateForType(String mimeType) {
        Class delegateClass = mimeType == null ? null : delegateClasses.get(mimeType);
        if (delegateClass == null)
            return null;
        Object delegate = Helper.constructClass(delegateClass);
        // Found by reflection. What init returns becomes the delegate, so it must implement
        // DocumentTypeDelegate or the cast below throws ClassCastException.
        Method init = Dispatch.method(delegateClass, "init", null, false);
        if (init != null)
            delegate = Dispatch.invokeMethod(init, delegate);
        return (DocumentTypeDelegate)delegate;
    }
}
