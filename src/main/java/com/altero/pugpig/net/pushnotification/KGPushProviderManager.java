/*
 * Holds one lazily created manager that passes each received notification to every registered push
 * provider, in the order they were added. The provider list is created on first use, so a manager
 * with no providers simply drops notifications.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

public class KGPushProviderManager implements KGPushProvider
{
    /**
     * Duplicates are allowed; a provider added twice is notified twice.
     */
    private ArrayList<KGPushProvider> _delegates = null;
    private ArrayList<KGPushProvider> delegates()
    {
        if (_delegates == null)
            _delegates = new ArrayList<KGPushProvider>();

        return _delegates;
    }

    protected static KGPushProviderManager sharedInstance = null;
    /**
     * Created on the first call and reused afterwards.
     */
    public static KGPushProviderManager sharedInstance()
    {
        if (sharedInstance == null)
            sharedInstance = (KGPushProviderManager) new KGPushProviderManager().init();

        return sharedInstance;
    }

    public Object init() 
    { 
        return this; 
    }

    public KGPushProviderManager()
    {
    }
    

    public Object init(Dictionary userInfo)
    {
        return this;
    }
    
    // forwards the notification to every registered provider
    public void didReceiveNotification(Dictionary userInfo)
    {
        for (KGPushProvider provider : delegates())
            provider.didReceiveNotification(userInfo);
    }

    public void addPushProvider(KGPushProvider pushProvider)
    {
        delegates().add(pushProvider);
    }
    
}
