/*
 * Holds a gateway request's values as fields filled by setters and writes them as XML through an
 * XMLWriter. Callers set fields, may call validate to reject a request that lacks required values,
 * then call generateRequestXml. generateRequestXml does not call validate itself and needs a
 * request type to be set. A null field means "not set": its element or attribute is left out.
 * Flags are kept as boxed Booleans for the same reason. Write failures reach the caller as
 * CardEaseXMLRequestException.
 */
package com.tellalix;

import com.tellalix.internal.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the gateway. Fields left unset are not written.
 *
 * <pre>
 * &lt;Request version="1.0"&gt;
 *  &lt;TransactionDetails&gt;
 *   &lt;MessageType autoConfirm= confirmAllowMultiple= subType=&gt;Auth&lt;/MessageType&gt;
 *   &lt;Amount unit="Minor" type="Actual"&gt;1000&lt;/Amount&gt; &lt;AmountTip&gt; &lt;CurrencyCode&gt; &lt;UserReference&gt;
 *   &lt;CardEaseReference&gt; &lt;VoidReason&gt; &lt;VoiceReferralResult&gt; &lt;AuthCode&gt;
 *   &lt;OfflineDateTime format="yyyyMMddHHmmss"&gt;
 *  &lt;/TransactionDetails&gt;
 *  &lt;TerminalDetails&gt;
 *   &lt;TerminalID&gt; &lt;TransactionKey&gt; &lt;MachineReference&gt; &lt;Software version=&gt;name&lt;/Software&gt;
 *   &lt;PointOfInteraction make= model= serialNumber= firmwareName= firmwareVersion=/&gt;
 *  &lt;/TerminalDetails&gt;
 *  &lt;CardDetails&gt;
 *   &lt;Track2&gt; &lt;ICC type="EMV" contactless= fallback=&gt;&lt;ICCTag tagid="0x9F02" type="AsciiHex"&gt;..&lt;/ICCTag&gt;&lt;/ICC&gt;
 *  &lt;/CardDetails&gt;
 *  &lt;ExtendedProperties&gt;&lt;ExtendedProperty name="mpos"&gt;true&lt;/ExtendedProperty&gt;&lt;/ExtendedProperties&gt;
 * &lt;/Request&gt;
 * </pre>
 */
public class Request
{
	private RequestType m_requestType;
	private String m_amount;
	private AmountUnit m_amountUnit;
	private AmountType m_amountType;
	private String m_amountTip;
	private String m_currencyCode;
	private String m_userReference;
	private String m_cardEaseReference;
	private VoidReason m_voidReason;
	private VoiceReferralResult m_voiceReferralResult;
	private String m_authCode;
	private String m_subType;
	/**
	 * Boolean rather than boolean so that null can mean unset and keep the attribute off
	 * MessageType, while setAutoConfirm(false) still writes autoConfirm="false".
	 */
	private Boolean m_autoConfirm;
	private Boolean m_confirmAllowMultiple;
	private String m_offlineDateTime;
	private String m_offlineDateTimeFormat;
	private String m_terminalID;
	private String m_transactionKey;
	private String m_machineReference;
	private String m_softwareName;
	private String m_softwareVersion;
	private PointOfInteraction m_pointOfInteraction;
	private String m_track2;
	/**
	 * Both lists start empty, and their setters swap null for a new empty list, so the size()
	 * checks in generateRequestXml never meet null.
	 */
	private List<ICCTag> m_iccTags = new ArrayList<ICCTag>();
	private String m_iccType;
	private Boolean m_contactless;
	private Boolean m_iccFallback;
	private List<ExtendedProperty> m_extendedProperties = new ArrayList<ExtendedProperty>();

	/**
	 * Checks the fields every request needs: its type, the terminal and its key, an amount for a
	 * new payment and a reference for a message about an earlier one.
	 */
	public void validate() throws CardEaseXMLRequestException
	{
		// Checks run in this order and stop at the first failure, so a request with no type and no
		// terminal reports only "MessageType missing".
		if (null == m_requestType)
		{
			throw new CardEaseXMLRequestException("MessageType missing");
		}
		if (isEmpty(m_terminalID))
		{
			throw new CardEaseXMLRequestException("TerminalID missing");
		}
		if (isEmpty(m_transactionKey))
		{
			throw new CardEaseXMLRequestException("TransactionKey missing");
		}
		// Types not listed fall to default and need only the three common fields.
		switch (m_requestType)
		{
		case Auth:
		case DeferredAuth:
		case Offline:
		case PreAuth:
		case Recurring:
		case Refund:
			// isEmpty treats "" like null, so setAmount("") fails here, yet generateRequestXml on
			// its own would write an empty Amount element for "".
			if (isEmpty(m_amount))
			{
				throw new CardEaseXMLRequestException("Amount missing");
			}
			break;
		// These types act on an earlier transaction, which is named by its CardEaseReference.
		case Conf:
		case PartialConfirm:
		case Void:
		case VoiceReferralNotification:
			if (isEmpty(m_cardEaseReference))
			{
				throw new CardEaseXMLRequestException("CardEaseReference missing");
			}
			break;
		default:
			break;
		}
	}

