package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * Finds a needle in the text of a page's markup, case-insensitively, one match at a time. Tags,
 * comments and the content of head, script and style elements are not text, so a match may run
 * across tags: each match is a list of int[]{start, end} ranges (end exclusive) into the markup,
 * one for each stretch of text it covers.
 */
public class MarkupSearcher
{
    private String needle;
    private String markup;
    private StringBuilder text;
    private int[] textToMarkup;
    private int nextStart;

    public Object initWithNeedle(String newNeedle, String newMarkup)
    {
        // Needle and text are both lower-cased, which makes matching case-insensitive. Character
        // entities stay as they are in the markup.
        needle = newNeedle.toLowerCase();
        markup = newMarkup;
        text = new StringBuilder(markup.length());
        // There is at most one text character per markup character, so markup length is enough.
        // textToMarkup[t] is the markup index of text character t.
        textToMarkup = new int[markup.length()];
        int i = 0;
        while (i < markup.length())
        {
            char c = markup.charAt(i);
            if (c != '<')
            {
                textToMarkup[text.length()] = i;
                text.append(Character.toLowerCase(c));
                i++;
            }
            else
                i = endOfTag(i);
        }
        return this;
    }

    /** The next match after the last one, or null when there are no more (or the needle is empty). */
    public ArrayList nextMatch()
    {
        // An empty needle would match at every position without end, so it gives no match.
        int start = needle.length() == 0 ? -1 : text.indexOf(needle, nextStart);
        if (start == -1)
            return null;
        // Searching resumes after the whole match, so matches never overlap: "aa" is found once in
        // "aaa".
        nextStart = start + needle.length();
        ArrayList<int[]> ranges = new ArrayList<int[]>();
        int[] range = null;
        for (int t = start; t < nextStart; t++)
        {
            int m = textToMarkup[t];
            // Adjacent markup indices merge into one range, and a skipped tag starts a new one.
            // Text "ab" from markup "a<b>b" gives {0,1} and {4,5}.
            if (range != null && range[1] == m)
                range[1] = m + 1;
            else
                ranges.add(range = new int[]{m, m + 1});
        }
        return ranges;
    }

    /** The markup index after the tag or comment at i, and after the element's content for head, script and style. */
    private int endOfTag(int i)
    {
        if (markup.startsWith("<!--", i))
            return indexAfter("-->", i + 4);
        int end = indexAfter(">", i);
        // The name ends at whitespace, '/' or '>': "<script src=x>" gives "script". A closing tag
        // such as "</head>" gives "" and is skipped as a plain tag.
        String name = markup.substring(i + 1, end).toLowerCase().split("[\\s/>]", 2)[0];
        if (name.equals("head") || name.equals("script") || name.equals("style"))
        {
            // Searched in lower case so </SCRIPT> also closes. Without a closing tag the rest of
            // the markup is hidden.
            int close = markup.toLowerCase().indexOf("</" + name, end);
            end = close == -1 ? markup.length() : indexAfter(">", close);
        }
        return end;
    }

    private int indexAfter(String s, int from)
    {
        int at = markup.indexOf(s, from);
        return at == -1 ? markup.length() : at + s.length();
    }
}
