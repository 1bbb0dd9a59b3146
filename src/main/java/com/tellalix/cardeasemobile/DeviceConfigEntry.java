package com.tellalix.cardeasemobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The PciP2PEConfig entry of one device make and model. Its children:
 * <pre>
 *   &lt;Value&gt;text&lt;/Value&gt;                       an allowed value (e.g. a serial number)
 *   &lt;Optional name="n"&gt;&lt;Value&gt;..&lt;/Value&gt;&lt;/Optional&gt;  the OS versions allowed, n the OS's URL
 *   &lt;Details text="t"&gt;&lt;Detail&gt;..&lt;/Detail&gt;&lt;/Details&gt;   the MPI versions allowed, t the MPI's URL
 *   &lt;Setting name= version= hash= hashType=/&gt;   a file with the hash it must have
 *   &lt;Entry name="n"&gt;text&lt;/Entry&gt;                a named value (a file's URL)
 * </pre>
 */
class DeviceConfigEntry {
	private final String device;
	private final String model;
	private final ArrayList<String> values = new ArrayList<String>();
	private final ArrayList<String> optionalValues = new ArrayList<String>();
	private final ArrayList<String> optionalDetails = new ArrayList<String>();
	private final ArrayList<ConfigFile> settings = new ArrayList<ConfigFile>();
	private final HashMap<String, String> entries = new HashMap<String, String>();
	private String detailName;
	private String detailText;

	DeviceConfigEntry(String device, String model) {
		this.device = device;
		this.model = model;
	}

	/**
	 * Reads the children of the PciP2PEConfig element the parser stands on, up to its end tag.
	 * A Setting or Entry without a name fails the entry.
	 */
	boolean parse(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int depth = xpp.getDepth();
		String parent = null;
		for (int event = xpp.next(); !(event == XmlPullParser.END_TAG && xpp.getDepth() == depth); event = xpp.next()) {
			if (event == XmlPullParser.END_DOCUMENT) {
				return false;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String tag = xpp.getName();
			if (tag.equalsIgnoreCase("Optional")) {
				parent = tag;
				detailName = xpp.getAttributeValue(null, ConfigKeys.NAME_KEY);
			} else if (tag.equalsIgnoreCase("Details")) {
				parent = tag;
				detailText = xpp.getAttributeValue(null, "text");
			} else if (tag.equalsIgnoreCase("Value")) {
				// A Value directly under the entry is an allowed value, one under Optional an
				// optional one.
				(xpp.getDepth() == depth + 1 ? values : optionalValues).add(xpp.nextText().trim());
			} else if (tag.equalsIgnoreCase("Detail") && "Details".equalsIgnoreCase(parent)) {
				optionalDetails.add(xpp.nextText().trim());
			} else if (tag.equalsIgnoreCase("Setting")) {
				HashMap<String, String> attributes = new HashMap<String, String>();
				for (int i = 0; i < xpp.getAttributeCount(); i++) {
					attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
				}
				if (attributes.get(ConfigKeys.NAME_KEY) == null) {
					return false;
				}
				ConfigFile file = new ConfigFile(attributes.get(ConfigKeys.NAME_KEY), attributes.get(ConfigKeys.VERSION_KEY));
				file.setComputedHash(attributes.get(ConfigKeys.HASH_KEY), attributes.get(ConfigKeys.HASH_TYPE_KEY));
				settings.add(file);
			} else if (tag.equalsIgnoreCase("Entry")) {
				String name = xpp.getAttributeValue(null, ConfigKeys.NAME_KEY);
				if (name == null) {
					return false;
				}
				entries.put(name, xpp.nextText().trim());
			}
		}
		return true;
	}

	String getDevice() {
		return device;
	}

	String getModel() {
		return model;
	}

	ArrayList<String> getValues() {
		return values;
	}

	ArrayList<String> getOptionalValues() {
		return optionalValues;
	}

	ArrayList<String> getOptionalDetails() {
		return optionalDetails;
	}

	String getDetailName() {
		return detailName;
	}

	String getDetailText() {
		return detailText;
	}

	/** The value of the Entry with this name, or null. */
	String getEntryValue(String name) {
		return entries.get(name);
	}

	/**
	 * The files named predicate (any name when predicate is null) whose hash is of type setting, in
	 * document order.
	 */
	ArrayList<ConfigFile> getSettings(String predicate, String setting) {
		ArrayList<ConfigFile> found = new ArrayList<ConfigFile>();
		for (ConfigFile s : settings) {
			if (setting.equalsIgnoreCase(s.getHashType())
					&& (predicate == null || predicate.equalsIgnoreCase(s.getName()))) {
				found.add(s);
			}
		}
		return found;
	}

	/** Those of names that have a hash of type setting listed, in the order of names. */
	ArrayList<String> filterValues(ArrayList<String> names, String setting) {
		ArrayList<String> found = new ArrayList<String>();
		for (String name : names) {
			if (!getSettings(name, setting).isEmpty()) {
				found.add(name);
			}
		}
		return found;
	}
}
