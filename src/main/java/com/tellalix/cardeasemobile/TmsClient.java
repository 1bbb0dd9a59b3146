/*
 * Talks to the terminal management server over HTTPS and applies what it returns. Every request
 * passes the identifier and context held by this client into a request object. sendRequest POSTs
 * that object as XML to the live or test host and checks for status 200. It then hands the body to
 * the parser the caller chose and returns that same parser. fetchUtcDate, fetchVersions,
 * fetchFiles and submitStatus each use one such round trip. downloadUtcDate saves the
 * configuration reply to a file and pull-parses it through parseResponse, which sends each
 * Property to applyProperty to fill the properties and state objects and returns the server's Utc
 * time.
 */
package com.tellalix.cardeasemobile;

import net.iharder.Base64;

import android.content.Context;
import android.util.Log;

import com.tellalix.TLSSocketFactory;
import com.tellalix.internal.XMLWriter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class TmsClient {

	private Context context;

	/**
	 * Passed into every request built by this client, together with context.
	 */
	private String identifier;

	TmsClient(String identifier, Context context) {
		this.identifier = identifier;
		this.context = context;
	}

	/**
	 * Send an request to TMS
	 * 
	 * @param properties
	 * @param request
	 * @param responseParser
	 * @throws ConnectionException2
	 */
	private <T extends ResponseParser> T sendRequest(
			CardEaseMobileProperties properties, XmlWritable request,
			T responseParser) throws ConnectionException2 {
		// The parser type is generic, so callers get back the exact reader they passed in and can
		// read its result. Every failure stage is turned into a ConnectionException2 whose code
		// names that stage: opening, TLS setup, protocol, sending, status or reading.
		URL tmsUrl;
		HttpsURLConnection urlConnection;
		try {
			// Live mode picks the production host; every other mode goes to the test host.
			if (properties.isLiveMode()) {
				tmsUrl = new URL("https://tms.terminal-config.example");
			} else {
				tmsUrl = new URL("https://testtms.terminal-config.example");
			}
			urlConnection = (HttpsURLConnection) tmsUrl.openConnection();
			try {
				// Any exception while building the TLS factory, checked or unchecked, is reported
				// as UnableToCreateTLSSockets rather than as a URL error.
				urlConnection.setSSLSocketFactory(new TLSSocketFactory());
			} catch (Exception e) {
				throw new ConnectionException2(
						CardEaseMobileErrorCode.ConnectionErrorCode.UnableToCreateTLSSockets);
			}

		} catch (MalformedURLException e) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.SpecifiedUrlMalformed);
		} catch (IOException e) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.UnableToOpenURL);
		}

		try {
			// The connect timeout is 10 s and the read timeout 45 s. setDoOutput has to be set
			// before getOutputStream is called, otherwise there is no request body to write into.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(45000);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty(
					"CONTENT-TYPE",
					"text/xml");
		} catch (ProtocolException e) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.UnableToSpecifyCommunicationProtocol);
		}

		try {
			OutputStream outputStream = urlConnection.getOutputStream();
			XMLWriter xmlWriter = new XMLWriter(new OutputStreamWriter(
					outputStream));
			// The request object writes itself straight into the connection's body stream.
			request.writeXml(xmlWriter);
			xmlWriter.close();

		} catch (IOException e) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.UnableToSendRequest);
		}

		try {
			// Only status 200 counts as success. Any other code, redirects included, disconnects
			// and ends with UnsuccessfulHttpRequest, and the body is never parsed.
			if (urlConnection.getResponseCode() != 200) {
				urlConnection.disconnect();
				throw new ConnectionException2(
						CardEaseMobileErrorCode.ConnectionErrorCode.UnsuccessfulHttpRequest);
			}
		} catch (IOException e) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.UnableToGetHttpResponseCode);
		}

		InputStream input = null;
		try {
			input = urlConnection.getInputStream();
			// The parser reads the whole body, and any ConnectionException2 it throws propagates
			// unchanged. IO errors from opening or closing the stream become UnableToReadResponse.
			// The finally block closes the stream and disconnects on every path, including
			// success.
			responseParser.parseStream(input);
			
			input.close();
			urlConnection.disconnect();
			return responseParser;
			
		} catch (IOException e) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.UnableToReadResponse);
		} finally {
			CardEaseMobileUtils.closeQuietly(input);
			urlConnection.disconnect();
		}
	}

	/**
	 * Send a status request to TMS to get current date and config update
	 * required date
	 * 
	 * @param properties
	 * @param state
	 * @return the server's current date
	 * @throws ConnectionException2
	 * @throws TmsConfigurationException
	 */

	Date fetchUtcDate(CardEaseMobileProperties properties, TmsState state)
			throws ConnectionException2, TmsConfigurationException {
		// Copies the reply's application state, terminal state and config-required time into
		// state, then returns the server time as read by PropertiesResponse.
		PropertiesResponse response = sendRequest(properties, new StatusRequest(properties, 
				identifier, context), new PropertiesResponse());
		state.setApplicationUpdateRequired(response.getApplicationState());
		state.parseTerminalState(response.getTerminalState());
		state.setConfigUpdateRequired(response.getConfigRequiredUtc());
		return response.getUtc();
	}

	Date downloadUtcDate(CardEaseMobileProperties properties, TmsState state, boolean includeDeactivated)
			throws ConnectionException2, TmsConfigurationException, StorageException {

		// includeDeactivated is forwarded only to ConfigRequest. The reply body ends up in
		// reader.responseFile and is re-read below with a namespace-aware pull parser. The finally
		// block closes that stream and deletes the file whether parsing succeeds or throws.
		ResponseFileReader reader = sendRequest(properties, new ConfigRequest(
				properties, identifier, context, state, includeDeactivated),
				new ResponseFileReader(context));

		FileInputStream fileStream = null;
		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory
					.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
			fileStream = new FileInputStream(reader.responseFile);
			xmlPullParser
					.setInput(new BufferedReader(new InputStreamReader(
							fileStream)));
			// Pull-parser errors become ErrorParsingResponseXml and read errors become
			// UnableToReadResponseXml. Configuration and storage exceptions raised while
			// properties are applied pass through unchanged.
			return parseResponse(properties, state, xmlPullParser);
		} catch (XmlPullParserException e) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.ErrorParsingResponseXml);
		} catch (IOException e) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.UnableToReadResponseXml);
		} finally {
			CardEaseMobileUtils.closeQuietly(fileStream);
			reader.deleteResponseFile();
		}
	}

	FileResults fetchVersions(CardEaseMobileProperties properties, HashMap<String, ArrayList<Integer>> installedFiles)
			throws ConnectionException2 {
		// Sends the installed versions per file name and returns the FileResults read by the
		// generic FileResponseReader.
		return sendRequest(properties, new IpsekRequest(properties, identifier, context,
				installedFiles), new FileResponseReader()).getResult();
	}

	FileResults fetchFiles(CardEaseMobileProperties properties, HashMap<String, ArrayList<Integer>> versions)
			throws ConnectionException2 {
		// Unlike fetchVersions, this reply goes through FileListParser, which decodes each base64
		// File element into bytes keyed by name.
		return sendRequest(properties, new IsekRequest(properties, identifier, context, versions),
				new FileListParser()).getResult();
	}

	void submitStatus(CardEaseMobileProperties properties, HashMap<String, Boolean> versions, FileResults fileResults)
			throws ConnectionException2 {
		// Reports per-file outcomes. IgnoredResponseReader reads the reply and nothing is
		// returned, so only transport, status or parser failures reach the caller.
		sendRequest(properties, new FileResultsRequest(properties, identifier,
				context, fileResults, versions), new IgnoredResponseReader());
	}

	/**
	 * Parses result
	 * 
	 * @param parser
	 *            Xml that was parsed
	 * @return Result
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws TmsConfigurationException
	 */
	private static Date parseResponse(CardEaseMobileProperties properties,
			TmsState state, XmlPullParser parser)
			throws XmlPullParserException, IOException, ConnectionException2,
			TmsConfigurationException, StorageException {

		// Walks the event stream once. It counts Property elements, keeps the Utc value, sends
		// every other Property to applyProperty and stores each LastUpdateUtc element's text in
		// state.
		int eventType = parser.getEventType();
		int propertyCount = 0;

		// Reused across tags and cleared on each start tag, so one element's attributes never
		// carry over to the next.
		Hashtable<String, String> attributes = new Hashtable<String, String>();
		Date date = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				Log.d("CardEaseMobile", "TMS Response Parse - Start document");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				Log.d("CardEaseMobile", "TMS Response Parse - End document");
			} else if (eventType == XmlPullParser.START_TAG) {
				// Start tag
				String name = parser.getName();
				attributes.clear();

				// load attributes
				for (int index = 0; index < parser.getAttributeCount(); ++index) {
					attributes.put(parser.getAttributeName(index),
							parser.getAttributeValue(index));
				}

				// Used only in the log line: the name attribute when there is one, otherwise the
				// tag name.
				String tagName = attributes.containsKey("name") ? attributes
						.get("name") : name;

				Log.d("CardEaseMobile", String.format(
						"TMS Response Parse - [Start tag %s]", tagName));

				// Tag names match in any case, but the Utc name check below is exact.
				if (name.equalsIgnoreCase("Property")) {
					String value;

					try {
						// nextText returns the element's text and leaves the parser on its
						// END_TAG. A Property that contains child elements makes it throw, which
						// is reported as ErrorParsingPropertiesXML.
						value = parser.nextText();
					} catch (XmlPullParserException ex) {
						throw new ConnectionException2(
								CardEaseMobileErrorCode.ConnectionErrorCode.ErrorParsingPropertiesXML);
					}

					// Counted before the Utc check, so a reply whose only Property is Utc still
					// passes the empty-set check below.
					++propertyCount;
					if (attributes.containsKey("name") && attributes.get("name").equals("Utc")) {
						try {
							// Expects year, month, day, hour, minute and second packed into 14
							// digits with no separators, read as UTC. A parse failure keeps the
							// previous value, which is null if no earlier Utc parsed.
							SimpleDateFormat formatter=new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
							formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
							date = formatter.parse(value.toString());
						} catch (ParseException e) {
							// leave date unchanged
						}
					} else {
						applyProperty(properties, state, value, attributes);
					}
				}
				else if(name.equalsIgnoreCase("LastUpdateUtc")) {
					String value;

					try {
						value = parser.nextText();
					} catch (XmlPullParserException ex) {
						throw new ConnectionException2(
								CardEaseMobileErrorCode.ConnectionErrorCode.ErrorParsingPropertiesXML);
					}
					// Stored as raw text; it is not parsed as a date here.
					state.setLastConfigUpdateUtc(value);
				}
		
				// If we are already on end tag don't need to move to
				// next one
				if (parser.getEventType() != XmlPullParser.END_TAG) {
					// Elements read with nextText are already on their END_TAG. For any other
					// start tag this consumes one extra event, and a start tag reached that way
					// is handled on the next pass instead of being skipped.
					eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						continue;
					}
				}
			}
			// Advances past the current event. For a start tag that the continue above did not
			// catch, this is a second advance: for a plain element holding text, the inner next
			// lands on the text and this call moves on to its end tag.
			eventType = parser.next();
		}

		// A reply with no Property element at all is rejected even if it parsed cleanly.
		if (propertyCount == 0) {
			throw new ConnectionException2(
					CardEaseMobileErrorCode.ConnectionErrorCode.EmptyElementSet);
		}

		// Validate terminal configuration, if required.
		if (DeviceNameMatcher.isMiuraDevice(properties.getPinPadName())) {
			// These checks run only after the whole document has been walked, so they see every
			// property this reply applied.
			if (properties.getTerminalConfiguration() == null) {
				throw new TmsConfigurationException(
						CardEaseMobileErrorCode.TmsConfigurationErrorCode.TerminalConfigurationFormat);
			}
		}
		
		// Validate P2PE configuration, if supported
		if(properties.isPciP2PESupported()) {
			if(properties.getPciP2peConfiguration() == null) {
				throw new TmsConfigurationException(
						CardEaseMobileErrorCode.TmsConfigurationErrorCode.pciP2PEConfigFormat);
			}
		}

		// Null when no Utc property was found or when its value would not parse.
		return date;
	}

	private static void applyConfigEntry(String rawName, String unmodifiedVersion, String rawVersion,
			CardEaseMobileProperties.FileCategory category, String value, CardEaseMobileProperties properties) throws TmsConfigurationException, StorageException
	{
		String version, device;
		
		// Only the prefix's length is used, not its text. With prefix "X_" and rawName "X_abc" the
		// stored name is "abc"; a null prefix keeps the full name.
		String trimmedName = unmodifiedVersion != null ? rawName.substring(unmodifiedVersion.length()) : rawName;
			
		if(rawVersion != null) {
			// Splits on '|'. "3|dev" gives version 3 and device dev, and "3" gives device null.
			// "|" splits into an empty array, so the length guards leave both null.
			String[] versionSet = rawVersion.split("\\|");
			
			version = (versionSet.length > 0) ? versionSet[0] : null;
			device = (versionSet.length > 1) ? versionSet[1] : null;
		} else {
			version = null;
			device = null;
		}
	
		// Stored under the trimmed name, tagged with the pin pad model currently held in
		// properties.
		properties.storeFileFromBase64(trimmedName, category, value, version, device, properties.getPinPadModel());
	}
	/**
	 * Splits the version the same way as applyConfigEntry, but never sees the property's own name.
	 */
	private static void applySoftwareEntry(String rawVersion,
			CardEaseMobileProperties.FileCategory category, String value, CardEaseMobileProperties properties) throws TmsConfigurationException, StorageException
	{
		String version, device;

		if(rawVersion != null) {
			String[] versionSet = rawVersion.split("\\|");
			
			version = (versionSet.length > 0) ? versionSet[0] : null;
			device = (versionSet.length > 1) ? versionSet[1] : null;
		} else {
			version = null;
			device = null;
		}

		// The device part of the version is also passed as the file name, so with no '|' in the
		// version that name is null.
		properties.storeFileFromBase64(device, category, value, version, device, properties.getPinPadModel());
	}

	private static void applyProperty(CardEaseMobileProperties properties,
			TmsState state, String value, Hashtable<String, String> attributes)
			throws ConnectionException2, TmsConfigurationException, StorageException {
		// Get name and type attributes
		String name = attributes.containsKey("name") ? attributes.get("name")
				: "";
		// A missing name or type becomes an empty string. An unnamed Property then matches no
		// branch and is ignored.
		String type = attributes.containsKey("type") ? attributes.get("type")
				: "";
		// type "file", in any case, selects the file branches, whose value is a base64 payload.
		// Every other type is a plain setting matched by its exact name.
		if (type.equalsIgnoreCase("file")) {

			String unparsedVersion = attributes.get("version");
            // Prefix checks run in this order and the first match wins. A file property whose name
            // matches none of them is dropped.
            if(name.startsWith("MiuraConfig_")) {            	
				applyConfigEntry(name, "MiuraConfig_",unparsedVersion, CardEaseMobileProperties.FileCategory.Configuration,
						value, properties);
        	} else if(name.startsWith("MiuraCtlsConfig_")) {
				applyConfigEntry(name, "MiuraCtlsConfig_",unparsedVersion, CardEaseMobileProperties.FileCategory.ConfigurationContactless,
						value, properties);					
        	} else if(name.startsWith("MiuraSoftware_")) {
        		// 14 is the length of the prefix just matched, so softwareType is the rest of the
        		// name.
        		String softwareType = name.substring(14);
        		String softwareVersion;
        		if(unparsedVersion != null) {
        			String[] versionSet = unparsedVersion.split("\\|");
        			
        			softwareVersion = (versionSet.length > 0) ? versionSet[0] : null;
        		} else {
        			softwareVersion = null;
        		}

				// The full version text, not only softwareVersion, goes on to be split again for
				// version and device.
				applyConfigEntry(name, "MiuraSoftware_",unparsedVersion, CardEaseMobileProperties.FileCategory.Software,
						value, properties);	
        		// Only the entry with this exact suffix records a last kernel version. It uses the
        		// part before any '|', or an empty string when there is no version attribute.
        		if(softwareType.equals("M000-MPI")) {
        			properties.setLastTmsKernelVersion((softwareVersion == null ? "" : softwareVersion));
        		}
        	} else if (name.equals("PinPadSoftware")) {
        		String version = attributes.get("version");
				// A missing version attribute is passed on as an empty string rather than null.
				properties.setKernel(value, version == null ? "" : version);
        	} else if (name.equals("CaKeys")) {
				properties.setCaKeys(value);
        	} else if (name.equals("IccApps")) {
				properties.setIccApps(value);
        	} else if(name.startsWith("DatecsConfig_")) {
        		// These prefixes go through applySoftwareEntry, so the stored name comes from the
        		// device part of the version, not from the property name.
        		applySoftwareEntry(unparsedVersion, CardEaseMobileProperties.FileCategory.Configuration, value, properties);
        	} else if(name.startsWith("DatecsCtlsConfig_")) {
        		applySoftwareEntry(unparsedVersion, CardEaseMobileProperties.FileCategory.ConfigurationContactless, value, properties);        		
        	} else if(name.startsWith("DatecsSoftware_")) {
        		String softwareVersion;

        		if(unparsedVersion != null) {
        			String[] versionSet = unparsedVersion.split("\\|");
        			
        			softwareVersion = (versionSet.length > 0) ? versionSet[0] : null;
        		} else {
        			softwareVersion = null;
        		}

				applySoftwareEntry(unparsedVersion, CardEaseMobileProperties.FileCategory.Software, value, properties);	
	        	if(name.equals("DatecsSoftware_PaymentApplication")) {
	        		properties.setLastTmsKernelVersion((softwareVersion == null ? "" : softwareVersion));
	        	}
        	} else if (name.equals("PinPadDisplayPrompts")) {
				// The null prefix keeps the full property name as the stored name.
				applyConfigEntry(name, null, unparsedVersion, CardEaseMobileProperties.FileCategory.Configuration, value, properties);					
        	} else if (name.equals("TerminalConfiguration")) {
        		try { 
        			// Decoded and kept as UTF-8 text. A decode failure raises the same format code
        			// that parseResponse uses when a required terminal configuration is absent.
        			byte[] terminalConfig = Base64.decode(value);
					properties.setTerminalConfiguration(new String(terminalConfig,"UTF-8"));
				} catch (IOException e) {
					throw new TmsConfigurationException(
							CardEaseMobileErrorCode.TmsConfigurationErrorCode.TerminalConfigurationFormat);
				}
        	} else if (name.equals("PciP2PEConfig")) {
        		try {
					// Same handling as the terminal configuration, with the P2PE format code.
					byte[] pciP2peConfig = Base64.decode(value);
					properties.setPciP2PEConfigurationString(new String(pciP2peConfig,"UTF-8"));
				} catch (IOException e) {
					throw new TmsConfigurationException(
							CardEaseMobileErrorCode.TmsConfigurationErrorCode.pciP2PEConfigFormat);
				}
        	}
		} else {
			// Plain settings pass their raw text to the matching setter. Names that match no
			// branch are ignored.
			if (name.equals("_OutputDebugging")) {
				properties.setOutputDebugging(value);
			} else if (name.equals("_SimulateCommsFailure")) {
				properties.setSimulateCommsFailure(value);
			} else if (name.equals("ApplicationLatestVersion")) {
				properties.setApplicationLatestVersion(value);
			} else if (name.equals("ApplicationGuiLatestVersion")) {
				properties.setApplicationGuiLatestVersion(value);
			} else if (name.equals("ApplicationUpdateUrl")) {
				properties.setApplicationUpdateUrl(value);
			} else if (name.equals("ConstraintChecks")) {
				properties.setConstraintChecks(value);
			} else if (name.equals("DDOL")) {
				properties.setDdol(value);
			} else if (name.equals("FloorLimit")) {
				properties.setFloorLimit(value);
			} else if (name.equals("ForceOnline")) {
				properties.setForceOnline(value);
			} else if (name.equals("IccTacSets")) {
				properties.setIccTacSet(value);
			} else if (name.equals("InternationalDiallingCode")) {
				properties.setPhoneNumberFormat(value);
			} else if (name.equals("MaximumDaysBetweenTmsUpdates")) {
				// Stored in state rather than properties, like MinimumMinutesBetweenStatusChecks
				// below.
				state.setMaximumDaysBetweenConfigUpdates(value);
			} else if(name.equals("MaxTargetPercentageUsedInRandomSelection")) {
				properties.setMaxRandomTargetPercentage(value);
			} else if (name.equals("MerchantAccount")) {
				properties.setMerchantAccount(value);
			} else if (name.equals("MerchantCategoryCode")) {
				properties.setMerchantCategoryCode(value);
			} else if (name.equals("MerchantNameAndLocation")) {
				properties.setMerchantNameAddress(value);
			} else if (name.equals("PosEntryModeCode")) {
				properties.setPosModeEntryCode(value);
			} else if (name.equals("ProcessType")) {
				properties.setProcessType(value);
			} else if (name.equals("ReceiptCopyToEmailAddresses")) {
				properties.setReceiptCopyEmails(value);
			} else if (name.equals("ReceiptCopyToSelf")) {
				properties.setReceiptCopyToSelf(value);
			} else if (name.equals("ReceiptFooter")) {
				properties.setReceiptFooter(value);
			} else if (name.equals("ReceiptHeader")) {
				properties.setReceiptHeader(value);
			} else if (name.equals("ReceiptSourceEmail")) {
				properties.setReceiptSourceEmail(value);
			} else if (name.equals("ReceiptSourceSms")) {
				properties.setReceiptSourceSms(value);
			} else if (name.equals("ServerTimeout")) {
				properties.setServerTimeout(value);
			} else if (name.equals("ServerUrl")) {
				properties.setServerUrl(value);
			} else if (name.equals("SignatureCheckRequired")) {
				properties.setSignatureCheckRequired(value);
			} else if (name.equals("SignatureCaptureSupported")) {
				properties.setSignatureCaptureSupported(value);
			} else if (name.equals("SignatureCheckRequiredWhenNoCvm")) {
				properties.setSignatureCheckRequiredWhenNoCvm(value);
			} else if (name.equals("TargetPercentageUsedInRandomSelection")) {
				properties.setRandomTargetPercentage(value);
			} else if (name.equals("TDOL")) {
				properties.setTdol(value);
			} else if (name.equals("TerminalAdditionalCapabilities")) {
				properties.setTerminalAdditionalCapabilities(value);
			} else if (name.equals("TerminalCapabilities")) {
				properties.setTerminalCapabilities(value);
			} else if (name.equals("TerminalCountryCode")) {
				properties.setCountryCode(value);
			} else if (name.equals("TerminalRiskManagementData")) {
				properties.setTerminalRiskManagementData(value);
			} else if (name.equals("TerminalSerialNumber")) {
				properties.setTerminalSerialNumber(value);
			} else if (name.equals("TerminalType")) {
				properties.setTerminalType(value);
			} else if (name.equals("ThresholdValueUsedInRandomSelection")) {
				properties.setRandomThresholdValue(value);
			} else if (name.equals("TimeOut1")) {
				properties.setTimeOut1(value);
			} else if (name.equals("TimeOut2")) {
				properties.setTimeOut2(value);
			} else if (name.equals("TimeOut3")) {
				properties.setTimeOut3(value);
			} else if (name.equals("TerminalLanguage")) {
				properties.setTerminalLanguage(value);
			} else if (name.equals("TransactionCategoryCode")) {
				properties.setTransactionCategoryCode(value);
			} else if (name.equals("WebMisEmailAddress")) {
				properties.setWebMisEmailAddress(value);
			} else if (name.equals("FullIccRefundsSupported")) {
				properties.setFullIccRefundsSupported(value);
			} else if (name.equals("WebMisUrl")) {
				properties.setWebMisUrl(value);
			} else if (name.equals("PinPadName")) {
				// PinPadName and PinPadVersion are only checked for being non-empty; neither value
				// is stored here.
				if(value.length() < 1) {
					throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.PinpadNotConfigured);
				}
			} else if (name.equals("PinPadVersion")) {
				if(value.length() < 1) {
					throw new ConnectionException2(CardEaseMobileErrorCode.ConnectionErrorCode.PinpadNotConfigured);
				}
			} else if (name.equals("OperatorPin")) {
				properties.setOperatorPin(value);
			} else if (name.equals("LinkedRefundsSupported")) {
				properties.setLinkedRefundsSupported(value);
			} else if (name.equals("StandaloneRefundsSupported")) {
				properties.setStandaloneRefundsSupported(value);
			} else if (name.equals("MinimumMinutesBetweenStatusChecks")) {
				state.setMinimumMinutesBetweenStatusChecks(value);
			} else if (name.equals("ValidHomeNetworkIdentities")) {
				properties.setValidHomeNetworkIdentities(value);
			} else if (name.equals("NoCvmRefundsSupported")) {
				properties.setNoCvmRefundsSupported(value);
			} else if (name.equals("RefundSignatureCheckRequired")) {
				properties.setRefundSignatureCheckRequired(value);
			} else if (name.equals("OperatorPinRequiredVerification")) {
				properties.setOperatorPinRequiredForVerification(value);
			} else if (name.equals("OperatorPinRequiredRefunds")) {
				properties.setOperatorPinRequiredForRefunds(value);
			} else if (name.equals("CashSupported")) {
				properties.setCashSupported(value);
			} else if (name.equals("ChequeSupported")) {
				properties.setChequeSupported(value);
			} else if (name.equals("SoapUsername")) {
				properties.setSoapUsername(value);
			} else if (name.equals("SoapPassword")) {
				properties.setSoapPassword(value);
			} else if (name.equals("OfflineSupport")) {
				properties.setOfflineSupport(value);
			} else if (name.equals("FloorLimits")) {
				properties.setFloorLimits(value);
			} else if (name.equals("OfflineTransactionVolumeLimits")) {
				properties.setOfflineTransactionVolumeLimits(value);
			} else if (name.equals("OfflineRequestRetryMaximumTimeInterval")) {
				// The maximum retry interval maps to setOfflineStorageLimit and the minimum to
				// setOfflineRequestRetryPeriod.
				properties.setOfflineStorageLimit(value);
			} else if (name.equals("OfflineRequestRetryMinimumTimeInterval")) {
				properties.setOfflineRequestRetryPeriod(value);
			} else if (name.equals("OfflineAuthsSupported")) {
				properties.setOfflineAuthsSupported(value);
			} else if (name.equals("ForcedAcceptanceSupported")) {
				properties.setForcedAcceptanceSupported(value);
			} else if (name.equals("MaximumAmount")) {
				properties.setMaximumAmount(value);
			} else if (name.equals("MinimumAmount")) {
				properties.setMinimumAmount(value);
			} else if (name.equals("CardDataInputCapability")) {
				properties.setCardDataInputCapability(value);
			} else if (name.equals("MagstripeAccountTypesSupported")) {
				properties.setMagstripeAccountTypesSupported(value);
			} else if (name.equals("PartialApprovalsSupported")) {
				properties.setPartialApprovalsSupported(value);
			} else if (name.equals("PartialApprovalsCompletionSupport")) {
				properties.setPartialApprovalsAutoconfirmSupported(value);
			} else if (name.equals("PinPadConnectionTimeout")) {
				properties.setPinPadConnectionTimeout(value);
			} else if (name.equals("MerchantAccounts")) {
				properties.setMerchantAccounts(value);
			} else if (name.equals("TestReceiptSelectorOverride")) {
				properties.setTestReceiptSelectorOverride(value);
			} else if (name.equals("TippingSupported")) {
				properties.setTippingSupported(value);
			} else if (name.equals("RkiKeyIsAvailable")) {
				properties.setRkiKeyAvailable(value);
			} else if (name.equals("TippingSupported")) {
				properties.setTippingSupported(value);
			} else if (name.equals("UsCommonDebitSelectionMode")) {
				properties.setUsCommonDebitMode(value);
			} else if (name.equals("SaleAmountConfirmationRequired")) {
				properties.setSaleAmountConfirmation(value);
			} else if (name.equals("RefundAmountConfirmationRequired")) {
				properties.setRefundAmountConfirmation(value);
			} else if (name.equals("DeferredAuthsSupported")) {
				properties.setDeferredAuthsSupported(value);
			} else if (name.equals("DeferredAuthRequestPeriod")) {
				properties.setDeferredAuthRequestPeriod(value);
			} else if (name.equals("DeferredAuthDeclineRetryPeriod")) {
				properties.setDeferredAuthDeclineRetryPeriod(value);
			} else if (name.equals("MobilePos")) {
				properties.setMobilePos(value);
			} else if (name.equals("RequestQueueMaximumTimeInterval")) {
				properties.setRequestQueueMaximumTimeInterval(value);
			} else if (name.equals("RequestQueueMinimumTimeInterval")) {
				properties.setRequestQueueMinimumTimeInterval(value);
			} else if (name.equals("RequestQueueRandomTimeInterval")) {
				properties.setRequestQueueRandomTimeInterval(value);
			} else if (name.equals("OperationHeadTimeout")) {
				properties.setOperationHeadTimeout(value);
			} else if (name.equals("OperationPostTimeout")) {
				properties.setOperationPostTimeout(value);
			} else if (name.equals("OperationPollTimeout")) {
				// OperationPollTimeout maps to the transfer-mode pull interval setter.
				properties.setTransferModePullIntervalTimeout(value);
			} else if (name.equals("PciP2PESupported")) {
				properties.setPciP2PESupported(value);
			} else if (name.equals("ManualCardDataInputCapability")) {
				properties.setManualCardDataInputCapability(value);
			}
		}
	}
}
