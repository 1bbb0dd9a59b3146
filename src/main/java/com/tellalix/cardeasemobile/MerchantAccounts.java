package com.tellalix.cardeasemobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The merchant accounts from the TMS "MerchantAccounts" property: for each payment method an
 * acquirer, a provider, a merchant, the currencies taken and the card schemes accepted. The XML
 * reads {@code <MerchantAccounts><Account method="Card"><Acquirer id="1002" name="..."/>
 * <Provider id="..." name="..."/><Merchant id="41000101" name="..."/><Currency numeric="826"
 * char="GBP" exponent="2" symbol="£"/><CardScheme id="1" name="VISA"/></Account></MerchantAccounts>}.
 */
class MerchantAccounts {

	private final ArrayList<AuthorisationResult> accounts = new ArrayList<AuthorisationResult>();

	private MerchantAccounts() {
	}

	/**
	 * Null when the XML is malformed, names an unknown payment method, or holds no account.
	 */
	static MerchantAccounts parse(String xmlText) {
		MerchantAccounts result = new MerchantAccounts();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xmlText));
			AuthorisationResult account = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				HashMap<String, String> attributes = new HashMap<String, String>();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				String tag = parser.getName();
				if (tag.equals("Account")) {
					account = new AuthorisationResult(PaymentMethod.valueOf(attributes.get("method")));
					result.accounts.add(account);
				} else if (account != null && tag.equals("Acquirer")) {
					account.acquirer = new IdentifiedItem(attributes.get("name"), attributes);
				} else if (account != null && tag.equals("Merchant")) {
					account.merchant = new IdentifiedItem(attributes.get("name"), attributes);
				} else if (account != null && tag.equals("Provider")) {
					account.provider = new IdentifiedItem(attributes.get("name"), attributes);
				} else if (account != null && tag.equals("CardScheme")) {
					account.cardSchemes.add(new IdentifiedItem(attributes.get("name"), attributes));
				} else if (account != null && tag.equals("Currency")) {
					account.currencies.add(new Currency(attributes.get("numeric"), attributes.get("symbol"),
							attributes.get("char"), Integer.parseInt(attributes.get("exponent"))));
				}
			}
		} catch (XmlPullParserException | IOException | RuntimeException e) {
			return null;
		}
		return result.accounts.isEmpty() ? null : result;
	}

	/** The currencies each payment method takes, in the order the accounts list them. */
	HashMap<PaymentMethod, ArrayList<Currency>> getCurrencyMap() {
		HashMap<PaymentMethod, ArrayList<Currency>> map = new HashMap<PaymentMethod, ArrayList<Currency>>();
		for (AuthorisationResult account : accounts) {
			ArrayList<Currency> list = map.get(account.paymentMethod);
			if (list == null) {
				list = new ArrayList<Currency>();
				map.put(account.paymentMethod, list);
			}
			list.addAll(account.currencies);
		}
		return map;
	}

	/**
	 * The account of this payment method that takes the currency named by charCode (or else the
	 * given currency), limited to one acquirer when acquirerId is given; failing that the first
	 * account of the payment method, or null when there is none.
	 */
	AuthorisationResult lookup(String charCode, String acquirerId, PaymentMethod paymentMethod, Currency currency) {
		if (charCode == null && currency != null) {
			charCode = currency.getCharCode();
		}
		AuthorisationResult first = null;
		for (AuthorisationResult account : accounts) {
			if (account.paymentMethod != paymentMethod
					|| (acquirerId != null && (account.acquirer == null || !acquirerId.equals(account.acquirer.getId())))) {
				continue;
			}
			if (first == null) {
				first = account;
			}
			if (CardEaseMobileUtils.findCurrency(charCode, account.currencies) != null) {
				return account;
			}
		}
		return first;
	}
}
