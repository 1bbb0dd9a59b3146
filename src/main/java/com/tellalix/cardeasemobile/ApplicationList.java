/*
 * Builds a list of application entries from XML text and looks up tag values by AID prefix. The
 * only way to create one is fromXml. parse scans each Application start tag, takes its aid
 * attribute (exact entry) or its rid attribute (partial entry), requires a name attribute, lets
 * the new entry read its own child tags, and then sorts the list longest AID first. Because
 * lookupTagValue walks that sorted list, the most specific prefix that matches is the one used.
 */
package com.tellalix.cardeasemobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ApplicationList
{
    /**
     * Replaced with a new list at the start of every parse; after parsing it is sorted by
     * descending AID length.
     */
    ArrayList<ApplicationEntry> applications = new ArrayList<ApplicationEntry>();

    private class AttributeNames
    {
        static final String AID = "aid";
        static final String RID = "rid";
        static final String NAME = "name";
    }

    //This is a private constructor because this class is supposed to be constructed using the fromXml() static method
    private ApplicationList()
    {
    }

    /**
     * Returns false on any parser or IO error, or when an entry's parseTags fails. Application
     * elements that lack a name, or that have neither aid nor rid, are skipped without error.
     */
    boolean parse(String xmlText)
    {
        try {
            applications = new ArrayList<ApplicationEntry>();

            XmlPullParserFactory factory;

            factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local name, so an element written
            // with a prefix still matches Application.
            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlText));

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName.equalsIgnoreCase("Application")) {
                        boolean partialMatch = false;
                        String AIDValue = null;
                        HashMap<String, String> attributes = this.readAttributes(parser);
                        // If both aid and rid are present, aid wins and the entry is an exact
                        // match.
                        if (attributes.get(AttributeNames.AID) != null) {
                            AIDValue = attributes.get(AttributeNames.AID);
                            partialMatch = false;
                        } else if (attributes.get(AttributeNames.RID) != null) {
                            AIDValue = attributes.get(AttributeNames.RID);
                            partialMatch = true;
                        } //TODO THIS IS NOT REALLY VALIDATING THE PROPERTIES.XML FILE, IT POSSIBLE TO GET AN Application TAG WITHOUT EITHER AID OR RID

                        if ((AIDValue != null) && (attributes.get(AttributeNames.NAME) != null)) {
                            ApplicationEntry newAppEntry = new ApplicationEntry(AIDValue, attributes.get(AttributeNames.NAME), partialMatch);
                            // parseTags leaves the parser on this Application's end tag, and the
                            // next() call below moves past it.
                            if (!newAppEntry.parseTags(parser)) {
                                return false;
                            }
                            applications.add(newAppEntry);
                        }
                    }
                }
                eventType = parser.next();
            }
            //Sort the application list by AID length
            if (!applications.isEmpty()) {
                Collections.sort(this.applications, ApplicationEntry.LENGTH_ORDER);
            }
        }
        catch (XmlPullParserException xppe) {
            return false;
        }
        catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when parsing fails, so callers must check the result before using it.
     */
    static ApplicationList fromXml(String xmlText)
    {
        ApplicationList appList;
        appList = new ApplicationList();
        if (appList.parse(xmlText)) {
            return appList;
        } else {
            return null;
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
     * Returns the tag value from the first entry, longest AID first, whose identifier is a prefix
     * of AID. Example: with an exact entry a0000000031010 and a partial entry a000000003, the AID
     * A0000000031010 matches the exact entry first. Partial entries are passed over unless
     * allowPartialMatches is true. Returns null when no entry matches.
     */
    String lookupTagValue(String AID, String TagId, boolean allowPartialMatches)
    {
        String tagValue = null;
        for (ApplicationEntry appEntry : this.applications) {
            if (AID.toLowerCase(Locale.ENGLISH).startsWith(appEntry.getAid().toLowerCase(Locale.ENGLISH))) {
                //Skip partial (RID) entries unless partial matches are allowed
                if (!allowPartialMatches && appEntry.isPartial()) {
                    continue;
                }
                tagValue = appEntry.getTagValue(TagId);
                // The search stops at the first matching entry even if that entry lacks TagId, so
                // a shorter matching entry is never consulted.
                break;
            }
        }
        return tagValue;
    }

}
