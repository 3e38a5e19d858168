/*
 * Turns an XML file into nested Hashtables. Each element becomes a table of its attributes, stored
 * in its parent under the tag name. Repeated tags are collected into an ArrayList, and element
 * text goes under "text". parseFile drives the pull parser and keeps nodeStack as the chain of
 * open elements above a synthetic root, which it returns. getPath then walks the result key by
 * key.
 */
package com.beltato.moooplus;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlDictionary {

    private String textBuffer;
    private ArrayList<Hashtable> nodeStack;

    /**
     * Each key must lead to another Hashtable; a list or string on the way gives null, and no keys
     * give root. getPath(root, "story", "title") returns the title element's table, with its text
     * under "text".
     */
    public static Object getPath(Hashtable root, String... keys)
    {
        Object k = root;

        for (String s : keys)
            if (k instanceof Hashtable)
            {
                Hashtable h = (Hashtable) k;
                if (h.containsKey(s)) {
                    k = h.get(s);
                }
                else return null;
            }

                else
            {
                return null;
            }

        return k;
    }

    /**
     * Any exception, such as a missing file or malformed XML, gives null.
     */
    public static Hashtable readDictionary(String path)
    {
        Log.d("ASS", "Read dictionary from file:" + path);
        Hashtable dict = null;
        try {
            XmlDictionary xd = new XmlDictionary();
            dict = xd.parseFile(path);
            Log.d("ASS", "Ret = " + dict.toString());
        } catch (Exception e) {
            return null;
        }
        return dict;
    }

    private void onStartElement(XmlPullParser parser, String tagName)
    {
        textBuffer = "";
        Hashtable last = nodeStack.get(nodeStack.size()-1);
        Hashtable newEntry = new Hashtable();
        int i;

        for (i=0; i<parser.getAttributeCount(); i++)
            newEntry.put(parser.getAttributeName(i), parser.getAttributeValue(i));

        Object existing = last.get(tagName);

        // When the grandparent holds the parent under this tag plus "s", the child is stored in a
        // list even when it is alone, so <projects><project/></projects> gives a one-item project
        // list. The test compares identity, so a plural element that itself sits in a list does
        // not count.
        boolean isArrayParent = false;
        if (nodeStack.size() >= 2) {
            Hashtable prev = nodeStack.get(nodeStack.size() - 2);
            if (prev.get(tagName + "s") == last) // eg projects has property project
                isArrayParent = true;

        }

        if (existing ==null && !isArrayParent)
        {
            last.put(tagName, newEntry);
        }


        else
        {
            ArrayList list;
            // The first repeat wraps the existing value and the new entry in a list. An attribute
            // with the same name as the tag is wrapped the same way.
            if (existing instanceof ArrayList && existing!=null)
                list = (ArrayList)existing;

            else
            {
                list = new ArrayList<Hashtable>();
                if (existing!=null)
                    list.add(existing);
                last.put(tagName, list);
            }
            list.add(newEntry);
        }
        nodeStack.add(newEntry);
    }

    private void onEndElement(XmlPullParser parser, String tagName)
    {
        Hashtable parent = nodeStack.get(nodeStack.size()-1);

        // Text is set only when "text" is absent or a string, so a child element named text is
        // kept. onStartElement resets the buffer, so a parent keeps only the text after its last
        // child, which can be just whitespace between tags.
        if (textBuffer.length() > 0)
        {
            Object textInfo = parent.get("text");
            if ((textInfo == null) || (textInfo instanceof String))
            {
                parent.put("text", textBuffer);
            }
            textBuffer = "";
        }

        nodeStack.remove(nodeStack.size()-1);
    }

    /**
     * Consecutive TEXT events are joined with "\n".
     */
    private void onText(XmlPullParser parser, String text)
    {
        if (textBuffer.length() > 0)
            textBuffer += "\n";

        textBuffer += text;
    }

    /**
     * nodeStack and textBuffer are instance state reset at the start of each call, so one instance
     * parses one file at a time.
     */
    public Hashtable parseFile(String path) throws IOException, XmlPullParserException
    {
        nodeStack = new ArrayList<Hashtable>();
        textBuffer = "";

        int event;
        nodeStack.add(new Hashtable() );

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        InputStream inputStream = new FileInputStream(path);
        parser.setInput(inputStream, null);
        event = parser.getEventType();

        while (event != XmlPullParser.END_DOCUMENT)
        {
            parser.getName();

            switch (event){
                case XmlPullParser.START_TAG:
                    onStartElement(parser, parser.getName());
                    break;

                case XmlPullParser.END_TAG:
                    onEndElement(parser, parser.getName());
                    break;

                case XmlPullParser.TEXT:
                    onText(parser, parser.getText());
                    break;
            }

            event = parser.next();
        }

        inputStream.close();
        return nodeStack.get(0);
    }
}
