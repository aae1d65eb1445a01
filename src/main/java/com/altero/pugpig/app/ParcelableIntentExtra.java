/*
 * Carries an in-process object through an Intent without serialising it. writeToParcel stores the
 * object in a static map under a generated key and writes only that key, and the parcel
 * constructor looks the key up again. Each key is prefixed with the intent stack depth at write
 * time. popIntent drops the top matching name and then removes entries written at a depth above
 * the new stack size. A key read in a process that never wrote it finds no object.
 */
package com.altero.pugpig.app;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class ParcelableIntentExtra implements Parcelable {
	
	private	Object	object;
	
	private static long hashSeed = 0;
	private static final ArrayList<String> intentStack = new ArrayList<String>(8);
	private static final HashMap<String, Object> hashMap = new HashMap<String, Object>(8);

	static void pushIntent(String intentName) {
		intentStack.add(intentName);
	}
	
	static void popIntent(String intentName) {
		// The pop happens only when the top name matches; otherwise the stack and the map are left
		// as they are.
		if (intentStack.size() > 0) {
			String lastIntentName = intentStack.get(intentStack.size() - 1);
			if (lastIntentName.equals(intentName)) {
				intentStack.remove(intentStack.size() - 1);
				clearUnusedParcels();
			}
		}
	}
	
	public ParcelableIntentExtra(Object object) {
		this.object = object;
	}
	
	private ParcelableIntentExtra(Parcel in) {
		readFromParcel(in);
	}
	
	public Object object() {
		return object;
	}
	
	public static final Parcelable.Creator<ParcelableIntentExtra> CREATOR
			= new Parcelable.Creator<ParcelableIntentExtra>() {
                public ParcelableIntentExtra createFromParcel(Parcel in) {
                    return new ParcelableIntentExtra(in);
                }

                public ParcelableIntentExtra[] newArray(int size) {
                    return new ParcelableIntentExtra[size];
                }
            };
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		put(out);
	}

	private void readFromParcel(Parcel in) {
		get(in);
	}
	
	private synchronized void put(Parcel out) {
		// We won't have any original instances at the point
		// of unserialisation so stash in a hash map for later.
		String hashKey = Long.toString(intentStack.size()) + ":" + Long.toString(hashSeed);
		// With two intents pushed and hashSeed at 5, the key is "2:5". The seed then becomes 6, so
		// repeated writes of the same object get distinct keys.
		out.writeString(hashKey);
		hashMap.put(hashKey, object);
		hashSeed++;
	}
	
	private synchronized void get(Parcel in) {
		String usedHashKey = in.readString();
		// A key that was never stored or has been cleared gives a null object.
		object = hashMap.get(usedHashKey);
	}
	
	private static void clearUnusedParcels() {
		String[] keys = hashMap.keySet().toArray(new String[hashMap.size()]);
		for (String key : keys) {
			int index = Integer.parseInt(key.substring(0, key.indexOf(':')));
			// For example, after a pop leaves one intent on the stack, "2:5" is removed while
			// "1:3" and "0:0" stay.
			if (index > intentStack.size())
				hashMap.remove(key);
		}
	}

}
