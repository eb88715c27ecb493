// Stand-in for the Google Play licensing client, which no registry reachable here serves.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the expansion files (name, URL, size) that a licence response lists. The stand-in's
 * licence server lists none, so only addExpansionFile fills it.
 */
public class APKExpansionPolicy {

    private final List<String> m_Names = new ArrayList<>();
    private final List<String> m_URLs = new ArrayList<>();
    private final List<Long> m_Sizes = new ArrayList<>();

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator)
    {
    }

    /** Forgets the expansion files of the last response. */
    public void resetPolicy()
    {
        m_Names.clear();
        m_URLs.clear();
        m_Sizes.clear();
    }

    /** Records one expansion file of a licence response. */
    public void addExpansionFile(String name, String url, long size)
    {
        m_Names.add(name);
        m_URLs.add(url);
        m_Sizes.add(size);
    }

    public int getExpansionURLCount()
    {
        return m_URLs.size();
    }

    public String getExpansionFileName(int index)
    {
        // An index past the end throws here; the real policy returns null.
        return m_Names.get(index);
    }

    public String getExpansionURL(int index)
    {
        return m_URLs.get(index);
    }

    public long getExpansionFileSize(int index)
    {
        return m_Sizes.get(index);
    }
}
