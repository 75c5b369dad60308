package com.mivorio.dev265723.app277530;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class EntityFilterReaderTest
{
    /** All of text through the filter, read count characters at a time. */
    private static String filter(String text, int count) throws IOException
    {
        Reader in = new EntityFilterReader(new StringReader(text));
        StringBuilder out = new StringBuilder();
        char[] buffer = new char[count];
        int n;
        while ((n = in.read(buffer, 0, count)) != -1)
        {
            out.append(buffer, 0, n);
        }
        return out.toString();
    }

    @Test
    public void bareAmpersandsComeOutWellFormedAndRealEntitiesUntouched() throws IOException
    {
        assertEquals("<t>AT&amp;T &amp; Co &amp;amp; &lt;3 &#39;89 &#x27;</t>",
            filter("<t>AT&T & Co &amp;amp; &lt;3 &#39;89 &#x27;</t>", 64));
    }

    @Test
    public void entityStatesHandleRunsBadNamesAndTheEndOfInput() throws IOException
    {
        // A new '&' ends the pending one; reading one char at a time loses none.
        assertEquals("&amp;&amp;&amp;", filter("&&&", 1));
        assertEquals("a&amp;b&amp;c&gt;", filter("a&b&c&gt;", 1));
        // Empty or malformed names are not references.
        assertEquals("&amp;; &amp;#; &amp;#xZ; &amp;1a;", filter("&; &#; &#xZ; &1a;", 64));
        // Input that ends inside a name.
        assertEquals("x &amp;amp", filter("x &amp", 64));
        assertEquals("&amp;", filter("&", 3));
        // A name too long to be held is given up at once.
        String longName = "abcdefghijklmnopqrstuvwxyzabc;";
        assertEquals("&amp;" + longName, filter("&" + longName, 64));
    }
}
