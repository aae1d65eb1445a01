package com.altero.pugpig.sharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Offers the current page to the ways of sharing added to it, in one chooser with the given
 * title. The services are asked in the order they were added, and an app offered by more than one
 * keeps the share of the first (so a generic service added last only fills in the other apps).
 */
public class ShareManager
{
    private final String chooserTitle;
    private final List<DocumentSharingDelegate> services = new ArrayList<DocumentSharingDelegate>();

    public ShareManager(String chooserTitle)
    {
        this.chooserTitle = chooserTitle;
    }

    public void addSharingService(DocumentSharingDelegate service)
    {
        services.add(service);
    }

    /**
     * Shows the chooser; does nothing when no service can share the page.
     */
    public void share()
    {
        // Ordered by insertion, so the first service to offer an app keeps it and the chooser
        // lists apps in the services' order.
        LinkedHashMap<ComponentName, Intent> byActivity = new LinkedHashMap<ComponentName, Intent>();
        for (DocumentSharingDelegate service : services)
        {
            if (service.canShare())
            {
                for (Intent intent : service.getIntents())
                {
                    if (!byActivity.containsKey(intent.getComponent()))
                        byActivity.put(intent.getComponent(), intent);
                }
            }
        }
        if (byActivity.isEmpty())
        {
            Helper.Log("No app to share the page with");
            return;
        }

        // The snapshot attachments are content:// URIs of FileProvider, which the chosen app may
        // read only with this grant.
        ArrayList<Intent> intents = new ArrayList<Intent>(byActivity.values());
        for (Intent intent : intents)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The last intent becomes the chooser's own target and the rest its initial intents;
        // taking it out of the list keeps it from showing twice. With three apps, one is the
        // target and two are extras.
        Intent chooser = Intent.createChooser(intents.remove(intents.size() - 1), chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));

        Context context;
        if (Application.topViewController() != null)
            context = Application.topViewController().getContext();
        else
        {
            context = Application.context();
            // A context that is not an activity can start one only in a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
