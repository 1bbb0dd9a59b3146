package com.tellalix.internal;

import com.tellalix.XMLEncoding;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes an XML document straight to a Writer: elements are opened and closed in order, attributes
 * follow the start of their element, and text and attribute values are escaped.
 */
public class XMLWriter
{
	private final Writer m_writer;
	private final XMLEncoding m_encoding;
	private final Deque<String> m_openElements = new ArrayDeque<String>();
	/**
	 * True while the last start tag still waits for its attributes, so its '>' is not written yet.
	 */
	private boolean m_startTagOpen = false;

	public XMLWriter(Writer writer)
	{
		this(writer, XMLEncoding.UTF_8);
	}

	public XMLWriter(Writer writer, XMLEncoding encoding)
	{
		m_writer = writer;
		m_encoding = (encoding == null) ? XMLEncoding.UTF_8 : encoding;
	}

	public void writeStartDocument() throws IOException
	{
		m_writer.write("<?xml version=\"1.0\" encoding=\"" + m_encoding.getCharsetName() + "\"?>");
	}

	public void writeStartElement(String name) throws IOException
	{
		finishStartTag();
		m_writer.write('<');
		m_writer.write(name);
		m_openElements.push(name);
		m_startTagOpen = true;
	}

	public void writeAttributeString(String name, String value) throws IOException
	{
		if (!m_startTagOpen)
		{
			throw new IOException("Attribute " + name + " outside a start tag");
		}
		m_writer.write(' ');
		m_writer.write(name);
		m_writer.write("=\"");
		m_writer.write(escape(value, true));
		m_writer.write('"');
	}

	public void writeString(String text) throws IOException
	{
		finishStartTag();
		m_writer.write(escape(text, false));
	}

	public void writeElementString(String name, String text) throws IOException
	{
		writeStartElement(name);
		writeString(text);
		writeEndElement();
	}

	public void writeEndElement() throws IOException
	{
		String name = m_openElements.pop();
		if (m_startTagOpen)
		{
			m_writer.write("/>");
			m_startTagOpen = false;
		}
		else
		{
			m_writer.write("</" + name + ">");
		}
	}

	/**
	 * Flushes and closes the underlying writer, which completes a request body.
	 */
	public void close() throws IOException
	{
		finishStartTag();
		m_writer.flush();
		m_writer.close();
	}

	private void finishStartTag() throws IOException
	{
		if (m_startTagOpen)
		{
			m_writer.write('>');
			m_startTagOpen = false;
		}
	}

	private static String escape(String text, boolean attribute)
	{
		if (text == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(attribute ? "&quot;" : "\""); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
