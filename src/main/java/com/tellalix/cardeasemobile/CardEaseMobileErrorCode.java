/*
 * Defines the SDK's numeric error codes as typed constants grouped by kind of failure. Each group
 * is a subclass whose only state is the inherited number. The ranges do not overlap, so getCode()
 * picks out at most one constant: the thousands digit gives the broad family and the hundreds
 * digit splits it, e.g. 3001 is port comms, 3101 Bluetooth and 3201 pairing. Each constant is one
 * object made when its class is first used. equals is not overridden, so == and equals both test
 * identity, and a number read back must be matched through getCode().
 */
package com.tellalix.cardeasemobile;

/**
 * An error reported by the SDK. Each kind of error is a nested class whose constants are compared
 * with ==; getCode() gives the number that callers show and switch on (transaction errors are 5001
 * to 5120). A code read back from storage is a plain CardEaseMobileErrorCode with that number.
 */
public class CardEaseMobileErrorCode {

	/**
	 * The only state of every code object. It is final and set once, so a constant's number cannot
	 * change after its class is loaded. Nothing checks for range or uniqueness, so keeping the
	 * numbers distinct across the nested classes rests on the literals written below.
	 */
	private final int code;

	/**
	 * Public, unlike the nested constructors, so any number can be wrapped, including one that no
	 * constant uses. Such an object is never == to a constant: new CardEaseMobileErrorCode(5057)
	 * and TransactionErrorCode.TerminalNotReadyError both return 5057 from getCode(), yet == and
	 * equals both give false. A stored code is therefore matched by comparing getCode() values.
	 */
	public CardEaseMobileErrorCode(int code) {
		// Assigned without any check, so zero, negative numbers and numbers already used by a
		// constant are all accepted.
		this.code = code;
	}

	/**
	 * Returns the number unchanged. It is the one value shared between a constant and an object
	 * rebuilt from storage, and the value to switch on, because switch cannot take these objects.
	 */
	public int getCode() {
		return code;
	}

	/** Why an operation can't run with the current configuration or state. */
	public static class ConfigurationErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Configuration codes run from 1001 to 1022 with no gap, numbered in the alphabetical
		 * order of their names from AnotherOperationBeingProcessed to UpdateNotConfigured. Putting
		 * a new constant into that order would renumber those after it and change numbers that
		 * callers already show or store.
		 */
		public static final ConfigurationErrorCode AnotherOperationBeingProcessed = new ConfigurationErrorCode(1001);
		public static final ConfigurationErrorCode ApplicationUpdateRequired = new ConfigurationErrorCode(1002);
		public static final ConfigurationErrorCode CashTransactionsNotSupported = new ConfigurationErrorCode(1003);
		public static final ConfigurationErrorCode ChequeTransactionsNotSupported = new ConfigurationErrorCode(1004);
		public static final ConfigurationErrorCode CurrencyNotFound = new ConfigurationErrorCode(1005);
		public static final ConfigurationErrorCode CurrencyNotSet = new ConfigurationErrorCode(1006);
		public static final ConfigurationErrorCode CurrencyNotSupportedForPaymentMethod = new ConfigurationErrorCode(1007);
		public static final ConfigurationErrorCode DeviceNotPresentOnWhitelist = new ConfigurationErrorCode(1008);
		public static final ConfigurationErrorCode EndOfDayTippingNotSupported = new ConfigurationErrorCode(1009);
		public static final ConfigurationErrorCode GratuityNotSupported = new ConfigurationErrorCode(1010);
		public static final ConfigurationErrorCode InvalidHomeNetworkIdentity = new ConfigurationErrorCode(1011);
		public static final ConfigurationErrorCode LinkedRefundNotSupported = new ConfigurationErrorCode(1012);
		public static final ConfigurationErrorCode OnDeviceTippingNotSupported = new ConfigurationErrorCode(1013);
		public static final ConfigurationErrorCode PinPadAlreadyConnected = new ConfigurationErrorCode(1014);
		public static final ConfigurationErrorCode PinPadCheckRequired = new ConfigurationErrorCode(1015);
		public static final ConfigurationErrorCode PinPadNotConnected = new ConfigurationErrorCode(1016);
		public static final ConfigurationErrorCode PrinterAlreadyConnected = new ConfigurationErrorCode(1017);
		public static final ConfigurationErrorCode SREDKeyRequired = new ConfigurationErrorCode(1018);
		public static final ConfigurationErrorCode StandaloneRefundNotSupported = new ConfigurationErrorCode(1019);
		public static final ConfigurationErrorCode TMSUpdateRequired = new ConfigurationErrorCode(1020);
		public static final ConfigurationErrorCode TerminalDisabled = new ConfigurationErrorCode(1021);
		public static final ConfigurationErrorCode UpdateNotConfigured = new ConfigurationErrorCode(1022);

