package com.altero.pugpig.sounds;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the audio tracks of the pages of a paged control: every &lt;audio&gt; element in a page's
 * markup (its src, or the src of its first &lt;source&gt;, relative to the page), in page order,
 * titled by its title attribute or else its file name. A play/pause button plays the chosen track,
 * by default the first one of the page shown; a list shows every track. A track plays only if the
 * permissions provider allows its page. Observers of "playing" hear when it starts and stops.
 */
public class SoundPlayerControl extends LinearLayout implements Observable {

    /** Says whether the reader may play the tracks of a page. */
    public interface TrackPermissionsProvider {
        boolean canPlayTrackForPageNumber(int pageNumber);
    }

    /**
     * Non-greedy and DOTALL, so an element spanning lines matches up to its own closing tag; group
     * 1 is the attributes, group 2 the inner markup. An element without a closing tag is not
     * found.
     */
    private static final Pattern AUDIO = Pattern.compile("<audio\\b([^>]*)>(.*?)</audio>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SRC = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TITLE = Pattern.compile("\\btitle\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);

    /** {page number, URL, title} of one track. */
    private static class Track {
        int pageNumber;
        URL url;
        String title;
    }

    private PagedDocControlEx pageControl;
    private TrackPermissionsProvider permissionsProvider;
    private final ArrayList<Track> tracks = new ArrayList<Track>();
    /**
     * -1 while no track is chosen; otherwise an index into tracks.
     */
    private int trackNumber = -1;
    private boolean playing;
    private MediaPlayer player;
    private int minRowHeight;
    private final ImageButton playButton;
    private final ArrayAdapter<String> trackItems;
    private final ObservationManager om = new ObservationManager(this);

    public SoundPlayerControl(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(new ColorDrawable(Color.WHITE));

        playButton = new ImageButton(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPlaying(!playing);
            }
        });
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Rows of tracks that may not be played cannot be clicked and are drawn at 0.4 opacity.
        trackItems = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
            @Override
            public boolean isEnabled(int position) {
                return canPlay(tracks.get(position));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.setMinimumHeight(minRowHeight);
                row.setAlpha(isEnabled(position) ? 1f : 0.4f);
                return row;
            }
        };
        ListView trackList = new ListView(context);
        trackList.setAdapter(trackItems);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Another track stops and frees the player so that playing opens the new one; the
                // same track just toggles.
                if (position != trackNumber) {
                    setPlaying(false);
                    releasePlayer();
                    trackNumber = position;
                }
                setPlaying(!playing);
            }
        });
        addView(trackList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public Object initWithPageControl(PagedDocControlEx newPageControl) {
        pageControl = newPageControl;
        refreshTracklist();
        return this;
    }

    public void setPermissionsProvider(TrackPermissionsProvider provider) {
        permissionsProvider = provider;
        // Redraws the rows, whose enabled state depends on the provider.
        trackItems.notifyDataSetChanged();
    }

    public void setMinRowHeight(int height) {
        minRowHeight = height;
        trackItems.notifyDataSetChanged();
    }

    /**
     * Reads the tracks of the control's pages again. The track chosen stays chosen (and playing)
     * if it is still there; otherwise it stops.
     */
    public void refreshTracklist() {
        // Kept by URL, as the indices may change once the pages are read again.
        URL current = trackNumber != -1 ? tracks.get(trackNumber).url : null;
        tracks.clear();
        trackItems.clear();
        DocumentDataSource dataSource = pageControl.dataSource();
        for (int page = 0; dataSource != null && page < dataSource.numberOfPages(); page++) {
            URL pageURL = dataSource.urlForPageNumber(page);
            String markup = StringUtils.stringWithContentsOfURL(pageURL);
            // A page that cannot be read counts as a page without tracks.
            Matcher audio = AUDIO.matcher(markup != null ? markup : "");
            while (audio.find()) {
                Matcher src = SRC.matcher(audio.group(1));
                // The element's own src first, else the first src in its inner markup; src is
                // reassigned so group(1) below reads whichever matched. An element with neither is
                // skipped.
                if (!src.find() && !(src = SRC.matcher(audio.group(2))).find())
                    continue;
                Track track = new Track();
                track.pageNumber = page;
                track.url = URLUtils.URLWithString(src.group(1), pageURL);
                Matcher title = TITLE.matcher(audio.group(1));
                // Without a title, the file name: a path ending in /audio/intro.mp3 gives
                // intro.mp3.
                track.title = title.find() ? title.group(1) : track.url.getPath().substring(track.url.getPath().lastIndexOf('/') + 1);
                tracks.add(track);
                trackItems.add(track.title);
            }
        }
        trackNumber = -1;
        // No break, so if the URL appears more than once the last match is chosen.
        for (int i = 0; current != null && i < tracks.size(); i++) {
            if (URLUtils.URLIsEqualToURL(tracks.get(i).url, current))
                trackNumber = i;
        }
        if (trackNumber == -1) {
            // Stopped before the player is freed, so it is paused and observers hear the stop.
            setPlaying(false);
            releasePlayer();
        }
    }

    public boolean hasTracks() {
        return !tracks.isEmpty();
    }

    public boolean pageNumberHasTracks(int pageNumber) {
        for (Track track : tracks) {
            if (track.pageNumber == pageNumber)
                return true;
        }
        return false;
    }

    /** The index of the track chosen in the list of tracks, or -1 before one is chosen. */
    public int trackNumber() {
        return trackNumber;
    }

    public boolean playing() {
        return playing;
    }

    /**
     * Plays or pauses the chosen track; with none chosen, playing chooses the first track of the
     * page shown, or else the first track. Nothing happens when the track may not be played or
     * cannot be opened.
     */
    public void setPlaying(boolean newPlaying) {
        // Unchanged values return early, so observers are told only of real changes.
        if (newPlaying == playing)
            return;
        if (newPlaying) {
            if (trackNumber == -1)
                trackNumber = firstTrackForPageNumber(pageControl.pageNumber());
            // A track that may not be played stays chosen, but playing stays false.
            if (trackNumber == -1 || !canPlay(tracks.get(trackNumber)))
                return;
            try {
                // The player is kept across pauses so that playing again resumes where it stopped;
                // it is made anew only after a release or a change of track.
                if (player == null) {
                    player = new MediaPlayer();
                    player.setDataSource(getContext(), Uri.parse(tracks.get(trackNumber).url.toString()));
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // After completion, start() plays the track again from the beginning.
                            setPlaying(false);
                        }
                    });
                    player.prepare();
                }
                player.start();
            } catch (Exception e) {
                Helper.Log("Cannot play %s: %s", tracks.get(trackNumber).url, e);
                // A player that failed to open is dropped, so the next try opens the track afresh;
                // playing stays false.
                releasePlayer();
                return;
            }
        } else if (player != null && player.isPlaying()) {
            player.pause();
        }
        willChangeValueForKey("playing");
        playing = newPlaying;
        didChangeValueForKey("playing");
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /** Frees the media player; playing again opens the track anew. */
    public void release() {
        setPlaying(false);
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private int firstTrackForPageNumber(int pageNumber) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).pageNumber == pageNumber)
                return i;
        }
        return tracks.isEmpty() ? -1 : 0;
    }

    private boolean canPlay(Track track) {
        return permissionsProvider == null || permissionsProvider.canPlayTrackForPageNumber(track.pageNumber);
    }

    @Override
    public void addObserver(Object observer, String key, int options, Object context) {
        om.addObserver(observer, key, options, context);
    }

    @Override
    public void removeObserver(Object observer, String key) {
        om.removeObserver(observer, key);
    }

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }
}
