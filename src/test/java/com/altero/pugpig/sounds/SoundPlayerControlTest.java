/*
 * Checks that a sound player reading a two-page document reports which pages carry tracks, and
 * that it refuses to play until its permissions provider allows it. It also checks that it
 * notifies an observer of each change to its playing key. Page 0 has no audio and page 1 has two
 * audio elements. The test registers itself as the observer, and the player calls back
 * observeValueForKeyPath, which appends an old>new pair to changes, so the final string records
 * every transition in order.
 */
package com.altero.pugpig.sounds;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.SearchControlTest;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerControlTest {
    /**
     * Gets one "old>new " entry per observed change; the refused play call adds nothing, which is
     * why only two entries are expected.
     */
    private String changes = "";
    /**
     * Read by the permissions provider lambda on each call, so flipping it between calls changes
     * the answer without registering a new provider.
     */
    private boolean allowed;

    @Test
    public void playingIsObservedOnPlayAndPause() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final DocumentDataSource source = SearchControlTest.pages("<p>none</p>",
                "<audio title='Intro'><source src='intro.mp3'></audio><audio src=\"b.mp3\"></audio>");
        URL track = new URL(source.urlForPageNumber(1), "intro.mp3");
        // Robolectric's shadow media player needs media info registered for a data source before
        // it can play it; this gives the intro track a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(track.toString())), new ShadowMediaPlayer.MediaInfo(1000, 0));
        SoundPlayerControl player = new SoundPlayerControl(context);
        // The anonymous pager pins the data source and current page, page 1 being the one with
        // audio.
        player.initWithPageControl(new PagedDocControlEx(context) {
            public DocumentDataSource dataSource() { return source; }
            public int pageNumber() { return 1; }
        });
        player.setPermissionsProvider(page -> allowed);
        player.addObserver(this, "playing", 3, null);
        assertTrue(player.hasTracks() && player.pageNumberHasTracks(1) && !player.pageNumberHasTracks(0));

        // With allowed still false the provider refuses, so playing stays false and no change
        // reaches the observer.
        player.setPlaying(true);
        assertFalse(player.playing());
        allowed = true;
        player.setPlaying(true);
        assertTrue(player.playing());
        // The first audio element on the page, the titled intro track, is track 0.
        assertEquals(0, player.trackNumber());
        player.setPlaying(false);
        assertEquals("false>true true>false ", changes);
        player.release();
    }

    /**
     * The player calls this for the observed "playing" key; change carries the old and new values.
     */
    public void observeValueForKeyPath(String key, Object object, Dictionary change, Object context) {
        changes += change.objectForKey("old") + ">" + change.objectForKey("new") + " ";
    }
}
