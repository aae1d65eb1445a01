/*
 * Gathers static string helpers: text-measurement overloads that forward to StringUtils, path and
 * file-extension trimming, null and whitespace tests, localized lookups with a package-name
 * placeholder filled in, and parsing of "key: value; key: value" property strings into a
 * Dictionary. The only shared state is the cached app name, which getLocalizedString loads on its
 * first call and reuses for every later substitution.
 */
package com.altero.pugpig.util;

import android.text.Html;

import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.util.ArrayList;

public class PPStringUtils
{
	/**
	 * Holds the localized "app_name" text once read; null means it has not been loaded yet.
	 */
	static private String packageName = null;
	
	static public Size stringSizeWithLabel(String text,
											  Label label,
											  Size constrainedToSize)
	{
		return StringUtils.stringSizeWithLabel(text, label, constrainedToSize);
	}
	
	static public Size stringSizeWithLabel(Label label,
											  Size constrainedToSize)
	{
		return StringUtils.stringSizeWithLabel(label.getText(),
												  label,
												  constrainedToSize);
	}


	/**
	 * Passes Integer.MAX_VALUE for both dimensions so the label's own text is measured without a
	 * practical size limit.
	 */
	static public Size stringSizeWithLabel(Label label)
	{
		return StringUtils.stringSizeWithLabel(label.getText(),
												  label,
												  new Size(Integer.MAX_VALUE, Integer.MAX_VALUE));
	}

	static public Size stringSizeWithFont(String text,
										  Font font,
										  Size constrainedToSize)
	{
		return StringUtils.stringSizeWithFont(text, font, constrainedToSize);
	}

	
	/**
	 * Returns null for null input; a single trailing slash is stepped over, so "a/b/" gives "b/"
	 * and "/" gives an empty string.
	 */
	static public String lastPathComponent(String string)
	{
		String answer = null;
		if(string == null)
			return answer;
	
		int length = string.length();
		int startIndex = length - 1;
		// Guarded so that a lone "/" is not treated as a trailing slash.
		if(startIndex > 0)
		{
			if(string.endsWith("/"))
				startIndex--;
		}

		int index = string.lastIndexOf('/', startIndex);
		// The result starts after the slash, or at 0 when there is none, so "abc" is returned whole.
		++index;

		answer = string.substring(index);
		return answer;
	}

	/**
	 * The first call triggers loading app_name; each result has every "___PACKAGENAME___" replaced
	 * by it, and a null lookup is returned as null without substitution.
	 */
	static public String getLocalizedString(String key, String fallback)
	{
		if(packageName == null)
		{
			packageName = StringUtils.getLocalizedString("app_name","**app_name missing**");
		}
	
		String answer = StringUtils.getLocalizedString(key, fallback);
		if(answer == null)
			return null;

		answer = answer.replace("___PACKAGENAME___", packageName);
		return answer;	
	}

	/**
	 * Html.fromHtml turns markup in the localized text into styled text for display.
	 */
	static public CharSequence getLocalizedCharSequence(String key, String fallback) {
		String s = getLocalizedString(key, fallback);
		return Html.fromHtml(s);
	}

	/**
	 * Example: "Width: 10; Height:20" yields width→"10" and height→"20"; keys are lowercased then
	 * trimmed and values trimmed, a part without ':' stores an empty value, and text after a
	 * second ':' is ignored. Null input gives null.
	 */
	static public Dictionary dictionaryFromPugpigPropertyString(String string)
	{
		Dictionary answer = null;
		if(string != null)
		{
			answer = new Dictionary();

			ArrayList<String> components = StringUtils.componentsSeparatedByString(string, ";");
			for(String component : components)
			{
				ArrayList<String> subcomponents = StringUtils.componentsSeparatedByString(component, ":");
				if(subcomponents != null && subcomponents.size() > 0)
				{
					String key = subcomponents.get(0);
					if(key.length() > 0)
					{
						key = key.toLowerCase();
						key = StringUtils.stringByTrimmingWhitespaceCharacters(key);
						String value = "";
                        if(subcomponents.size() != 1)
                        {
                            value = subcomponents.get(1);
                            value = StringUtils.stringByTrimmingWhitespaceCharacters(value);
                        }
						answer.setObject(value, key);
					}
				}
			}
		}
		
		return answer;
	}

    public static boolean isNullOrEmpty(String string)
    {
        return (string == null || string.length() == 0);
    }

    /**
     * Unlike isNullOrEmpty, the empty string returns false here, because isWhitespace reports true
     * only for a non-empty run of whitespace characters.
     */
    public static boolean isNullOrWhitespace(String string)
    {
        if (string == null) return true;
        return isWhitespace(string);
    }

    private static boolean isWhitespace(String string)
    {
        boolean answer = false;
        int len = string.length();
        if (len > 0)
        {
            for (int i = 0; i < len; ++i) {
                if (!Character.isWhitespace(string.charAt(i)))
                    return answer;
            }
            answer = true;
        }
        return answer;
    }
    /**
     * Cuts at the last '.' anywhere in the string, so "archive.tar.gz" becomes "archive.tar";
     * null, empty and dotless input come back unchanged.
     */
    static public String stringByRemovingFileExtension(String string)
	{
        if(string != null && !string.isEmpty())
        {
            int index = string.lastIndexOf('.');
            if(index != -1)
                string = string.substring(0, index);
        }
		
		return string;
	}
}
