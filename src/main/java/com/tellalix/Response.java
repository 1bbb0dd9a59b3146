/*
 * Parses the gateway's XML reply into fields that the getters return as they were read. Only the
 * result code, the authorisation entity and the currency are turned into types. parseResponseXML
 * must run first; until then the getters give ResultCode.Empty, empty lists and nulls. Each
 * element is found by tag name anywhere under the root, and the first one in document order is
 * taken, so the nesting shown in the class comment is not checked. A reply that cannot be parsed,
 * whose root is not Response, or whose converted values are unknown ends the call with a
 * CardEaseXMLResponseException.
 */
package com.tellalix;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The gateway's reply. Elements missing from the reply leave their fields null (lists empty).
 *
 * <pre>
 * &lt;Response&gt;
 *  &lt;TransactionDetails&gt;
 *   &lt;CardEaseReference&gt; &lt;LocalDateTime&gt;yyyyMMddHHmmss&lt;/LocalDateTime&gt; &lt;UTC&gt;yyyyMMddHHmmss&lt;/UTC&gt;
 *   &lt;AmountOnlineApproved&gt;12.34&lt;/AmountOnlineApproved&gt;
 *   &lt;Currency numericCode="826" charCode="GBP" symbol="&amp;#163;" exponent="2"/&gt;
 *  &lt;/TransactionDetails&gt;
 *  &lt;Result&gt;
 *   &lt;ResultCode&gt;Approved&lt;/ResultCode&gt; &lt;AuthCode&gt; &lt;AuthorisationEntity&gt; &lt;AcquirerResponseCode&gt;
 *   &lt;VoiceReferralTelephoneNumber&gt; &lt;PaymentProviderErrorCode&gt;
 *   &lt;Errors&gt;&lt;Error code="TransactionNotFound"&gt;text&lt;/Error&gt;&lt;/Errors&gt;
 *  &lt;/Result&gt;
 *  &lt;CardDetails&gt;
 *   &lt;CardScheme id=&gt;name&lt;/CardScheme&gt; &lt;PAN&gt; &lt;IssueNumber&gt; &lt;CardHash&gt; &lt;CardReference&gt;
 *   &lt;ICCTags&gt;&lt;ICCTag tagid="0x8A" type="AsciiHex"&gt;3030&lt;/ICCTag&gt;&lt;/ICCTags&gt;
 *  &lt;/CardDetails&gt;
 *  &lt;ExtendedProperties&gt;&lt;ExtendedProperty name="receipt-data"&gt;..&lt;/ExtendedProperty&gt;&lt;/ExtendedProperties&gt;
 * &lt;/Response&gt;
 * </pre>
 */
public class Response
{
	/**
	 * The currency the gateway processed the transaction in.
	 */
	public static class CurrencyData
	{
		/**
		 * Attribute values are kept as given. DOM's getAttribute returns an empty string, not
		 * null, for an absent attribute, so a Currency element without charCode gives "" here.
		 */
		private final String m_numericCode;
		private final String m_charCode;
		private final String m_symbol;
		private final int m_exponent;

		CurrencyData(String numericCode, String charCode, String symbol, int exponent)
		{
			m_numericCode = numericCode;
			m_charCode = charCode;
			m_symbol = symbol;
			m_exponent = exponent;
		}

		public String getNumericCode()
		{
			return m_numericCode;
		}

		public String getCharCode()
		{
			return m_charCode;
		}

		public String getSymbol()
		{
			return m_symbol;
		}

		public int getExponent()
		{
			return m_exponent;
		}
	}

	/**
	 * Stays Empty when the reply has no ResultCode element; an unknown value ends the parse
	 * instead of leaving Empty.
	 */
	private ResultCode m_resultCode = ResultCode.Empty;
	private List<Error> m_errors = new ArrayList<Error>();
	private String m_cardEaseReference;
	private String m_localDateTime;
	private String m_utc;
	private String m_amountOnlineApproved;
	private CurrencyData m_currencyData;
	private String m_authCode;
	private AuthorisationEntity m_authorisationEntity;
	private String m_acquirerResponseCode;
	private String m_voiceReferralTelephoneNumber;
	private String m_paymentProviderErrorCode;
	private String m_cardScheme;
	private String m_cardSchemeId;
	private String m_pan;
	private String m_issueNumber;
	private String m_cardHash;
	private String m_cardReference;
	private List<ICCTag> m_iccTags = new ArrayList<ICCTag>();
	private List<ExtendedProperty> m_extendedProperties = new ArrayList<ExtendedProperty>();

