/*
 * Holds the terminal, merchant and payment settings of the library, loaded from the
 * PropertyDatabase table "properties" into one shared static instance and handed to callers as
 * copies. fetch() builds each copy through copyIdentity and copySettings, and most setters then
 * change only that copy; the package-private ones mostly validate a comma- or pipe-separated
 * string from a TMS download and throw TmsConfigurationException on bad input. save() pushes the
 * identity fields (mode, terminal ids, keys, WebMIS logins, currency, pin pad and printer names)
 * into the shared instance and the database, and saveSettings() does the same for the remaining
 * settings, so a change is lost unless the matching save runs. Per-AID values are found by an
 * exact key, then by the first key sharing the AID's first 10 characters, then a default.
 * Downloaded files are Base64-decoded, stored per pin pad model and read back for the model of the
 * pin pad currently connected.
 */
package com.tellalix.cardeasemobile;

import net.iharder.Base64;

import android.content.Context;
import android.util.Log;

import com.tellalix.ICCTag;
import com.tellalix.PointOfInteraction;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConfigurationErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PropertyFormatErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TmsConfigurationErrorCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Only the static lifecycle methods are synchronized; instance methods take no lock, and save()
 * and saveSettings() write into the shared instance without one, so concurrent saves from two
 * copies can interleave field by field.
 */
public class CardEaseMobileProperties {

    /**
     * These three constants are returned as they are by the static getters at the end of the class
     * and are never stored in the database.
     */
    private static final String softwareName = "CardEase Mobile";
    private static final String softwareVersion = "1.19.4044";
    private static final String softwareVersionName = "Artemis";

    /**
     * Parsed form of merchantAccountsString, filled lazily by getMerchantAccounts() or at once by
     * setMerchantAccounts(); only the string is persisted, and this object is rebuilt from it
     * after a restart.
     */
    private MerchantAccounts merchantAccounts;
    /**
     * Never read from or written to the database, so it starts null on every load;
     * setUsbPinPadName() fills it, setPinPad() resets it to "", and getActivePinPadName() reports
     * it while a USB connection is active.
     */
    private String usbPinPadName;
    /**
     * lastTransactionDetails and lastRefundDetails cache rows of the "transaction_details" table
     * and are written through at once by their setters; pendingTransactionDetails exists only in
     * memory and is lost on restart.
     */
    private Transaction2 lastTransactionDetails, pendingTransactionDetails, lastRefundDetails;

    /**
     * Integer codes kept in receiptSourceEmail and receiptSourceSms; the getters turn them into
     * ReceiptSourceEnum and treat any value outside 0 to 3 as the device code.
     */
    private static final int RECEIPT_SOURCE_NEITHER = 0;
    private static final int RECEIPT_SOURCE_DEVICE = 1;
    private static final int RECEIPT_SOURCE_CENTRAL = 2;
    private static final int RECEIPT_SOURCE_BOTH = 3;

    /**
     * The shared master copy: null until initialise() and again after dispose(). Callers never get
     * this object itself, only copies from fetch(), and only save() and saveSettings() write back
     * into it.
     */
    private static CardEaseMobileProperties instance;
    /**
     * Parsed cache of terminalConfigurationString. Neither copy method carries it, so every
     * fetched copy parses the XML again on its first getTerminalConfiguration() call.
     */
    private ApplicationList terminalConfiguration;
    /**
     * Parsed cache of pciP2PEConfigurationString, handled like terminalConfiguration: not copied,
     * rebuilt on first use by getPciP2peConfiguration().
     */
    private DeviceConfigParser pciP2peConfiguration;
    /**
     * Set when a change means the TMS must send a full configuration again; save() or
     * saveSettings() hands it to TmsState.setRequireFullConfigUpdate() and clears it. It belongs
     * to one copy and is never persisted.
     */
    private boolean settingsChanged;
    /**
     * Set when a mode, WebMIS or SOAP credential change has been recorded; each later save() or
     * saveSettings() on this copy then calls SOAPTransactionHistory.dispose(). No method of this
     * class resets it.
     */
    private boolean historyChanged;
    /**
     * Bit set of card entry modes that need a refund signature check, filled by parseFlags: bit 1
     * swipe, bit 2 insert, bit 4 or 8 keyed. The stored default 0 means no mode needs a check.
     */
    private FlagSet refundSignatureCheck = new FlagSet();
    /**
     * Package-private, unlike the other FlagSets; same bit layout, read by hasSwipeCapability(),
     * hasInsertCapability() and hasKeyedCapability().
     */
    FlagSet cardDataInput = new FlagSet();
    /**
     * Only bits 4 and 8 are ever tested, by hasManualCardDataInputCapability(); the stored default
     * is 4|8 = 12.
     */
    private FlagSet manualCardDataInput = new FlagSet();

    /**
     * Returned to callers as the FlagSet object itself; the stored default 3 sets bits 1 and 2 and
     * leaves 4 and 8 clear.
     */
    private FlagSet refundAmountConfirmation=new FlagSet();
    private FlagSet saleAmountConfirmation=new FlagSet();


    /**
     * Chooses between the live and test credential sets in getActiveTerminalId() and
     * getActiveTransactionKey() and decides which credential setters raise the change flags.
     */
    private boolean liveMode;
    private String testCardEaseTerminalId;
    private String testTransactionKey;
    private String liveCardEaseTerminalId;
    private String liveTransactionKey;
    private String testWebMISUsername;
    private String testWebMISPassword;
    private String liveWebMISUsername;
    private String liveWebMISPassword;
    private String serverUrl;
    private String webMisUrl;
    private String webMisEmailAddress;
    /**
     * Must be zero or more; setServerTimeout() rejects negative values, and the stored default is
     * 45.
     */
    private int serverTimeout;
    private boolean receiptCopyToSelf;
    private String receiptHeader;
    private String receiptFooter;
    /**
     * Addresses split from a comma list by setReceiptCopyEmails(), kept in input order and never
     * checked for format.
     */
    private Vector<String> receiptCopyEmails;
    private String countryCode;
    private Currency currency;
    private String merchantCategoryCode;
    private String merchantNameAddress;
    private String constraintChecks;
    private String terminalSerialNumber;
    private String terminalType;
    private String terminalCapabilities;
    private String terminalAdditionalCapabilities;
    private String transactionCategoryCode;
    private String timeOut1;
    private String timeOut2;
    private String timeOut3;
    private String terminalLanguage;
    private String acquirerIdentifier;
    private String terminalIdentifier;
    private String merchantIdentifier;
    /**
     * Per-AID entries built by setIccTacSet(); the getTac* and getApplicationVersion() lookups
     * search it and return null on no match, with no default value.
     */
    private Vector<AidTacEntry> aidTacEntries;
    private String defaultForceOnline;
    private Vector<ConfigPair> forceOnlineSet;
    private String defaultRandomTargetPercentage;
    private Vector<ConfigPair> randomTargetPercentageSet;
    private String defaultMaxRandomTargetPercentage;
    private Vector<ConfigPair> maxRandomTargetPercentageSet;
    private String defaultRandomThresholdValue;
    private Vector<ConfigPair> randomThresholdValueSet;
    private String defaultFloorLimit;
    private Vector<ConfigPair> floorLimitSet;
    private String defaultTdol;
    private Vector<ConfigPair> tdolSet;
    private String defaultDdol;
    private Vector<ConfigPair> ddolSet;
    private String posModeEntryCode;
    private String processType;
    private boolean signatureCaptureSupported;
    private boolean signatureCheckRequired;
    private boolean signatureCheckRequiredWhenNoCvm;
    private boolean noCvmRefundsSupported;
    private String defaultTerminalRiskManagementData;
    private Vector<ConfigPair> terminalRiskManagementDataSet;
    private boolean outputDebugging;
    private boolean simulateCommsFailure;
    private String applicationLatestVersion;
    private String applicationGuiLatestVersion;
    private String applicationUpdateUrl;
    private String pinpadName;
    private String lastTmsKernelVersion;
    private String kernelVersionOnPinpad;
    private String printerName;
    private String operatorPin;
    private boolean linkedRefundsSupported;
    private boolean standaloneRefundsSupported;
    private boolean requireCaKeysUpdate;
    private boolean requireIccAppsUpdate;
    private Vector<String> validHomeNetworkIdentities;
    /**
     * One of the RECEIPT_SOURCE_* codes, 0 to 3, validated on the way in by
     * setReceiptSourceEmail().
     */
    private int receiptSourceEmail;
    private int receiptSourceSms;
    private boolean fullIccRefundsSupported;
    /**
     * Defaults "0" and "44" are used both when nothing is stored and when setPhoneNumberFormat()
     * receives an empty string.
     */
    private String phoneNumberTrunkPrefix;
    private String phoneNumberInternationalCallingCode;
    private boolean operatorPinRequiredForVerification;
    private boolean operatorPinRequiredForRefunds;
    /**
     * Only updated when the TMS sends "Y" with a retry count; an "N" leaves the previous count, 3
     * by default.
     */
    private int operatorPinVerificationRetries;
    private boolean cashSupported;
    private boolean chequeSupported;
    private String soapUsername;
    private String soapPassword;
    private boolean offlineProcessingSupported;
    /**
     * These four limits are always set together by setFloorLimits() from one four-field string.
     */
    private int contactlessEmvFloorLimit;
    private int contactlessMagstripeFloorLimit;
    private int magstripeFloorLimit;
    private int emvFloorLimit;
    private int offlineStoredRequestsLimit;
    private int offlineAmountLimit;
    private int offlineStorageLimit;
    private int offlineRequestRetryPeriod;
    private boolean offlineAuthsSupported;
    private boolean forcedAcceptanceSupported;
    /**
     * Kept as the amount text; "-1" means no limit and makes getMaximumAmountMinor() return -1.
     */
    private String maximumAmount;
    private String minimumAmount;
    private boolean magstripeCreditSupported;
    private boolean magstripeDebitSupported;
    private boolean partialApprovalsSupported;
    private boolean partialApprovalsAutoconfirmSupported;
    /**
     * The persisted text form of the merchant accounts; cleared to null by getMerchantAccounts()
     * when it fails to parse.
     */
    private String merchantAccountsString;
    private String testReceiptSelectorAcquirerOverride;
    private String testReceiptSelectorProviderOverride;
    private boolean onDeviceTippingSupported;
    private boolean endOfDayTippingSupported;
    /**
     * XML text of the terminal configuration, persisted in place of the parsed ApplicationList.
     */
    private String terminalConfigurationString;
    /**
     * Stored default 300; setPinPadConnectionTimeout() also accepts -1 here.
     */
    private int pinPadConnectionTimeout;
    /**
     * Stored as an object under "poiInformation"; setPinPad() drops it on a pin pad change, and
     * getPinPadModel() and getPinPadModelName() read its model fields.
     */
    private PointOfInteraction pointOfInteraction;
    /**
     * Never null once constructed: a missing stored value becomes unknown, and
     * setRkiKeyAvailable() always stores available or unavailable.
     */
    private RKIKeyAvailableStatus rkiKeyAvailable;
    /**
     * Raw mode number; getUsCommonDebitMode() maps 0, 1 and 2 and falls back to
     * ApplicationSelection for any other value.
     */
    private int usCommonDebitMode;
    private boolean deferredAuthsSupported;
    /**
     * Defaults are 24*60*60 = 86,400 for the request period and 8*60*60 = 28,800 for the decline
     * retry period.
     */
    private int deferredAuthRequestPeriod;
    private int deferredAuthDeclineRetryPeriod;
    private boolean mobilePos;
    private boolean pinPadConnectionTimeoutEnabled;
    /**
     * Defaults 60, 60 and 2*60*60 = 7,200 both at load and when the TMS sends an empty value.
     */
    private int requestQueueRandomTimeInterval;
    private int requestQueueMinimumTimeInterval;
    private int requestQueueMaximumTimeInterval;
    /**
     * Defaults 10,000, 10,000 and 5,000 both at load and for an empty TMS value.
     */
    private int operationHeadTimeout;
    private int operationPostTimeout;
    private int transferModePullIntervalTimeout;
    private boolean pciP2PESupported;
    /**
     * Null until the TMS sends a value; an empty TMS value stores "" and clears the parsed cache.
     */
    private String pciP2PEConfigurationString;
	
	/**
	 * One entry of setIccTacSet() input: an AID with its application version and three terminal
	 * action codes, all hex strings validated by parseIccTacEntry() before this constructor runs.
	 */
	static class AidTacEntry {
		String aid;
		String applicationVersion;
		String tacDefault;
		String tacDenial;
		String tacOnline;
		AidTacEntry(String aid, String applicationVersion, String tacDefault, String tacDenial, String tacOnline) {
			this.aid = aid;
			this.applicationVersion = applicationVersion;
			this.tacDefault = tacDefault;
			this.tacDenial = tacDenial;
			this.tacOnline = tacOnline;
		}
		/**
		 * Field-by-field copy; the fields are immutable Strings, so the new entry shares no
		 * mutable state with the old one.
		 */
		AidTacEntry(AidTacEntry entry) {
			aid = entry.aid;
			applicationVersion = entry.applicationVersion;
			tacDefault = entry.tacDefault;
			tacDenial = entry.tacDenial;
			tacOnline = entry.tacOnline;
		}
	}
	
	/**
	 * An AID key with the value that overrides the default for that AID; setters validate the
	 * value but never the key.
	 */
	static class ConfigPair {
		String key;
		String value;
		ConfigPair(String key, String value) {
			this.key = key;
			this.value = value;
		}
		/**
		 * Field-by-field copy of two immutable Strings.
		 */
		ConfigPair(ConfigPair pair) {
			key = pair.key;
			value = pair.value;
		}
	}

    /**
     * Reads every persisted field from the "properties" table, falling back to the default given
     * in each call when a key is absent. The parsed caches terminalConfiguration,
     * pciP2peConfiguration and merchantAccounts are left null and built on demand from their
     * strings; usbPinPadName and the transaction details also start null.
     */
    private CardEaseMobileProperties() {
        PropertyDatabase propertyDatabase = PropertyDatabase.getInstance();
        // A fresh install starts in live mode with empty credential strings for both modes.
        liveMode = propertyDatabase.getBoolean("properties", "liveMode", true);
        testCardEaseTerminalId = propertyDatabase.getString("properties", "testCardEaseTerminalId", "");
        testTransactionKey = propertyDatabase.getString("properties", "testTransactionKey", "");
        liveCardEaseTerminalId = propertyDatabase.getString("properties", "liveCardEaseTerminalId", "");
        liveTransactionKey = propertyDatabase.getString("properties", "liveTransactionKey", "");
        testWebMISUsername = propertyDatabase.getString("properties", "testWebMISUsername", "");
        testWebMISPassword = propertyDatabase.getString("properties", "testWebMISPassword", "");
        liveWebMISUsername = propertyDatabase.getString("properties", "liveWebMISUsername", "");
        liveWebMISPassword = propertyDatabase.getString("properties", "liveWebMISPassword", "");
        serverUrl = propertyDatabase.getString("properties", "serverUrl", null);
        webMisUrl = propertyDatabase.getString("properties", "webMisUrl", null);
        webMisEmailAddress = propertyDatabase.getString("properties", "webMisEmail", null);
        serverTimeout = propertyDatabase.getInt("properties", "serverTimeout", 45);
        receiptCopyToSelf = propertyDatabase.getBoolean("properties", "receiptCopyToSelf", false);
        receiptHeader = propertyDatabase.getString("properties", "receiptHeader", null);
        receiptFooter = propertyDatabase.getString("properties", "receiptFooter", null);
        // Receipt copy emails, currency and the AID TAC entries are read by dedicated
        // PropertyDatabase methods that take no key name here, unlike the plain getString and
        // getInt calls.
        receiptCopyEmails = propertyDatabase.getReceiptCopyEmails("properties", null);
        countryCode = propertyDatabase.getString("properties", "countryCode", null);
        currency = propertyDatabase.getCurrency("properties", null);
        merchantCategoryCode = propertyDatabase.getString("properties", "merchantCategoryCode", null);
        merchantNameAddress = propertyDatabase.getString("properties", "merchantNameAddress", null);
        constraintChecks = propertyDatabase.getString("properties", "constraintChecks", null);
        terminalSerialNumber = propertyDatabase.getString("properties", "terminalSerialNumber", null);
        terminalType = propertyDatabase.getString("properties", "terminalType", null);
        terminalCapabilities = propertyDatabase.getString("properties", "terminalCapabilities", null);
        terminalAdditionalCapabilities = propertyDatabase.getString("properties", "terminalAdditionalCapabilities", null);
        transactionCategoryCode = propertyDatabase.getString("properties", "transactionCategoryCode", null);
        timeOut1 = propertyDatabase.getString("properties", "timeOut1", null);
        timeOut2 = propertyDatabase.getString("properties", "timeOut2", null);
        timeOut3 = propertyDatabase.getString("properties", "timeOut3", null);
        terminalLanguage = propertyDatabase.getString("properties", "terminalLanguage", null);
        acquirerIdentifier = propertyDatabase.getString("properties", "acquirerIdentifier", null);
        terminalIdentifier = propertyDatabase.getString("properties", "terminalIdentifier", null);
        merchantIdentifier = propertyDatabase.getString("properties", "merchantIdentifier", null);
        aidTacEntries = propertyDatabase.getApplicationData("properties", null);
        defaultForceOnline = propertyDatabase.getString("properties", "defaultForceOnline", null);
        forceOnlineSet = propertyDatabase.getList("properties", "forceOnlineSet", null);
        defaultRandomTargetPercentage = propertyDatabase.getString("properties", "defaultRandomTargetPercentage", null);
        randomTargetPercentageSet = propertyDatabase.getList("properties", "randomTargetPercentageSet", null);
        defaultMaxRandomTargetPercentage = propertyDatabase.getString("properties", "defaultMaxRandomTargetPercentage", null);
        maxRandomTargetPercentageSet = propertyDatabase.getList("properties", "maxRandomTargetPercentageSet", null);
        defaultRandomThresholdValue = propertyDatabase.getString("properties", "defaultRandomThresholdValue", null);
        randomThresholdValueSet = propertyDatabase.getList("properties", "randomThresholdValueSet", null);
        defaultFloorLimit = propertyDatabase.getString("properties", "defaultFloorLimit", null);
        floorLimitSet = propertyDatabase.getList("properties", "floorLimitSet", null);
        defaultTdol = propertyDatabase.getString("properties", "defaultTdol", null);
        tdolSet = propertyDatabase.getList("properties", "tdolSet", null);
        defaultDdol = propertyDatabase.getString("properties", "defaultDdol", null);
        ddolSet = propertyDatabase.getList("properties", "ddolSet", null);
        posModeEntryCode = propertyDatabase.getString("properties", "posModeEntryCode", null);
        processType = propertyDatabase.getString("properties", "processType", null);
        signatureCaptureSupported = propertyDatabase.getBoolean("properties", "signatureCaptureSupported", false);
        signatureCheckRequired = propertyDatabase.getBoolean("properties", "signatureCheckRequired", false);
        signatureCheckRequiredWhenNoCvm = propertyDatabase.getBoolean("properties", "signatureCheckRequiredWhenNoCvm", false);
        noCvmRefundsSupported = propertyDatabase.getBoolean("properties", "noCvmRefundsSupported", true);
        defaultTerminalRiskManagementData = propertyDatabase.getString("properties", "defaultTerminalRiskManagementData", null);
        terminalRiskManagementDataSet = propertyDatabase.getList("properties", "terminalRiskManagementDataSet", null);
        outputDebugging = propertyDatabase.getBoolean("properties", "outputDebugging", false);
        simulateCommsFailure = propertyDatabase.getBoolean("properties", "simulateCommsFailure", false);
        applicationLatestVersion = propertyDatabase.getString("properties", "applicationLatestVersion", "");
        applicationGuiLatestVersion = propertyDatabase.getString("properties", "applicationGuiLatestVersion", "");
        applicationUpdateUrl = propertyDatabase.getString("properties", "applicationUpdateUrl", "");
        pinpadName = propertyDatabase.getString("properties", "pinpadName", "");
        lastTmsKernelVersion = propertyDatabase.getString("properties", "lastTmsKernelVersion", "");
        kernelVersionOnPinpad = propertyDatabase.getString("properties", "kernelVersionOnPinpad", "");
        printerName = propertyDatabase.getString("properties", "printerName", "");
        operatorPin = propertyDatabase.getString("properties", "operatorPin", null);
        linkedRefundsSupported = propertyDatabase.getBoolean("properties", "linkedRefundsSupported", false);
        standaloneRefundsSupported = propertyDatabase.getBoolean("properties", "standaloneRefundsSupported", false);
        requireCaKeysUpdate = propertyDatabase.getBoolean("properties", "requireCaKeysUpdate", false);
        requireIccAppsUpdate = propertyDatabase.getBoolean("properties", "requireIccAppsUpdate", false);
        validHomeNetworkIdentities = propertyDatabase.getStringList("properties", "validHomeNetworkIdentities", null);
        // A missing receipt source reads as device for both email and SMS.
        receiptSourceEmail = propertyDatabase.getInt("properties", "receiptSourceEmail", RECEIPT_SOURCE_DEVICE);
        receiptSourceSms = propertyDatabase.getInt("properties", "receiptSourceSms", RECEIPT_SOURCE_DEVICE);
        fullIccRefundsSupported = propertyDatabase.getBoolean("properties", "fullIccRefundsSupported", false);
        phoneNumberTrunkPrefix = propertyDatabase.getString("properties", "phoneNumberTrunkPrefix", "0");
        phoneNumberInternationalCallingCode = propertyDatabase.getString("properties", "phoneNumberInternationalCallingCode", "44");
        // The FlagSet's bits are read straight from a stored int, so the stored number is the bit
        // set: 0 means no entry mode needs a refund signature check.
        refundSignatureCheck.bits = propertyDatabase.getInt("properties", "refundSignatureCheckRequired", 0);
        operatorPinRequiredForVerification = propertyDatabase.getBoolean("properties", "operatorPinRequiredForVerification", true);
        operatorPinRequiredForRefunds = propertyDatabase.getBoolean("properties", "operatorPinRequiredForRefunds", false);
        operatorPinVerificationRetries = propertyDatabase.getInt("properties", "operatorPinForVerificationNumberOfRetries", 3);
        cashSupported = propertyDatabase.getBoolean("properties", "cashSupported", false);
        chequeSupported = propertyDatabase.getBoolean("properties", "chequeSupported", false);
        soapUsername = propertyDatabase.getString("properties", "soapUsername", null);
        soapPassword = propertyDatabase.getString("properties", "soapPassword", null);
        offlineProcessingSupported = propertyDatabase.getBoolean("properties", "offlineProcessingSupported", false);
        contactlessEmvFloorLimit = propertyDatabase.getInt("properties", "contactlessEmvFloorLimit", 0);
        contactlessMagstripeFloorLimit = propertyDatabase.getInt("properties", "contactlessMagstripeFloorLimit", 0);
        magstripeFloorLimit = propertyDatabase.getInt("properties", "magstripeFloorLimit", 0);
        emvFloorLimit = propertyDatabase.getInt("properties", "emvFloorLimit", 0);
        offlineStoredRequestsLimit = propertyDatabase.getInt("properties", "offlineStoredRequestsLimit", 0);
        offlineAmountLimit = propertyDatabase.getInt("properties", "offlineAmountLimit", 0);
        // 30*24*60*60 = 2,592,000 and 24*60*60 = 86,400 are the defaults for the storage limit and
        // retry period.
        offlineStorageLimit = propertyDatabase.getInt("properties", "offlineStorageLimit", 30 * 24 * 60 * 60);
        offlineRequestRetryPeriod = propertyDatabase.getInt("properties", "offlineRequestRetryPeriod", 24 * 60 * 60);
        offlineAuthsSupported = propertyDatabase.getBoolean("properties", "offlineAuthsSupported", true);
        forcedAcceptanceSupported = propertyDatabase.getBoolean("properties", "forcedAcceptanceSupported", false);
        // "-1" is the no-limit marker that getMaximumAmountMinor() and getMinimumAmountMinor()
        // test for.
        maximumAmount = propertyDatabase.getString("properties", "maximumAmount", "-1");
        minimumAmount = propertyDatabase.getString("properties", "minimumAmount", "-1");
        // Default 3 = bits 1|2, so swipe and insert are enabled and keyed entry is not until the
        // TMS says otherwise.
        cardDataInput.bits = propertyDatabase.getInt("properties", "cardDataInputCapability", 3);
        magstripeCreditSupported = propertyDatabase.getBoolean("properties", "magstripeCreditSupported", false);
        magstripeDebitSupported = propertyDatabase.getBoolean("properties", "magstripeDebitSupported", false);
        partialApprovalsSupported = propertyDatabase.getBoolean("properties", "partialApprovalsSupported", false);
        partialApprovalsAutoconfirmSupported = propertyDatabase.getBoolean("properties", "partialApprovalsAutoconfirmSupported", false);


        // Kept as text only; the MerchantAccounts object is parsed on the first
        // getMerchantAccounts() call.
        merchantAccountsString = propertyDatabase.getString("properties", "merchantAccountsString", null);

        testReceiptSelectorAcquirerOverride = propertyDatabase.getString("properties", "testReceiptSelectorAcquirerOverride", null);
        testReceiptSelectorProviderOverride = propertyDatabase.getString("properties", "testReceiptSelectorProviderOverride", null);


        onDeviceTippingSupported=propertyDatabase.getBoolean("properties", "onDeviceTippingSupported", false);
        endOfDayTippingSupported=propertyDatabase.getBoolean("properties", "endOfDayTippingSupported", false);

        terminalConfigurationString = propertyDatabase.getString("properties", "terminalConfigurationString", null);
        pinPadConnectionTimeout = propertyDatabase.getInt("properties", "pinPadConnectionTimeout", 300);


        // The POI may be absent; getPinPadModel() and getPinPadModelName() both test it for null
        // before use.
        pointOfInteraction = (PointOfInteraction) propertyDatabase.getObject("properties", "poiInformation");
        rkiKeyAvailable = (RKIKeyAvailableStatus) propertyDatabase.getObject("properties", "rkiKeyAvailable");
        // Makes getRkiKeyAvailable() return unknown, never null, for this instance and every copy
        // made from it.
        if (rkiKeyAvailable==null)
            rkiKeyAvailable=RKIKeyAvailableStatus.unknown;


        // The key "USCommonDebitMode" differs in case from the field name and must stay identical
        // to the key written in saveSettings().
        usCommonDebitMode=propertyDatabase.getInt("properties", "USCommonDebitMode", 0);


        // Default 3 sets bits 1 and 2 of both confirmation sets.
        refundAmountConfirmation.bits=propertyDatabase.getInt("properties", "refundAmountConfirmationRequired",3);
        saleAmountConfirmation.bits=propertyDatabase.getInt("properties", "saleAmountConfirmationRequired",3);


        deferredAuthsSupported = propertyDatabase.getBoolean("properties", "deferredAuthsSupported", false);
        // 24*60*60 = 86,400 and 8*60*60 = 28,800, the same values the setters use for an empty TMS
        // value.
        deferredAuthRequestPeriod = propertyDatabase.getInt("properties", "deferredAuthRequestPeriod", 24*60*60);
        deferredAuthDeclineRetryPeriod = propertyDatabase.getInt("properties", "deferredAuthDeclineRetryPeriod", 8*60*60);


        // True by default, matching what setMobilePos() stores for an empty TMS value.
        mobilePos=propertyDatabase.getBoolean("properties", "mobilePos", true);

        pinPadConnectionTimeoutEnabled = propertyDatabase.getBoolean("properties", "pinPadConnectionTimeoutEnabled", true);

        requestQueueRandomTimeInterval = propertyDatabase.getInt("properties", "requestQueueRandomTimeInterval", 60);

        requestQueueMinimumTimeInterval = propertyDatabase.getInt("properties", "requestQueueMinimumTimeInterval", 60);
        // 2*60*60 = 7,200.
        requestQueueMaximumTimeInterval = propertyDatabase.getInt("properties", "requestQueueMaximumTimeInterval", 2*60*60);

        // 10,000 for both operation timeouts and 5,000 for the pull interval, the same values used
        // for an empty TMS value.
        operationHeadTimeout = propertyDatabase.getInt("properties", "operationHeadTimeout", 10000);
        operationPostTimeout  = propertyDatabase.getInt("properties", "operationPostTimeout", 10000);
        transferModePullIntervalTimeout = propertyDatabase.getInt("properties", "transferModePullIntervalTimeout", 5000);


        pciP2PESupported = propertyDatabase.getBoolean("properties", "pciP2PESupported", false);
        // Null until the TMS sends a P2PE configuration; getPciP2peConfiguration() parses it on
        // demand.
        pciP2PEConfigurationString = propertyDatabase.getString("properties", "pciP2PEConfigurationString", null);


        // 4|8 = 12: both bits that hasManualCardDataInputCapability() tests are set by default.
        manualCardDataInput.bits=propertyDatabase.getInt("properties", "manualCardDataInputCapability",4|8);
    }