		/**
		 * Package-private, as is every nested constructor here. Code outside the package can
		 * therefore use only the listed constants of this type and cannot make another; the number
		 * passes straight to the base class.
		 */
		ConfigurationErrorCode(int code) {
			super(code);
		}
	}

	/** A failure of the encrypted property store. */
	public static class StorageErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Storage codes are 2001 to 2004, the only values in the 2000s, so the thousands digit
		 * alone separates them from every other group.
		 */
		public static final StorageErrorCode FailedToMigrate = new StorageErrorCode(2001);
		public static final StorageErrorCode FailedToOpen = new StorageErrorCode(2002);
		public static final StorageErrorCode FailedToRead = new StorageErrorCode(2003);
		public static final StorageErrorCode FailedToWrite = new StorageErrorCode(2004);

		StorageErrorCode(int code) {
			super(code);
		}
	}

	/** A failure to reach the pin pad over its port (Bluetooth or USB). */
	public static class PortCommsConnectionErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Port comms codes are 3001 and 3002. Bluepad50PinPad reports this ConnectionFailed (3001)
		 * to its listeners when the Bluetooth link fails to open.
		 */
		public static final PortCommsConnectionErrorCode ConnectionFailed = new PortCommsConnectionErrorCode(3001);
		/**
		 * Named through the subclass, BluetoothConnectionErrorCode.NoDeviceSelected resolves to
		 * that class's own field, 3105, because a static field of the same name in a subclass
		 * hides this one. Only PortCommsConnectionErrorCode.NoDeviceSelected gives 3002.
		 */
		public static final PortCommsConnectionErrorCode NoDeviceSelected = new PortCommsConnectionErrorCode(3002);

		PortCommsConnectionErrorCode(int code) {
			super(code);
		}
	}

	/** A Bluetooth failure; it is a port comms error too, so pin pad callers may report either. */
	public static class BluetoothConnectionErrorCode extends PortCommsConnectionErrorCode {
		/**
		 * Every constant here is also a PortCommsConnectionErrorCode, so instanceof
		 * PortCommsConnectionErrorCode is true for 3101 to 3105 as well. Code that must tell the
		 * two apart has to test for this subclass first, as
		 * BluetoothConnectionException.getBluetoothConnectionErrorCode does when it returns null
		 * for 3001 and 3002.
		 */
		public static final BluetoothConnectionErrorCode BluetoothNotEnabled = new BluetoothConnectionErrorCode(3101);
		public static final BluetoothConnectionErrorCode BluetoothNotSupported = new BluetoothConnectionErrorCode(3102);
		/**
		 * ConnectionFailed and NoDeviceSelected exist in both classes as separate objects with
		 * different numbers (3001 and 3103, 3002 and 3105). Comparing with == against one of them
		 * therefore never matches the other.
		 */
		public static final BluetoothConnectionErrorCode ConnectionFailed = new BluetoothConnectionErrorCode(3103);
		public static final BluetoothConnectionErrorCode DeviceNotPaired = new BluetoothConnectionErrorCode(3104);
		/**
		 * Bluepad50PinPad throws this constant (3105) when the stored pin pad name fails its
		 * device name check.
		 */
		public static final BluetoothConnectionErrorCode NoDeviceSelected = new BluetoothConnectionErrorCode(3105);

		BluetoothConnectionErrorCode(int code) {
			super(code);
		}
	}

	/** Why pairing with a device could not start. */
	public static class BluetoothPairingErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Pairing codes are 3201 to 3204. BluetoothPairingException keeps only the number, as its
		 * message text, so one built from InvalidDeviceName has the message "3201" and the
		 * constant object itself is not kept.
		 */
		public static final BluetoothPairingErrorCode InvalidDeviceName = new BluetoothPairingErrorCode(3201);
		public static final BluetoothPairingErrorCode NoSearchPerformedBefore = new BluetoothPairingErrorCode(3202);
		public static final BluetoothPairingErrorCode PairingOperationCouldNotBeStarted = new BluetoothPairingErrorCode(3203);
		public static final BluetoothPairingErrorCode ProgramaticPairingNotAvailable = new BluetoothPairingErrorCode(3204);

		BluetoothPairingErrorCode(int code) {
			super(code);
		}
	}

	/** Why a receipt can't be printed, texted or e-mailed. */
	public static class DataOutputErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Data output codes are 4001 to 4005 and property format codes are 4101 to 4110. Both
		 * groups share the thousands digit 4, so a lookup by number needs the hundreds digit too:
		 * 4005 is ReceiptSourceSMSNotSupported, while 4105 is TestCardEaseTerminalId.
		 */
		public static final DataOutputErrorCode DeviceNotAbleToSendEmails = new DataOutputErrorCode(4001);
		public static final DataOutputErrorCode DeviceNotCapableOfSendingSms = new DataOutputErrorCode(4002);
		public static final DataOutputErrorCode PrintingNotAvailableInTheDevice = new DataOutputErrorCode(4003);
		public static final DataOutputErrorCode ReceiptSourceEmailNotSupported = new DataOutputErrorCode(4004);
		public static final DataOutputErrorCode ReceiptSourceSMSNotSupported = new DataOutputErrorCode(4005);

		DataOutputErrorCode(int code) {
			super(code);
		}
	}

	/** A property value refused by its setter. */
	public static class PropertyFormatErrorCode extends CardEaseMobileErrorCode {
		/**
		 * The four live settings, 4101 to 4104, are followed by the test ones in the same order at
		 * 4105 to 4108, so each test code is its live code plus 4: LiveTransactionKey 4102 pairs
		 * with TestTransactionKey 4106. 4109 and 4110 then cover the paired devices.
		 */
		public static final PropertyFormatErrorCode LiveCardEaseTerminalId = new PropertyFormatErrorCode(4101);
		public static final PropertyFormatErrorCode LiveTransactionKey = new PropertyFormatErrorCode(4102);
		public static final PropertyFormatErrorCode LiveWebMISUsername = new PropertyFormatErrorCode(4103);
		public static final PropertyFormatErrorCode LiveWebMISPassword = new PropertyFormatErrorCode(4104);
		public static final PropertyFormatErrorCode TestCardEaseTerminalId = new PropertyFormatErrorCode(4105);
		public static final PropertyFormatErrorCode TestTransactionKey = new PropertyFormatErrorCode(4106);
		public static final PropertyFormatErrorCode TestWebMISUsername = new PropertyFormatErrorCode(4107);
		public static final PropertyFormatErrorCode TestWebMISPassword = new PropertyFormatErrorCode(4108);
		public static final PropertyFormatErrorCode PinpadNotPaired = new PropertyFormatErrorCode(4109);
		public static final PropertyFormatErrorCode PrinterNotPaired = new PropertyFormatErrorCode(4110);

		PropertyFormatErrorCode(int code) {
			super(code);
		}
	}

	/** Why a transaction failed (codes 5001 to 5120). */
	public static class TransactionErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Transaction codes start with Empty at 5001 and end at 5120, but not every number between
		 * is used. The first five, 5001 to 5005, are Empty and four server exchange failures.
		 */
		public static final TransactionErrorCode Empty = new TransactionErrorCode(5001);
		public static final TransactionErrorCode NoResponseFromServer = new TransactionErrorCode(5002);
		public static final TransactionErrorCode ServerCommunicationError = new TransactionErrorCode(5003);
		public static final TransactionErrorCode ServerRequestError = new TransactionErrorCode(5004);
		public static final TransactionErrorCode ServerResponseError = new TransactionErrorCode(5005);
		/**
		 * From here to 5054 the codes are named after the fields and checks of a request and are
		 * in alphabetical order. The one exception is TransactionNotCommitted (5052), which
		 * follows TransactionOriginallyDeclined.
		 */
		public static final TransactionErrorCode AmountInvalid = new TransactionErrorCode(5006);
		public static final TransactionErrorCode AmountMissing = new TransactionErrorCode(5007);
		public static final TransactionErrorCode AmountTooLarge = new TransactionErrorCode(5008);
		public static final TransactionErrorCode AmountTooSmall = new TransactionErrorCode(5009);
		public static final TransactionErrorCode CardBanned = new TransactionErrorCode(5010);
		public static final TransactionErrorCode CardDetailsNotFound = new TransactionErrorCode(5011);
		public static final TransactionErrorCode CardDetailsUnavailable = new TransactionErrorCode(5012);
		public static final TransactionErrorCode CardEaseReferenceInvalid = new TransactionErrorCode(5013);
		public static final TransactionErrorCode CardEaseReferenceMissing = new TransactionErrorCode(5014);
		public static final TransactionErrorCode CardHashInvalid = new TransactionErrorCode(5015);
		public static final TransactionErrorCode CardReferenceInvalid = new TransactionErrorCode(5016);
		public static final TransactionErrorCode CardSchemeNotSupported = new TransactionErrorCode(5017);
		public static final TransactionErrorCode CardUsageExceeded = new TransactionErrorCode(5018);
		public static final TransactionErrorCode ExpiredCard = new TransactionErrorCode(5019);
		public static final TransactionErrorCode ExpiryDateInvalid = new TransactionErrorCode(5020);
		public static final TransactionErrorCode ExpiryDateMissing = new TransactionErrorCode(5021);
		public static final TransactionErrorCode InvalidData = new TransactionErrorCode(5022);
		public static final TransactionErrorCode InvalidMessageType = new TransactionErrorCode(5023);
		public static final TransactionErrorCode InvalidXMLRequest = new TransactionErrorCode(5024);
		public static final TransactionErrorCode IssueNoInvalid = new TransactionErrorCode(5025);
		public static final TransactionErrorCode IssueNoMissing = new TransactionErrorCode(5026);
		public static final TransactionErrorCode MessageTypeInvalid = new TransactionErrorCode(5027);
		public static final TransactionErrorCode MessageTypeMissing = new TransactionErrorCode(5028);
		public static final TransactionErrorCode NotAllowed = new TransactionErrorCode(5029);
		public static final TransactionErrorCode PANFailsLuhnCheck = new TransactionErrorCode(5030);
		public static final TransactionErrorCode PANInvalid = new TransactionErrorCode(5031);
		public static final TransactionErrorCode PANMissing = new TransactionErrorCode(5032);
		public static final TransactionErrorCode PANTooLong = new TransactionErrorCode(5033);
		public static final TransactionErrorCode PANTooShort = new TransactionErrorCode(5034);
		public static final TransactionErrorCode PreValidCard = new TransactionErrorCode(5035);
		public static final TransactionErrorCode StartDateInvalid = new TransactionErrorCode(5036);
		public static final TransactionErrorCode StartDateMissing = new TransactionErrorCode(5037);
		public static final TransactionErrorCode TemporarilyUnavailable = new TransactionErrorCode(5038);
		public static final TransactionErrorCode TerminalIDDisabled = new TransactionErrorCode(5039);
		public static final TransactionErrorCode TerminalIDInvalid = new TransactionErrorCode(5040);
		public static final TransactionErrorCode TerminalIDMissing = new TransactionErrorCode(5041);
		public static final TransactionErrorCode TerminalIDUnknown = new TransactionErrorCode(5042);
		public static final TransactionErrorCode TerminalUsageExceeded = new TransactionErrorCode(5043);
		public static final TransactionErrorCode TransactionAlreadyRefunded = new TransactionErrorCode(5044);
		public static final TransactionErrorCode TransactionAlreadySettled = new TransactionErrorCode(5045);
		public static final TransactionErrorCode TransactionAlreadyVoided = new TransactionErrorCode(5046);
		public static final TransactionErrorCode TransactionKeyIncorrect = new TransactionErrorCode(5047);
		public static final TransactionErrorCode TransactionKeyInvalid = new TransactionErrorCode(5048);
		public static final TransactionErrorCode TransactionKeyMissing = new TransactionErrorCode(5049);
		public static final TransactionErrorCode TransactionNotFound = new TransactionErrorCode(5050);
		public static final TransactionErrorCode TransactionOriginallyDeclined = new TransactionErrorCode(5051);
		public static final TransactionErrorCode TransactionNotCommitted = new TransactionErrorCode(5052);
		public static final TransactionErrorCode XMLDecryptionError = new TransactionErrorCode(5053);
		public static final TransactionErrorCode XMLElementMissing = new TransactionErrorCode(5054);
		/**
		 * From 5055 the constants are no longer in name order, and their numbers rise by one per
		 * line up to 5076.
		 */
		public static final TransactionErrorCode TestCheckError = new TransactionErrorCode(5055);
		public static final TransactionErrorCode TerminalConfigurationError = new TransactionErrorCode(5056);
		/**
		 * Bluepad50PinPad sends this code (5057) from every startTransaction call.
		 */
		public static final TransactionErrorCode TerminalNotReadyError = new TransactionErrorCode(5057);
		public static final TransactionErrorCode TransactionAlreadyInProgressError = new TransactionErrorCode(5058);
		public static final TransactionErrorCode VoiceReferralNotificationError = new TransactionErrorCode(5059);
		public static final TransactionErrorCode InvalidDataInCommandError = new TransactionErrorCode(5060);
		public static final TransactionErrorCode MissingDataInCommandError = new TransactionErrorCode(5061);
		public static final TransactionErrorCode MissingFileError = new TransactionErrorCode(5062);
		public static final TransactionErrorCode InvalidIssuerResponse = new TransactionErrorCode(5063);
		public static final TransactionErrorCode InvalidPinpadRefundResult = new TransactionErrorCode(5064);
		public static final TransactionErrorCode PinPadTransactionTerminated = new TransactionErrorCode(5065);
		public static final TransactionErrorCode ChipApplicationSelectionFailure = new TransactionErrorCode(5066);
		public static final TransactionErrorCode ChipCardActionAnalysisFailure = new TransactionErrorCode(5067);
		public static final TransactionErrorCode ChipCardholderVerificationMethodFailure = new TransactionErrorCode(5068);
		public static final TransactionErrorCode ChipCompletionFailure = new TransactionErrorCode(5069);
		public static final TransactionErrorCode ChipInitiateApplicationProcessingFailure = new TransactionErrorCode(5070);
		public static final TransactionErrorCode ChipNoAnswerToReset = new TransactionErrorCode(5071);
		public static final TransactionErrorCode ChipNoSupportedApplications = new TransactionErrorCode(5072);
		public static final TransactionErrorCode ChipOfflineDataAuthenticationFailure = new TransactionErrorCode(5073);
		public static final TransactionErrorCode ChipProcessRestrictionsFailure = new TransactionErrorCode(5074);
		public static final TransactionErrorCode ChipReadApplicationDataFailure = new TransactionErrorCode(5075);
		public static final TransactionErrorCode ChipTerminalActionAnalysisFailure = new TransactionErrorCode(5076);
		/**
		 * The chip step codes run from 5066 to 5076 and resume at 5078, so no constant has 5077. A
		 * 5077 read back from storage matches no constant and can only be held as a plain
		 * CardEaseMobileErrorCode.
		 */
		public static final TransactionErrorCode ChipTerminalRiskManagementFailure = new TransactionErrorCode(5078);
		public static final TransactionErrorCode ChipCardRemoved = new TransactionErrorCode(5079);
		public static final TransactionErrorCode PinPadUserCancelled = new TransactionErrorCode(5080);
		public static final TransactionErrorCode ChipReadFailure = new TransactionErrorCode(5081);
		public static final TransactionErrorCode SwipeReadFailure = new TransactionErrorCode(5082);
		public static final TransactionErrorCode InvalidCardResponseError = new TransactionErrorCode(5083);
		public static final TransactionErrorCode FailedToTransmitPinpadMessage = new TransactionErrorCode(5084);
		public static final TransactionErrorCode UnableToInitialisePinpad = new TransactionErrorCode(5085);
		public static final TransactionErrorCode UnableToStartPinpadProcess = new TransactionErrorCode(5086);
		public static final TransactionErrorCode AtmCashOnlyCard = new TransactionErrorCode(5087);
		public static final TransactionErrorCode CardHolderActionTimedOut = new TransactionErrorCode(5088);
		public static final TransactionErrorCode UnableToStartPinpadTransaction = new TransactionErrorCode(5089);
		public static final TransactionErrorCode UnexpectedRequestFromPinpad = new TransactionErrorCode(5090);
		public static final TransactionErrorCode UnknownRequestFromPinpad = new TransactionErrorCode(5091);
		public static final TransactionErrorCode NoSmartcardInSlotError = new TransactionErrorCode(5092);
		public static final TransactionErrorCode ApplicationNotSupported = new TransactionErrorCode(5093);
		public static final TransactionErrorCode PinpadConnectionClosed = new TransactionErrorCode(5094);
		public static final TransactionErrorCode InvalidIssuerPublicKeyError = new TransactionErrorCode(5095);
		public static final TransactionErrorCode OfflineIccAuthorisationError = new TransactionErrorCode(5096);
		/**
		 * ChipCardBlocked is 5100, and no constant here takes 5097, 5098 or 5099. Further on,
		 * 5101, 5103, 5104 and 5111 are also unused, so with 5077 there are 8 unused numbers and
		 * 112 constants across the 120 numbers from 5001 to 5120.
		 */
		public static final TransactionErrorCode ChipCardBlocked = new TransactionErrorCode(5100);
		public static final TransactionErrorCode EposTransactionTerminated = new TransactionErrorCode(5102);
		public static final TransactionErrorCode PinpadDukptKeyFailure = new TransactionErrorCode(5105);
		public static final TransactionErrorCode OperatorPinIncorrect = new TransactionErrorCode(5106);
		public static final TransactionErrorCode OfflineRequestTooOld = new TransactionErrorCode(5107);
		public static final TransactionErrorCode TimeOutErrorContactless = new TransactionErrorCode(5108);
		public static final TransactionErrorCode ContactlessHardwareError = new TransactionErrorCode(5109);
		public static final TransactionErrorCode NoInterfacesEnabled = new TransactionErrorCode(5110);
		/**
		 * 5112 to 5115 follow the unused 5111. Their names record which card interface is not
		 * enabled and which fallback or fall-forward that rules out.
		 */
		public static final TransactionErrorCode EMVInterfaceNotEnabled = new TransactionErrorCode(5112);
		public static final TransactionErrorCode MagstripeInterfaceNotEnabledEMVFallbackNotPossible = new TransactionErrorCode(5113);
		public static final TransactionErrorCode EMVAndMagstripeInterfacesNotEnabledContactlessFallForwardNotPossible = new TransactionErrorCode(5114);
		public static final TransactionErrorCode EMVInterfaceNotEnabledContactlessFallForwardNotPossible = new TransactionErrorCode(5115);
		public static final TransactionErrorCode OnlinePINInternalError1 = new TransactionErrorCode(5116);
		public static final TransactionErrorCode OnlinePINInternalError2 = new TransactionErrorCode(5117);
		public static final TransactionErrorCode OnlinePINInternalError3 = new TransactionErrorCode(5118);
		public static final TransactionErrorCode OnlinePINKeyMissingForMagstripeDebit = new TransactionErrorCode(5119);
		/**
		 * 5120 is the top of the range given in the class comment; a transaction code above it
		 * falls outside every group here.
		 */
		public static final TransactionErrorCode MerchantTerminatedTransaction = new TransactionErrorCode(5120);

		TransactionErrorCode(int code) {
			super(code);
		}
	}

	/** A pin pad command that can't be carried out. */
	public static class PinpadCommandErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Pin pad command codes are 6001 to 6005. Bluepad50PinPad throws UnsupportedCommand (6005)
		 * on every call to displayMessage, startPinEntry and finishTransaction.
		 */
		public static final PinpadCommandErrorCode DisplayTextTooLong = new PinpadCommandErrorCode(6001);
		public static final PinpadCommandErrorCode InvalidState = new PinpadCommandErrorCode(6002);
		public static final PinpadCommandErrorCode NullDisplayText = new PinpadCommandErrorCode(6003);
		public static final PinpadCommandErrorCode UnableToStartGetCardDetails = new PinpadCommandErrorCode(6004);
		public static final PinpadCommandErrorCode UnsupportedCommand = new PinpadCommandErrorCode(6005);

		PinpadCommandErrorCode(int code) {
			super(code);
		}
	}

	/** A failure while the pin pad is checked or configured. */
	public static class PinpadConfigurationErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Pin pad configuration codes are 6101 to 6106. They sit between the command codes (6001
		 * to 6005) and the P2PE codes (6201 to 6223), so the hundreds digit separates the three
		 * groups in the 6000s.
		 */
		public static final PinpadConfigurationErrorCode CheckNotComplete = new PinpadConfigurationErrorCode(6101);
		public static final PinpadConfigurationErrorCode CommunicationsFailed = new PinpadConfigurationErrorCode(6102);
		public static final PinpadConfigurationErrorCode ConnectionClosed = new PinpadConfigurationErrorCode(6103);
		public static final PinpadConfigurationErrorCode FailedLoadingIncompatiblePinPadSoftware = new PinpadConfigurationErrorCode(6104);
		public static final PinpadConfigurationErrorCode IncompatibleDeviceConfiguration = new PinpadConfigurationErrorCode(6105);
		public static final PinpadConfigurationErrorCode IncompatibleOSWithAppMode = new PinpadConfigurationErrorCode(6106);

		PinpadConfigurationErrorCode(int code) {
			super(code);
		}
	}

	/** A failure of the pin pad's point-to-point encryption set-up. */
	public static class P2PEErrorCode extends CardEaseMobileErrorCode {
		/**
		 * The P2PE codes come in three families, each led by its general code: status 6201 with
		 * its specific failures up to 6206, initialise 6207 to 6213, and import 6214 to 6221. 6222
		 * and 6223 stand alone. Each family ends with its InternalError code, e.g.
		 * P2PEImportInternalError at 6221.
		 */
		public static final P2PEErrorCode P2PEStatus = new P2PEErrorCode(6201);
		public static final P2PEErrorCode P2PEStatusRootCertificate = new P2PEErrorCode(6202);
		public static final P2PEErrorCode P2PEStatusProductCertificate = new P2PEErrorCode(6203);
		public static final P2PEErrorCode P2PEStatusTerminalCertificate = new P2PEErrorCode(6204);
		public static final P2PEErrorCode P2PEStatusKeySigningKey = new P2PEErrorCode(6205);
		public static final P2PEErrorCode P2PEStatusInternalError = new P2PEErrorCode(6206);
		public static final P2PEErrorCode P2PEInitialise = new P2PEErrorCode(6207);
		public static final P2PEErrorCode P2PEInitialiseSystemFileOrCertificateMissing = new P2PEErrorCode(6208);
		public static final P2PEErrorCode P2PEInitialiseFailedToGenerateRSAKey = new P2PEErrorCode(6209);
		public static final P2PEErrorCode P2PEInitialiseFailedToLoadRSAKey = new P2PEErrorCode(6210);
		public static final P2PEErrorCode P2PEInitialiseFailedToCreateRSACertificate = new P2PEErrorCode(6211);
		public static final P2PEErrorCode P2PEInitialiseFailedToPrepareOutputFiles = new P2PEErrorCode(6212);
		public static final P2PEErrorCode P2PEInitialiseInternalError = new P2PEErrorCode(6213);
		public static final P2PEErrorCode P2PEImport = new P2PEErrorCode(6214);
		public static final P2PEErrorCode P2PEImportHSMFileMissing = new P2PEErrorCode(6215);
		public static final P2PEErrorCode P2PEImportFailedToValidateHSMcrt = new P2PEErrorCode(6216);
		public static final P2PEErrorCode P2PEImportFailedToLoadRSAKey = new P2PEErrorCode(6217);
		public static final P2PEErrorCode P2PEImportFailedToValidateTransportKey = new P2PEErrorCode(6218);
		public static final P2PEErrorCode P2PEImportFailedToInstallDUKPTKey = new P2PEErrorCode(6219);
		public static final P2PEErrorCode P2PEImportFailedToInstallDUKPTInitialKSN = new P2PEErrorCode(6220);
		public static final P2PEErrorCode P2PEImportInternalError = new P2PEErrorCode(6221);
		public static final P2PEErrorCode P2PEFailedToReadRKIFiles = new P2PEErrorCode(6222);
		public static final P2PEErrorCode P2PEFailedToGetHSMFiles = new P2PEErrorCode(6223);

		P2PEErrorCode(int code) {
			super(code);
		}
	}

	/** Why a captured signature was refused. */
	public static class SignatureErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Signature codes are 7001 to 7006, the only values in the 7000s. The numbers follow
		 * alphabetical name order, which is why the four Provided codes sit between the cropped
		 * (7001) and resized (7006) ones.
		 */
		public static final SignatureErrorCode CroppedSignatureTooSmall = new SignatureErrorCode(7001);
		public static final SignatureErrorCode ProvidedSignatureInvalidFormat = new SignatureErrorCode(7002);
		public static final SignatureErrorCode ProvidedSignatureOnlyContainsWhiteSpace = new SignatureErrorCode(7003);
		public static final SignatureErrorCode ProvidedSignatureTooSmall = new SignatureErrorCode(7004);
		public static final SignatureErrorCode ProvidedSignatureUnsupportedFormat = new SignatureErrorCode(7005);
		public static final SignatureErrorCode ResizedSignatureTooSmall = new SignatureErrorCode(7006);

		SignatureErrorCode(int code) {
			super(code);
		}
	}

	/** A terminal setting from the TMS that is missing or malformed; each is named after its setting. */
	public static class TmsConfigurationErrorCode extends CardEaseMobileErrorCode {
		/**
		 * TMS codes run from 9001 to 9102 with no gap, one per terminal setting. They are numbered
		 * in name order with capitals sorting before lower case, which is why the lowercase names
		 * such as manualCardDataInputCapability come last, at 9097 to 9102.
		 */
		public static final TmsConfigurationErrorCode AcquirerIdentifier = new TmsConfigurationErrorCode(9001);
		public static final TmsConfigurationErrorCode Aid = new TmsConfigurationErrorCode(9002);
		public static final TmsConfigurationErrorCode ApplicationState = new TmsConfigurationErrorCode(9003);
		public static final TmsConfigurationErrorCode ApplicationVersionNumber = new TmsConfigurationErrorCode(9004);
		public static final TmsConfigurationErrorCode CardDataInputCapability = new TmsConfigurationErrorCode(9005);
		public static final TmsConfigurationErrorCode CashSupported = new TmsConfigurationErrorCode(9006);
		public static final TmsConfigurationErrorCode ChequeSupported = new TmsConfigurationErrorCode(9007);
		public static final TmsConfigurationErrorCode ConstraintChecks = new TmsConfigurationErrorCode(9008);
		public static final TmsConfigurationErrorCode CountryCode = new TmsConfigurationErrorCode(9009);
		public static final TmsConfigurationErrorCode Ddol = new TmsConfigurationErrorCode(9010);
		public static final TmsConfigurationErrorCode DeferredAuthDeclineRetryPeriod = new TmsConfigurationErrorCode(9011);
		public static final TmsConfigurationErrorCode DeferredAuthRequestPeriod = new TmsConfigurationErrorCode(9012);
		public static final TmsConfigurationErrorCode DeferredAuthsSupported = new TmsConfigurationErrorCode(9013);
		public static final TmsConfigurationErrorCode FileDataNotFound = new TmsConfigurationErrorCode(9014);
		public static final TmsConfigurationErrorCode FileDecodeError = new TmsConfigurationErrorCode(9015);
		public static final TmsConfigurationErrorCode FileSizeTooLarge = new TmsConfigurationErrorCode(9016);
		public static final TmsConfigurationErrorCode FloorLimit = new TmsConfigurationErrorCode(9017);
		public static final TmsConfigurationErrorCode FloorLimits = new TmsConfigurationErrorCode(9018);
		public static final TmsConfigurationErrorCode ForceOnline = new TmsConfigurationErrorCode(9019);
		public static final TmsConfigurationErrorCode ForcedAcceptanceSupported = new TmsConfigurationErrorCode(9020);
		public static final TmsConfigurationErrorCode FullIccRefundsSupported = new TmsConfigurationErrorCode(9021);
		public static final TmsConfigurationErrorCode HomeNetworkIdentity = new TmsConfigurationErrorCode(9022);
		public static final TmsConfigurationErrorCode IccTacSet = new TmsConfigurationErrorCode(9023);
		public static final TmsConfigurationErrorCode InternationalDiallingCode = new TmsConfigurationErrorCode(9024);
		public static final TmsConfigurationErrorCode LinkedRefundsSupported = new TmsConfigurationErrorCode(9025);
		public static final TmsConfigurationErrorCode MagstripeAccountTypesSupported = new TmsConfigurationErrorCode(9026);
		public static final TmsConfigurationErrorCode MaxTargetPercentageRandomSelection = new TmsConfigurationErrorCode(9027);
		public static final TmsConfigurationErrorCode MaximumAmount = new TmsConfigurationErrorCode(9028);
		public static final TmsConfigurationErrorCode MaximumDaysBetweenConfigurationUpdates = new TmsConfigurationErrorCode(9029);
		public static final TmsConfigurationErrorCode MerchantAccount = new TmsConfigurationErrorCode(9030);
		public static final TmsConfigurationErrorCode MerchantAccounts = new TmsConfigurationErrorCode(9031);
		public static final TmsConfigurationErrorCode MerchantCategoryCode = new TmsConfigurationErrorCode(9032);
		public static final TmsConfigurationErrorCode MerchantIdentifier = new TmsConfigurationErrorCode(9033);
		public static final TmsConfigurationErrorCode MerchantNameAddress = new TmsConfigurationErrorCode(9034);
		public static final TmsConfigurationErrorCode MinimumAmount = new TmsConfigurationErrorCode(9035);
		public static final TmsConfigurationErrorCode MinimumMinutesBetweenStatusUpdates = new TmsConfigurationErrorCode(9036);
		public static final TmsConfigurationErrorCode MobilePos = new TmsConfigurationErrorCode(9037);
		public static final TmsConfigurationErrorCode NoCvmRefundsSupported = new TmsConfigurationErrorCode(9038);
		public static final TmsConfigurationErrorCode OfflineAuthsSupported = new TmsConfigurationErrorCode(9039);
		public static final TmsConfigurationErrorCode OfflineRequestRetryMaximumTimeInterval = new TmsConfigurationErrorCode(9040);
		public static final TmsConfigurationErrorCode OfflineRequestRetryMinimumTimeInterval = new TmsConfigurationErrorCode(9041);
		public static final TmsConfigurationErrorCode OfflineSupport = new TmsConfigurationErrorCode(9042);
		public static final TmsConfigurationErrorCode OfflineTransactionVolumeLimits = new TmsConfigurationErrorCode(9043);
		public static final TmsConfigurationErrorCode OperatorPin = new TmsConfigurationErrorCode(9044);
		public static final TmsConfigurationErrorCode OperatorPinRequiredForRefunds = new TmsConfigurationErrorCode(9045);
		public static final TmsConfigurationErrorCode OperatorPinRequiredForVerification = new TmsConfigurationErrorCode(9046);
		public static final TmsConfigurationErrorCode OutputDebugging = new TmsConfigurationErrorCode(9047);
		public static final TmsConfigurationErrorCode PartialApprovalsCompletionSupport = new TmsConfigurationErrorCode(9048);
		public static final TmsConfigurationErrorCode PartialApprovalsSupported = new TmsConfigurationErrorCode(9049);
		public static final TmsConfigurationErrorCode PinPadConnectionTimeout = new TmsConfigurationErrorCode(9050);
		public static final TmsConfigurationErrorCode PinpadCaKeys = new TmsConfigurationErrorCode(9051);
		public static final TmsConfigurationErrorCode PinpadIccApps = new TmsConfigurationErrorCode(9052);
		public static final TmsConfigurationErrorCode PinpadKernel = new TmsConfigurationErrorCode(9053);
		public static final TmsConfigurationErrorCode PosModeEntryCode = new TmsConfigurationErrorCode(9054);
		public static final TmsConfigurationErrorCode ProcessType = new TmsConfigurationErrorCode(9055);
		public static final TmsConfigurationErrorCode ReceiptCopyToSelf = new TmsConfigurationErrorCode(9056);
		public static final TmsConfigurationErrorCode ReceiptSourceEmail = new TmsConfigurationErrorCode(9057);
		public static final TmsConfigurationErrorCode ReceiptSourceSms = new TmsConfigurationErrorCode(9058);
		public static final TmsConfigurationErrorCode RefundAmountConfirmationRequired = new TmsConfigurationErrorCode(9059);
		public static final TmsConfigurationErrorCode RefundSignatureCheckRequired = new TmsConfigurationErrorCode(9060);
		public static final TmsConfigurationErrorCode RequestQueueMaximumTimeInterval = new TmsConfigurationErrorCode(9061);
		public static final TmsConfigurationErrorCode RequestQueueMinimumTimeInterval = new TmsConfigurationErrorCode(9062);
		public static final TmsConfigurationErrorCode RequestQueueRandomTimeInterval = new TmsConfigurationErrorCode(9063);
		public static final TmsConfigurationErrorCode RkiKeyAvailable = new TmsConfigurationErrorCode(9064);
		public static final TmsConfigurationErrorCode SOAPPassword = new TmsConfigurationErrorCode(9065);
		public static final TmsConfigurationErrorCode SOAPUsername = new TmsConfigurationErrorCode(9066);
		public static final TmsConfigurationErrorCode SaleAmountConfirmationRequired = new TmsConfigurationErrorCode(9067);
		public static final TmsConfigurationErrorCode ServerTimeout = new TmsConfigurationErrorCode(9068);
		public static final TmsConfigurationErrorCode SignatureCaptureSupported = new TmsConfigurationErrorCode(9069);
		public static final TmsConfigurationErrorCode SignatureCheckRequired = new TmsConfigurationErrorCode(9070);
		public static final TmsConfigurationErrorCode SignatureCheckRequiredNoCvm = new TmsConfigurationErrorCode(9071);
		public static final TmsConfigurationErrorCode SimulateCommsFailure = new TmsConfigurationErrorCode(9072);
		public static final TmsConfigurationErrorCode StandaloneRefundsSupported = new TmsConfigurationErrorCode(9073);
		public static final TmsConfigurationErrorCode TacDefault = new TmsConfigurationErrorCode(9074);
		public static final TmsConfigurationErrorCode TacDenial = new TmsConfigurationErrorCode(9075);
		public static final TmsConfigurationErrorCode TacOnline = new TmsConfigurationErrorCode(9076);
		public static final TmsConfigurationErrorCode TargetPercentageRandomSelection = new TmsConfigurationErrorCode(9077);
		public static final TmsConfigurationErrorCode Tdol = new TmsConfigurationErrorCode(9078);
		public static final TmsConfigurationErrorCode TerminalAdditionalCapabilities = new TmsConfigurationErrorCode(9079);
		public static final TmsConfigurationErrorCode TerminalCapabilities = new TmsConfigurationErrorCode(9080);
		public static final TmsConfigurationErrorCode TerminalConfigurationFormat = new TmsConfigurationErrorCode(9081);
		public static final TmsConfigurationErrorCode TerminalIdentifier = new TmsConfigurationErrorCode(9082);
		public static final TmsConfigurationErrorCode TerminalLanguage = new TmsConfigurationErrorCode(9083);
		public static final TmsConfigurationErrorCode TerminalRiskManagementData = new TmsConfigurationErrorCode(9084);
		public static final TmsConfigurationErrorCode TerminalSerialNumber = new TmsConfigurationErrorCode(9085);
		public static final TmsConfigurationErrorCode TerminalState = new TmsConfigurationErrorCode(9086);
		public static final TmsConfigurationErrorCode TerminalType = new TmsConfigurationErrorCode(9087);
		public static final TmsConfigurationErrorCode TestReceiptSelectorOverride = new TmsConfigurationErrorCode(9088);
		public static final TmsConfigurationErrorCode ThresholdValueRandomSelection = new TmsConfigurationErrorCode(9089);
		public static final TmsConfigurationErrorCode TimeOut1 = new TmsConfigurationErrorCode(9090);
		public static final TmsConfigurationErrorCode TimeOut2 = new TmsConfigurationErrorCode(9091);
		public static final TmsConfigurationErrorCode TimeOut3 = new TmsConfigurationErrorCode(9092);
		public static final TmsConfigurationErrorCode TippingSupported = new TmsConfigurationErrorCode(9093);
		public static final TmsConfigurationErrorCode TransactionCategoryCode = new TmsConfigurationErrorCode(9094);
		public static final TmsConfigurationErrorCode USCommonDebitMode = new TmsConfigurationErrorCode(9095);
		public static final TmsConfigurationErrorCode WebmisEmailAddress = new TmsConfigurationErrorCode(9096);
		public static final TmsConfigurationErrorCode manualCardDataInputCapability = new TmsConfigurationErrorCode(9097);
		public static final TmsConfigurationErrorCode operationHeadTimeout = new TmsConfigurationErrorCode(9098);
		public static final TmsConfigurationErrorCode operationPollTimeout = new TmsConfigurationErrorCode(9099);
		public static final TmsConfigurationErrorCode operationPostTimeout = new TmsConfigurationErrorCode(9100);
		/**
		 * 9101 and 9102 reach into the 9100s, so a lookup by hundreds digit in the 9000s must
		 * still treat them as TMS codes; the connection codes begin only at 9501.
		 */
		public static final TmsConfigurationErrorCode pciP2PEConfigFormat = new TmsConfigurationErrorCode(9101);
		public static final TmsConfigurationErrorCode pciP2PESupported = new TmsConfigurationErrorCode(9102);

		TmsConfigurationErrorCode(int code) {
			super(code);
		}
	}

	/** A failure talking to the TMS. */
	public static class ConnectionErrorCode extends CardEaseMobileErrorCode {
		/**
		 * Connection codes are 9501 to 9518, in alphabetical order from EmptyElementSet to
		 * UnsuccessfulHttpRequest.
		 */
		public static final ConnectionErrorCode EmptyElementSet = new ConnectionErrorCode(9501);
		public static final ConnectionErrorCode ErrorParsingPropertiesXML = new ConnectionErrorCode(9502);
		public static final ConnectionErrorCode ErrorParsingResponseXml = new ConnectionErrorCode(9503);
		public static final ConnectionErrorCode PinpadNotConfigured = new ConnectionErrorCode(9504);
		public static final ConnectionErrorCode ResponseXmlNotFound = new ConnectionErrorCode(9505);
		public static final ConnectionErrorCode SpecifiedUrlMalformed = new ConnectionErrorCode(9506);
		public static final ConnectionErrorCode UnableToCreateTLSSockets = new ConnectionErrorCode(9507);
		public static final ConnectionErrorCode UnableToDecodeElementValue = new ConnectionErrorCode(9508);
		public static final ConnectionErrorCode UnableToGetHttpResponseCode = new ConnectionErrorCode(9509);
		public static final ConnectionErrorCode UnableToOpenURL = new ConnectionErrorCode(9510);
		public static final ConnectionErrorCode UnableToParseResponseXml = new ConnectionErrorCode(9511);
		public static final ConnectionErrorCode UnableToReadResponse = new ConnectionErrorCode(9512);
		public static final ConnectionErrorCode UnableToReadResponseXml = new ConnectionErrorCode(9513);
		public static final ConnectionErrorCode UnableToRetrieveResponse = new ConnectionErrorCode(9514);
		public static final ConnectionErrorCode UnableToSendRequest = new ConnectionErrorCode(9515);
		public static final ConnectionErrorCode UnableToSpecifyCommunicationProtocol = new ConnectionErrorCode(9516);
		public static final ConnectionErrorCode UnableToWriteRequestXml = new ConnectionErrorCode(9517);
		public static final ConnectionErrorCode UnsuccessfulHttpRequest = new ConnectionErrorCode(9518);

		ConnectionErrorCode(int code) {
			super(code);
		}
	}

	/** A failure reported by the transaction history service. */
	public static class SOAPErrorCode extends CardEaseMobileErrorCode {
		/**
		 * SOAP codes are 9801 to 9808 in alphabetical order. SOAPError (9808) is last and is the
		 * highest number of all the groups here.
		 */
		public static final SOAPErrorCode DataNotAvailable = new SOAPErrorCode(9801);
		public static final SOAPErrorCode InvalidLoginPlatform = new SOAPErrorCode(9802);
		public static final SOAPErrorCode InvalidTimeZoneOffset = new SOAPErrorCode(9803);
		public static final SOAPErrorCode LogOnAutomaticallyDisabled = new SOAPErrorCode(9804);
		public static final SOAPErrorCode LogOnDenied = new SOAPErrorCode(9805);
		public static final SOAPErrorCode LogOnLocked = new SOAPErrorCode(9806);
		public static final SOAPErrorCode LogOnManuallyDisabled = new SOAPErrorCode(9807);
		public static final SOAPErrorCode SOAPError = new SOAPErrorCode(9808);

		SOAPErrorCode(int code) {
			super(code);
		}
	}
}