	public void parseResponseXML(String xml) throws CardEaseXMLResponseException
	{
		Element root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try
			{
				// Rejects any DOCTYPE, so a reply carrying one fails to parse and ends in the
				// exception below. A parser that does not know this feature name throws
				// ParserConfigurationException, which is ignored, and parsing goes on without the
				// feature.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (javax.xml.parsers.ParserConfigurationException e)
			{
				// feature not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The reply is read from a String, so it is already characters and any encoding named
			// in its XML declaration plays no part in decoding.
			Document doc = builder.parse(new InputSource(new StringReader(xml)));
			root = doc.getDocumentElement();
		}
		catch (Exception e)
		{
			// Every parse failure, whatever its type, becomes the same exception and its cause is
			// not kept.
			throw new CardEaseXMLResponseException();
		}
		if (!"Response".equals(root.getNodeName()))
		{
			throw new CardEaseXMLResponseException();
		}

		// Covers only the conversions. Enum.valueOf throws IllegalArgumentException for a name it
		// does not know and matches case exactly, so "approved" fails where "Approved" passes.
		// Integer.parseInt's NumberFormatException is a subclass of IllegalArgumentException and
		// is caught here too.
		try
		{
			String resultCode = text(root, "ResultCode");
			if (null != resultCode)
			{
				m_resultCode = ResultCode.valueOf(resultCode);
			}
			String entity = text(root, "AuthorisationEntity");
			if (null != entity)
			{
				m_authorisationEntity = AuthorisationEntity.valueOf(entity);
			}
			Element currency = element(root, "Currency");
			if (null != currency)
			{
				// exponent must be a decimal integer, e.g. exponent="2" gives 2. An absent
				// attribute gives "" and parseInt throws, so a Currency element without exponent
				// fails the whole parse.
				m_currencyData = new CurrencyData(currency.getAttribute("numericCode"), currency.getAttribute("charCode"),
					currency.getAttribute("symbol"), Integer.parseInt(currency.getAttribute("exponent")));
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new CardEaseXMLResponseException();
		}

		// Kept as the raw text content, with no trimming or checking; an absent element gives null
		// and an empty one "".
		m_cardEaseReference = text(root, "CardEaseReference");
		m_localDateTime = text(root, "LocalDateTime");
		m_utc = text(root, "UTC");
		m_amountOnlineApproved = text(root, "AmountOnlineApproved");
		m_authCode = text(root, "AuthCode");
		m_acquirerResponseCode = text(root, "AcquirerResponseCode");
		m_voiceReferralTelephoneNumber = text(root, "VoiceReferralTelephoneNumber");
		m_paymentProviderErrorCode = text(root, "PaymentProviderErrorCode");
		m_cardScheme = text(root, "CardScheme");
		// m_cardSchemeId stays null unless the first CardScheme element has an id attribute; the
		// hasAttribute test keeps an absent id from becoming "".
		Element scheme = element(root, "CardScheme");
		if (null != scheme && scheme.hasAttribute("id"))
		{
			m_cardSchemeId = scheme.getAttribute("id");
		}
		m_pan = text(root, "PAN");
		m_issueNumber = text(root, "IssueNumber");
		m_cardHash = text(root, "CardHash");
		m_cardReference = text(root, "CardReference");

		// Collects Error elements at any depth in document order, not only those under Errors.
		NodeList errors = root.getElementsByTagName("Error");
		for (int i = 0; i < errors.getLength(); i++)
		{
			ErrorCode code;
			try
			{
				// getAttribute gives "" when code is absent, which valueOf rejects just like an
				// unknown name, so both cases become ErrorCode.Empty; the element's text is not
				// kept.
				code = ErrorCode.valueOf(((Element) errors.item(i)).getAttribute("code"));
			}
			catch (IllegalArgumentException e)
			{
				code = ErrorCode.Empty;
			}
			m_errors.add(new Error(code));
		}
		NodeList tags = root.getElementsByTagName("ICCTag");
		for (int i = 0; i < tags.getLength(); i++)
		{
			Element tag = (Element) tags.item(i);
			// Each tag is stored as AsciiHex with its raw text; the element's type attribute is
			// not read.
			m_iccTags.add(new ICCTag(tag.getAttribute("tagid"), ICCTagValueType.AsciiHex, tag.getTextContent()));
		}
		NodeList properties = root.getElementsByTagName("ExtendedProperty");
		for (int i = 0; i < properties.getLength(); i++)
		{
			Element property = (Element) properties.item(i);
			m_extendedProperties.add(new ExtendedProperty(property.getAttribute("name"), property.getTextContent()));
		}
	}

	/**
	 * Searches every descendant of root, so when two elements share a name the first in document
	 * order wins; returns null when there is none.
	 */
	private static Element element(Element root, String name)
	{
		NodeList list = root.getElementsByTagName(name);
		return (list.getLength() > 0) ? (Element) list.item(0) : null;
	}

	/**
	 * getTextContent joins the text of all descendants, so an element with child elements yields
	 * their combined text.
	 */
	private static String text(Element root, String name)
	{
		Element element = element(root, name);
		return (null == element) ? null : element.getTextContent();
	}

	public ResultCode getResultCode()
	{
		return m_resultCode;
	}

	/**
	 * Returns the list itself, so a change made by the caller alters this object's contents; the
	 * ICC tag and extended property getters behave the same way.
	 */
	public List<Error> getErrors()
	{
		return m_errors;
	}

	public String getCardEaseReference()
	{
		return m_cardEaseReference;
	}

	public String getLocalDateTime()
	{
		return m_localDateTime;
	}

	public String getUTC()
	{
		return m_utc;
	}

	public String getAmountOnlineApproved()
	{
		return m_amountOnlineApproved;
	}

	public CurrencyData getCurrencyData()
	{
		return m_currencyData;
	}

	public String getAuthCode()
	{
		return m_authCode;
	}

	public AuthorisationEntity getAuthorisationEntity()
	{
		return m_authorisationEntity;
	}

	public String getAcquirerResponseCode()
	{
		return m_acquirerResponseCode;
	}

	public String getVoiceReferralTelephoneNumber()
	{
		return m_voiceReferralTelephoneNumber;
	}

	public String getPaymentProviderErrorCode()
	{
		return m_paymentProviderErrorCode;
	}

	public String getCardScheme()
	{
		return m_cardScheme;
	}

	public String getCardSchemeId()
	{
		return m_cardSchemeId;
	}

	public String getPAN()
	{
		return m_pan;
	}

	public String getIssueNumber()
	{
		return m_issueNumber;
	}

	public String getCardHash()
	{
		return m_cardHash;
	}

	public String getCardReference()
	{
		return m_cardReference;
	}

	public List<ICCTag> getICCTags()
	{
		return m_iccTags;
	}

	public List<ExtendedProperty> getExtendedProperties()
	{
		return m_extendedProperties;
	}
}
