package com.altero.pugpig.sharing;

import android.content.Intent;

import java.util.List;

/**
 * A way of sharing the current page that ShareManager offers.
 */
public interface DocumentSharingDelegate
{
    /**
     * Whether the page can be shared this way now, e.g. an app that takes the share is installed.
     */
    boolean canShare();

    /**
     * The intents that share the page, one for each app that takes it. Called after canShare has
     * returned true.
     */
    List<Intent> getIntents();
}