    /**
     * Builds the working copy handed out by fetch(). Fields are copied by reference, so Vectors,
     * FlagSets, MerchantAccounts and the POI object stay shared with the instance until a setter
     * replaces them; the parsed terminal and P2PE caches and both change flags are not copied and
     * start null or false.
     */
    private CardEaseMobileProperties(CardEaseMobileProperties properties) {
        copyIdentity(properties, this);
        copySettings(properties, this);
    }

    /**
     * Replaces any existing instance with a fresh load from the database; copies fetched before
     * this keep their own values and write into the new instance if saved.
     */
    static synchronized void initialise() {
        instance = new CardEaseMobileProperties ();
    }

    /**
     * Callers such as fetch() rely on this being checked under the same class lock that
     * initialise() and dispose() take.
     */
    static synchronized boolean isInitialised() {
        return instance != null;
    }

    /**
     * Every call returns a new copy, so two callers never see each other's unsaved changes; throws
     * CardEaseMobileInitialisationException before initialise() or after dispose().
     */
    public static synchronized CardEaseMobileProperties fetch() {
        if (!isInitialised()) {
            throw new CardEaseMobileInitialisationException("CardEaseMobile hasn't been initialised");
        }
        return new CardEaseMobileProperties(instance);
    }

    /**
     * Existing copies stay readable after this, but their save() and saveSettings() need an
     * instance to write into.
     */
    static synchronized void dispose() {
        instance = null;
    }

    /**
     * Assigns every non-identity field from src to dst, including the transaction details,
     * usbPinPadName and the parsed merchantAccounts. A field left out here is neither handed to
     * copies by fetch() nor written back by saveSettings(), so a new setting must be added here as
     * well as to the constructor and to saveSettings().
     */
    private static void copySettings(CardEaseMobileProperties src, CardEaseMobileProperties dst) {
        dst.serverUrl = src.serverUrl;
        dst.webMisUrl = src.webMisUrl;
        dst.webMisEmailAddress = src.webMisEmailAddress;
        dst.serverTimeout = src.serverTimeout;
        dst.receiptCopyToSelf = src.receiptCopyToSelf;
        dst.receiptHeader = src.receiptHeader;
        dst.receiptFooter = src.receiptFooter;
        dst.receiptCopyEmails = src.receiptCopyEmails;
        dst.receiptSourceEmail = src.receiptSourceEmail;
        dst.receiptSourceSms = src.receiptSourceSms;
        dst.countryCode = src.countryCode;
        dst.merchantCategoryCode = src.merchantCategoryCode;
        dst.merchantNameAddress = src.merchantNameAddress;
        dst.constraintChecks = src.constraintChecks;
        dst.terminalSerialNumber = src.terminalSerialNumber;
        dst.terminalType = src.terminalType;
        dst.terminalCapabilities = src.terminalCapabilities;
        dst.terminalAdditionalCapabilities = src.terminalAdditionalCapabilities;
        dst.transactionCategoryCode = src.transactionCategoryCode;
        dst.timeOut1 = src.timeOut1;
        dst.timeOut2 = src.timeOut2;
        dst.timeOut3 = src.timeOut3;
        dst.terminalLanguage = src.terminalLanguage;
        dst.acquirerIdentifier = src.acquirerIdentifier;
        dst.terminalIdentifier = src.terminalIdentifier;
        dst.merchantIdentifier = src.merchantIdentifier;
        dst.aidTacEntries = src.aidTacEntries;
        dst.defaultForceOnline = src.defaultForceOnline;
        dst.forceOnlineSet = src.forceOnlineSet;
        dst.defaultRandomTargetPercentage = src.defaultRandomTargetPercentage;
        dst.randomTargetPercentageSet = src.randomTargetPercentageSet;
        dst.defaultMaxRandomTargetPercentage = src.defaultMaxRandomTargetPercentage;
        dst.maxRandomTargetPercentageSet = src.maxRandomTargetPercentageSet;
        dst.defaultRandomThresholdValue = src.defaultRandomThresholdValue;
        dst.randomThresholdValueSet = src.randomThresholdValueSet;
        dst.defaultFloorLimit = src.defaultFloorLimit;
        dst.floorLimitSet = src.floorLimitSet;
        dst.defaultTdol = src.defaultTdol;
        dst.tdolSet = src.tdolSet;
        dst.defaultDdol = src.defaultDdol;
        dst.ddolSet = src.ddolSet;
        dst.posModeEntryCode = src.posModeEntryCode;
        dst.processType = src.processType;
        dst.signatureCaptureSupported = src.signatureCaptureSupported;
        dst.signatureCheckRequired = src.signatureCheckRequired;
        dst.signatureCheckRequiredWhenNoCvm = src.signatureCheckRequiredWhenNoCvm;
        dst.noCvmRefundsSupported = src.noCvmRefundsSupported;
        dst.defaultTerminalRiskManagementData = src.defaultTerminalRiskManagementData;
        dst.terminalRiskManagementDataSet = src.terminalRiskManagementDataSet;
        dst.outputDebugging = src.outputDebugging;
        dst.simulateCommsFailure = src.simulateCommsFailure;
        dst.applicationLatestVersion = src.applicationLatestVersion;
        dst.applicationGuiLatestVersion = src.applicationGuiLatestVersion;
        dst.applicationUpdateUrl = src.applicationUpdateUrl;
        dst.lastTmsKernelVersion = src.lastTmsKernelVersion;
        dst.kernelVersionOnPinpad = src.kernelVersionOnPinpad;
        dst.operatorPin = src.operatorPin;
        dst.linkedRefundsSupported = src.linkedRefundsSupported;
        dst.standaloneRefundsSupported = src.standaloneRefundsSupported;
        dst.requireCaKeysUpdate = src.requireCaKeysUpdate;
        dst.requireIccAppsUpdate = src.requireIccAppsUpdate;
        dst.fullIccRefundsSupported = src.fullIccRefundsSupported;
        dst.validHomeNetworkIdentities = src.validHomeNetworkIdentities;
        dst.lastTransactionDetails = src.lastTransactionDetails;
        dst.pendingTransactionDetails = src.pendingTransactionDetails;
        dst.lastRefundDetails = src.lastRefundDetails;
        dst.phoneNumberTrunkPrefix = src.phoneNumberTrunkPrefix;
        dst.phoneNumberInternationalCallingCode = src.phoneNumberInternationalCallingCode;
        dst.refundSignatureCheck = src.refundSignatureCheck;
        dst.operatorPinRequiredForVerification = src.operatorPinRequiredForVerification;
        dst.operatorPinRequiredForRefunds = src.operatorPinRequiredForRefunds;
        dst.operatorPinVerificationRetries = src.operatorPinVerificationRetries;
        dst.cashSupported = src.cashSupported;
        dst.chequeSupported = src.chequeSupported;
        dst.soapUsername = src.soapUsername;
        dst.soapPassword = src.soapPassword;
        dst.offlineProcessingSupported = src.offlineProcessingSupported;
        dst.contactlessEmvFloorLimit = src.contactlessEmvFloorLimit;
        dst.contactlessMagstripeFloorLimit = src.contactlessMagstripeFloorLimit;
        dst.magstripeFloorLimit = src.magstripeFloorLimit;
        dst.emvFloorLimit = src.emvFloorLimit;
        dst.offlineStoredRequestsLimit = src.offlineStoredRequestsLimit;
        dst.offlineAmountLimit = src.offlineAmountLimit;
        dst.offlineStorageLimit = src.offlineStorageLimit;
        dst.offlineRequestRetryPeriod = src.offlineRequestRetryPeriod;
        dst.offlineAuthsSupported = src.offlineAuthsSupported;
        dst.forcedAcceptanceSupported = src.forcedAcceptanceSupported;
        dst.maximumAmount = src.maximumAmount;
        dst.minimumAmount = src.minimumAmount;
        dst.cardDataInput = src.cardDataInput;
        dst.magstripeCreditSupported = src.magstripeCreditSupported;
        dst.magstripeDebitSupported = src.magstripeDebitSupported;
        dst.partialApprovalsSupported = src.partialApprovalsSupported;
        dst.partialApprovalsAutoconfirmSupported = src.partialApprovalsAutoconfirmSupported;
        dst.usbPinPadName = src.usbPinPadName;
        dst.merchantAccounts = src.merchantAccounts;
        dst.merchantAccountsString = src.merchantAccountsString;
        dst.testReceiptSelectorAcquirerOverride = src.testReceiptSelectorAcquirerOverride;
        dst.testReceiptSelectorProviderOverride = src.testReceiptSelectorProviderOverride;
        dst.onDeviceTippingSupported=src.onDeviceTippingSupported;
        dst.endOfDayTippingSupported=src.endOfDayTippingSupported;

        dst.terminalConfigurationString = src.terminalConfigurationString;
        dst.pinPadConnectionTimeout = src.pinPadConnectionTimeout;

        dst.pointOfInteraction = src.pointOfInteraction;
        dst.rkiKeyAvailable = src.rkiKeyAvailable;

        dst.usCommonDebitMode = src.usCommonDebitMode;

        dst.refundAmountConfirmation=src.refundAmountConfirmation;
        dst.saleAmountConfirmation=src.saleAmountConfirmation;

        dst.deferredAuthsSupported = src.deferredAuthsSupported;
        dst.deferredAuthRequestPeriod = src.deferredAuthRequestPeriod;
        dst.deferredAuthDeclineRetryPeriod = src.deferredAuthDeclineRetryPeriod;

        dst.mobilePos = src.mobilePos;

        dst.pinPadConnectionTimeoutEnabled = src.pinPadConnectionTimeoutEnabled;

        dst.requestQueueRandomTimeInterval = src.requestQueueRandomTimeInterval;
        dst.requestQueueMinimumTimeInterval = src.requestQueueMinimumTimeInterval;
        dst.requestQueueMaximumTimeInterval = src.requestQueueMaximumTimeInterval;

        dst.operationHeadTimeout = src.operationHeadTimeout;
        dst.operationPostTimeout = src.operationPostTimeout;
        dst.transferModePullIntervalTimeout = src.transferModePullIntervalTimeout;


        dst.pciP2PESupported = src.pciP2PESupported;
        dst.pciP2PEConfigurationString = src.pciP2PEConfigurationString;

        dst.manualCardDataInput=src.manualCardDataInput;
    }

    /**
     * The fields changed through the public setters and persisted by save(): mode, both credential
     * sets, currency, pin pad name and printer name. A new identity field needs adding here, to
     * the constructor and to save().
     */
    private static void copyIdentity(CardEaseMobileProperties src, CardEaseMobileProperties dst) {
        dst.liveMode = src.liveMode;
        dst.testCardEaseTerminalId = src.testCardEaseTerminalId;
        dst.testTransactionKey = src.testTransactionKey;
        dst.testWebMISUsername = src.testWebMISUsername;
        dst.testWebMISPassword = src.testWebMISPassword;
        dst.liveCardEaseTerminalId = src.liveCardEaseTerminalId;
        dst.liveTransactionKey = src.liveTransactionKey;
        dst.liveWebMISUsername = src.liveWebMISUsername;
        dst.liveWebMISPassword = src.liveWebMISPassword;
        dst.currency = src.currency;
        dst.pinpadName = src.pinpadName;
        dst.printerName = src.printerName;
    }

    /**
     * Makes this copy's identity fields the shared ones and stores them; it requires an
     * initialised instance, since copyIdentity writes straight into it. setPinPad() also clears
     * settings fields such as the kernel versions, POI and usbPinPadName, and save() alone does
     * not carry those into the instance; saveSettings() does.
     */
    public void save() throws StorageException {
        copyIdentity(this, instance);
        TmsState configurationManager = TmsState.getInstance();
        // Clearing the flag here means a full configuration update is requested once per batch of
        // changes, even when saveSettings(true) goes on to call save().
        if (settingsChanged) {
            configurationManager.setRequireFullConfigUpdate();
            settingsChanged = false;
        }
        configurationManager.save();

        // Dispose is called whenever this copy has recorded a mode, WebMIS or SOAP credential
        // change, so history fetched with the old values is not reused.
        if(historyChanged){
            SOAPTransactionHistory.dispose();
        }

        PropertyDatabase propertyDatabase = PropertyDatabase.getInstance();
        // All identity keys go into one database transaction, marked successful just before it
        // ends.
        propertyDatabase.beginTransaction();
        propertyDatabase.putBoolean("properties", "liveMode", liveMode);
        propertyDatabase.putString("properties", "testCardEaseTerminalId", testCardEaseTerminalId);
        propertyDatabase.putString("properties", "testTransactionKey", testTransactionKey);
        propertyDatabase.putString("properties", "liveCardEaseTerminalId", liveCardEaseTerminalId);
        propertyDatabase.putString("properties", "liveTransactionKey", liveTransactionKey);
        propertyDatabase.putString("properties", "testWebMISUsername", testWebMISUsername);
        propertyDatabase.putString("properties", "testWebMISPassword", testWebMISPassword);
        propertyDatabase.putString("properties", "liveWebMISUsername", liveWebMISUsername);
        propertyDatabase.putString("properties", "liveWebMISPassword", liveWebMISPassword);
        propertyDatabase.putCurrency("properties", currency);
        propertyDatabase.putString("properties", "pinpadName", pinpadName);
        propertyDatabase.putString("properties", "printerName", printerName);
        propertyDatabase.setTransactionSuccessful();
        propertyDatabase.endTransaction();
    }

