/*
 * Holds one application entry read from XML: its identifier (a full AID, or an RID prefix when
 * partial), its name, and a map of Tag id to text value. The constructor and setters lowercase the
 * identifier and name. parseTags walks the pull parser from an Application start tag to the next
 * Application end tag and passes every start tag to parseTag, which stores only Tag elements.
 * getTagValue lowercases its key, so tag lookups ignore case. compareTo and LENGTH_ORDER both
 * order entries so that longer AIDs come first.
 */
package com.tellalix.cardeasemobile;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ApplicationEntry
    implements Comparable
{
    private class TagAttributes
    {
        static final String ID = "id";
    }

    /**
     * Sorts by descending AID length: for an entry with a 14-char AID against one with 10 chars,
     * compareByAidLength returns 10 - 14 = -4, so the longer entry sorts first.
     */
    public static Comparator<ApplicationEntry> LENGTH_ORDER = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            return compareEntries((ApplicationEntry) o1, (ApplicationEntry) o2);
        }

        public int compareEntries(ApplicationEntry ent1, ApplicationEntry ent2)
        {
            return ent1.compareByAidLength(ent2);
        }
    };

    public int compareTo(Object o)
    {
        return compareByAidLength((ApplicationEntry) o);
    }

    ApplicationEntry(String appAid, String appName, boolean partialMatch)
    {
        this.setAid(appAid);
        this.setName(appName);
        this.setPartial(partialMatch);
    }

    /**
     * The parser must be positioned on the Application start tag, otherwise this returns false at
     * once. On success the parser is left on the Application end tag. Parser or IO errors are
     * swallowed and reported as false.
     */
    boolean parseTags(XmlPullParser parser)
    {
        try {
            int eventType = parser.getEventType();

            if (!parser.getName().equalsIgnoreCase("Application")) {
                return false;
            }

            while (true) {
                // On the first pass this is the Application start tag itself, which parseTag
                // ignores because its name is not Tag.
                if (eventType == XmlPullParser.START_TAG) {
                    //process child elements of Application here
                    this.parseTag(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    //if the end of the application tag was encountered the entry is complete
                    //Else let the loop iterate for the next tag
                    if (parser.getName().equalsIgnoreCase("Application")) {
                        return true;
                    }
                }
                // After parseTag has called nextText the current event is the Tag's end tag, so
                // this step moves on to the next sibling.
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException exception) {
            return false;
        }
        catch (IOException exception) {
            return false;
        }
    }

    HashMap<String, String> readAttributes(XmlPullParser parser)
    {
        HashMap<String, String> attributes = new HashMap<String, String>();

        for (int index = 0; index < parser.getAttributeCount(); index++) {
            attributes.put(parser.getAttributeName(index), parser.getAttributeValue(index));
        }
        return attributes;
    }

    /**
     * Stores a Tag element's id attribute and its text, both lowercased; start tags with no
     * attributes, or with a name other than Tag, are skipped. nextText consumes the element's text
     * and its end tag.
     */
    void parseTag(XmlPullParser parser)
        throws XmlPullParserException, IOException
    {
        if (parser.getAttributeCount() > 0) {

            HashMap<String, String> attributes = this.readAttributes(parser);
            if (parser.getName().equalsIgnoreCase("Tag")) {
                String tagValue = parser.nextText();
                // A repeated id overwrites the earlier value, so the last one wins.
                tags.put(attributes.get(TagAttributes.ID).toLowerCase(Locale.ENGLISH), tagValue.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    /**
     * Keys and values are both lowercased, so getTagValue returns lowercase text.
     */
    HashMap<String, String> tags = new HashMap<String, String>();

    String getTagValue(String tagId)
    {
        return tags.get(tagId.toLowerCase(Locale.ENGLISH));
    }

    public String getAid()
    {
        return aid;
    }

    private void setAid(String aid)
    {
        // The AID is lowercased here so that the prefix test in ApplicationList.lookupTagValue
        // compares like with like.
        this.aid = aid.toLowerCase(Locale.ENGLISH);
    }

    public String getName()
    {
        return name;
    }

    private void setName(String name)
    {
        this.name = name.toLowerCase(Locale.ENGLISH);
    }

    private String name;

    private String aid;

    public int compareByAidLength(ApplicationEntry ent2)
    {
        //Compare with reverse order because we want the entries in the ApplicationList sorted from largest to smallest
        return (ent2.aid.length() - this.aid.length());
    }

    public boolean isPartial()
    {
        return partial;
    }

    private void setPartial(boolean partial)
    {
        this.partial = partial;
    }

    private boolean partial;
}
