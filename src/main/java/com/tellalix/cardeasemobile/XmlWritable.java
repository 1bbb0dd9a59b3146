package com.tellalix.cardeasemobile;

import com.tellalix.internal.XMLWriter;

/**
 * For objects that serialise themselves into an XMLWriter.
 */
interface XmlWritable {
	
	/** Writes this object as XML into the supplied
	 * XML writer.
	 * @param writer The writer to use when writing the XML
	 */
	void writeXml(XMLWriter writer) throws ConnectionException2;
}