    /**
     * Counterpart of save() for the fields copySettings() handles: they are copied into the shared
     * instance, TmsState is updated and saved, and the fields are written in one transaction. With
     * resendSettings true it then calls save(), which stores the identity fields as well;
     * settingsChanged is already false by then, so TmsState is asked for a full update only once.
     */
    void saveSettings(boolean resendSettings) throws StorageException {
        copySettings(this, instance);
        TmsState configurationManager = TmsState.getInstance();
        if (settingsChanged) {
            configurationManager.setRequireFullConfigUpdate();
            settingsChanged = false;
        }
        configurationManager.save();
        if(historyChanged){
            SOAPTransactionHistory.dispose();
        }
        PropertyDatabase propertyDatabase = PropertyDatabase.getInstance();
        propertyDatabase.beginTransaction();
        propertyDatabase.putString("properties", "serverUrl", serverUrl);
        propertyDatabase.putString("properties", "webMisUrl", webMisUrl);
        propertyDatabase.putString("properties", "webMisEmail", webMisEmailAddress);
        propertyDatabase.putInt("properties", "serverTimeout", serverTimeout);
        propertyDatabase.putBoolean("properties", "receiptCopyToSelf", receiptCopyToSelf);
        propertyDatabase.putString("properties", "receiptHeader", receiptHeader);
        propertyDatabase.putString("properties", "receiptFooter", receiptFooter);
        propertyDatabase.putReceiptCopyEmails("properties", receiptCopyEmails);
        propertyDatabase.putString("properties", "countryCode", countryCode);
        propertyDatabase.putString("properties", "merchantCategoryCode", merchantCategoryCode);
        propertyDatabase.putString("properties", "merchantNameAddress", merchantNameAddress);
        propertyDatabase.putString("properties", "constraintChecks", constraintChecks);
        propertyDatabase.putString("properties", "terminalSerialNumber", terminalSerialNumber);
        propertyDatabase.putString("properties", "terminalType", terminalType);
        propertyDatabase.putString("properties", "terminalCapabilities", terminalCapabilities);
        propertyDatabase.putString("properties", "terminalAdditionalCapabilities", terminalAdditionalCapabilities);
        propertyDatabase.putString("properties", "transactionCategoryCode", transactionCategoryCode);
        propertyDatabase.putString("properties", "timeOut1", timeOut1);
        propertyDatabase.putString("properties", "timeOut2", timeOut2);
        propertyDatabase.putString("properties", "timeOut3", timeOut3);
        propertyDatabase.putString("properties", "terminalLanguage", terminalLanguage);
        propertyDatabase.putString("properties", "acquirerIdentifier", acquirerIdentifier);
        propertyDatabase.putString("properties", "terminalIdentifier", terminalIdentifier);
        propertyDatabase.putString("properties", "merchantIdentifier", merchantIdentifier);
        // The AID TAC entries and receipt emails go through dedicated writers, mirroring the
        // dedicated readers used in the constructor.
        propertyDatabase.putApplicationData("properties", aidTacEntries);
        propertyDatabase.putString("properties", "defaultForceOnline", defaultForceOnline);
        propertyDatabase.putList("properties", "forceOnlineSet", forceOnlineSet);
        propertyDatabase.putString("properties", "defaultRandomTargetPercentage", defaultRandomTargetPercentage);
        propertyDatabase.putList("properties", "randomTargetPercentageSet", randomTargetPercentageSet);
        propertyDatabase.putString("properties", "defaultMaxRandomTargetPercentage", defaultMaxRandomTargetPercentage);
        propertyDatabase.putList("properties", "maxRandomTargetPercentageSet", maxRandomTargetPercentageSet);
        propertyDatabase.putString("properties", "defaultRandomThresholdValue", defaultRandomThresholdValue);
        propertyDatabase.putList("properties", "randomThresholdValueSet", randomThresholdValueSet);
        propertyDatabase.putString("properties", "defaultFloorLimit", defaultFloorLimit);
        propertyDatabase.putList("properties", "floorLimitSet", floorLimitSet);
        propertyDatabase.putString("properties", "defaultTdol", defaultTdol);
        propertyDatabase.putList("properties", "tdolSet", tdolSet);
        propertyDatabase.putString("properties", "defaultDdol", defaultDdol);
        propertyDatabase.putList("properties", "ddolSet", ddolSet);
        propertyDatabase.putString("properties", "posModeEntryCode", posModeEntryCode);
        propertyDatabase.putString("properties", "processType", processType);
        propertyDatabase.putBoolean("properties", "signatureCaptureSupported", signatureCaptureSupported);
        propertyDatabase.putBoolean("properties", "signatureCheckRequired", signatureCheckRequired);
        propertyDatabase.putBoolean("properties", "signatureCheckRequiredWhenNoCvm", signatureCheckRequiredWhenNoCvm);
        propertyDatabase.putBoolean("properties", "noCvmRefundsSupported", noCvmRefundsSupported);
        propertyDatabase.putString("properties", "defaultTerminalRiskManagementData", defaultTerminalRiskManagementData);
        propertyDatabase.putList("properties", "terminalRiskManagementDataSet", terminalRiskManagementDataSet);
        propertyDatabase.putBoolean("properties", "outputDebugging", outputDebugging);
        propertyDatabase.putBoolean("properties", "simulateCommsFailure", simulateCommsFailure);
        propertyDatabase.putString("properties", "applicationLatestVersion", applicationLatestVersion);
        propertyDatabase.putString("properties", "applicationGuiLatestVersion", applicationGuiLatestVersion);
        propertyDatabase.putString("properties", "applicationUpdateUrl", applicationUpdateUrl);
        propertyDatabase.putString("properties", "lastTmsKernelVersion", lastTmsKernelVersion);
        propertyDatabase.putString("properties", "kernelVersionOnPinpad", kernelVersionOnPinpad);
        propertyDatabase.putString("properties", "operatorPin", operatorPin);
        propertyDatabase.putBoolean("properties", "linkedRefundsSupported", linkedRefundsSupported);
        propertyDatabase.putBoolean("properties", "standaloneRefundsSupported", standaloneRefundsSupported);
        propertyDatabase.putBoolean("properties", "requireCaKeysUpdate", requireCaKeysUpdate);
        propertyDatabase.putBoolean("properties", "requireIccAppsUpdate", requireIccAppsUpdate);
        propertyDatabase.putStringList("properties", "validHomeNetworkIdentities", validHomeNetworkIdentities);
        propertyDatabase.putInt("properties", "receiptSourceEmail", receiptSourceEmail);
        propertyDatabase.putInt("properties", "receiptSourceSms", receiptSourceSms);
        propertyDatabase.putBoolean("properties", "fullIccRefundsSupported", fullIccRefundsSupported);
        propertyDatabase.putString("properties", "phoneNumberTrunkPrefix", phoneNumberTrunkPrefix);
        propertyDatabase.putString("properties", "phoneNumberInternationalCallingCode", phoneNumberInternationalCallingCode);
        // FlagSets are stored by their bits, the same ints the constructor reads back into
        // FlagSet.bits.
        propertyDatabase.putInt("properties", "refundSignatureCheckRequired", refundSignatureCheck.bits);
        propertyDatabase.putBoolean("properties", "operatorPinRequiredForVerification", operatorPinRequiredForVerification);
        propertyDatabase.putBoolean("properties", "operatorPinRequiredForRefunds", operatorPinRequiredForRefunds);
        propertyDatabase.putInt("properties", "operatorPinForVerificationNumberOfRetries", operatorPinVerificationRetries);
        propertyDatabase.putBoolean("properties", "cashSupported", cashSupported);
        propertyDatabase.putBoolean("properties", "chequeSupported", chequeSupported);
        propertyDatabase.putString("properties", "soapUsername", soapUsername);
        propertyDatabase.putString("properties", "soapPassword", soapPassword);
        propertyDatabase.putBoolean("properties", "offlineProcessingSupported", offlineProcessingSupported);
        propertyDatabase.putInt("properties", "contactlessEmvFloorLimit", contactlessEmvFloorLimit);
        propertyDatabase.putInt("properties", "contactlessMagstripeFloorLimit", contactlessMagstripeFloorLimit);
        propertyDatabase.putInt("properties", "magstripeFloorLimit", magstripeFloorLimit);
        propertyDatabase.putInt("properties", "emvFloorLimit", emvFloorLimit);
        propertyDatabase.putInt("properties", "offlineStoredRequestsLimit", offlineStoredRequestsLimit);
        propertyDatabase.putInt("properties", "offlineAmountLimit", offlineAmountLimit);
        propertyDatabase.putInt("properties", "offlineStorageLimit", offlineStorageLimit);
        propertyDatabase.putInt("properties", "offlineRequestRetryPeriod", offlineRequestRetryPeriod);
        propertyDatabase.putBoolean("properties", "offlineAuthsSupported", offlineAuthsSupported);
        propertyDatabase.putBoolean("properties", "forcedAcceptanceSupported", forcedAcceptanceSupported);
        propertyDatabase.putString("properties", "maximumAmount", maximumAmount);
        propertyDatabase.putString("properties", "minimumAmount", minimumAmount);
        propertyDatabase.putInt("properties", "cardDataInputCapability", cardDataInput.bits);
        propertyDatabase.putBoolean("properties", "magstripeCreditSupported", magstripeCreditSupported);
        propertyDatabase.putBoolean("properties", "magstripeDebitSupported", magstripeDebitSupported);
        propertyDatabase.putBoolean("properties", "partialApprovalsSupported", partialApprovalsSupported);
        propertyDatabase.putBoolean("properties", "partialApprovalsAutoconfirmSupported", partialApprovalsAutoconfirmSupported);
        // Only the text of the merchant accounts is stored, as for the terminal and P2PE
        // configurations below; the parsed objects are rebuilt from these strings after a restart.
        propertyDatabase.putString("properties", "merchantAccountsString", merchantAccountsString);
        propertyDatabase.putString("properties", "testReceiptSelectorAcquirerOverride", testReceiptSelectorAcquirerOverride);
        propertyDatabase.putString("properties", "testReceiptSelectorProviderOverride", testReceiptSelectorProviderOverride);
        propertyDatabase.putBoolean("properties","endOfDayTippingSupported", endOfDayTippingSupported);
        propertyDatabase.putBoolean("properties","onDeviceTippingSupported", onDeviceTippingSupported);

        propertyDatabase.putString("properties", "terminalConfigurationString", terminalConfigurationString);
        propertyDatabase.putInt("properties", "pinPadConnectionTimeout", pinPadConnectionTimeout);


        // POI and RKI status are stored as whole objects, matching the getObject reads and casts
        // in the constructor.
        propertyDatabase.putObject("properties", "poiInformation", pointOfInteraction);
        propertyDatabase.putObject("properties", "rkiKeyAvailable", rkiKeyAvailable);

        propertyDatabase.putInt("properties", "USCommonDebitMode", usCommonDebitMode);


        propertyDatabase.putInt("properties", "refundAmountConfirmationRequired", refundAmountConfirmation.bits);
        propertyDatabase.putInt("properties", "saleAmountConfirmationRequired", saleAmountConfirmation.bits);


        propertyDatabase.putBoolean("properties","deferredAuthsSupported", deferredAuthsSupported);
        propertyDatabase.putInt("properties", "deferredAuthRequestPeriod", deferredAuthRequestPeriod);
        propertyDatabase.putInt("properties", "deferredAuthDeclineRetryPeriod", deferredAuthDeclineRetryPeriod);

        propertyDatabase.putBoolean("properties","mobilePos", mobilePos);

        propertyDatabase.putBoolean("properties", "pinPadConnectionTimeoutEnabled", pinPadConnectionTimeoutEnabled);

        propertyDatabase.putInt("properties", "requestQueueRandomTimeInterval", requestQueueRandomTimeInterval);

        propertyDatabase.putInt("properties", "requestQueueMinimumTimeInterval", requestQueueMinimumTimeInterval);
        propertyDatabase.putInt("properties", "requestQueueMaximumTimeInterval", requestQueueMaximumTimeInterval);

        propertyDatabase.putInt("properties", "operationHeadTimeout", operationHeadTimeout);
        propertyDatabase.putInt("properties", "operationPostTimeout", operationPostTimeout);
        propertyDatabase.putInt("properties", "transferModePullIntervalTimeout", transferModePullIntervalTimeout);

        propertyDatabase.putBoolean("properties", "pciP2PESupported", pciP2PESupported);
        propertyDatabase.putString("properties", "pciP2PEConfigurationString", pciP2PEConfigurationString);

        propertyDatabase.putInt("properties", "manualCardDataInputCapability", manualCardDataInput.bits);


        propertyDatabase.setTransactionSuccessful();
        propertyDatabase.endTransaction();
        // Identity fields are written only on request, so a TMS apply through
        // applyTmsConfiguration() leaves them untouched.
        if (resendSettings)
            save();
    }

    /**
     * Makes the settings a TMS download has set on this copy the shared ones, and stores them.
     */
    void applyTmsConfiguration() throws TmsConfigurationException, StorageException {
        saveSettings(false);
    }

    /**
     * Records that a downloaded TMS configuration has been applied.
     */
    void setTmsConfigurationApplied(boolean applied) throws StorageException {
        PropertyDatabase.getInstance().putBoolean("properties", "tmsConfigurationApplied", applied);
    }

    /**
     * Both status checks read TmsState directly, so they reflect the shared TMS state rather than
     * anything stored in this copy.
     */
    public boolean isApplicationUpdateRequired() {
        return TmsState.getInstance().isApplicationUpdateRequired();
    }

    public boolean isTerminalEnabled() {
        return TmsState.getInstance().isTerminalState();
    }

    /**
     * Loaded from the database on first use and cached on this copy; while nothing is stored the
     * cache stays null and every call reads the database again.
     */
    Transaction2 getLastTransactionDetails() {
        if (lastTransactionDetails == null)
            lastTransactionDetails = (Transaction2) PropertyDatabase.getInstance().getObject("transaction_details", "last_transaction_details");
        return lastTransactionDetails;
    }

    /**
     * Written through to the database at once, independent of save() and saveSettings(); a null
     * transaction is stored as given.
     */
    void setLastTransactionDetails(Transaction2 transaction) throws StorageException {
        lastTransactionDetails = transaction;
        PropertyDatabase.getInstance().putObject("transaction_details", "last_transaction_details", transaction);
    }

    Transaction2 getLastRefundDetails() {
        if (lastRefundDetails == null)
            lastRefundDetails = (Transaction2) PropertyDatabase.getInstance().getObject("transaction_details", "last_refund_details");
        return lastRefundDetails;
    }

    void setLastRefundDetails(Transaction2 refund) throws StorageException {
        lastRefundDetails = refund;
        PropertyDatabase.getInstance().putObject("transaction_details", "last_refund_details", refund);
    }

    /**
     * Memory only: never persisted, and a fetched copy starts with whatever the shared instance
     * held when it was copied.
     */
    Transaction2 getPendingTransactionDetails() {
        return pendingTransactionDetails;
    }

    void setPendingTransactionDetails(Transaction2 transaction) {
        pendingTransactionDetails = transaction;
    }

    public boolean isLiveMode() {
        return liveMode;
    }

    /**
     * Switching mode changes which terminal id, transaction key and WebMIS login are active, so
     * both the full-update flag and the history flag are raised; setting the mode it already has
     * raises neither.
     */
    public void setLiveMode(boolean liveMode) {
        if (this.liveMode != liveMode) {
            settingsChanged = true;
            historyChanged = true;
        }
        this.liveMode = liveMode;
    }


