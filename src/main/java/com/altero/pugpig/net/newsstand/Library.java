package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The issues on this device, after NewsstandKit's library. Each issue has a content folder named
 * after it under "Issues" in the app's files dir. The asset downloads still unfinished are kept in
 * "Issues/Library.plist", so that they can be resumed when the app starts again.
 */
public class Library {
	private static Library sharedInstance;

	private final HashMap<String, Issue> issues = new HashMap<String, Issue>();
	private final String issuesPath;
	private boolean savePending;

	/**
	 * Synchronized, so only one instance is made, and it is loaded before any caller gets it.
	 */
	public static synchronized Library sharedLibrary() {
		if (sharedInstance == null) {
			sharedInstance = new Library();
			sharedInstance.load();
		}
		return sharedInstance;
	}

	private Library() {
		issuesPath = new File(Application.filesDir(), "Issues").getPath();
	}

	/** Null when there is no issue of that name. */
	public Issue issueWithName(String name) {
		return issues.get(name);
	}

	/**
	 * date is not used. An issue of the same name is replaced by a new one without downloads.
	 */
	public Issue addIssueWithName(String name, Date date) {
		String path = new File(issuesPath, name).getPath();
		Issue issue = new Issue(name, URLUtils.URLWithString("file://" + path));
		issues.put(name, issue);
		// Not saved here, since issues without unfinished downloads are never written.
		return issue;
	}

	/** Forgets the issue and its unfinished downloads; its content folder is left to the caller. */
	public void removeIssue(Issue issue) {
		issues.remove(issue.name());
		save();
	}

	/** Writes the unfinished downloads once the main thread has finished its current work. */
	void save() {
		// Saves asked for before the posted write runs are merged into it, which writes the state
		// at that moment.
		if (savePending)
			return;
		savePending = true;
		Dispatch.mainQueue().post(new Runnable() {
			public void run() {
				// Cleared first, so a save asked for during this write posts another.
				savePending = false;
				Dictionary dict = new Dictionary();
				for (Issue issue : issues.values()) {
					ArrayList<Dictionary> assets = new ArrayList<Dictionary>();
					for (AssetDownload asset : issue.downloadingAssets())
						assets.add(asset.dictionary());
					// Issues without unfinished downloads are left out, so after a restart only
					// issues with some are recreated.
					if (!assets.isEmpty())
						dict.setObject(assets, issue.name());
				}
				// The folder may not exist yet on the first save.
				FileManager.createDirectoryAtPath(issuesPath, true);
				dict.writeToFile(libraryPath());
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void load() {
		Dictionary dict = Dictionary.withContentsOfFile(libraryPath());
		if (dict == null)
			return;
		for (String name : dict.allKeys()) {
			Issue issue = addIssueWithName(name, null);
			for (Dictionary assetDict : (ArrayList<Dictionary>)dict.objectForKey(name))
				issue.downloadingAssets().add(AssetDownload.withDictionary(issue, assetDict));
		}
	}

	private String libraryPath() {
		return new File(issuesPath, "Library.plist").getPath();
	}
}