	public void generateRequestXml(XMLWriter writer) throws CardEaseXMLRequestException
	{
		try
		{
			// Each writeEndElement below closes the most recently opened element, so start and end
			// calls must stay paired in reverse order.
			writer.writeStartDocument();
			writer.writeStartElement("Request");
			writer.writeAttributeString("version", "1.0");

			writer.writeStartElement("TransactionDetails");
			writer.writeStartElement("MessageType");
			// Each element's attributes are written before its text, the order used throughout
			// this method.
			writeAttribute(writer, "autoConfirm", m_autoConfirm);
			writeAttribute(writer, "confirmAllowMultiple", m_confirmAllowMultiple);
			writeAttribute(writer, "subType", m_subType);
			// name() gives the constant as declared, e.g. RequestType.Auth writes "Auth".
			writer.writeString(m_requestType.name());
			writer.writeEndElement();
			// Unit and type are each left out when null, e.g. amount "1000" with unit Minor and no
			// type gives Amount unit="Minor" with text 1000.
			if (null != m_amount)
			{
				writer.writeStartElement("Amount");
				writeAttribute(writer, "unit", m_amountUnit);
				writeAttribute(writer, "type", m_amountType);
				writer.writeString(m_amount);
				writer.writeEndElement();
			}
			writeElement(writer, "AmountTip", m_amountTip);
			writeElement(writer, "CurrencyCode", m_currencyCode);
			writeElement(writer, "UserReference", m_userReference);
			writeElement(writer, "CardEaseReference", m_cardEaseReference);
			// Enums pass through writeElement's toString, so the constant's name is written unless
			// the enum overrides toString.
			writeElement(writer, "VoidReason", m_voidReason);
			writeElement(writer, "VoiceReferralResult", m_voiceReferralResult);
			writeElement(writer, "AuthCode", m_authCode);
			if (null != m_offlineDateTime)
			{
				writer.writeStartElement("OfflineDateTime");
				writeAttribute(writer, "format", m_offlineDateTimeFormat);
				writer.writeString(m_offlineDateTime);
				writer.writeEndElement();
			}
			writer.writeEndElement();

			writer.writeStartElement("TerminalDetails");
			writeElement(writer, "TerminalID", m_terminalID);
			writeElement(writer, "TransactionKey", m_transactionKey);
			writeElement(writer, "MachineReference", m_machineReference);
			// The Software element depends only on the name, so a version set without a name is
			// not written.
			if (null != m_softwareName)
			{
				writer.writeStartElement("Software");
				writeAttribute(writer, "version", m_softwareVersion);
				writer.writeString(m_softwareName);
				writer.writeEndElement();
			}
			// Attributes whose getter returns null are left out, so an object with nothing set
			// still writes an empty PointOfInteraction element.
			if (null != m_pointOfInteraction)
			{
				writer.writeStartElement("PointOfInteraction");
				writeAttribute(writer, "make", m_pointOfInteraction.getMake());
				writeAttribute(writer, "model", m_pointOfInteraction.getModel());
				writeAttribute(writer, "serialNumber", m_pointOfInteraction.getSerialNumber());
				writeAttribute(writer, "firmwareName", m_pointOfInteraction.getFirmwareName());
				writeAttribute(writer, "firmwareVersion", m_pointOfInteraction.getFirmwareVersion());
				writer.writeEndElement();
			}
			writer.writeEndElement();

			// CardDetails appears when any card field is set. The inner ICC test leaves out
			// track2, so a request with only track2 gets CardDetails holding only Track2.
			if (null != m_track2 || m_iccTags.size() > 0 || null != m_iccType || null != m_contactless || null != m_iccFallback)
			{
				writer.writeStartElement("CardDetails");
				writeElement(writer, "Track2", m_track2);
				if (m_iccTags.size() > 0 || null != m_iccType || null != m_contactless || null != m_iccFallback)
				{
					writer.writeStartElement("ICC");
					writeAttribute(writer, "type", m_iccType);
					writeAttribute(writer, "contactless", m_contactless);
					writeAttribute(writer, "fallback", m_iccFallback);
					// Tags are written in list order, each with its id and value type as
					// attributes and its value as text.
					for (ICCTag tag : m_iccTags)
					{
						writer.writeStartElement("ICCTag");
						writeAttribute(writer, "tagid", tag.getID());
						writeAttribute(writer, "type", tag.getType());
						writer.writeString(tag.getValue());
						writer.writeEndElement();
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}

			if (m_extendedProperties.size() > 0)
			{
				writer.writeStartElement("ExtendedProperties");
				for (ExtendedProperty property : m_extendedProperties)
				{
					// Null entries, which addExtendedProperty accepts, are skipped here, but a
					// list holding only nulls still writes an empty ExtendedProperties element.
					if (null == property)
					{
						continue;
					}
					writer.writeStartElement("ExtendedProperty");
					writeAttribute(writer, "name", property.getName());
					writer.writeString(property.getValue());
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			// Closes Request, the root opened at the start.
			writer.writeEndElement();
		}
		catch (IOException e)
		{
			// Only the IOException's message is kept in the new exception; its cause is not
			// attached.
			throw new CardEaseXMLRequestException("Unable to write request: " + e.getMessage());
		}
	}

	/**
	 * A null value leaves the element out entirely. Any other object is written through toString,
	 * so a Boolean writes "true" or "false".
	 */
	private static void writeElement(XMLWriter writer, String name, Object value) throws IOException
	{
		if (null != value)
		{
			writer.writeElementString(name, value.toString());
		}
	}

	private static void writeAttribute(XMLWriter writer, String name, Object value) throws IOException
	{
		if (null != value)
		{
			writer.writeAttributeString(name, value.toString());
		}
	}

	private static boolean isEmpty(String value)
	{
		return null == value || value.length() == 0;
	}

	public RequestType getRequestType()
	{
		return m_requestType;
	}

	public void setRequestType(RequestType requestType)
	{
		m_requestType = requestType;
	}

	public void setAmount(String amount)
	{
		m_amount = amount;
	}

	public void setAmountUnit(AmountUnit amountUnit)
	{
		m_amountUnit = amountUnit;
	}

	public void setAmountType(AmountType amountType)
	{
		m_amountType = amountType;
	}

	public void setAmountTip(String amountTip)
	{
		m_amountTip = amountTip;
	}

	public void setCurrencyCode(String currencyCode)
	{
		m_currencyCode = currencyCode;
	}

	public void setUserReference(String userReference)
	{
		m_userReference = userReference;
	}

	public String getCardEaseReference()
	{
		return m_cardEaseReference;
	}

	public void setCardEaseReference(String cardEaseReference)
	{
		m_cardEaseReference = cardEaseReference;
	}

	public void setVoidReason(VoidReason voidReason)
	{
		m_voidReason = voidReason;
	}

	public void setVoiceReferralResult(VoiceReferralResult voiceReferralResult)
	{
		m_voiceReferralResult = voiceReferralResult;
	}

	public void setAuthCode(String authCode)
	{
		m_authCode = authCode;
	}

	public void setSubType(String subType)
	{
		m_subType = subType;
	}

	public void setAutoConfirm(boolean autoConfirm)
	{
		m_autoConfirm = autoConfirm;
	}

	public void setConfirmAllowMultiple(boolean confirmAllowMultiple)
	{
		m_confirmAllowMultiple = confirmAllowMultiple;
	}

	public void setOfflineDateTime(String offlineDateTime)
	{
		m_offlineDateTime = offlineDateTime;
	}

	public void setOfflineDateTimeFormat(String offlineDateTimeFormat)
	{
		m_offlineDateTimeFormat = offlineDateTimeFormat;
	}

	public String getTerminalID()
	{
		return m_terminalID;
	}

	public void setTerminalID(String terminalID)
	{
		m_terminalID = terminalID;
	}

	public void setTransactionKey(String transactionKey)
	{
		m_transactionKey = transactionKey;
	}

	public void setMachineReference(String machineReference)
	{
		m_machineReference = machineReference;
	}

	public void setSoftwareName(String softwareName)
	{
		m_softwareName = softwareName;
	}

	public void setSoftwareVersion(String softwareVersion)
	{
		m_softwareVersion = softwareVersion;
	}

	public void setPointOfInteraction(PointOfInteraction pointOfInteraction)
	{
		m_pointOfInteraction = pointOfInteraction;
	}

	public void setTrack2(String track2)
	{
		m_track2 = track2;
	}

	public void setICCTags(List<ICCTag> iccTags)
	{
		// Keeps the caller's list itself, so later changes to it show up in the next XML, whereas
		// setExtendedProperties stores a copy.
		m_iccTags = (null == iccTags) ? new ArrayList<ICCTag>() : iccTags;
	}

	public void setICCType(String iccType)
	{
		m_iccType = iccType;
	}

	public void setContactless(boolean contactless)
	{
		m_contactless = contactless;
	}

	public void setICCFallback(boolean iccFallback)
	{
		m_iccFallback = iccFallback;
	}

	public List<ExtendedProperty> getExtendedProperties()
	{
		// Returns the live list, so adding through it changes what this request writes.
		return m_extendedProperties;
	}

	public void setExtendedProperties(List<ExtendedProperty> extendedProperties)
	{
		m_extendedProperties = (null == extendedProperties) ? new ArrayList<ExtendedProperty>() : new ArrayList<ExtendedProperty>(extendedProperties);
	}

	public void addExtendedProperty(ExtendedProperty extendedProperty)
	{
		// No null check here; null entries are skipped when the XML is written.
		m_extendedProperties.add(extendedProperty);
	}
}
