/*
 * Parses a config XML string with an XmlPullParser. Each PciP2PEConfig element that carries both a
 * device and a model attribute becomes a DeviceConfigEntry, and that entry reads its own content
 * from the same parser. Entries are kept in document order. The lookup methods find an entry by
 * device and model, ignoring case, and return null when none matches. Callers build an instance
 * only through parse, which returns null if the XML is malformed or if any entry fails to parse.
 */
package com.tellalix.cardeasemobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

// Parses the PciP2PEConfig XML into entries per device and model
class DeviceConfigParser {

	/**
	 * Keeps document order and keeps duplicates; for a repeated device and model pair, only the
	 * first entry is ever found.
	 */
	ArrayList<DeviceConfigEntry> entries = new ArrayList<DeviceConfigEntry>();

	private DeviceConfigParser() {}

	/**
	 * Returns null rather than a partly filled parser when parseXml fails.
	 */
	static DeviceConfigParser parse(String input) {
		DeviceConfigParser parser = new DeviceConfigParser();
		if(parser.parseXml(input)) {
			return parser;
		}
		return null;
	}

	boolean parseXml(String input) {
		try {
			// Resets the list so a second call does not add to the entries of an earlier run.
			this.entries = new ArrayList<DeviceConfigEntry>();
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness on, getName gives the local name, so a prefixed element
			// still matches the tag check below.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(input));
			// The same parser is handed to entry.parse, so events it reads are not seen again by
			// this loop.
			for(int eventCode = xpp.getEventType(); eventCode != XmlPullParser.END_DOCUMENT; eventCode = xpp.next()) {
				// The tag match ignores case, so "pcip2peconfig" is accepted too.
				if(eventCode == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("PciP2PEConfig")) {
					HashMap<String, String> map = this.parseAttributes(xpp);
					String deviceType = null;
					String modelName = null;

					if(map.get(ConfigKeys.DEVICE_KEY) != null) {
						deviceType = map.get(ConfigKeys.DEVICE_KEY);
					}
					if(map.get(ConfigKeys.MODEL_KEY) != null) {
						modelName = map.get(ConfigKeys.MODEL_KEY);
					}

					// An element missing either attribute is skipped quietly and does not fail the
					// parse.
					if(deviceType == null || modelName == null) {
						// Entries without device or model are skipped
					} else {
						DeviceConfigEntry entry = new DeviceConfigEntry(deviceType, modelName);
						boolean success = entry.parse(xpp);
						if(success) {
							this.entries.add(entry);
						} else {
							// One failing entry aborts the whole parse, so the entries collected
							// before it are discarded by parse.
							return false;
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Attribute names are used as given; if a name appears twice, the later value replaces the
	 * earlier one.
	 */
	HashMap<String, String> parseAttributes(XmlPullParser xpp) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
		}
		return map;
	}

	/**
	 * Both values are compared ignoring case, and the first entry that matches wins.
	 */
	private DeviceConfigEntry findEntry(String device, String model) {
		for(DeviceConfigEntry entry : this.entries) {
			if(entry.getDevice().equalsIgnoreCase(device)
					&& entry.getModel().equalsIgnoreCase(model)) {
				return entry;
			}
		}
		return null;
	}

	ArrayList<String> getAllowedValues(String device, String model) {
		DeviceConfigEntry entry = findEntry(device, model);
		if(entry == null) {
			return null;
		}
		return entry.getValues();
	}

	/**
	 * Passes predicate and then setting to entry.getSettings, which is the reverse of this
	 * method's parameter order.
	 */
	ArrayList<ConfigFile> getSettings(String device, String model, String setting, String predicate) {
		DeviceConfigEntry entry = findEntry(device, model);
		if(entry == null) {
			return null;
		}
		return entry.getSettings(predicate, setting);
	}

	/**
	 * settings must not be null; only the name of each ConfigFile is passed on for filtering.
	 */
	ArrayList<String> getFilteredValues(String device, String model, String setting, ArrayList<ConfigFile> settings) {
		DeviceConfigEntry entry = findEntry(device, model);
		if(entry == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<String>();
		for(ConfigFile s : settings) {
			names.add(s.getName());
		}
		return entry.filterValues(names, setting);
	}

	ArrayList<String> getOptionalValues(String device, String model) {
		DeviceConfigEntry entry = findEntry(device, model);
		if(entry == null) {
			return null;
		}
		// An empty list is turned into null, so callers only need to test for null.
		if(entry.getOptionalValues() == null || entry.getOptionalValues().size() == 0) {
			return null;
		}
		return entry.getOptionalValues();
	}

	ArrayList<String> getOptionalDetails(String device, String model) {
		DeviceConfigEntry entry = findEntry(device, model);
		if(entry == null) {
			return null;
		}
		if(entry.getOptionalDetails() == null || entry.getOptionalDetails().size() == 0) {
			return null;
		}
		return entry.getOptionalDetails();
	}

	String getDetailText(String device, String model) {
		DeviceConfigEntry entry = findEntry(device, model);
		if(entry == null) {
			return null;
		}
		// The detail text is returned only when optional details exist.
		if(entry.getOptionalDetails() == null || entry.getOptionalDetails().size() == 0) {
			return null;
		}
		return entry.getDetailText();
	}

	String getDetailName(String device, String model) {
		DeviceConfigEntry entry = findEntry(device, model);
		if(entry == null) {
			return null;
		}
		// The detail name is returned only when optional values exist.
		if(entry.getOptionalValues() == null || entry.getOptionalValues().size() == 0) {
			return null;
		}
		return entry.getDetailName();
	}

	String getEntryValue(String device, String model, String entryName) {
		DeviceConfigEntry entry = findEntry(device, model);
		if(entry == null) {
			return null;
		}
		return entry.getEntryValue(entryName);
	}

}