    /**
     * Looks the AID up in three steps: an exact key, then the first key in stored order that
     * starts with the AID's first 10 characters, then the default. With keys "A1B2C3D4E5" and
     * "A1B2C3D4E5FF", AID "A1B2C3D4E5F01234" has no exact match and takes the first key's value. A
     * null set goes straight to the default; the AID must be non-null whenever the set exists.
     */
    String getTerminalRiskManagementData(String aid) {
        if (terminalRiskManagementDataSet != null) {
            int length = terminalRiskManagementDataSet.size();

            for (int loop = 0; loop < length; ++loop) {
                ConfigPair pair = terminalRiskManagementDataSet.elementAt(loop);
                if (pair.key.equals(aid))
                    return pair.value;
            }
            // AIDs shorter than 10 characters skip the prefix step; for a hex AID the 10
            // characters are its first five bytes.
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    ConfigPair pair = terminalRiskManagementDataSet.elementAt(loop);
                    if (pair.key.startsWith(key)) {
                        return pair.value;
                    }
                }
            }
        }
        return defaultTerminalRiskManagementData;
    }

    /**
     * Parses "default|aid,value|aid,value": the text before the first '|' becomes the default, and
     * each later segment gives an AID key and value split at its first comma. Every value, default
     * included, must be at most 16 hex characters. "00AA|A1B2C3D4E5,01FF" gives default "00AA" and
     * one pair (A1B2C3D4E5, 01FF); input without '|' is just a default, and a trailing '|' adds
     * nothing.
     */
    void setTerminalRiskManagementData(String riskManagementData) throws TmsConfigurationException {
        int separatorIndex = riskManagementData.indexOf('|');
        // The old pairs are discarded before any validation, so an exception leaves only the pairs
        // parsed before the bad value.
        terminalRiskManagementDataSet = new Vector<ConfigPair>();
        if (separatorIndex == -1) {
            validateRiskManagementValue(riskManagementData);
            defaultTerminalRiskManagementData = riskManagementData;
        } else {
            String str = riskManagementData.substring(0, separatorIndex);
            validateRiskManagementValue(str);
            defaultTerminalRiskManagementData = str;
            int prevIndex = separatorIndex + 1;
            separatorIndex = riskManagementData.indexOf('|', prevIndex);
            while (separatorIndex != -1) {
                str = riskManagementData.substring(prevIndex, separatorIndex);
                // separatorIndex is reused for the comma position in this segment and reset to the
                // next '|' a few lines below.
                separatorIndex = str.indexOf(',');
                String key = str.substring(0, separatorIndex);
                String value = str.substring(separatorIndex + 1);
                validateRiskManagementValue(value);
                terminalRiskManagementDataSet.addElement(new ConfigPair(key, value));
                // This equals the '|' position just passed plus one, since str runs from prevIndex
                // up to that '|'.
                prevIndex = prevIndex + str.length() + 1;
                separatorIndex = riskManagementData.indexOf('|', prevIndex);
            }
            // The last segment has no closing '|', so it is parsed here unless the input ended
            // with '|'.
            if (prevIndex < riskManagementData.length()) {
                str = riskManagementData.substring(prevIndex);
                separatorIndex = str.indexOf(',');
                String key = str.substring(0, separatorIndex);
                String value = str.substring(separatorIndex + 1);
                validateRiskManagementValue(value);
                terminalRiskManagementDataSet.addElement(new ConfigPair(key, value));
            }
        }
    }

    /**
     * Allows at most 16 characters, all passing CardEaseMobileUtils.isHex; both failures report
     * the same TerminalRiskManagementData code.
     */
    private void validateRiskManagementValue(String riskManagementData) throws TmsConfigurationException {
        if (riskManagementData.length() > 16)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalRiskManagementData);
        if (!CardEaseMobileUtils.isHex(riskManagementData))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalRiskManagementData);
    }


    String getCountryCode() {
        return countryCode;
    }

    /**
     * Exactly three digits, such as "123"; a longer, shorter or non-numeric code throws
     * CountryCode.
     */
    void setCountryCode(String code) throws TmsConfigurationException {
        if (code.length() != 3)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.CountryCode);
        if (!CardEaseMobileUtils.isNumeric(code))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.CountryCode);
        countryCode = code;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * Goes through getMerchantAccounts(), so it parses stored accounts on demand; null when there
     * are none or they fail to parse.
     */
    public HashMap<PaymentMethod,ArrayList<Currency>> getAvailableCurrencies(){
        MerchantAccounts ma =getMerchantAccounts();
        if (ma==null)
            return null;
        return ma.getCurrencyMap();
    }

    /**
     * Accepts only a currency the merchant accounts offer, matched by character code through the
     * card list, then cash, then cheque; the stored object is the one found in the accounts, not
     * the argument. A null currency or missing accounts throws CurrencyNotFound, and as an
     * identity field the new currency needs save() to persist.
     */
    public void setCurrency(Currency currency) throws ConfigurationException {
        HashMap<PaymentMethod,ArrayList<Currency>> map = getAvailableCurrencies();
        Currency found = null;
        if ((currency == null) || (map == null))
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);
        found=CardEaseMobileUtils.findCurrency(currency.getCharCode(),map.get(PaymentMethod.Card));
        if (found==null){
            found=CardEaseMobileUtils.findCurrency(currency.getCharCode(),map.get(PaymentMethod.Cash));
        }
        if (found==null){
            found=CardEaseMobileUtils.findCurrency(currency.getCharCode(),map.get(PaymentMethod.Cheque));
        }
        if (found != null)
            this.currency = found;
        else
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);
    }

    /**
     * Picks the one currency all supported payment methods agree on. Card, plus cash or cheque
     * when supported, must each offer exactly one currency with the same character code, case
     * ignored; then currency is set and true returned. Card {GBP} with cash supported and cash
     * {GBP} sets GBP, while cash {EUR} returns false. When card offers zero or several, the single
     * cash or cheque currency stands in. On false the currency is unchanged.
     */
    boolean selectCurrencyFromAccounts() throws TmsConfigurationException {
        HashMap<PaymentMethod,ArrayList<Currency>> map = getAvailableCurrencies();
        Currency cardCurrency=findSingleCurrency(map,PaymentMethod.Card);
        Currency cashCurrency=null;
        Currency chequeCurrency=null;
        if (cashSupported){
            cashCurrency=findSingleCurrency(map,PaymentMethod.Cash);
            if (cardCurrency!=null){
                if (cashCurrency==null || cardCurrency.getCharCode().equalsIgnoreCase(cashCurrency.getCharCode())==false){
                    return false;
                }
            }
            else
                cardCurrency=cashCurrency;
        }
        if (chequeSupported){
            chequeCurrency=findSingleCurrency(map,PaymentMethod.Cheque);
            if (cardCurrency!=null){
                if (chequeCurrency==null || cardCurrency.getCharCode().equalsIgnoreCase(chequeCurrency.getCharCode())==false){
                    return false;
                }
            }
            else
                cardCurrency=chequeCurrency;
        }
        if (cardCurrency!=null) {
            currency=cardCurrency;
            return true;
        }
        return false;
    }

    /**
     * Null unless the map lists exactly one currency for the method; a missing map, a missing list
     * or a list of two or more all give null.
     */
    private Currency findSingleCurrency(HashMap<PaymentMethod,ArrayList<Currency>> map,PaymentMethod paymentMethod){
        Currency ret=null;
        if (map!=null){
            if (map.get(paymentMethod)!=null){
                if (map.get(paymentMethod).size()==1)
                    ret=map.get(paymentMethod).get(0);
            }
        }
        return ret;
    }


    String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    /**
     * Exactly four digits; other lengths or any non-digit throw MerchantCategoryCode.
     */
    void setMerchantCategoryCode(String code) throws TmsConfigurationException {
        if (code.length() != 4)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MerchantCategoryCode);
        if (!CardEaseMobileUtils.isNumeric(code))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MerchantCategoryCode);
        merchantCategoryCode = code;
    }

    public String getMerchantNameAddress() {
        return merchantNameAddress;
    }

    /**
     * 1 to 100 printable characters; an empty or longer name, or one with a non-printable
     * character, throws MerchantNameAddress.
     */
    void setMerchantNameAddress(String nameAddress) throws TmsConfigurationException {
        if ((nameAddress.length() < 1) || (nameAddress.length() > 100))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MerchantNameAddress);
        if (!CardEaseMobileUtils.isPrintable(nameAddress))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MerchantNameAddress);
        merchantNameAddress = nameAddress;
    }

    boolean isReceiptCopyToSelf() {
        return receiptCopyToSelf;
    }

    /**
     * Uses the one-character flag format shared by many setters below: "Y" gives true, "N" false
     * and "" false, while anything else, lowercase letters and longer text included, throws.
     */
    void setReceiptCopyToSelf(String copyToSelf) throws TmsConfigurationException {
        if (copyToSelf.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ReceiptCopyToSelf);
        if (copyToSelf.length() == 1) {
            switch (copyToSelf.charAt(0)) {
                case 'Y':
                    receiptCopyToSelf = true;
                    break;
                case 'N':
                    receiptCopyToSelf = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.ReceiptCopyToSelf);
            }
        } else
            receiptCopyToSelf = false;
    }

    String getReceiptHeader() {
        return receiptHeader;
    }

    /**
     * Header and footer are stored as given, with no length or character checks.
     */
    void setReceiptHeader(String header) {
        receiptHeader = header;
    }

    String getReceiptFooter() {
        return receiptFooter;
    }

    void setReceiptFooter(String footer) {
        receiptFooter = footer;
    }

    Vector<String> getReceiptCopyEmails() {
        return receiptCopyEmails;
    }

    /**
     * Splits at commas without checking the addresses; an empty item between two commas is kept,
     * and a trailing comma adds nothing. "a@x,,b@x," gives ["a@x", "", "b@x"], and "" gives an
     * empty list.
     */
    void setReceiptCopyEmails(String emails) {
        receiptCopyEmails = new Vector<String>();
        int index = emails.indexOf(',');
        int prevIndex = 0;
        while (index != -1) {
            String email = emails.substring(prevIndex, index);
            receiptCopyEmails.addElement(email);
            prevIndex = index + 1;
            index = emails.indexOf(',', prevIndex);
        }
        if (prevIndex < emails.length()) {
            String email = emails.substring(prevIndex);
            receiptCopyEmails.addElement(email);
        }
    }

    /**
     * Chosen by the current mode, so callers get the test id whenever liveMode is false.
     */
    String getActiveTerminalId() {
        if (liveMode)
            return liveCardEaseTerminalId;
        else
            return testCardEaseTerminalId;
    }

    public String getTestCardEaseTerminalId() {
        return testCardEaseTerminalId;
    }

    /**
     * Ids failing isValidTerminalID throw; an equal id changes nothing. A new id raises
     * settingsChanged only in test mode, where it is the active one; in live mode it is stored
     * without flagging a full update.
     */
    public void setTestCardEaseTerminalId(String testCardEaseTerminalId) throws PropertyFormatException {
        if (!CardEaseMobileUtils.isValidTerminalID(testCardEaseTerminalId))
            throw new PropertyFormatException(PropertyFormatErrorCode.TestCardEaseTerminalId);
        if (this.testCardEaseTerminalId.equals(testCardEaseTerminalId) == false) {
            if (!liveMode)
                settingsChanged = true;
            this.testCardEaseTerminalId = testCardEaseTerminalId;
        }
    }

    public String getLiveCardEaseTerminalId() {
        return liveCardEaseTerminalId;
    }

    /**
     * Mirror of the test setter: a change raises settingsChanged only while live mode makes this
     * id the active one.
     */
    public void setLiveCardEaseTerminalId(String liveCardEaseTerminalId) throws PropertyFormatException {
        if (!CardEaseMobileUtils.isValidTerminalID(liveCardEaseTerminalId))
            throw new PropertyFormatException(PropertyFormatErrorCode.LiveCardEaseTerminalId);
        if (this.liveCardEaseTerminalId.equals(liveCardEaseTerminalId) == false) {
            if (liveMode)
                settingsChanged = true;
            this.liveCardEaseTerminalId = liveCardEaseTerminalId;
        }
    }

    /**
     * Picked by mode exactly like getActiveTerminalId(), so the id and key always come from the
     * same set.
     */
    String getActiveTransactionKey() {
        if (liveMode)
            return liveTransactionKey;
        else
            return testTransactionKey;
    }

    public String getTestTransactionKey() {
        return testTransactionKey;
    }

    /**
     * Keys failing isValidTransactionKey throw; a change raises settingsChanged only in test mode.
     */
    public void setTestTransactionKey(String testTransactionKey) throws PropertyFormatException {
        if (!CardEaseMobileUtils.isValidTransactionKey(testTransactionKey))
            throw new PropertyFormatException(PropertyFormatErrorCode.TestTransactionKey);
        if (this.testTransactionKey.equals(testTransactionKey) == false) {
            if (!liveMode)
                settingsChanged = true;
            this.testTransactionKey = testTransactionKey;
        }
    }

    public String getLiveTransactionKey() {
        return liveTransactionKey;
    }

    /**
     * Keys failing isValidTransactionKey throw; a change raises settingsChanged only in live mode.
     */
    public void setLiveTransactionKey(String liveTransactionKey) throws PropertyFormatException {
        if (!CardEaseMobileUtils.isValidTransactionKey(liveTransactionKey))
            throw new PropertyFormatException(PropertyFormatErrorCode.LiveTransactionKey);
        if (this.liveTransactionKey.equals(liveTransactionKey) == false) {
            if (liveMode)
                settingsChanged = true;
            this.liveTransactionKey = liveTransactionKey;
        }
    }

    public String getLiveWebMISUsername() {
        return liveWebMISUsername;
    }

    /**
     * Must pass isValidEmailAddress. historyChanged is raised in live mode even when the value is
     * unchanged, as there is no equality check here.
     */
    public void setLiveWebMISUsername(String liveWebMISUsername) throws PropertyFormatException {
        if(!CardEaseMobileUtils.isValidEmailAddress(liveWebMISUsername))
            throw new PropertyFormatException(PropertyFormatErrorCode.LiveWebMISUsername);
        if(liveMode) {
            historyChanged=true;
        }
        this.liveWebMISUsername = liveWebMISUsername;
    }

    public String getLiveWebMISPassword() {
        return liveWebMISPassword;
    }

    /**
     * Must pass isValidPassword; raises historyChanged in live mode whether or not the value
     * changed.
     */
    public void setLiveWebMISPassword(String liveWebMISPassword) throws PropertyFormatException {
        if(!CardEaseMobileUtils.isValidPassword(liveWebMISPassword)) {
            throw new PropertyFormatException(PropertyFormatErrorCode.LiveWebMISPassword);
        }
        if(liveMode)
            historyChanged=true;
        this.liveWebMISPassword = liveWebMISPassword;
    }

    public String getTestWebMISUsername() {
        return testWebMISUsername;
    }

    /**
     * Must pass isValidEmailAddress; raises historyChanged only in test mode, where this login is
     * active.
     */
    public void setTestWebMISUsername(String testWebMISUsername) throws PropertyFormatException {
        if(!CardEaseMobileUtils.isValidEmailAddress(testWebMISUsername))
            throw new PropertyFormatException(PropertyFormatErrorCode.TestWebMISUsername);
        if(!liveMode){
            historyChanged=true;
        }
        this.testWebMISUsername = testWebMISUsername;
    }

    public String getTestWebMISPassword() {
        return testWebMISPassword;
    }

    /**
     * Must pass isValidPassword; raises historyChanged only in test mode.
     */
    public void setTestWebMISPassword(String testWebMISPassword) throws PropertyFormatException {
        if(!CardEaseMobileUtils.isValidPassword(testWebMISPassword))
            throw new PropertyFormatException(PropertyFormatErrorCode.TestWebMISPassword);
        if(!liveMode)
            historyChanged=true;
        this.testWebMISPassword = testWebMISPassword;
    }

    public String getWebMisEmailAddress() {
        return webMisEmailAddress;
    }

    /**
     * Only the length is checked, up to 320 characters; the address format is not validated.
     */
    void setWebMisEmailAddress(String emailAddress) throws TmsConfigurationException {
        if(emailAddress.length() > 320) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.WebmisEmailAddress);
        }
        this.webMisEmailAddress = emailAddress;
    }

    String getSoapUsername() {
        return soapUsername;
    }

    /**
     * Null throws; "" keeps the stored username but still raises historyChanged; 1 to 50
     * characters replace it, and longer names throw SOAPUsername.
     */
    void setSoapUsername(String username) throws TmsConfigurationException {
        if (username == null)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.SOAPUsername);
        else if (username.length() == 0) {
            historyChanged = true;
            return;
        } else if (username.length() > 50) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.SOAPUsername);
        } else {
            historyChanged = true;
            soapUsername = username;
        }
    }

    String getSoapPassword() {
        return soapPassword;
    }

    /**
     * Null throws; "" keeps the stored password but still raises historyChanged; otherwise the
     * password must pass isValidPassword before it replaces the old one.
     */
    void setSoapPassword(String password) throws TmsConfigurationException {
        if (password == null)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.SOAPPassword);
        else if (password.length() == 0) {
            historyChanged = true;
            return;
        } else if (!CardEaseMobileUtils.isValidPassword(password)) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.SOAPPassword);
        } else {
            historyChanged = true;
            soapPassword = password;
        }
    }

    /**
     * Only null is tested, so any stored username and password, even empty ones, count as
     * supported.
     */
    public boolean isTransactionHistorySupported(){
        if ((soapUsername!=null)&&(soapPassword!=null))
            return true;
        return false;
    }


    /**
     * Beyond the SOAP credentials, the WebMIS username and password of the active mode must both
     * be non-empty; the other mode's login is not checked.
     */
    public boolean isTransactionHistorySetUp(){
        if (isTransactionHistorySupported()==false)
            return false;
        if (liveMode){
            if ((liveWebMISUsername==null)||(liveWebMISUsername.length()<=0))
                return false;
            if ((liveWebMISPassword==null)||(liveWebMISPassword.length()<=0))
                return false;
        }
        else
        {
            if ((testWebMISUsername==null)||(testWebMISUsername.length()<=0))
                return false;
            if ((testWebMISPassword==null)||(testWebMISPassword.length()<=0))
                return false;

        }
        return true;
    }


    String getServerUrl() {
        return serverUrl;
    }

    /**
     * URLs are stored as given, with no format check, and persisted by saveSettings().
     */
    void setServerUrl(String url) {
        serverUrl = url;
    }

    public String getWebMisUrl() {
        return webMisUrl;
    }

    void setWebMisUrl(String url) {
        webMisUrl = url;
    }

    int getServerTimeout() {
        return serverTimeout;
    }

    /**
     * Any non-negative int is kept, zero included: "30" gives 30, while "-5" and "3s" throw
     * ServerTimeout.
     */
    void setServerTimeout(String timeout) throws TmsConfigurationException {
        int newTimeout = 0;
        try {
            newTimeout = Integer.parseInt(timeout);
        } catch (NumberFormatException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ServerTimeout);
        }
        if (newTimeout < 0)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ServerTimeout);
        serverTimeout = newTimeout;
    }

    String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    /**
     * Exactly eight printable characters; other lengths or non-printable characters throw
     * TerminalSerialNumber.
     */
    void setTerminalSerialNumber(String serialNumber) throws TmsConfigurationException {
        if (serialNumber.length() != 8)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalSerialNumber);
        if (!CardEaseMobileUtils.isPrintable(serialNumber))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalSerialNumber);
        terminalSerialNumber = serialNumber;
    }

    String getTerminalType() {
        return terminalType;
    }

    /**
     * Exactly two digits; anything else throws TerminalType.
     */
    void setTerminalType(String type) throws TmsConfigurationException {
        if (type.length() != 2)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalType);
        if (!CardEaseMobileUtils.isNumeric(type))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalType);
        terminalType = type;
    }

    String getTerminalCapabilities() {
        return terminalCapabilities;
    }

    /**
     * Exactly six hex characters, three bytes; anything else throws TerminalCapabilities.
     */
    void setTerminalCapabilities(String capabilities) throws TmsConfigurationException {
        if (capabilities.length() != 6)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalCapabilities);
        if (!CardEaseMobileUtils.isHex(capabilities))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalCapabilities);
        terminalCapabilities = capabilities;
    }

    String getTerminalAdditionalCapabilities() {
        return terminalAdditionalCapabilities;
    }

    /**
     * Exactly ten hex characters, five bytes; anything else throws TerminalAdditionalCapabilities.
     */
    void setTerminalAdditionalCapabilities(String capabilities) throws TmsConfigurationException {
        if (capabilities.length() != 10)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalAdditionalCapabilities);
        if (!CardEaseMobileUtils.isHex(capabilities))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalAdditionalCapabilities);
        terminalAdditionalCapabilities = capabilities;
    }

    String getTransactionCategoryCode() {
        return transactionCategoryCode;
    }

    /**
     * Empty or a single printable character; two or more characters throw TransactionCategoryCode.
     */
    void setTransactionCategoryCode(String code) throws TmsConfigurationException {
        int length = code.length();
        if (length != 0 && length != 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TransactionCategoryCode);
        if (!CardEaseMobileUtils.isPrintable(code))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TransactionCategoryCode);
        transactionCategoryCode = code;
    }

    String getTimeOut1() {
        return timeOut1;
    }

    /**
     * At most four characters, all numeric; the same rule holds for timeOut2 and timeOut3 below.
     */
    void setTimeOut1(String timeOut) throws TmsConfigurationException {
        if (timeOut.length() > 4)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TimeOut1);
        if(!CardEaseMobileUtils.isNumeric(timeOut))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TimeOut1);
        timeOut1 = timeOut;
    }

    String getTimeOut2() {
        return timeOut2;
    }

    void setTimeOut2(String timeOut) throws TmsConfigurationException {
        if (timeOut.length() > 4)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TimeOut2);
        if(!CardEaseMobileUtils.isNumeric(timeOut))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TimeOut2);
        timeOut2 = timeOut;
    }

    String getTimeOut3() {
        return timeOut3;
    }

    void setTimeOut3(String timeOut) throws TmsConfigurationException {
        if (timeOut.length() > 4)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TimeOut3);
        if(!CardEaseMobileUtils.isNumeric(timeOut))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TimeOut3);
        timeOut3 = timeOut;
    }

    String getTerminalLanguage() {
        return terminalLanguage;
    }

    /**
     * Expects "xx,yyy": a 2-letter code, which is stored, and a 3-letter code, which is only
     * checked. "en,eng" stores "en", and "" stores "". The first code is stored before the second
     * is checked, so a bad second code throws after terminalLanguage has changed; "en," splits
     * into one part and throws.
     */
    void setTerminalLanguage(String language) throws TmsConfigurationException {
        if (language.length() == 0) {
            terminalLanguage = "";
            return;
        }
        String[] parts = language.split(",");
        if (parts.length < 2)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalLanguage);
        String languageElement = parts[0];
        if (languageElement.length() != 2)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalLanguage);
        if (!CardEaseMobileUtils.isAlpha(languageElement))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalLanguage);
        terminalLanguage = languageElement;
        languageElement = parts[1];
        if (languageElement.length() != 3)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalLanguage);
        if (!CardEaseMobileUtils.isAlpha(languageElement))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalLanguage);
    }

    String getPhoneNumberTrunkPrefix() {
        return phoneNumberTrunkPrefix;
    }

    String getPhoneNumberInternationalCallingCode() {
        return phoneNumberInternationalCallingCode;
    }

    /**
     * Expects "callingCode,trunkPrefix": the first field, 1 to 7 digits, becomes
     * phoneNumberInternationalCallingCode and the second, empty or 1 to 2 digits, becomes
     * phoneNumberTrunkPrefix. "44,0" gives calling code "44" and trunk "0"; "" restores the
     * defaults "0" and "44". Every failure reports InternationalDiallingCode.
     */
    void setPhoneNumberFormat(String format) throws TmsConfigurationException {
        if (format.length() == 0) {
            phoneNumberTrunkPrefix = "0";
            phoneNumberInternationalCallingCode = "44";
            return;
        }
        // Limit -1 keeps trailing empty fields, so "1," splits into two parts and gives an empty
        // trunk prefix instead of being rejected.
        String[] formatParts = format.split(",", -1);
        if (formatParts.length < 2)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.InternationalDiallingCode);
        String prefix = formatParts[0];
        if (prefix.length() == 0 || prefix.length() > 7)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.InternationalDiallingCode);
        if (!CardEaseMobileUtils.isNumeric(prefix))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.InternationalDiallingCode);
        phoneNumberInternationalCallingCode = prefix;
        String code = formatParts[1];
        if (code.length() != 0) {
            if (code.length() > 2 || !CardEaseMobileUtils.isNumeric(code))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.InternationalDiallingCode);
        }
        phoneNumberTrunkPrefix = code;
    }


    /**
     * Reads the merchantAccounts field directly, not getMerchantAccounts(), so it returns null
     * until the accounts have been parsed on this copy or on the instance it came from. The lookup
     * is for card payments, with the requested currency and this copy's currency.
     */
    String findAcquirerIdentifier(String currency) {
        String result=null;
        if (merchantAccounts!=null)
        {
            result = merchantAccounts.lookup(currency,null, PaymentMethod.Card,this.currency).getAcquirer().getId();
        }
        return result;
    }

    /**
     * Returns the active terminal id whatever the currency, as do the cash and cheque variants
     * below.
     */
    String findTerminalIdentifier(String currency) {
        return getActiveTerminalId();
    }

    /**
     * Same lookup as findAcquirerIdentifier(), taking the merchant id from the matched account
     * instead; null while the accounts are unparsed.
     */
    String findMerchantIdentifier(String currency) {
        String result = null;
        if (merchantAccounts != null) {
            result = merchantAccounts.lookup(currency, null,PaymentMethod.Card, this.currency).getMerchant().getId();
        }
        return result;
    }

    /**
     * Cash and cheque use the same active terminal id as card payments.
     */
    String findTerminalIdentifierForCash(String currency) {
        return getActiveTerminalId();
    }

    String findTerminalIdentifierForCheque(String currency) {
        return getActiveTerminalId();
    }


    /**
     * Expects "acquirer,merchant,terminal": an acquirer id of 1 to 11 digits, a merchant id of 1
     * to 15 printable characters and a terminal id of 1 to 8 printable characters.
     * "12345,SHOP01,T0000001" sets all three, and "" clears them to null. Each field is stored as
     * soon as it passes, so a later failure leaves the earlier fields changed.
     */
    void setMerchantAccount(String account) throws TmsConfigurationException {
        int index;
        if (account.length() == 0) {
            acquirerIdentifier = null;
            merchantIdentifier = null;
            terminalIdentifier = null;
            return;
        }
        try {
            int prevIndex = 0;
            index = account.indexOf(',');
            // A missing comma gives index -1, and substring then throws IndexOutOfBoundsException,
            // which the catch below turns into MerchantAccount.
            String acquirerIdentifierElement = account.substring(prevIndex, index);
            if (acquirerIdentifierElement.length() < 1 || acquirerIdentifierElement.length() > 11)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.AcquirerIdentifier);
            if (!CardEaseMobileUtils.isNumeric(acquirerIdentifierElement))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.AcquirerIdentifier);
            acquirerIdentifier = acquirerIdentifierElement;
            prevIndex = index + 1;
            index = account.indexOf(',', prevIndex);
            String merchantIdentifierElement = account.substring(prevIndex, index);
            if (merchantIdentifierElement.length() < 1 || merchantIdentifierElement.length() > 15)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.MerchantIdentifier);
            if (!CardEaseMobileUtils.isPrintable(merchantIdentifierElement))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.MerchantIdentifier);
            merchantIdentifier = merchantIdentifierElement;
            // Everything after the second comma, further commas included, is taken as the terminal
            // id.
            String terminalIdentifierElement = account.substring(index + 1);
            if (terminalIdentifierElement.length() < 1 || terminalIdentifierElement.length() > 8)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalIdentifier);
            if (!CardEaseMobileUtils.isPrintable(terminalIdentifierElement))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalIdentifier);
            terminalIdentifier = terminalIdentifierElement;
        } catch (IndexOutOfBoundsException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MerchantAccount);
        }
    }


    /**
     * Null or empty text throws, as does text MerchantAccounts.parse rejects; on success the
     * parsed object and its source string are kept together.
     */
    void setMerchantAccounts(String merchantAccountsString) throws TmsConfigurationException {
        if (merchantAccountsString==null || merchantAccountsString.length()==0)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MerchantAccounts);
        merchantAccounts = MerchantAccounts.parse(merchantAccountsString);
        if (merchantAccounts==null)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MerchantAccounts);
        this.merchantAccountsString = merchantAccountsString;
    }

    /**
     * Parses the stored text on first use. Text that fails to parse is set to null so later calls
     * stop retrying, and a following saveSettings() stores that null.
     */
    MerchantAccounts getMerchantAccounts() {
        if (merchantAccounts == null && merchantAccountsString != null && merchantAccountsString.length() > 0) {
            merchantAccounts = MerchantAccounts.parse(merchantAccountsString);
            if (merchantAccounts == null)
                merchantAccountsString = null;
        }
        return merchantAccounts;
    }

    /**
     * Entries are separated by '|', each "aid,version,tacDefault,tacDenial,tacOnline", and
     * parseIccTacEntry() validates and appends them in order.
     * "A1B2C3D4E5,0002,0000000000,0000000000,0000000000" gives one entry. The old entries are
     * dropped first; empty input throws, a trailing '|' adds nothing, and an empty middle segment
     * fails in the parser.
     */
    void setIccTacSet(String data) throws TmsConfigurationException {
        if (data.length() == 0)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.IccTacSet);
        aidTacEntries = new Vector<AidTacEntry>();
        int prevIndex = 0;
        int index = data.indexOf('|');
        while (index != -1) {
            String entry = data.substring(prevIndex, index);
            parseIccTacEntry(entry);
            prevIndex = index + 1;
            index = data.indexOf('|', prevIndex);
        }
        if (prevIndex < data.length()) {
            String entry = data.substring(prevIndex);
            parseIccTacEntry(entry);
        }
    }

    /**
     * Walks the five comma-separated fields in order, each checked for length and hex: AID 1 to
     * 32, version exactly 4, each TAC exactly 10 characters. Too few commas make substring throw
     * IndexOutOfBoundsException, reported as IccTacSet, while a field failing its own check gets
     * its own error code.
     */
    private void parseIccTacEntry(String data) throws TmsConfigurationException {
        try {
            int prevIndex = 0;
            int index = data.indexOf(',');
            String aid = data.substring(prevIndex, index);
            if (aid.length() < 1 || aid.length() > 32)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.Aid);
            if (!CardEaseMobileUtils.isHex(aid))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.Aid);
            prevIndex = index + 1;
            index = data.indexOf(',', prevIndex);
            String applicationVersionNumber = data.substring(prevIndex, index);
            if (applicationVersionNumber.length() != 4)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.ApplicationVersionNumber);
            if (!CardEaseMobileUtils.isHex(applicationVersionNumber))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.ApplicationVersionNumber);
            prevIndex = index + 1;
            index = data.indexOf(',', prevIndex);
            String tacDefault = data.substring(prevIndex, index);
            if (tacDefault.length() != 10)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TacDefault);
            if (!CardEaseMobileUtils.isHex(tacDefault))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TacDefault);
            prevIndex = index + 1;
            index = data.indexOf(',', prevIndex);
            String tacDenial = data.substring(prevIndex, index);
            if (tacDenial.length() != 10)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TacDenial);
            if (!CardEaseMobileUtils.isHex(tacDenial))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TacDenial);
            // The online TAC is everything after the fourth comma, so a fifth comma makes it fail
            // the 10-character check.
            String tacOnline = data.substring(index + 1);
            if (tacOnline.length() != 10)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TacOnline);
            if (!CardEaseMobileUtils.isHex(tacOnline))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TacOnline);
            aidTacEntries.addElement(new AidTacEntry(aid, applicationVersionNumber, tacDefault, tacDenial, tacOnline));
        } catch (IndexOutOfBoundsException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.IccTacSet);
        }
    }

    /**
     * Same exact-then-prefix search as getTerminalRiskManagementData() over aidTacEntries, but
     * with no default: null when nothing matches or no entries were loaded.
     */
    String getApplicationVersion(String aid) {
        if (aidTacEntries != null) {
            int length = aidTacEntries.size();

            for (int loop = 0; loop < length; ++loop) {
                AidTacEntry entry = aidTacEntries.elementAt(loop);
                if (entry.aid.equals(aid))
                    return entry.applicationVersion;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    AidTacEntry entry = aidTacEntries.elementAt(loop);
                    if (entry.aid.startsWith(key))
                        return entry.applicationVersion;
                }
            }
        }
        return null;
    }

    /**
     * As getApplicationVersion(), returning the matched entry's default TAC.
     */
    String getTacDefault(String aid) {
        if (aidTacEntries != null) {
            int length = aidTacEntries.size();

            for (int loop = 0; loop < length; ++loop) {
                AidTacEntry entry = aidTacEntries.elementAt(loop);
                if (entry.aid.equals(aid))
                    return entry.tacDefault;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    AidTacEntry entry = aidTacEntries.elementAt(loop);
                    if (entry.aid.startsWith(key))
                        return entry.tacDefault;
                }
            }
        }
        return null;
    }

    /**
     * As getApplicationVersion(), returning the matched entry's denial TAC.
     */
    String getTacDenial(String aid) {
        if (aidTacEntries != null) {
            int length = aidTacEntries.size();

            for (int loop = 0; loop < length; ++loop) {
                AidTacEntry entry = aidTacEntries.elementAt(loop);
                if (entry.aid.equals(aid))
                    return entry.tacDenial;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    AidTacEntry entry = aidTacEntries.elementAt(loop);
                    if (entry.aid.startsWith(key))
                        return entry.tacDenial;
                }
            }
        }
        return null;
    }

    /**
     * As getApplicationVersion(), returning the matched entry's online TAC.
     */
    String getTacOnline(String aid) {
        if (aidTacEntries != null) {
            int length = aidTacEntries.size();

            for (int loop = 0; loop < length; ++loop) {
                AidTacEntry entry = aidTacEntries.elementAt(loop);
                if (entry.aid.equals(aid))
                    return entry.tacOnline;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    AidTacEntry entry = aidTacEntries.elementAt(loop);
                    if (entry.aid.startsWith(key))
                        return entry.tacOnline;
                }
            }
        }
        return null;
    }

    /**
     * Exact key, then 10-character prefix, then defaultForceOnline, exactly as
     * getTerminalRiskManagementData() searches.
     */
    String getForceOnlineFor(String aid) {
        if (forceOnlineSet != null) {
            int length = forceOnlineSet.size();


            for (int loop = 0; loop < length; ++loop) {
                ConfigPair pair = forceOnlineSet.elementAt(loop);
                if (pair.key.equals(aid))
                    return pair.value;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    ConfigPair pair = forceOnlineSet.elementAt(loop);
                    if (pair.key.startsWith(key)) {
                        return pair.value;
                    }
                }
            }
        }
        return defaultForceOnline;
    }


    /**
     * Same "default|aid,value|..." format and parsing as setTerminalRiskManagementData(); each
     * value must be "", "0" or "1". "0|A1B2C3D4E5,1" sets the default to "0" and forces online
     * only for that AID.
     */
    void setForceOnline(String data) throws TmsConfigurationException {
        int delimiterPosition = data.indexOf('|');
        forceOnlineSet = new Vector<ConfigPair>();
        int prevDelimiterPosition = 0;
        if (delimiterPosition == -1) {
            validateForceOnline(data);
            defaultForceOnline = data;
        } else {
            String defaultString = data.substring(0, delimiterPosition);
            validateForceOnline(defaultString);
            defaultForceOnline = defaultString;
            prevDelimiterPosition = delimiterPosition + 1;
            delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            while (delimiterPosition != -1) {
                String str = data.substring(prevDelimiterPosition, delimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateForceOnline(value);
                forceOnlineSet.addElement(new ConfigPair(key, value));
                prevDelimiterPosition = delimiterPosition + 1;
                delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            }
            if (prevDelimiterPosition < data.length()) {
                String str = data.substring(prevDelimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateForceOnline(value);
                forceOnlineSet.addElement(new ConfigPair(key, value));
            }
        }
    }

    /**
     * Allows "" as well as "0" and "1"; any other single character or longer text throws
     * ForceOnline.
     */
    private void validateForceOnline(String str) throws TmsConfigurationException {
        if (str.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ForceOnline);
        else if (str.length() == 1 && !str.equals("0") && !str.equals("1"))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ForceOnline);
    }


    /**
     * Exact key, then 10-character prefix, then the default percentage.
     */
    String getRandomTargetPercentageFor(String aid) {
        if (randomTargetPercentageSet != null) {
            int length = randomTargetPercentageSet.size();


            for (int loop = 0; loop < length; ++loop) {
                ConfigPair pair = randomTargetPercentageSet.elementAt(loop);
                if (pair.key.equals(aid))
                    return pair.value;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    ConfigPair pair = randomTargetPercentageSet.elementAt(loop);
                    if (pair.key.startsWith(key)) {
                        return pair.value;
                    }
                }
            }
        }
        return defaultRandomTargetPercentage;
    }

    /**
     * Same "default|aid,value|..." format as setForceOnline(), with every value checked by
     * validateRandomTargetPercentage().
     */
    void setRandomTargetPercentage(String data) throws TmsConfigurationException {
        int delimiterPosition = data.indexOf('|');
        randomTargetPercentageSet = new Vector<ConfigPair>();
        int prevDelimiterPosition = 0;
        if (delimiterPosition == -1) {
            validateRandomTargetPercentage(data);
            defaultRandomTargetPercentage = data;
        } else {
            String defaultString = data.substring(0, delimiterPosition);
            validateRandomTargetPercentage(defaultString);
            defaultRandomTargetPercentage = defaultString;
            prevDelimiterPosition = delimiterPosition + 1;
            delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            while (delimiterPosition != -1) {
                String str = data.substring(prevDelimiterPosition, delimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateRandomTargetPercentage(value);
                randomTargetPercentageSet.addElement(new ConfigPair(key, value));
                prevDelimiterPosition = delimiterPosition + 1;
                delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            }
            if (prevDelimiterPosition < data.length()) {
                String str = data.substring(prevDelimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateRandomTargetPercentage(value);
                randomTargetPercentageSet.addElement(new ConfigPair(key, value));
            }
        }
    }

    /**
     * Exactly two digits, so a value of five must be sent as "05"; "5" and "100" both throw.
     */
    private void validateRandomTargetPercentage(String str) throws TmsConfigurationException {
        if (str.length() != 2)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TargetPercentageRandomSelection);
        if (!CardEaseMobileUtils.isNumeric(str))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TargetPercentageRandomSelection);
    }


    /**
     * Exact key, then 10-character prefix, then the default maximum percentage.
     */
    String getMaxRandomTargetPercentageFor(String aid) {
        if (maxRandomTargetPercentageSet != null) {
            int length = maxRandomTargetPercentageSet.size();


            for (int loop = 0; loop < length; ++loop) {
                ConfigPair pair = maxRandomTargetPercentageSet.elementAt(loop);
                if (pair.key.equals(aid))
                    return pair.value;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    ConfigPair pair = maxRandomTargetPercentageSet.elementAt(loop);
                    if (pair.key.startsWith(key)) {
                        return pair.value;
                    }
                }
            }
        }
        return defaultMaxRandomTargetPercentage;
    }


    /**
     * Same "default|aid,value|..." format, with every value checked by
     * validateMaxRandomTargetPercentage().
     */
    void setMaxRandomTargetPercentage(String data) throws TmsConfigurationException {
        int delimiterPosition = data.indexOf('|');
        maxRandomTargetPercentageSet = new Vector<ConfigPair>();
        int prevDelimiterPosition = 0;
        if (delimiterPosition == -1) {
            validateMaxRandomTargetPercentage(data);
            defaultMaxRandomTargetPercentage = data;
        } else {
            String defaultString = data.substring(0, delimiterPosition);
            validateMaxRandomTargetPercentage(defaultString);
            defaultMaxRandomTargetPercentage = defaultString;
            prevDelimiterPosition = delimiterPosition + 1;
            delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            while (delimiterPosition != -1) {
                String str = data.substring(prevDelimiterPosition, delimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateMaxRandomTargetPercentage(value);
                maxRandomTargetPercentageSet.addElement(new ConfigPair(key, value));
                prevDelimiterPosition = delimiterPosition + 1;
                delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            }
            if (prevDelimiterPosition < data.length()) {
                String str = data.substring(prevDelimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateMaxRandomTargetPercentage(value);
                maxRandomTargetPercentageSet.addElement(new ConfigPair(key, value));
            }
        }
    }

    /**
     * Exactly two digits, the same rule as for the target percentage but with its own error code.
     */
    private void validateMaxRandomTargetPercentage(String str) throws TmsConfigurationException {
        if (str.length() != 2)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MaxTargetPercentageRandomSelection);
        if (!CardEaseMobileUtils.isNumeric(str))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MaxTargetPercentageRandomSelection);
    }


    /**
     * Exact key, then 10-character prefix, then the default threshold.
     */
    String getRandomThresholdValueFor(String aid) {
        if (randomThresholdValueSet != null) {
            int length = randomThresholdValueSet.size();


            for (int loop = 0; loop < length; ++loop) {
                ConfigPair pair = randomThresholdValueSet.elementAt(loop);
                if (pair.key.equals(aid))
                    return pair.value;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    ConfigPair pair = randomThresholdValueSet.elementAt(loop);
                    if (pair.key.startsWith(key)) {
                        return pair.value;
                    }
                }
            }
        }
        return defaultRandomThresholdValue;
    }


    /**
     * Same "default|aid,value|..." format, with every value checked by
     * validateRandomThresholdValue().
     */
    void setRandomThresholdValue(String data) throws TmsConfigurationException {
        int delimiterPosition = data.indexOf('|');
        randomThresholdValueSet = new Vector<ConfigPair>();
        int prevDelimiterPosition = 0;
        if (delimiterPosition == -1) {
            validateRandomThresholdValue(data);
            defaultRandomThresholdValue = data;
        } else {
            String defaultString = data.substring(0, delimiterPosition);
            validateRandomThresholdValue(defaultString);
            defaultRandomThresholdValue = defaultString;
            prevDelimiterPosition = delimiterPosition + 1;
            delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            while (delimiterPosition != -1) {
                String str = data.substring(prevDelimiterPosition, delimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateRandomThresholdValue(value);
                randomThresholdValueSet.addElement(new ConfigPair(key, value));
                prevDelimiterPosition = delimiterPosition + 1;
                delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            }
            if (prevDelimiterPosition < data.length()) {
                String str = data.substring(prevDelimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateRandomThresholdValue(value);
                randomThresholdValueSet.addElement(new ConfigPair(key, value));
            }
        }
    }

    /**
     * One to twelve characters, all numeric; "" therefore throws, unlike the force-online flag.
     */
    private void validateRandomThresholdValue(String str) throws TmsConfigurationException {
        if (str.length() < 1 || str.length() > 12)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ThresholdValueRandomSelection);
        if (!CardEaseMobileUtils.isNumeric(str))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ThresholdValueRandomSelection);
    }


    /**
     * Exact key, then 10-character prefix, then defaultFloorLimit.
     */
    String getFloorLimitFor(String aid) {
        if (floorLimitSet != null) {
            int length = floorLimitSet.size();


            for (int loop = 0; loop < length; ++loop) {
                ConfigPair pair = floorLimitSet.elementAt(loop);
                if (pair.key.equals(aid))
                    return pair.value;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    ConfigPair pair = floorLimitSet.elementAt(loop);
                    if (pair.key.startsWith(key)) {
                        return pair.value;
                    }
                }
            }
        }
        return defaultFloorLimit;
    }

    /**
     * Same "default|aid,value|..." format, with each limit 1 to 12 numeric characters.
     */
    void setFloorLimit(String data) throws TmsConfigurationException {
        int delimiterPosition = data.indexOf('|');
        floorLimitSet = new Vector<ConfigPair>();
        int prevDelimiterPosition = 0;
        if (delimiterPosition == -1) {
            validateFloorLimit(data);
            defaultFloorLimit = data;
        } else {
            String defaultString = data.substring(0, delimiterPosition);
            validateFloorLimit(defaultString);
            defaultFloorLimit = defaultString;
            prevDelimiterPosition = delimiterPosition + 1;
            delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            while (delimiterPosition != -1) {
                String str = data.substring(prevDelimiterPosition, delimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateFloorLimit(value);
                floorLimitSet.addElement(new ConfigPair(key, value));
                prevDelimiterPosition = delimiterPosition + 1;
                delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            }
            if (prevDelimiterPosition < data.length()) {
                String str = data.substring(prevDelimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateFloorLimit(value);
                floorLimitSet.addElement(new ConfigPair(key, value));
            }
        }
    }

    /**
     * Same rule as the random threshold: one to twelve numeric characters.
     */
    private void validateFloorLimit(String str) throws TmsConfigurationException {
        if (str.length() < 1 || str.length() > 12)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.FloorLimit);
        if (!CardEaseMobileUtils.isNumeric(str))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.FloorLimit);
    }


    /**
     * Exact key, then 10-character prefix, then defaultTdol.
     */
    String getTdolFor(String aid) {
        if (tdolSet != null) {
            int length = tdolSet.size();


            for (int loop = 0; loop < length; ++loop) {
                ConfigPair pair = tdolSet.elementAt(loop);
                if (pair.key.equals(aid))
                    return pair.value;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    ConfigPair pair = tdolSet.elementAt(loop);
                    if (pair.key.startsWith(key)) {
                        return pair.value;
                    }
                }
            }
        }
        return defaultTdol;
    }

    /**
     * Same "default|aid,value|..." format, with each TDOL at most 32 hex characters.
     */
    void setTdol(String data) throws TmsConfigurationException {
        int delimiterPosition = data.indexOf('|');
        tdolSet = new Vector<ConfigPair>();
        int prevDelimiterPosition = 0;
        if (delimiterPosition == -1) {
            validateTdol(data);
            defaultTdol = data;
        } else {
            String defaultString = data.substring(0, delimiterPosition);
            validateTdol(defaultString);
            defaultTdol = defaultString;
            prevDelimiterPosition = delimiterPosition + 1;
            delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            while (delimiterPosition != -1) {
                String str = data.substring(prevDelimiterPosition, delimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateTdol(value);
                tdolSet.addElement(new ConfigPair(key, value));
                prevDelimiterPosition = delimiterPosition + 1;
                delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            }
            if (prevDelimiterPosition < data.length()) {
                String str = data.substring(prevDelimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateTdol(value);
                tdolSet.addElement(new ConfigPair(key, value));
            }
        }
    }

    /**
     * At most 32 hex characters, sixteen bytes; the same limit applies to the DDOL below.
     */
    private void validateTdol(String str) throws TmsConfigurationException {
        if (str.length() > 32)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.Tdol);
        if (!CardEaseMobileUtils.isHex(str))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.Tdol);
    }


    /**
     * Exact key, then 10-character prefix, then defaultDdol.
     */
    String getDdolFor(String aid) {
        if (ddolSet != null) {
            int length = ddolSet.size();


            for (int loop = 0; loop < length; ++loop) {
                ConfigPair pair = ddolSet.elementAt(loop);
                if (pair.key.equals(aid))
                    return pair.value;
            }
            if (aid.length() >= 10) {
                String key = aid.substring(0, 10);
                for (int loop = 0; loop < length; ++loop) {
                    ConfigPair pair = ddolSet.elementAt(loop);
                    if (pair.key.startsWith(key)) {
                        return pair.value;
                    }
                }
            }
        }
        return defaultDdol;
    }

    /**
     * Same "default|aid,value|..." format, with each DDOL at most 32 hex characters.
     */
    void setDdol(String data) throws TmsConfigurationException {
        int delimiterPosition = data.indexOf('|');
        ddolSet = new Vector<ConfigPair>();
        int prevDelimiterPosition = 0;
        if (delimiterPosition == -1) {
            validateDdol(data);
            defaultDdol = data;
        } else {
            String defaultString = data.substring(0, delimiterPosition);
            validateDdol(defaultString);
            defaultDdol = defaultString;
            prevDelimiterPosition = delimiterPosition + 1;
            delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            while (delimiterPosition != -1) {
                String str = data.substring(prevDelimiterPosition, delimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateDdol(value);
                ddolSet.addElement(new ConfigPair(key, value));
                prevDelimiterPosition = delimiterPosition + 1;
                delimiterPosition = data.indexOf('|', prevDelimiterPosition);
            }
            if (prevDelimiterPosition < data.length()) {
                String str = data.substring(prevDelimiterPosition);
                int commaPosition = str.indexOf(',');
                String key = str.substring(0, commaPosition);
                String value = str.substring(commaPosition + 1);
                validateDdol(value);
                ddolSet.addElement(new ConfigPair(key, value));
            }
        }
    }

    private void validateDdol(String str) throws TmsConfigurationException {
        if (str.length() > 32)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.Ddol);
        if (!CardEaseMobileUtils.isHex(str))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.Ddol);
    }


    String getPosModeEntryCode() {
        return posModeEntryCode;
    }

    /**
     * Either empty or exactly two characters, which must also pass isNumeric.
     */
    void setPosModeEntryCode(String code) throws TmsConfigurationException {
        int length = code.length();
        if (length != 0 && length != 2)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.PosModeEntryCode);
        if (!CardEaseMobileUtils.isNumeric(code))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.PosModeEntryCode);
        posModeEntryCode = code;
    }

    String getProcessType() {
        return processType;
    }

    /**
     * Exactly one digit; anything else throws ProcessType.
     */
    void setProcessType(String type) throws TmsConfigurationException {
        if (type.length() != 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ProcessType);
        if (!CardEaseMobileUtils.isNumeric(type))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ProcessType);
        processType = type;
    }

    boolean isOutputDebugging() {
        return outputDebugging;
    }

    /**
     * Same one-character flag rule as setReceiptCopyToSelf(): "Y", "N" or "" for false.
     */
    void setOutputDebugging(String debugging) throws TmsConfigurationException {
        if (debugging.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OutputDebugging);
        if (debugging.length() == 1) {
            switch (debugging.charAt(0)) {
                case 'Y':
                    outputDebugging = true;
                    break;
                case 'N':
                    outputDebugging = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.OutputDebugging);
            }
        } else
            outputDebugging = false;
    }

    boolean isSimulateCommsFailure() {
        return simulateCommsFailure;
    }

    /**
     * Same one-character flag rule; "" turns simulated failure off.
     */
    void setSimulateCommsFailure(String failure) throws TmsConfigurationException {
        if (failure.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.SimulateCommsFailure);
        if (failure.length() == 1) {
            switch (failure.charAt(0)) {
                case 'Y':
                    simulateCommsFailure = true;
                    break;
                case 'N':
                    simulateCommsFailure = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.SimulateCommsFailure);
            }
        } else
            simulateCommsFailure = false;
    }

    boolean isSignatureCaptureSupported() {
        return signatureCaptureSupported;
    }

    /**
     * Same one-character flag rule; "" turns signature capture off.
     */
    void setSignatureCaptureSupported(String supported) throws TmsConfigurationException {
        if (supported.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.SignatureCaptureSupported);
        if (supported.length() == 1) {
            switch (supported.charAt(0)) {
                case 'Y':
                    signatureCaptureSupported = true;
                    break;
                case 'N':
                    signatureCaptureSupported = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.SignatureCaptureSupported);
            }
        } else
            signatureCaptureSupported = false;
    }

    boolean isSignatureCheckRequired() {
        return signatureCheckRequired;
    }

    /**
     * Same one-character flag rule except that "" means true here, while every other flag setter
     * of this kind treats "" as false.
     */
    void setSignatureCheckRequired(String required) throws TmsConfigurationException {
        if (required.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.SignatureCheckRequired);
        if (required.length() == 1) {
            switch (required.charAt(0)) {
                case 'Y':
                    signatureCheckRequired = true;
                    break;
                case 'N':
                    signatureCheckRequired = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.SignatureCheckRequired);
            }
        } else
            signatureCheckRequired = true;
    }

    /**
     * Combines the two tipping flags into one value: both give Both, either one alone gives its
     * own value, neither gives None.
     */
    public CardEaseMobileTippingEnum isGratuitySupportAvailable(){
        if (onDeviceTippingSupported && endOfDayTippingSupported)
            return CardEaseMobileTippingEnum.Both;
        if (onDeviceTippingSupported)
            return CardEaseMobileTippingEnum.OnDevice;
        if (endOfDayTippingSupported)
            return CardEaseMobileTippingEnum.EndOfDay;
        return CardEaseMobileTippingEnum.None;
    }

    boolean isSignatureCheckRequiredWhenNoCvm() {
        return signatureCheckRequiredWhenNoCvm;
    }

    /**
     * Same one-character flag rule; "" means false.
     */
    void setSignatureCheckRequiredWhenNoCvm(String required) throws TmsConfigurationException {
        if (required.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.SignatureCheckRequiredNoCvm);
        if (required.length() == 1) {
            switch (required.charAt(0)) {
                case 'Y':
                    signatureCheckRequiredWhenNoCvm = true;
                    break;
                case 'N':
                    signatureCheckRequiredWhenNoCvm = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.SignatureCheckRequiredNoCvm);
            }
        } else
            signatureCheckRequiredWhenNoCvm = false;
    }

    boolean isNoCvmRefundsSupported() {
        return noCvmRefundsSupported;
    }

    /**
     * Same one-character flag rule; "" means false, although the value used when nothing is stored
     * is true.
     */
    void setNoCvmRefundsSupported(String supported) throws TmsConfigurationException {
        if (supported.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.NoCvmRefundsSupported);
        if (supported.length() == 1) {
            switch (supported.charAt(0)) {
                case 'Y':
                    noCvmRefundsSupported = true;
                    break;
                case 'N':
                    noCvmRefundsSupported = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.NoCvmRefundsSupported);
            }
        } else
            noCvmRefundsSupported = false;
    }

    String getConstraintChecks() {
        return constraintChecks;
    }

    /**
     * Parses four flag fields for swipe, insert and the two keyed bits; "1,1,0,0" requires a
     * refund signature check for swipe and insert only.
     */
    void setRefundSignatureCheckRequired(String required) throws TmsConfigurationException {
        FlagSet flags = parseFlags(required);
        if (flags!=null)
            refundSignatureCheck=flags;
        else
            throw new TmsConfigurationException(TmsConfigurationErrorCode.RefundSignatureCheckRequired);
    }

    /**
     * Either keyed bit, 4 or 8, is enough to require the check for keyed refunds.
     */
    boolean isRefundSignatureCheckRequiredForKeyed() {
        return ((refundSignatureCheck.bits&4) == 4) || ((refundSignatureCheck.bits&8) == 8);
    }

    /**
     * Bit 2, the second parseFlags field.
     */
    boolean isRefundSignatureCheckRequiredForInsert() {
        return (refundSignatureCheck.bits&2) == 2;
    }

    /**
     * Bit 1, the first parseFlags field.
     */
    boolean isRefundSignatureCheckRequiredForSwipe() {
        return (refundSignatureCheck.bits&1) == 1;
    }

    /**
     * Empty or one hex digit in uppercase: "A" passes, while "a" and "G" throw ConstraintChecks.
     */
    void setConstraintChecks(String checksSupported) throws TmsConfigurationException {
        if (checksSupported.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ConstraintChecks);
        if (checksSupported.length() == 1) {
            char ch = checksSupported.charAt(0);
            if (ch < '0' || ch > '9') {
                if (ch < 'A' || ch > 'F')
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.ConstraintChecks);
            }
        }
        constraintChecks = checksSupported;
    }

    /**
     * Encodes two facts as one digit: contactless enabled adds 2 and no-CVM refunds supported adds
     * 1, so "3" means both, "2" contactless only, "1" no-CVM refunds only and "0" neither.
     */
    String getTerminalTypeCode() {
        String result;
        if (ConfigurationManager.INSTANCE.isContactlessEnabled()) {
            if (isNoCvmRefundsSupported())
                result = "3";
            else
                result = "2";
        } else if (isNoCvmRefundsSupported())
            result = "1";
        else
            result = "0";
        return result;
    }

    /**
     * "1" while ConfigurationManager reports contactless enabled, otherwise "0".
     */
    String getContactlessCapabilityCode() {
        if (ConfigurationManager.INSTANCE.isContactlessEnabled())
            return "1";
        else
            return "0";
    }

    void setApplicationLatestVersion(String latestversion) {
        applicationLatestVersion = latestversion;
    }

    public String getApplicationLatestVersion() {
        return applicationLatestVersion;
    }

    void setApplicationGuiLatestVersion(String latestversion) {
        applicationGuiLatestVersion = latestversion;
    }

    public String getApplicationGuiLatestVersion() {
        return applicationGuiLatestVersion;
    }

    void setApplicationUpdateUrl(String updateUrl) {
        applicationUpdateUrl = updateUrl;
    }

    public String getApplicationUpdateUrl() {
        return applicationUpdateUrl;
    }

    public String getPinPadName() {
        return pinpadName;
    }

    /**
     * Accepts only a name that is currently paired over Bluetooth or listed as a USB pin pad; the
     * same name as now returns without changing anything. A different accepted name raises
     * settingsChanged, so the TMS is asked for a full update on the next save.
     */
    public void setPinPad(String pinPadName) throws PropertyFormatException {
        if (pinPadName != null && pinPadName.length() > 0) {
            if (this.pinpadName.equals(pinPadName)) {
                // no change
                return;
            }

            // Bluetooth pairings are checked before USB pin pads. Both branches reset the same
            // state: both kernel versions and usbPinPadName become "", the POI is dropped and the
            // configuration is marked dirty.
            String[] pinPads = CardEaseMobile.getInstance().getPairedPinPads();
            for (int i = 0; i < pinPads.length; ++i) {
                if (pinPads[i].equals(pinPadName)) {
                    settingsChanged = true;
                    lastTmsKernelVersion = "";
                    kernelVersionOnPinpad = "";
                    this.pinpadName = pinPadName;
                    usbPinPadName = "";
                    pointOfInteraction=null;
                    ConfigurationManager.INSTANCE.setConfigurationDirty(true);
                    return;
                }
            }

            if (CardEaseMobile.getInstance().getUsbPinPads().containsKey(pinPadName)) {
                this.pinpadName = pinPadName;
                settingsChanged = true;
                kernelVersionOnPinpad = "";
                lastTmsKernelVersion = "";
                usbPinPadName = "";
                pointOfInteraction=null;
                ConfigurationManager.INSTANCE.setConfigurationDirty(true);

                return;
            }
        }
        // Reached for null, empty or unknown names, which all throw PinpadNotPaired.
        throw new PropertyFormatException(PropertyFormatErrorCode.PinpadNotPaired);
    }

    /**
     * The pin pad model the TMS is told of: make-model-firmware for a Miura whose point of
     * interaction is known, otherwise the active pin pad's name ("" when there is none).
     */
    String getPinPadModelName() {
        String pinPadName = getActivePinPadName();
        PointOfInteraction poi = getPointOfInteraction();
        if (DeviceNameMatcher.isMiuraDevice(pinPadName) && poi != null) {
            return poi.getMake() + "-" + poi.getModel() + "-" + poi.getFirmwareName();
        }
        return pinPadName;
    }

    String getActivePinPadName() {
        String pinPadName;
        final String noPinPad = "";
        // The connection type, not which name was set last, decides which stored name is reported.
        Transport.TransportType transport = CardEaseMobile.getInstance().getPinPadConnectionType();
        if (transport == Transport.TransportType.Usb) {
            // A USB pinpad must be reported.
            pinPadName = usbPinPadName;
            if (pinPadName == null)
                pinPadName = noPinPad;
        } else if (transport == Transport.TransportType.Bluetooth) {
            // A BT pinpad must be reported.
            pinPadName = pinpadName;
        } else {
            // Don't report a pinpad.
            pinPadName = noPinPad;
        }
        return pinPadName;
    }

    public String getPrinterName() {
        return printerName;
    }

    /**
     * Accepts only a currently paired printer; choosing the printer already set returns without
     * raising settingsChanged, while null, empty or unpaired names throw PrinterNotPaired.
     */
    public void setPrinter(String printerName) throws PropertyFormatException {
        if (printerName != null && printerName.length() > 0) {
            String printers[] = CardEaseMobile.getInstance().getPairedPrinters();
            for (int i = 0; i < printers.length; ++i) {
                if (printers[i].equals(printerName)) {
                    if (!this.printerName.equals(printerName)) {
                        settingsChanged = true;
                        this.printerName = printerName;
                    }
                    return;
                }
            }
        }
        throw new PropertyFormatException(PropertyFormatErrorCode.PrinterNotPaired);
    }

    String getLastTmsKernelVersion() {
        return lastTmsKernelVersion;
    }

    void setLastTmsKernelVersion(String version) {
        lastTmsKernelVersion = version;
    }

    String getKernelVersionOnPinpad() {
        return kernelVersionOnPinpad;
    }

    void setKernelVersionOnPinpad(String version) {
        kernelVersionOnPinpad = version;
    }

    /**
     * The data is decoded here only to size-check it and decoded again by storeFileFromBase64(). A
     * decoded size with more than 8 digits, 100,000,000 bytes or more, throws FileSizeTooLarge,
     * and undecodable data throws PinpadKernel. The file is stored for PinPadModel.THYRON only,
     * and the version becomes lastTmsKernelVersion.
     */
    void setKernel(String data, String version) throws TmsConfigurationException, StorageException {
        try {
            byte[] check = Base64.decode(data);
            if (Long.toString(check.length).length() > 8)
            {
                throw new TmsConfigurationException(TmsConfigurationErrorCode.FileSizeTooLarge);
            }
        } catch (IOException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.PinpadKernel);
        }
        storeFileFromBase64("kernel", FileCategory.Software, data, version, "f:\\boot", PinPadModel.THYRON);
        setLastTmsKernelVersion(version);
    }

    /**
     * Looked up under the active pin pad's model, while setKernel() stores the file under
     * PinPadModel.THYRON; null when no pin pad is active.
     */
    byte[] getKernelFile() throws IOException {
        return getFileBytes("kernel", FileCategory.Software, null);
    }

    String getOperatorPin() {
        return operatorPin;
    }

    /**
     * Empty or exactly four digits.
     */
    void setOperatorPin(String pin) throws TmsConfigurationException {
        if (pin.length() != 0 && pin.length() != 4)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPin);
        if (!CardEaseMobileUtils.isNumeric(pin))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPin);
        operatorPin = pin;
    }




    public boolean isOperatorPinRequiredForRefunds(){
        return operatorPinRequiredForRefunds;
    }

    boolean isOperatorPinRequiredForVerification(){
        return operatorPinRequiredForVerification;
    }

    int getOperatorPinVerificationRetries(){
        return operatorPinVerificationRetries;
    }

    /**
     * Only the first comma field is used and must be exactly "Y" or "N"; "Y,3" sets true and
     * ignores the 3.
     */
    void setOperatorPinRequiredForRefunds(String required) throws TmsConfigurationException {
        if (required.length() < 1) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForRefunds);
        }
        String[] fields = required.split(",");
        if (fields.length < 1) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForRefunds);
        }
        String isRequired = fields[0];
        if (isRequired.length() != 1) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForRefunds);
        }
        if (!isRequired.equals("Y")&&!isRequired.equals("N")){
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForRefunds);
        }
        operatorPinRequiredForRefunds=isRequired.equals("Y");
    }


    /**
     * The first field must be "Y" or "N". With "Y" a retry count must follow as the second field,
     * so "Y,3" sets three retries while "Y" or "Y," throws; "N" leaves the previous count in
     * place.
     */
    void setOperatorPinRequiredForVerification(String required) throws TmsConfigurationException {
        if (required.length() < 1) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForVerification);
        }
        String[] fields = required.split(",");
        if (fields.length < 1) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForVerification);
        }
        String isRequired = fields[0];
        if (isRequired.length() != 1) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForVerification);
        }
        if (!isRequired.equals("Y")&&!isRequired.equals("N")){
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForVerification);
        }
        operatorPinRequiredForVerification=isRequired.equals("Y");
        // The requirement flag is already stored at this point, so a bad retry count throws after
        // it has changed.
        if (operatorPinRequiredForVerification){
            if (required.length()<3){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForVerification);
            }
            if (fields.length<2){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForVerification);
            }
            String retries=fields[1];
            if (retries.length()<1){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForVerification);
            }
            try {
                operatorPinVerificationRetries=Integer.parseInt(retries);
            }
            catch(NumberFormatException e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.OperatorPinRequiredForVerification);
            }
        }

    }

    /**
     * Same one-character flag rule; "" means false.
     */
    void setLinkedRefundsSupported(String supported) throws TmsConfigurationException {
        if (supported.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.LinkedRefundsSupported);
        if (supported.length() == 1) {
            switch (supported.charAt(0)) {
                case 'Y':
                    linkedRefundsSupported = true;
                    break;
                case 'N':
                    linkedRefundsSupported = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.LinkedRefundsSupported);
            }
        } else
            linkedRefundsSupported = false;
    }

    public boolean areLinkedRefundsSupported() {
        return linkedRefundsSupported;
    }

    /**
     * Same one-character flag rule; "" means false.
     */
    void setStandaloneRefundsSupported(String supported) throws TmsConfigurationException {
        if (supported.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.StandaloneRefundsSupported);
        if (supported.length() == 1) {
            switch (supported.charAt(0)) {
                case 'Y':
                    standaloneRefundsSupported = true;
                    break;
                case 'N':
                    standaloneRefundsSupported = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.StandaloneRefundsSupported);
            }
        } else
            standaloneRefundsSupported = false;
    }

    public boolean areStandaloneRefundsSupported() {
        return standaloneRefundsSupported;
    }

    /**
     * Same "Y", "N" or "" rule written with if/else; selectCurrencyFromAccounts() only considers
     * cash currencies while this is true.
     */
    void setCashSupported(String cashAllowed) throws TmsConfigurationException {
        if (cashAllowed.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.CashSupported);
        if (cashAllowed.length() == 1) {
            char ch = cashAllowed.charAt(0);
            if (ch == 'Y')
                cashSupported = true;
            else if (ch == 'N')
                cashSupported = false;
            else
                throw new TmsConfigurationException(TmsConfigurationErrorCode.CashSupported);
        } else
            cashSupported = false;
    }

    public boolean areCashTransactionsSupported() {
        return cashSupported;
    }

    /**
     * Same "Y", "N" or "" rule; cheque currencies count in selectCurrencyFromAccounts() only while
     * this is true.
     */
    void setChequeSupported(String chequeAllowed) throws TmsConfigurationException {
        if (chequeAllowed.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ChequeSupported);
        if (chequeAllowed.length() == 1) {
            char ch = chequeAllowed.charAt(0);
            if (ch == 'Y')
                chequeSupported = true;
            else if (ch == 'N')
                chequeSupported = false;
            else
                throw new TmsConfigurationException(TmsConfigurationErrorCode.ChequeSupported);
        } else
            chequeSupported = false;
    }

    public boolean areChequeTransactionsSupported() {
        return chequeSupported;
    }

    /**
     * Same size and decode checks as setKernel(), storing under PinPadModel.THYRON. Marks CA keys
     * as needing an update until clearCaKeysUpdateRequired() is called, and the flag is persisted
     * by saveSettings().
     */
    void setCaKeys(String data) throws TmsConfigurationException, StorageException {
        try {
            byte[] check = Base64.decode(data);
            if (Long.toString(check.length).length() > 8)
            {
                throw new TmsConfigurationException(TmsConfigurationErrorCode.FileSizeTooLarge);
            }
        } catch (IOException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.PinpadCaKeys);
        }
        storeFileFromBase64("caKeys", FileCategory.Configuration, data, null, "f:\\cakeys.cfg", PinPadModel.THYRON);
        requireCaKeysUpdate = true;
    }

    boolean isCaKeysUpdateRequired() {
        return requireCaKeysUpdate;
    }

    /**
     * The caller clears this once the pin pad holds the new keys; the change only persists when
     * saveSettings() runs.
     */
    void clearCaKeysUpdateRequired() {
        requireCaKeysUpdate = false;
    }

    byte[] getCaKeys() throws IOException {
        return getFileBytes("caKeys", FileCategory.Configuration, null);
    }

    /**
     * Same size and decode checks as setCaKeys(), then flags the ICC apps file as needing an
     * update until cleared.
     */
    void setIccApps(String data) throws TmsConfigurationException, StorageException {
        try {
            byte[] check = Base64.decode(data);
            if (Long.toString(check.length).length() > 8)
            {
                throw new TmsConfigurationException(TmsConfigurationErrorCode.FileSizeTooLarge);
            }
        } catch (IOException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.PinpadIccApps);
        }
        storeFileFromBase64("iccApps", FileCategory.Configuration, data, null, "f:\\iccapp.cfg", PinPadModel.THYRON);
        requireIccAppsUpdate = true;
    }

    boolean isIccAppsUpdateRequired() {
        return requireIccAppsUpdate;
    }

    void clearIccAppsUpdateRequired() {
        requireIccAppsUpdate = false;
    }

    byte[] getIccApps() throws IOException {
        return getFileBytes("iccApps", FileCategory.Configuration, null);
    }


    /**
     * Reads the database each time; this copy does not cache the tags.
     */
    boolean hasLastTransactionIccTags(){
        String tags = PropertyDatabase.getInstance().getString("transaction_data","lastTransactionICCTags", null);
        return tags!=null && tags.length()>0;
    }

    /**
     * Parses "id,value|id,value" as written by setLastTransactionIccTags(); each item splits at
     * its first comma, so a value may itself contain commas. "AA,01|BB,02" gives [(AA,01),
     * (BB,02)]; nothing stored gives null.
     */
    Vector<ICCTag> getLastTransactionIccTags() {
        String tags = PropertyDatabase.getInstance().getString("transaction_data", "lastTransactionICCTags", null);
        if (tags == null || tags.length() == 0)
            return null;
        Vector<ICCTag> list = new Vector<ICCTag>();
        int index = tags.indexOf('|');
        // Without any '|' the whole string is a single id,value pair.
        if (index == -1) {
            index = tags.indexOf(',');
            String id = tags.substring(0, index);
            String value = tags.substring(index + 1);
            list.add(new ICCTag(id, value));
        } else {
            int prevIndex = 0;
            while (index != -1) {
                String element = tags.substring(prevIndex, index);
                index = element.indexOf(',');
                String id = element.substring(0, index);
                String value = element.substring(index + 1);
                list.add(new ICCTag(id, value));
                prevIndex = prevIndex + element.length() + 1;
                index = tags.indexOf('|', prevIndex);
            }
            if (prevIndex < tags.length()) {
                String element = tags.substring(prevIndex);
                index = element.indexOf(',');
                String id = element.substring(0, index);
                String value = element.substring(index + 1);
                list.add(new ICCTag(id, value));
            }
        }
        return list;
    }

    /**
     * Inverse of getLastTransactionIccTags(): tags joined as "id,value" items separated by '|'. A
     * null list stores null, which the reader treats as no tags; an empty list stores "".
     */
    void setLastTransactionIccTags(Vector<ICCTag> tags) throws StorageException {
        String strTags = null;
        if (tags != null) {
            StringBuilder builder = new StringBuilder();
            Enumeration<ICCTag> enumeration = tags.elements();
            boolean firstItem = true;
            while (enumeration.hasMoreElements()) {
                if (firstItem)
                    firstItem = false;
                else
                    builder.append('|');
                ICCTag tag = enumeration.nextElement();
                builder.append(tag.getID());
                builder.append(",");
                builder.append(tag.getValue());
            }
            strTags = builder.toString();
        }
        PropertyDatabase.getInstance().putString("transaction_data", "lastTransactionICCTags", strTags);
    }

    /**
     * Codes separated by '|', each 5 or 6 digits: "12345|123456" gives two entries and "" an empty
     * list. The list is replaced before validation, so a bad code leaves only the codes read
     * before it.
     */
    void setValidHomeNetworkIdentities(String networkIdentities) throws TmsConfigurationException {
        validHomeNetworkIdentities = new Vector<String>();
        int index;
        int prevIndex = 0;
        if (networkIdentities.length() > 0) {
            index = networkIdentities.indexOf('|');
            while (index != -1) {
                String network = networkIdentities.substring(prevIndex, index);
                validateHomeNetworkIdentity(network);
                validHomeNetworkIdentities.add(network);
                prevIndex = index + 1;
                index = networkIdentities.indexOf('|', prevIndex);
            }
            if (prevIndex < networkIdentities.length()) {
                String network = networkIdentities.substring(prevIndex);
                validateHomeNetworkIdentity(network);
                validHomeNetworkIdentities.add(network);
            }
        }
    }

    /**
     * Length 5 or 6 and numeric; both failures report HomeNetworkIdentity.
     */
    private void validateHomeNetworkIdentity(String str) throws TmsConfigurationException {
        if (str.length() < 5 || str.length() > 6)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.HomeNetworkIdentity);
        if (!CardEaseMobileUtils.isNumeric(str))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.HomeNetworkIdentity);
    }

    /**
     * Any stored value outside 0 to 3 reads as Device, the same as the default.
     */
    public ReceiptSourceEnum getReceiptSourceSms() {
        if (receiptSourceSms == RECEIPT_SOURCE_NEITHER)
            return ReceiptSourceEnum.Neither;
        else if (receiptSourceSms == RECEIPT_SOURCE_DEVICE)
            return ReceiptSourceEnum.Device;
        else if (receiptSourceSms == RECEIPT_SOURCE_CENTRAL)
            return ReceiptSourceEnum.Central;
        else if (receiptSourceSms == RECEIPT_SOURCE_BOTH)
            return ReceiptSourceEnum.Both;
        else
            return ReceiptSourceEnum.Device;
    }

    /**
     * One digit from 0 to 3; "" means device (1). The range check throws inside the try, but as it
     * is not a NumberFormatException it passes straight out.
     */
    void setReceiptSourceSms(String source) throws TmsConfigurationException {
        if (source.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ReceiptSourceSms);
        if (source.length() == 1) {
            try {
                int receiptSource = Integer.parseInt(source);
                if (receiptSource < 0 || receiptSource > 3) {
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.ReceiptSourceSms);
                }
                receiptSourceSms = receiptSource;
            } catch (NumberFormatException e) {
                throw new TmsConfigurationException(TmsConfigurationErrorCode.ReceiptSourceSms);
            }

        } else {
            receiptSourceSms = RECEIPT_SOURCE_DEVICE;
        }
    }

    /**
     * Same mapping as getReceiptSourceSms(), with Device for any unknown code.
     */
    public ReceiptSourceEnum getReceiptSourceEmail() {
        if (receiptSourceEmail == RECEIPT_SOURCE_NEITHER)
            return ReceiptSourceEnum.Neither;
        else if (receiptSourceEmail == RECEIPT_SOURCE_DEVICE)
            return ReceiptSourceEnum.Device;
        else if (receiptSourceEmail == RECEIPT_SOURCE_CENTRAL)
            return ReceiptSourceEnum.Central;
        else if (receiptSourceEmail == RECEIPT_SOURCE_BOTH)
            return ReceiptSourceEnum.Both;
        else
            return ReceiptSourceEnum.Device;
    }

    /**
     * Same rules as setReceiptSourceSms(), with the email error code.
     */
    void setReceiptSourceEmail(String source) throws TmsConfigurationException {
        if (source.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ReceiptSourceEmail);
        if (source.length() == 1) {
            try {
                int receiptSource = Integer.parseInt(source);
                if (receiptSource < 0 || receiptSource > 3) {
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.ReceiptSourceEmail);
                }
                receiptSourceEmail = receiptSource;
            } catch (NumberFormatException e) {
                throw new TmsConfigurationException(TmsConfigurationErrorCode.ReceiptSourceEmail);
            }

        } else {
            receiptSourceEmail = RECEIPT_SOURCE_DEVICE;
        }
    }

    /**
     * Restricted exactly when full ICC refunds are not supported, which is the default.
     */
    boolean isIccRefundsRestricted() {
        return !fullIccRefundsSupported;
    }

    void setFullIccRefundsSupported(String supported) throws TmsConfigurationException {
        if (supported.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.FullIccRefundsSupported);
        if (supported.length() == 1) {
            switch (supported.charAt(0)) {
                case 'Y':
                    fullIccRefundsSupported = true;
                    break;
                case 'N':
                    fullIccRefundsSupported = false;
                    break;
                default:
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.FullIccRefundsSupported);
            }
        } else
            fullIccRefundsSupported = false;
    }

    /*
     * Files
     */

    static enum FileCategory {
        /**
         * Category a stored file is kept under: the kernel is Software, while CA keys and ICC apps
         * are Configuration.
         */
        Configuration,
        ConfigurationContactless,
        Software
    }

    /**
     * Model key for stored files, chosen by getPinPadModel(); Empty when the active pin pad
     * matches no known device name.
     */
    static enum PinPadModel {
        Empty,
        THYRON,
        MIURA_010,
        MIURA_007,
        DATECS,
        DATECS_CTLS
    }

    /**
     * unknown when nothing is stored; setRkiKeyAvailable() only ever sets the other two.
     */
    enum RKIKeyAvailableStatus {
        unknown,
        available,
        unavailable
    }


    /**
     * Decides between storing and deleting. Non-empty data, or any non-null version, leads to a
     * store of the decoded bytes, while empty data with a null version deletes the named file if
     * it exists. Undecodable data throws FileDecodeError and a decoded size of 100,000,000 bytes
     * or more throws FileSizeTooLarge.
     */
    void storeFileFromBase64(String name, FileCategory category, String data, String version, String location, PinPadModel pinPadModel) throws TmsConfigurationException, StorageException {
        if (data != null && data.length() >= 1 || version != null) {
            // A non-empty version with no data is rejected rather than stored as an empty file.
            if (version != null && version.isEmpty() == false && (data == null || data.isEmpty())) {
                throw new TmsConfigurationException(TmsConfigurationErrorCode.FileDataNotFound);
            }
            byte[] decodedData;
            try {
                // The net.iharder Base64 decoder can gunzip data that looks compressed;
                // DONT_GUNZIP keeps the bytes exactly as sent.
                decodedData = Base64.decode(data, Base64.DONT_GUNZIP);
            } catch (IOException e) {
                throw new TmsConfigurationException(TmsConfigurationErrorCode.FileDecodeError);
            }
            String size = Long.toString(decodedData.length);
            if (size.length() > 8)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.FileSizeTooLarge);
            PropertyDatabase.getInstance().storeFile(name, category, decodedData, version, location, pinPadModel);

            Log.d("CardEaseMobileProperties",
                    String.format("InsertFile [Name:%s] [Size:%d]", name, decodedData.length));


        } else {
            // With no data and no version, an existing file for this name, category and model is
            // deleted.
            if (PropertyDatabase.getInstance().fileExists(name, category, pinPadModel))
                PropertyDatabase.getInstance().deleteFile(name, category, pinPadModel);
        }
    }

    /**
     * Null when no pin pad is active; otherwise the file stored for the active pin pad's model,
     * with location passed on to the database lookup.
     */
    byte[] getFileBytes(String name, FileCategory category, String location) {
        byte[] ba = null;
        String pinpad = getActivePinPadName();
        if (pinpad != null && pinpad.length() >= 1) {
            ba = PropertyDatabase.getInstance().getFileData(name, category, location, getPinPadModel());
        }
        return ba;
    }

    /**
     * Null when no pin pad is active; otherwise the database's map for the active model's files in
     * this category.
     */
    HashMap<String, String> getFileVersions(FileCategory category) {
        String pinpad = getActivePinPadName();
        HashMap<String, String> kvs = null;
        if (pinpad != null && pinpad.length() >= 1) {
            kvs = new HashMap<String, String>();
            kvs = PropertyDatabase.getInstance().getFileVersions(category, getPinPadModel());
        }
        return kvs;
    }

    HashMap<String, String> getFileNames(FileCategory category) {
        String pinpad = getActivePinPadName();
        HashMap<String, String> kvs = null;
        if (pinpad != null && pinpad.length() >= 1) {
            kvs = new HashMap<String, String>();
            kvs = PropertyDatabase.getInstance().getFileNames(category, getPinPadModel());
        }
        return kvs;
    }

    /**
     * Null when no pin pad is active; otherwise the stored file name for the active model.
     */
    String getFileName(String name, FileCategory category) {
        String pinpad = getActivePinPadName();
        String file = null;
        if (pinpad != null && pinpad.length() >= 1) {
            file = PropertyDatabase.getInstance().getFileName(name, category, getPinPadModel(), null);
        }
        return file;
    }

    /**
     * Read like any other Configuration file, so it is null while no pin pad is active.
     */
    byte[] getDisplayPrompts() throws IOException {
        return getFileBytes("PinPadDisplayPrompts", FileCategory.Configuration, null);
    }

    /**
     * Picks the file model from the active pin pad's name: isMiuraDevice gives MIURA_010, or
     * MIURA_007 when the POI model is "M007"; isPayCellDevice gives THYRON; isDbpDevice gives
     * DATECS or DATECS_CTLS depending on the contactless reader; any other name gives Empty.
     */
    PinPadModel getPinPadModel() {
        PinPadModel model = PinPadModel.Empty;
        String pinpad = getActivePinPadName();
        if (DeviceNameMatcher.isMiuraDevice(pinpad)) {
            model = PinPadModel.MIURA_010;
            // Without a POI the model cannot be told apart, so MIURA_010 is kept.
            if(getPointOfInteraction() != null && getPointOfInteraction().getModel().equalsIgnoreCase("M007"))
                model = PinPadModel.MIURA_007;
        } else if (DeviceNameMatcher.isPayCellDevice(pinpad)) {
            model = PinPadModel.THYRON;
        } else if (DeviceNameMatcher.isDbpDevice(pinpad)) {
            model = ConfigurationManager.INSTANCE.hasContactlessReader() ? PinPadModel.DATECS_CTLS : PinPadModel.DATECS;
        }
        return model;
    }

    /*
     * Offline
     */

    void setOfflineSupport(String support) throws TmsConfigurationException {
        // Accepts "0" (off), "2" (on) or "" (off); "1" and other digits throw OfflineSupport.
        if(support.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineSupport);
        if(support.length() > 0)
            if(!CardEaseMobileUtils.isNumeric(support))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineSupport);

        if(support.length() == 1) {
            try {
                int offlineSupport = Integer.parseInt(support);
                if (offlineSupport == 0 || offlineSupport ==2)
                {
                    if (offlineSupport == 0)
                        offlineProcessingSupported = false;
                    else // 2
                        offlineProcessingSupported = true;

                }
                else
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineSupport);
            } catch(NumberFormatException e) {
                throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineSupport);
            }
        } else {
            offlineProcessingSupported = false;
        }
    }

    public boolean isOfflineProcessingSupported() {
        return offlineProcessingSupported;
    }

    /**
     * Expects four comma-separated numbers in the order EMV, magstripe, contactless EMV,
     * contactless magstripe: "5000,3000,2500,0" sets them in that order. Any field failing
     * parseInt throws FloorLimits.
     */
    void setFloorLimits(String limits) throws TmsConfigurationException {
        // Seven characters is the shortest valid form, "0,0,0,0".
        if(limits.length() < 7)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.FloorLimits);
        String[] fields = limits.split(",");
        if(fields.length != 4)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.FloorLimits);
        for(String field : fields)
            if(!CardEaseMobileUtils.isNumeric(field))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.FloorLimits);
        try {
            emvFloorLimit = Integer.parseInt(fields[0]);
            magstripeFloorLimit = Integer.parseInt(fields[1]);
            contactlessEmvFloorLimit = Integer.parseInt(fields[2]);
            contactlessMagstripeFloorLimit = Integer.parseInt(fields[3]);
        } catch(NumberFormatException e) { throw new TmsConfigurationException(TmsConfigurationErrorCode.FloorLimits); }
    }

    int getEmvFloorLimit() {
        return emvFloorLimit;
    }

    int getMagstripeFloorLimit() {
        return magstripeFloorLimit;
    }

    int getContactlessEmvFloorLimit() {
        return contactlessEmvFloorLimit;
    }

    int getContactlessMagstripeFloorLimit() {
        return contactlessMagstripeFloorLimit;
    }

    /**
     * Expects "storedRequests,amount", each allowed a leading minus: "-1,10000" sets the
     * stored-request limit to -1 and the amount limit to 10,000.
     */
    void setOfflineTransactionVolumeLimits(String limits) throws TmsConfigurationException {
        // Three characters is the shortest valid form, "0,0".
        if(limits.length() < 3)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineTransactionVolumeLimits);
        String[] fields = limits.split(",");
        if(fields.length != 2)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineTransactionVolumeLimits);
        // The minus sign is stripped only for the numeric check; parseInt still sees the original
        // field with its sign.
        for(String field : fields) {
            String testField;
            if(field.startsWith("-"))
                testField = field.substring(1);
            else
                testField = field;
            if(!CardEaseMobileUtils.isNumeric(testField))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineTransactionVolumeLimits);
        }
        try {
            offlineStoredRequestsLimit = Integer.parseInt(fields[0]);
            offlineAmountLimit = Integer.parseInt(fields[1]);
        } catch(NumberFormatException e) { throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineTransactionVolumeLimits); }
    }

    int getOfflineStoredRequestsLimit() {
        return offlineStoredRequestsLimit;
    }

    int getOfflineAmountLimit() {
        return offlineAmountLimit;
    }

    /**
     * At least one character, all numeric, parsed as an int; errors report the
     * OfflineRequestRetryMaximumTimeInterval code.
     */
    void setOfflineStorageLimit(String limit) throws TmsConfigurationException {
        if(limit.length() < 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineRequestRetryMaximumTimeInterval);
        if(!CardEaseMobileUtils.isNumeric(limit))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineRequestRetryMaximumTimeInterval);
        try {
            offlineStorageLimit = Integer.parseInt(limit);
        } catch(NumberFormatException e) { throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineRequestRetryMaximumTimeInterval); }
    }

    int getOfflineStorageLimit() {
        return offlineStorageLimit;
    }

    /**
     * Same checks as setOfflineStorageLimit(), with errors reported as
     * OfflineRequestRetryMinimumTimeInterval.
     */
    void setOfflineRequestRetryPeriod(String period) throws TmsConfigurationException {
        if(period.length() < 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineRequestRetryMinimumTimeInterval);
        if(!CardEaseMobileUtils.isNumeric(period))
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineRequestRetryMinimumTimeInterval);
        try {
            offlineRequestRetryPeriod = Integer.parseInt(period);
        } catch(NumberFormatException e) { throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineRequestRetryMinimumTimeInterval); }
    }

    int getOfflineRequestRetryPeriod() {
        return offlineRequestRetryPeriod;
    }

    /**
     * Same "Y", "N" or "" rule; "" means false, although the value used when nothing is stored is
     * true.
     */
    void setOfflineAuthsSupported(String enabled) throws TmsConfigurationException {
        if(enabled.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineAuthsSupported);
        if(enabled.length() == 1) {
            final char ch = enabled.charAt(0);
            if(ch == 'Y')
                offlineAuthsSupported = true;
            else if(ch == 'N')
                offlineAuthsSupported = false;
            else
                throw new TmsConfigurationException(TmsConfigurationErrorCode.OfflineAuthsSupported);
        } else
            offlineAuthsSupported = false;
    }

    boolean isOfflineAuthsSupported() {
        return offlineAuthsSupported;
    }

    /**
     * Same "Y", "N" or "" rule; "" means false.
     */
    void setForcedAcceptanceSupported(String enabled) throws TmsConfigurationException {
        if(enabled.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.ForcedAcceptanceSupported);
        if(enabled.length() == 1) {
            final char ch = enabled.charAt(0);
            if(ch == 'Y')
                forcedAcceptanceSupported = true;
            else if(ch == 'N')
                forcedAcceptanceSupported = false;
            else
                throw new TmsConfigurationException(TmsConfigurationErrorCode.ForcedAcceptanceSupported);
        } else
            forcedAcceptanceSupported = false;
    }

    boolean isForcedAcceptanceSupported() {
        return forcedAcceptanceSupported;
    }

    /**
     * "" stores "-1" for no limit. Anything else must pass isAmount and parse to a non-negative
     * double, and the original text is stored rather than the parsed number.
     */
    void setMaximumAmount(String amount) throws TmsConfigurationException {
        if(amount.length() == 0) {
            maximumAmount = "-1";
            return;
        } else if (!CardEaseMobileUtils.isAmount(amount)) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MaximumAmount);
        }
        try {
            double doubleMax = Double.parseDouble(amount);
            if (doubleMax < 0)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.MaximumAmount);
        }
        catch (NumberFormatException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MaximumAmount);
        }
        maximumAmount = amount;
    }

    /**
     * -1 for no limit; otherwise the stored text is converted with the exponent of the current
     * currency, so a currency must be set first.
     */
    int getMaximumAmountMinor() {
        if(maximumAmount.equals("-1"))
            return -1;
        return CardEaseMobileUtils.parseAmountMinor(maximumAmount, currency.getExponent());
    }

    /**
     * Same rules as setMaximumAmount(), storing "-1" for "".
     */
    void setMinimumAmount(String amount) throws TmsConfigurationException {
        if(amount.length() == 0) {
            minimumAmount = "-1";
            return;
        } else if (!CardEaseMobileUtils.isAmount(amount)) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MinimumAmount);
        }
        try {
            double doubleValue = Double.parseDouble(amount);
            if (doubleValue < 0)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.MinimumAmount);
        }
        catch (NumberFormatException e) {
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MinimumAmount);
        }
        minimumAmount = amount;
    }

    /**
     * Same conversion as getMaximumAmountMinor(), returning -1 for no limit.
     */
    int getMinimumAmountMinor() {
        if(minimumAmount.equals("-1"))
            return -1;
        return CardEaseMobileUtils.parseAmountMinor(minimumAmount, currency.getExponent());
    }

    /**
     * Four flag fields as parsed by parseFlags(); "1,1,0,0" enables swipe and insert only.
     */
    void setCardDataInputCapability(String capability) throws TmsConfigurationException {
        FlagSet value=parseFlags(capability);
        if (value!=null)
            cardDataInput=value;
        else
            throw new TmsConfigurationException(TmsConfigurationErrorCode.CardDataInputCapability);
    }

    /**
     * Bit 1, the first flag field.
     */
    boolean hasSwipeCapability() {
        return (cardDataInput.bits&1) == 1;
    }

    boolean hasInsertCapability() {
        return (cardDataInput.bits&2) == 2;
    }

    /**
     * Either keyed bit counts: bits 5 (1|4) give swipe and keyed, bits 8 give keyed alone.
     */
    boolean hasKeyedCapability(){
        return ((cardDataInput.bits&4) == 4) || ((cardDataInput.bits&8) == 8);
    }

    /**
     * Expects "credit,debit" with numeric fields, "1" meaning supported: "1,0" enables credit
     * only, and any other number, "2" included, counts as unsupported.
     */
    void setMagstripeAccountTypesSupported(String types) throws TmsConfigurationException {
        if(types.length() < 3)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MagstripeAccountTypesSupported);
        String[] fields = types.split(",");
        if(fields.length != 2)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.MagstripeAccountTypesSupported);
        for(String field : fields)
            if(!CardEaseMobileUtils.isNumeric(field))
                throw new TmsConfigurationException(TmsConfigurationErrorCode.MagstripeAccountTypesSupported);
        magstripeCreditSupported = fields[0].equals("1");
        magstripeDebitSupported = fields[1].equals("1");
    }

    /**
     * True when either account type is supported.
     */
    boolean hasMagstripeSupport() {
        return (magstripeCreditSupported || magstripeDebitSupported);
    }

    boolean isMagstripeCreditSupported() {
        return magstripeCreditSupported;
    }

    boolean isMagstripeDebitSupported() {
        return magstripeDebitSupported;
    }

    /**
     * A swiped card is asked whether it is credit or debit only when the terminal takes both.
     */
    boolean isCreditDebitSelectionEnabled() {
        return magstripeCreditSupported && magstripeDebitSupported;
    }

    /**
     * After a failed tap the cardholder can try again by inserting or swiping when the terminal
     * takes either.
     */
    boolean isRetryWithAnotherCardEnabled() {
        return hasInsertCapability() || hasSwipeCapability();
    }

    /**
     * Same "Y", "N" or "" rule; "" means false.
     */
    void setPartialApprovalsSupported(String support) throws TmsConfigurationException {
        if (support.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.PartialApprovalsSupported);
        if (support.length() == 1) {
            final char ch = support.charAt(0);
            if (ch == 'Y')
                partialApprovalsSupported = true;
            else if (ch == 'N')
                partialApprovalsSupported = false;
            else
                throw new TmsConfigurationException(TmsConfigurationErrorCode.PartialApprovalsSupported);
        } else
            partialApprovalsSupported = false;
    }

    boolean isPartialApprovalsSupported() {
        return partialApprovalsSupported;
    }

    /**
     * One digit, "1" for false and "2" for true; "" means false, and any other character throws
     * PartialApprovalsCompletionSupport.
     */
    void setPartialApprovalsAutoconfirmSupported(String support) throws TmsConfigurationException {
        if (support.length() > 1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.PartialApprovalsCompletionSupport);
        if (support.length() == 1) {
            final char ch = support.charAt(0);
            if (ch == '1')
                partialApprovalsAutoconfirmSupported = false;
            else if (ch == '2')
                partialApprovalsAutoconfirmSupported = true;
            else
                throw new TmsConfigurationException(TmsConfigurationErrorCode.PartialApprovalsCompletionSupport);
        } else
            partialApprovalsAutoconfirmSupported = false;
    }

    boolean isPartialApprovalsAutoconfirmSupported() {
        return partialApprovalsAutoconfirmSupported;
    }

    /**
     * Memory only: saveSettings() does not write it, so it starts null after every restart.
     */
    void setUsbPinPadName(String usbPinPadName) {
        this.usbPinPadName = usbPinPadName;
    }

    /**
     * Returns the value set by setUsbPinPadName().
     */
    String getAesPinPadAddress() {
        return usbPinPadName;
    }

    /**
     * Expects "acquirer,provider"; extra fields are ignored, and null or "" clears both overrides.
     */
    void setTestReceiptSelectorOverride(String override) throws TmsConfigurationException {
        if(override != null && override.length() > 0) {
            String[] fields = override.split(",");
            if(fields.length < 2)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TestReceiptSelectorOverride);
            testReceiptSelectorAcquirerOverride = fields[0];
            testReceiptSelectorProviderOverride = fields[1];
        } else {
            testReceiptSelectorAcquirerOverride = null;
            testReceiptSelectorProviderOverride = null;
        }
    }

    String getTestReceiptSelectorAcquirerOverride() {
        return testReceiptSelectorAcquirerOverride;
    }

    String getTestReceiptSelectorProviderOverride() {
        return testReceiptSelectorProviderOverride;
    }

    /**
     * Expects "onDevice,endOfDay", "1" meaning supported: "1,0" enables on-device tipping only.
     * Null or "" throws TippingSupported rather than turning tipping off.
     */
    void setTippingSupported(String supported) throws TmsConfigurationException {
        if (supported!=null&&supported.length()>0){
            String[] fields = supported.split(",");
            if(fields.length < 2)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.TippingSupported);
            onDeviceTippingSupported=fields[0].equals("1");
            endOfDayTippingSupported=fields[1].equals("1");
        }
        else
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TippingSupported);
    }

    boolean isEndOfDayTippingSupported() {
        return endOfDayTippingSupported;
    }

    boolean isOnDeviceTippingSupported() {
        return onDeviceTippingSupported;
    }


    /**
     * Every field must be numeric, but only the first is stored: "1,0" sets mode 1.
     */
    void setUsCommonDebitMode(String usCommonDebitMode) throws TmsConfigurationException {
        if (usCommonDebitMode==null || usCommonDebitMode.length()<1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.USCommonDebitMode);
        String[] fields=usCommonDebitMode.split(",");
        if (fields.length<1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.USCommonDebitMode);
        for (String field:fields)
        {
            if (CardEaseMobileUtils.isNumeric(field)==false)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.USCommonDebitMode);
        }
        try {
            this.usCommonDebitMode =Integer.parseInt(fields[0]);
        }
        catch(NumberFormatException e){
            throw new TmsConfigurationException(TmsConfigurationErrorCode.USCommonDebitMode);
        }

    }


    /**
     * 0, 1 and 2 map to their modes; any other stored number falls back to ApplicationSelection.
     */
    CardEaseMobileCommonDebitMode getUsCommonDebitMode() {
        CardEaseMobileCommonDebitMode result;
        switch (usCommonDebitMode){
            case 0:
                result=CardEaseMobileCommonDebitMode.ApplicationSelection;
                break;
            case 1:
                result=CardEaseMobileCommonDebitMode.CommonAid;
                break;
            case 2:
                result=CardEaseMobileCommonDebitMode.GlobalAid;
                break;
            default:
                result=CardEaseMobileCommonDebitMode.ApplicationSelection;
                break;
        }

        return result;
    }

    /**
     * Only the first field counts and must be exactly "Y" or "N"; null or "" turns deferred auths
     * off.
     */
    void setDeferredAuthsSupported(String deferredAuthsSupported) throws TmsConfigurationException {

        if (deferredAuthsSupported!=null && deferredAuthsSupported.length()>0){
            String[] fields=deferredAuthsSupported.split(",");
            if (fields[0].length()>1)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.DeferredAuthsSupported);
            if (fields[0].equals("Y"))
                this.deferredAuthsSupported=true;
            else if (fields[0].equals("N"))
                    this.deferredAuthsSupported=false;
                else
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.DeferredAuthsSupported);
        }
        else
            this.deferredAuthsSupported=false;

    }

    boolean isDeferredAuthsSupported() {
        return deferredAuthsSupported;
    }

    /**
     * The first comma field is parsed as an int, so "3600,x" sets 3,600; "" restores 24*60*60 =
     * 86,400.
     */
    void setDeferredAuthRequestPeriod(String deferredAuthRequestPeriod) throws TmsConfigurationException {
        if (deferredAuthRequestPeriod.length()>0) {
            String[] fields = deferredAuthRequestPeriod.split(",");
            try {
                this.deferredAuthRequestPeriod = Integer.parseInt(fields[0]);
            }
            catch(NumberFormatException e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.DeferredAuthRequestPeriod);
            }
        }
        else
            this.deferredAuthRequestPeriod=24*60*60;
    }

    int getDeferredAuthRequestPeriod() {
        return deferredAuthRequestPeriod;
    }

    /**
     * The first comma field is parsed as an int; "" restores 8*60*60 = 28,800.
     */
    void setDeferredAuthDeclineRetryPeriod(String deferredAuthDeclineRetryPeriod) throws TmsConfigurationException {
        if (deferredAuthDeclineRetryPeriod.length()>0) {
            String[] fields = deferredAuthDeclineRetryPeriod.split(",");
            try {
                this.deferredAuthDeclineRetryPeriod = Integer.parseInt(fields[0]);
            }
            catch(NumberFormatException e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.DeferredAuthDeclineRetryPeriod);
            }
        }
        else {
            this.deferredAuthDeclineRetryPeriod = 8 * 60 * 60;
        }
    }

    int getDeferredAuthDeclineRetryPeriod() {
        return deferredAuthDeclineRetryPeriod;
    }

    /**
     * Parses the stored XML on first use; XML that fails to parse is set to null so later calls
     * stop retrying.
     */
    ApplicationList getTerminalConfiguration() {
        if (terminalConfiguration==null && terminalConfigurationString!=null && terminalConfigurationString.length()>0) {
            terminalConfiguration = ApplicationList.fromXml(terminalConfigurationString);
            if (terminalConfiguration==null)
                terminalConfigurationString=null;
        }
        return terminalConfiguration;
    }

    /**
     * The terminal configuration's application that the AID falls under, matched as
     * ApplicationList.lookupTagValue matches, RID entries included; null when none.
     */
    private ApplicationEntry findApplication(String aid) {
        ApplicationList applications = getTerminalConfiguration();
        if (applications != null && aid != null) {
            for (ApplicationEntry entry : applications.applications) {
                // Case-insensitive prefix test where the first entry in list order wins, so a
                // short entry listed before a longer one takes every AID the longer one would
                // match.
                if (aid.toLowerCase(java.util.Locale.ENGLISH).startsWith(entry.getAid().toLowerCase(java.util.Locale.ENGLISH))) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The AID of the configured application the card's AID falls under (upper case); null when none. */
    String getApplicationId(String aid) {
        ApplicationEntry entry = findApplication(aid);
        return entry == null ? null : entry.getAid().toUpperCase(java.util.Locale.ENGLISH);
    }

    /**
     * Display name of the configured application covering the AID; null when the configuration is
     * missing or no entry covers it.
     */
    String getCardSchemeName(String aid) {
        ApplicationEntry entry = findApplication(aid);
        return entry == null ? null : entry.getName();
    }

    /** The scheme code of CardSchemeIdEnum the AID belongs to; null for an unknown scheme. */
    String getCardSchemeId(String aid) {
        // The AID is upper-cased before the lookup, so lower-case hex gives the same scheme.
        CardSchemeID scheme = aid == null ? null : CardSchemeID.fromAid(aid.toUpperCase(java.util.Locale.ENGLISH));
        return scheme == null ? null : String.valueOf(scheme.getCardSchemeID());
    }

    /**
     * The scheme name of a magnetic track (track 1 "%B<pan>^..." or track 2 "[;]<pan>=..."), told
     * from the card number; null for an unknown scheme.
     */
    String decodeTrackData(String track) {
        // Strips a leading '%' or ';' and an optional 'B', then keeps the text before the first
        // '=' or '^'. "%B1234567890123456^NAME^2512" and ";1234567890123456=2512" both give
        // "1234567890123456"; a null track becomes "".
        String pan = track == null ? "" : track.replaceFirst("^[%;]?B?", "").split("[=^]")[0];
        CardSchemeID scheme = CardSchemeID.fromPan(pan);
        return scheme == null ? null : scheme.name();
    }


    /**
     * Null, empty or unparseable XML throws TerminalConfigurationFormat; on success the parsed
     * list and its source text are kept together.
     */
    void setTerminalConfiguration(String terminalConfiguration) throws TmsConfigurationException {
        if (terminalConfiguration==null || terminalConfiguration.length()==0)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalConfigurationFormat);
        this.terminalConfiguration = ApplicationList.fromXml(terminalConfiguration);
        if (this.terminalConfiguration==null)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.TerminalConfigurationFormat);
        this.terminalConfigurationString = terminalConfiguration;
    }


    /**
     * Expects "timeout[,Y|N]": "120,N" sets 120 with the timeout disabled, and "120" alone enables
     * it. Null or "" restores 300 and enabled.
     */
    void setPinPadConnectionTimeout(String pinPadConnectionTimeout) throws TmsConfigurationException {
        if (pinPadConnectionTimeout!=null && pinPadConnectionTimeout.length()>0){
            String[] fields=pinPadConnectionTimeout.split(",");

            // "-1" is accepted in addition to whatever isNumeric passes.
            if ( (CardEaseMobileUtils.isNumeric(fields[0])==false) && fields[0].equals("-1")==false)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.PinPadConnectionTimeout);
            try{
                this.pinPadConnectionTimeout=Integer.parseInt(fields[0]);
            }
            catch(NumberFormatException e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.PinPadConnectionTimeout);
            }
            // A second field of one character must be Y or N, while an empty or longer second
            // field leaves the timeout enabled.
            if(fields.length>1){
                if (fields[1].length()==1){
                    if (fields[1].charAt(0)=='Y')
                        pinPadConnectionTimeoutEnabled=true;
                    else
                        if (fields[1].charAt(0)=='N')
                            pinPadConnectionTimeoutEnabled=false;
                        else
                            throw new TmsConfigurationException(TmsConfigurationErrorCode.PinPadConnectionTimeout);

                }
                else
                    pinPadConnectionTimeoutEnabled=true;
            }
            else
                pinPadConnectionTimeoutEnabled=true;

        }
        else {
            this.pinPadConnectionTimeout=300;
            pinPadConnectionTimeoutEnabled = true;
        }

    }

    int getPinPadConnectionTimeout() {
        return pinPadConnectionTimeout;
    }

    boolean isPinPadConnectionTimeoutEnabled() {
        return pinPadConnectionTimeoutEnabled;
    }

    /**
     * Only saved through saveSettings(); setPinPad() resets it to null on a pin pad change.
     */
    void setPointOfInteraction(PointOfInteraction pointOfInteraction) {
        this.pointOfInteraction=pointOfInteraction;
    }

    PointOfInteraction getPointOfInteraction() {
        return pointOfInteraction;
    }


    RKIKeyAvailableStatus getRkiKeyAvailable() {
        return rkiKeyAvailable;
    }


    /**
     * Only the first comma field counts: "Y" gives available and any other value unavailable; null
     * or "" throws RkiKeyAvailable.
     */
    void setRkiKeyAvailable(String rkiKeyAvailable) throws TmsConfigurationException {
        if (rkiKeyAvailable==null || rkiKeyAvailable.length()==0)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.RkiKeyAvailable);
        String[] fields=rkiKeyAvailable.split(",");
        if (fields.length<1)
            throw new TmsConfigurationException(TmsConfigurationErrorCode.RkiKeyAvailable);
        if (fields[0].equals("Y"))
            this.rkiKeyAvailable=RKIKeyAvailableStatus.available;
        else
            this.rkiKeyAvailable=RKIKeyAvailableStatus.unavailable;
    }


    /**
     * Four flag fields as parsed by parseFlags(); unparseable text throws
     * RefundAmountConfirmationRequired and keeps the old set.
     */
    void setRefundAmountConfirmation(String refundAmountConfirmation) throws TmsConfigurationException {
        FlagSet flags = parseFlags(refundAmountConfirmation);
        if (flags!=null)
            this.refundAmountConfirmation=flags;
        else
            throw new TmsConfigurationException(TmsConfigurationErrorCode.RefundAmountConfirmationRequired);
    }

    FlagSet getRefundAmountConfirmation(){
        return refundAmountConfirmation;
    }

    /**
     * Four flag fields as parsed by parseFlags(); unparseable text throws
     * SaleAmountConfirmationRequired and keeps the old set.
     */
    void setSaleAmountConfirmation(String saleAmountConfirmation) throws TmsConfigurationException {
        FlagSet flags = parseFlags(saleAmountConfirmation);
        if (flags!=null)
            this.saleAmountConfirmation=flags;
        else
            throw new TmsConfigurationException(TmsConfigurationErrorCode.SaleAmountConfirmationRequired);

    }

    FlagSet getSaleAmountConfirmation(){
        return saleAmountConfirmation;
    }

    // Four comma-separated numeric fields; a "1" in field n sets bit (1 << n).
    private FlagSet parseFlags(String flags) {
        // split drops trailing empty strings, so "1,0,1," has three fields and is rejected;
        // numeric fields beyond the fourth are accepted and ignored. A value other than "1", such
        // as "2", leaves its bit clear: "1,0,1,0" gives bits 5.
        String[] fields = flags.split(",");
        if(fields.length < 4)
            return null;
        for(String field : fields)
            if(!CardEaseMobileUtils.isNumeric(field))
                return null;
        FlagSet result=new FlagSet();
        if (fields[0].equals("1"))
            result.bits|=1;
        if (fields[1].equals("1"))
            result.bits|=2;
        if (fields[2].equals("1"))
            result.bits|=4;
        if (fields[3].equals("1"))
            result.bits|=8;
        return result;


    }


    /**
     * Only the first field counts and must be exactly "Y" or "N"; null or "" means true.
     */
    void setMobilePos(String mobilePos) throws TmsConfigurationException {
        if (mobilePos!=null && mobilePos.length()>0) {
            String[] fields = mobilePos.split(",");
            if (fields[0].length()>1)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.MobilePos);
            if (fields[0].equals("Y"))
                this.mobilePos=true;
            else
                if (fields[0].equals("N"))
                    this.mobilePos=false;
                else
                    throw new TmsConfigurationException(TmsConfigurationErrorCode.MobilePos);

        }
        else
            this.mobilePos=true;
    }

    boolean isMobilePos() {
        return mobilePos;
    }


    /**
     * The first comma field is parsed by CardEaseMobileUtils.parseInteger; null or "" restores 60.
     */
    void setRequestQueueRandomTimeInterval(String requestQueueRandomTimeInterval) throws TmsConfigurationException {
        if (requestQueueRandomTimeInterval!=null && requestQueueRandomTimeInterval.length()>0){
            String[] fields=requestQueueRandomTimeInterval.split(",");
            try{
                this.requestQueueRandomTimeInterval=CardEaseMobileUtils.parseInteger(fields[0]);
            }
            catch(NumberParseException e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.RequestQueueRandomTimeInterval);
            }
        }
        else
            this.requestQueueRandomTimeInterval=60;
    }

    int getRequestQueueRandomTimeInterval() {
        return requestQueueRandomTimeInterval;
    }


    /**
     * Same parsing as the random interval; null or "" restores 60.
     */
    void setRequestQueueMinimumTimeInterval(String requestQueueMinimumTimeInterval) throws TmsConfigurationException {
        if (requestQueueMinimumTimeInterval!=null && requestQueueMinimumTimeInterval.length()>0){
            String[] fields=requestQueueMinimumTimeInterval.split(",");
            try{
                this.requestQueueMinimumTimeInterval=CardEaseMobileUtils.parseInteger(fields[0]);
            }
            catch(NumberParseException e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.RequestQueueMinimumTimeInterval);
            }
        }
        else
            this.requestQueueMinimumTimeInterval=60;
    }

    int getRequestQueueMinimumTimeInterval() {
        return requestQueueMinimumTimeInterval;
    }

    /**
     * Same parsing; null or "" restores 2*60*60 = 7,200.
     */
    void setRequestQueueMaximumTimeInterval(String requestQueueMaximumTimeInterval) throws TmsConfigurationException {
        if (requestQueueMaximumTimeInterval!=null && requestQueueMaximumTimeInterval.length()>0){
            String[] fields=requestQueueMaximumTimeInterval.split(",");
            try{
                this.requestQueueMaximumTimeInterval=CardEaseMobileUtils.parseInteger(fields[0]);
            }
            catch(NumberParseException e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.RequestQueueMaximumTimeInterval);
            }
        }
        else
            this.requestQueueMaximumTimeInterval=2*60*60;
    }

    int getRequestQueueMaximumTimeInterval() {
        return requestQueueMaximumTimeInterval;
    }


    /**
     * Catching Exception turns any failure while parsing the first field into
     * operationHeadTimeout; null or "" restores 10,000.
     */
    void setOperationHeadTimeout(String operationHeadTimeout) throws TmsConfigurationException {
        if (operationHeadTimeout!=null && operationHeadTimeout.length()>0){
            String[] fields=operationHeadTimeout.split(",");
            try{
                this.operationHeadTimeout=Integer.parseInt(fields[0]);
            }
            catch(Exception e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.operationHeadTimeout);
            }
        }
        else
            this.operationHeadTimeout=10000;
    }

    int getOperationHeadTimeout() {
        return operationHeadTimeout;
    }

    /**
     * Same handling as setOperationHeadTimeout(); null or "" restores 10,000.
     */
    void setOperationPostTimeout(String operationPostTimeout) throws TmsConfigurationException {
        if (operationPostTimeout!=null && operationPostTimeout.length()>0){
            String[] fields=operationPostTimeout.split(",");
            try{
                this.operationPostTimeout=Integer.parseInt(fields[0]);
            }
            catch(Exception e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.operationPostTimeout);
            }
        }
        else
            this.operationPostTimeout=10000;
    }

    int getOperationPostTimeout() {
        return operationPostTimeout;
    }

    /**
     * Same handling; errors report operationPollTimeout, and null or "" restores 5,000.
     */
    void setTransferModePullIntervalTimeout(String transferModePullIntervalTimeout) throws TmsConfigurationException {
        if (transferModePullIntervalTimeout!=null && transferModePullIntervalTimeout.length()>0){
            String[] fields=transferModePullIntervalTimeout.split(",");
            try{
                this.transferModePullIntervalTimeout =Integer.parseInt(fields[0]);
            }
            catch(Exception e){
                throw new TmsConfigurationException(TmsConfigurationErrorCode.operationPollTimeout);
            }
        }
        else
            this.transferModePullIntervalTimeout =5000;
    }

    int getTransferModePullIntervalTimeout() {
        return transferModePullIntervalTimeout;
    }


    boolean isPciP2PESupported() {
        return pciP2PESupported;
    }


    /**
     * Only the first field counts and must be exactly "Y" or "N"; null or "" turns P2PE support
     * off.
     */
    void setPciP2PESupported(String pciP2PESupported) throws TmsConfigurationException {
        if (pciP2PESupported!=null && pciP2PESupported.length()>0){
            String[] fields=pciP2PESupported.split(",");
            if (fields[0].length()>1)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.pciP2PESupported);
            if (fields[0].equals("Y"))
                this.pciP2PESupported=true;
            else
            if (fields[0].equals("N"))
                this.pciP2PESupported=false;
            else
                throw new TmsConfigurationException(TmsConfigurationErrorCode.pciP2PESupported);
        }
        else
            this.pciP2PESupported=false;
    }

    /**
     * Parses the stored text on first use; text that fails to parse is set to null so later calls
     * stop retrying.
     */
    DeviceConfigParser getPciP2peConfiguration() {
        if (pciP2peConfiguration==null && pciP2PEConfigurationString!=null && pciP2PEConfigurationString.length()>0) {
            pciP2peConfiguration = DeviceConfigParser.parse(pciP2PEConfigurationString);
            if (pciP2peConfiguration==null)
                pciP2PEConfigurationString=null;
        }
        return pciP2peConfiguration;
    }

    void setPciP2PEConfigurationString(String pciP2PEConfigurationString) throws TmsConfigurationException {
        // an empty string is valid and clears the P2PE settings
        if (pciP2PEConfigurationString!=null && pciP2PEConfigurationString.length()!=0) {
            // The parsed object becomes the cache, so getPciP2peConfiguration() does not parse it
            // again on this copy; unparseable text throws and leaves the old string in place.
            this.pciP2peConfiguration = DeviceConfigParser.parse(pciP2PEConfigurationString);
            if (this.pciP2peConfiguration==null)
                throw new TmsConfigurationException(TmsConfigurationErrorCode.pciP2PEConfigFormat);
            this.pciP2PEConfigurationString = pciP2PEConfigurationString;
        } else {
            this.pciP2PEConfigurationString="";
            this.pciP2peConfiguration=null;
        }
    }

    /**
     * The name, version and version name are fixed in this class and never read from the database.
     */
    public static String getSoftwareName() {
        return softwareName;
    }

    public static String getSoftwareVersion() {
        return softwareVersion;
    }

    public static String getSoftwareVersionName() {
        return softwareVersionName;
    }

    /**
     * Four flag fields as parsed by parseFlags(); unparseable text throws
     * manualCardDataInputCapability and keeps the old set.
     */
    void setManualCardDataInputCapability(String manualCardDataInputCapability) throws TmsConfigurationException {
        FlagSet flags = parseFlags(manualCardDataInputCapability);
        if (flags!=null)
            manualCardDataInput=flags;
        else
            throw new TmsConfigurationException(TmsConfigurationErrorCode.manualCardDataInputCapability);
    }

    /**
     * Either of the two bits counts, so the default of 12 reports true.
     */
    boolean hasManualCardDataInputCapability() {
        return ((manualCardDataInput.bits&4) == 4) || ((manualCardDataInput.bits&8) == 8);
    }


    public boolean isValidHomeNetworkIdentity(Context applicationContext) {
        return true;
    }

}
