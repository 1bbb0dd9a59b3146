package com.tellalix.cardeasemobile;
import android.util.Log;
import com.tellalix.ICCTag;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

class MiuraPinPadDriver extends PinPad {

	private ArrayList<String> contactConfigNames;
	private ArrayList<String> contactlessConfigNames;
	private ArrayList<String> cardNames;
	private int configFileIndex;
	private CardEaseMobileErrorCode errorCode;

	private int fileIndex;

	private String dukptKsn;

	private ArrayList<ICCTag> iccTags;

	private class Flags {
		private final static int FLAG_NONE = 0x00;
		private final static int FLAG_ONE = 0x01;
		private final static int FLAG_TWO = 0x02;
		private final static int FLAG_FOUR = 0x04;

		int flags;

		Flags(int flags) {
			this.flags = flags;
		}

		Flags() {
			this(FLAG_NONE);
		}
	}
	private Flags configFlags = new Flags();

	private BaseChannel pinPadConnection;

	private volatile ProcessState currentState;
	private volatile Vector<Object> actionQueue;

	private class Message {
		private ArrayList<Integer> data;
		private MessageType messageType;

		Message(ArrayList<Integer> data, MessageType messageType) {
			this.data = data;
			this.messageType = messageType;
		}
	}

	private class MessageExchange {
		private Message message;
		private boolean empty = true;

		synchronized Message takeMessage() {
			// Keeps waiting only while the slot is empty, the driver is ready, and there is no
			// queued action it can act on yet. It returns null when woken with the slot still
			// empty, so the caller can process the action queue or stop. Interrupts are ignored
			// and the loop checks again.
			while (empty && isReady() && (actionQueue.size() == 0 || deviceCommsReady == false)) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}

			if (empty) {
				return null;
			}

			empty = true;
			// Wakes a producer blocked in putMessage, which is waiting for the slot to become
			// free.
			notifyAll();
			return message;
		}

		synchronized void putMessage(Message message){
			// This is a single-slot handoff. A producer blocks until the previous message has been
			// taken, so a message is never overwritten.
			while (empty == false) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}

			empty = false;
			this.message = message;

			Log.d("MiuraPinPad", "Message:setMessage");

			notifyAll();
		}

		/**
		 * Wakes waiters without filling the slot, so takeMessage checks isReady() and the queue
		 * again and may return null.
		 */
		synchronized void stopWait() {
			Log.d("MiuraPinPad", "Message:stopWait");
			notifyAll();
		}
	}

	private String currentDisplayText;

	private ArrayList<ConfigFile> configFiles;

	private HashMap<String, String> softwareFileHashes;

	private HashMap<String, ArrayList<Integer>> fileDataMap;
	private String[] fileNames = new String[]{
			"suggested-iksn.txt",
			"prod-sign.crt",
			"terminal.crt",
			"temp-keyload.crt"
	};

	enum MessageType {
		MessageTypeEmpty,
		MessageTypeResponse,
		MessageTypeUnsolicited
	}

	private class ComponentCodes {
		static final String OS_VERSION = "M000-OS";
		static final String TEST_OS_VERSION = "M000-TESTOS";
		static final String MPI_VERSION = "M000-MPI";
	}

	/**
	 * Builds the pin pad's file name to version map from a TLV list. During validation it only
	 * collects entries. Otherwise it decides which files from the TMS list must be downloaded.
	 */
	private void validateFiles(ArrayList<Integer> level1, CardEaseMobileProperties.FileCategory fileCategory) {
		String rootFileTag = null;

		if (fileCategory == CardEaseMobileProperties.FileCategory.Configuration) {
			rootFileTag = "ed";
		} else if (fileCategory == CardEaseMobileProperties.FileCategory.Software) {
			rootFileTag = "ef";
		}

		TlvUtils.LengthValue lengthValue = TlvUtils.readLength(level1, 1);

		// Entries start after the length field that begins at index 1. With a one-byte length they
		// start at index 2.
		ArrayList<TlvUtils.TlvEntry> fileEntries = TlvUtils.splitEntries(level1, lengthValue.getLength() + 1, lengthValue.getIntValue());

		Hashtable<String, String> fileList = new Hashtable<>();

		String serialNumber = null;
		for (TlvUtils.TlvEntry tlvEntry : fileEntries) {
			// For other categories rootFileTag stays null and equalsIgnoreCase(null) is false, so
			// only the 9F1E serial entry is read.
			if (tlvEntry.getTag().equalsIgnoreCase(rootFileTag)) {
				Hashtable<String, ArrayList<Integer>> level2 = TlvUtils.parseTagMap(tlvEntry.getValue(), 0, tlvEntry.getValue().size());

				ArrayList<Integer> valueB = level2.get("df0d");

				byte[] b = new byte[valueB.size()];
				for (int i = 0; i < b.length; i++)
					b[i] = valueB.get(i).byteValue();

				String fileName = new String(b);

				// Entries with an empty name are skipped.
				if (fileName.length() > 0) {
					ArrayList<Integer> valueA = level2.get("df7f");

					b = new byte[valueA.size()];
					for (int i = 0; i < b.length; i++)
						b[i] = valueA.get(i).byteValue();

					String fileVersion = new String(b);

					fileList.put(fileName, fileVersion);

					if ((currentState == ProcessState.StateSoftwareValidationStart) && (fileCategory == CardEaseMobileProperties.FileCategory.Software)) {
						softwareFileHashes.put(fileName, fileVersion);
					} else if ((currentState == ProcessState.StateConfigValidationStart) && (fileCategory == CardEaseMobileProperties.FileCategory.Configuration)) {
						ConfigFile configFile = new ConfigFile(fileName, fileVersion);
						configFiles.add(configFile);
					}
				}
			} else if (tlvEntry.getTag().equalsIgnoreCase("9F1E")) {
				serialNumber = new String(tlvEntry.toBytes());
			}
		}

		// if we are validating files, just return
		if ((currentState == ProcessState.StateSoftwareValidationStart) ||
			(currentState == ProcessState.StateConfigValidationStart)) {
			return;
		}

		pointOfInteraction.setMake("Miura");
		pointOfInteraction.setFirmwareName("MPI");

		// gather firmware info
		if (fileCategory == CardEaseMobileProperties.FileCategory.Software) {
			pointOfInteraction.setFirmwareVersion(fileList.get(ComponentCodes.MPI_VERSION));
			pointOfInteraction.setSerialNumber(serialNumber);
		}

		// After amount confirmation only the MPI version is recorded; the OS check and update
		// selection are skipped.
		if (amountConfirmed == true) {
			properties.setMpiVersion(fileList.get(ComponentCodes.MPI_VERSION));
			return;
		}

		if (fileCategory == CardEaseMobileProperties.FileCategory.Software) {
			String osVersion = fileList.get(ComponentCodes.OS_VERSION);
			// Live mode needs M000-OS present; other modes need it absent. A mismatch stops the
			// update.
			if (properties.isLiveMode() == true) {
				if (osVersion == null) {
					setState(ProcessState.StateIncompatibleOS);
					return;
				}
			} else {
				if (osVersion != null) {
					setState(ProcessState.StateIncompatibleOS);
					return;
				}
			}
		}

		ArrayList<String> updateFileNames = new ArrayList<>();
		ArrayList<String> sigFileNames = new ArrayList<>();

		boolean onlyUpdateIfHashExists = false;

		HashMap<String, String> tmsFileList = properties.getFileMap(fileCategory);

		// for all files in the TMS file list
		for (String fileName : tmsFileList.keySet()) {
			String ped = fileList.get(fileName);
			String tms = tmsFileList.get(fileName);

			String tmsHash = null;
			String firmwareVersionNumber = null;

			if (tms != null) {
				// "hash[,version]"
				String[] tmsParts = tms.split(",");

				if (tmsParts.length >= 1) {
					tmsHash = tmsParts[0];
				}

				if (tmsParts.length >= 2) {
					firmwareVersionNumber = tmsParts[1];
				}
			}

			// if file exists on pin pad then compare never download older files from TMS
			boolean isFirmwareNewer = firmwareVersionNumber != null ? isFirmwareNewer(firmwareVersionNumber) : true;
			// The file is queued when the pin pad lacks it or the hash differs, ignoring case. A
			// null TMS hash never matches, so the file is queued.
			if ((isFirmwareNewer) && ((ped == null) || !ped.equalsIgnoreCase(tmsHash))) {
				if (tmsHash != null && tmsHash.length() > 0) {
					// If no queued file carries a non-empty hash, both update lists are cleared
					// below.
					onlyUpdateIfHashExists = true;
				}

				updateFileNames.add(fileName);

				if (fileName.endsWith(".sig")) {
					sigFileNames.add(fileName);
				}
			}
		}

		HashMap<String, String> tmsContactlessFileList = new HashMap<>();
		// Reset on every call, including the software category.
		contactlessConfigNames = new ArrayList<>();

		if (fileCategory == CardEaseMobileProperties.FileCategory.Configuration) {

			if (properties.isContactlessConfigurationSupported() == true) {
				tmsContactlessFileList = properties.getFileMap(CardEaseMobileProperties.FileCategory.ConfigurationContactless);

				for (String fileName : tmsContactlessFileList.keySet()) {
					String ped = fileList.get(fileName);
					String tms = tmsContactlessFileList.get(fileName);

					String tmsHash = null;
					String firmwareVersionNumber = null;

					if (tms != null) {
						// "hash[,version]"
						String[] tmsParts = tms.split(",");

						if (tmsParts.length >= 1) {
							tmsHash = tmsParts[0];
						}

						if (tmsParts.length >= 2) {
							firmwareVersionNumber = tmsParts[1];
						}
					}

					// if file exists on pin pad then compare never download older files from TMS
					boolean isFirmwareNewer = firmwareVersionNumber != null ? isFirmwareNewer(firmwareVersionNumber) : true;
					if ((isFirmwareNewer) && ((ped == null) || !ped.equalsIgnoreCase(tmsHash))) {
						if (tmsHash != null && tmsHash.length() > 0) {
							onlyUpdateIfHashExists = true;
						}

						contactlessConfigNames.add(fileName);

						if (fileName.endsWith(".sig")) {
							sigFileNames.add(fileName);
						}
					}
				}
			}
		}

		// only update if there are some files have a version
		if (onlyUpdateIfHashExists == false) {
			updateFileNames.clear();
			contactlessConfigNames.clear();
		}

		// Filters and returns the same list. The stored list is replaced only when non-empty, so
		// an empty result keeps the earlier names.
		ArrayList<String> removedArray = removeSignedDuplicates(updateFileNames, sigFileNames);
		if (removedArray.size() > 0) {
			if (fileCategory == CardEaseMobileProperties.FileCategory.Configuration) {
				contactConfigNames = removedArray;
			} else if (fileCategory == CardEaseMobileProperties.FileCategory.Software) {
				cardNames = removedArray;
			}
		}

		Log.d("MiuraPinPad", String.format("TMS Files: %s - %s", fileCategory.toString(), tmsFileList.toString()));
		Log.d("MiuraPinPad", String.format("PED Files: %s - %s", fileCategory.toString(), fileList.toString()));
		Log.d("MiuraPinPad", String.format("Files To Update: %s", removedArray.toString()));

		if (fileCategory == CardEaseMobileProperties.FileCategory.Configuration) {
			Log.d("MiuraPinPad", String.format("TMS Contactless Files: %s - %s", CardEaseMobileProperties.FileCategory.ConfigurationContactless.toString(), tmsContactlessFileList.toString()));
			Log.d("MiuraPinPad", String.format("Contactless Files To Update: %s", contactlessConfigNames.toString()));
		}
	}

	private ArrayList<String> removeSignedDuplicates(ArrayList<String> fileList, ArrayList<String> sigFileList) {
		for (String sigFileName : sigFileList) {
			// Callers pass only names ending in ".sig", so indexOf is never -1. For example,
			// "a.cfg.sig" becomes "a.cfg".
			String regFileName = sigFileName.substring(0, sigFileName.indexOf(".sig"));

			// drop the signature file when its file is not updated
			if (fileList.contains(sigFileName) && fileList.contains(regFileName) == false) {
				// Only the list passed in is changed. A ".sig" file queued alone is dropped, but
				// one queued with its base file is kept.
				fileList.remove(sigFileName);
			}
		}

		return fileList;
	}

	void handleP2PECheck(ArrayList<Integer> level1) {
		TlvUtils.LengthValue trasactionLength = TlvUtils.readLength(level1, 1);

		// The tag map starts after the length field. With a one-byte length, parsing starts at
		// index 2 and covers getIntValue() entries' bytes.
		Hashtable<String, ArrayList<Integer>> level2 = TlvUtils.parseTagMap(level1, trasactionLength.getLength() + 1, trasactionLength.getIntValue());

		ArrayList<Integer> statusCheck = level2.get("dfae01");
		if(statusCheck != null) {
			Integer statusValue = statusCheck.get(0);

			// A set high bit means failure. Values 129 to 133 map to specific codes; any other
			// failing value keeps the generic P2PEStatus. The connection is closed either way, and
			// the error is reported only when PCI P2PE is supported.
			if((statusValue & 0x80) == 0x80) {
				CardEaseMobileErrorCode.P2PEErrorCode error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatus;

				switch (statusValue) {
					case 129:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusRootCertificate; break;
					case 130:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusProductCertificate; break;
					case 131:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusTerminalCertificate; break;
					case 132:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusKeySigningKey; break;
					case 133:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEStatusInternalError; break;
				}

				if(properties.isPciP2PESupported() == true) {
					ErrorReporter.getInstance().report(error.getCode());
				}
				setState(ProcessState.StateCloseConnection);

				notifyInitialisationCompleted(false, error);
			} else {
				// On success the whole status byte becomes the config flags. If dfae01 is absent,
				// no state change happens.
				configFlags = new Flags(statusValue);
				setState(ProcessState.StateP2PECheckComplete);
			}
		}
	}

	void handleP2PEInitialise(ArrayList<Integer> level1) {
		Integer dataLength = level1.size();
		// The last two bytes are the status. A first byte of 0x9F means failure and the second
		// byte selects the code. The message must hold at least two bytes.
		Integer status = level1.get(dataLength - 2);

		if (status == 0x9F) {
			status = level1.get(dataLength - 1);

			CardEaseMobileErrorCode.P2PEErrorCode error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialise;

			switch (status) {
				case 0xE0:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseSystemFileOrCertificateMissing; break;
				case 0xE1:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseFailedToGenerateRSAKey; break;
				case 0xE2:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseFailedToLoadRSAKey; break;
				case 0xE3:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseFailedToCreateRSACertificate; break;
				case 0xE4:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseFailedToPrepareOutputFiles; break;
				case 0xE5:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEInitialiseInternalError; break;
			}

			if(properties.isPciP2PESupported() == true) {
				ErrorReporter.getInstance().report(error.getCode());
			}
			setState(ProcessState.StateCloseConnection);

			notifyInitialisationCompleted(false, error);
		} else {
			setState(ProcessState.StateP2PEGetRKIFiles);
		}
	}

	void handleP2PEImport(ArrayList<Integer> level1) {
		Integer dataLength = level1.size();
		Integer status = level1.get(dataLength - 2);

		if (status == 0x9F) {
			status = level1.get(dataLength - 1);

			CardEaseMobileErrorCode.P2PEErrorCode error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImport;

			switch (status) {
				case 0xE0:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportHSMFileMissing; break;
				case 0xE1:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToValidateHSMcrt; break;
				case 0xE2:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToLoadRSAKey; break;
				case 0xE3:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToValidateTransportKey; break;
				case 0xE4:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToInstallDUKPTKey; break;
				case 0xE5:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportFailedToInstallDUKPTInitialKSN; break;
				case 0xE6:	error = CardEaseMobileErrorCode.P2PEErrorCode.P2PEImportInternalError; break;
			}

			// Unlike initialise, an import failure does not close the connection. It is recorded
			// in errorCode and the status check still runs.
			this.errorCode = error;
			if(properties.isPciP2PESupported() == true) {
				ErrorReporter.getInstance().report(error.getCode());
			}
		}

		setState(ProcessState.StateP2PEStatusCheck);
	}

	private void handleFileGet(ArrayList<Integer> intMessage) {
		if ((currentState != ProcessState.StateP2PEGetFile) && (currentState != ProcessState.StateConfigValidationValidationGetFile))
			return;

		TlvUtils.LengthValue transactionLength = TlvUtils.readLength(intMessage, 1);

		Hashtable<String, ArrayList<Integer>> level2 = TlvUtils.parseTagMap(intMessage, transactionLength.getLength() + 1, transactionLength.getIntValue());

		if (currentState == ProcessState.StateP2PEGetFile) {
			ArrayList<Integer> valueA = level2.get("80");
			if (valueA != null) {
				int dataPortion = 0;
				for (int i = 0; i < valueA.size(); i++) {
					// The size is read big-endian, so [0x01, 0x00] gives 256.
					dataPortion = (dataPortion << 8) + valueA.get(i);
				}

				// The chunk requests are sent before the next-file action is queued, so that
				// action follows all the reads.
				sendChunkedRequests(dataPortion);

				actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeGetNextP2PEFile));
			}
		} else if (currentState == ProcessState.StateConfigValidationValidationGetFile) {
			ArrayList<Integer> valueA = level2.get("dfa304");
			if (valueA != null) {
				String fileHash = TlvUtils.toHexString(valueA, valueA.size());

				configFiles.get(configFileIndex).setComputedHash(fileHash, "md5");
			}

			// Queued even when dfa304 is absent, so a missing hash does not stall validation of
			// the remaining files.
			actionQueue.add(new PinPadAction(PinPadAction.ActionType.ActionTypeGetNextConfigValidationFile));
		}
	}

	private void storeFileData(ArrayList<Integer> intMessage) {
		ArrayList<Integer> value = fileDataMap.get(fileNames[fileIndex]);

		if (value != null) {
			// Drops the trailing two status bytes and appends the chunks in arrival order under
			// the current file name.
			value.addAll(intMessage.subList(0, intMessage.size() - 2));
		} else {
			// Copies the range, because subList is only a view over intMessage.
			ArrayList<Integer> temp = new ArrayList<>(intMessage.subList(0, intMessage.size() - 2));

			fileDataMap.put(fileNames[fileIndex], temp);
		}
	}

	private void handleTransactionResponse(ArrayList<Integer> intMessage) {
		Integer status = intMessage.get(0);

		Hashtable<String, ArrayList<Integer>> level1F0 = null;

		// Only these statuses parse tags. 0xE3 also keeps the raw tag map for the df28 lookup. Any
		// other status matches no case and changes nothing.
		if ((status == 0xE2) ||
			(status == 0xE3) ||
			(status == 0xE4) ||
			(status == 0xE5)) {

			if (status == 0xE3) {
				level1F0 = new Hashtable<>();
				iccTags = parseTagsWithLookup(intMessage, level1F0);
			} else {
				iccTags = parseTags(intMessage);
			}
			// make sure there aren't any terminal config issues
			if (CardDataUtils.getTerminalCapabilities(iccTags, properties) == null) {
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.TerminalConfigurationError);
				checkList.approved = false;
				actionQueue.add(abortCommand());
				return;
			}
		}

		if ((status == 0xE3) ||
			(status == 0xE5)) {
			checkList.iccOrSwipeRequested = false;
		}

		switch (status) {
		case 0xE2:
			if (checkList.cardDetailsOnly) {
				setState(ProcessState.StateGetCardDetailsComplete);
			} else {
				checkList.terminalRiskManagement = true;
				setState(ProcessState.StateTerminalRiskManagement);
			}
			break;

		case 0xE3:
			if (interfaceType == InterfaceType.Unknown) {
				interfaceType = detectInterfaceType(iccTags);
			}

			// An earlier online attempt keeps processType Online.
			if (checkList.onlineAttempted == false) {
				processType = ProcessType.OfflineApproval;
			}

			if (checkList.cardDetailsOnly) {
				setState(ProcessState.StateGetCardDetailsComplete);
			} else {
				routeAuthorisation(level1F0);
			}
			break;

		case 0xE4:
			if (interfaceType == InterfaceType.Unknown) {
				interfaceType = detectInterfaceType(iccTags);
			}

			processType = ProcessType.Online;

			if (checkList.cardDetailsOnly) {
				setState(ProcessState.StateGetCardDetailsComplete);
			} else {
				if (isAmountConfirmationRequired()) {
					setState(ProcessState.StateAmountConfirmation);
				} else {
					setState(ProcessState.StateOnlineAuthorisation);
				}
			}
			break;

		case 0xE5: {
			if (interfaceType == InterfaceType.Unknown) {
				interfaceType = detectInterfaceType(iccTags);
			}

			if (checkList.onlineAttempted == false) {
				processType = ProcessType.OfflineDecline;
			}

			CardSchemeID cardType = CardDataUtils.getCardScheme(iccTags, "0xdfae57");
			// A contactless Mastercard or Maestro refund declined offline gets one online attempt,
			// guarded by refundOnlineAttempted.
			if (interfaceType == InterfaceType.ContactlessEMV
					&& processType == ProcessType.OfflineDecline
					&& (cardType == CardSchemeID.MasterCard || cardType == CardSchemeID.Maestro)
					&& transactionType == TransactionTypeEnum.REFUND
					&& checkList.refundOnlineAttempted == false) {
				if (isAmountConfirmationRequired()) {
					setState(ProcessState.StateAmountConfirmation);
				} else {
					setState(ProcessState.StateOnlineAuthorisation);
				}
			} else {
				routeTransactionOutcome(intMessage);
			}
			break;
		}
		}
	}

	private void routeTransactionOutcome(ArrayList<Integer> level1) {
		//Needed so we don't lose a list of the tag data values
		Hashtable<String, ArrayList<Integer>> level1F0 = new Hashtable<>();
		// Tags are parsed again from the same message so the df28 lookup map is filled.
		iccTags = parseTagsWithLookup(level1, level1F0);

		boolean needsAdditionalAuth = false;
		boolean needsForcedAcceptance = false;

		ProcessingOutcome processingOutcome = ProcessingOutcome.NO_HOST_RESULT;
		if (cardData != null) {
			processingOutcome = cardData.getResultStatus();
		}

		boolean canConvertHostReferral = (processingOutcome == ProcessingOutcome.NO_HOST_RESULT) &&
				properties.isOnlineAuthEnabled() &&
				((interfaceType == InterfaceType.ContactEMV && validateEmvExpiry()) ||
						(interfaceType.isContactless() && validateEmvDates()));

		if (canConvertHostReferral) {
			// Deferred auth applies only to a sale already tried online. Forced acceptance is the
			// alternative when no-CVM refunds are supported.
			boolean deferredAuth = properties.isDeferredAuthsSupported() &&
					transactionType == TransactionTypeEnum.SALE &&
					checkList.onlineAttempted == true;
			needsAdditionalAuth = deferredAuth;

			boolean forcedAccept = properties.isNoCvmRefundsSupported() &&
					deferredAuth == false;
			needsForcedAcceptance = forcedAccept;
		}

		//Ask for chip or swipe instead of contactless
		if (interfaceType.isContactless() &&
				CardDataUtils.isMasterCardScheme(iccTags) &&
				needsAdditionalAuth == false) {
			// The tags are moved to `tags`, and this returns before the df28 flags are applied.
			checkList.iccOrSwipeRequested = true;

			tags = iccTags;
			iccTags = null;

			setState(ProcessState.StateICCOrSwipeRequestedByContactless);
			return;
		}

		applyDf28Flags(level1F0);

		if (processingOutcome == ProcessingOutcome.NO_HOST_RESULT) {
			checkList.offlineNotification = true;
		}

		if (needsAdditionalAuth == false &&
			needsForcedAcceptance == false) {
			//Need to signal that the transaction is not approved
			if (processingOutcome == ProcessingOutcome.DECLINED) {
				checkList.approved = false;

				setState(ProcessState.StateComplete);
			} else if (processingOutcome == ProcessingOutcome.REFERRAL) {
				//If it is a sale we require online referral screen
				if (transactionType == TransactionTypeEnum.SALE) {
					setState(ProcessState.StateVoiceReferral);
				} else {
					//Otherwise we just require complete
					checkList.approved = false;

					setState(ProcessState.StateComplete);
				}
			} else if (transactionType == TransactionTypeEnum.REFUND) {
				//Check if Online auth is enabled
				boolean canDoRefund = processingOutcome != ProcessingOutcome.NO_HOST_RESULT || properties.isOnlineAuthEnabled();
				if (!canDoRefund) {
					checkList.approved = false;

					setState(ProcessState.StateComplete);
				} else {
					if (isAmountConfirmationRequired()) {
						setState(ProcessState.StateAmountConfirmation);
					} else if (checkList.signatureRequired == true && checkList.signatureVerified == false) {
						setState(ProcessState.StateSignatureVerification);
					} else if (checkList.offlineNotification == true) {
						setState(ProcessState.StateOfflineNotification);
					} else {
						checkList.approved = true;

						setState(ProcessState.StateOnlineConfirmation);
					}
				}
			} else if (processingOutcome == ProcessingOutcome.VOID) {
				//Do void screen
				setState(ProcessState.StateOnlineVoid);
			} else {
				setState(ProcessState.StateComplete);
			}
		} else {
			if (needsAdditionalAuth) {
				checkList.deferredAuthorization = true;
			} else if (needsForcedAcceptance) {
				checkList.forcedAcceptance = true;
			}

			if (isAmountConfirmationRequired()) {
				setState(ProcessState.StateAmountConfirmation);
			} else if (checkList.signatureRequired == true && checkList.signatureVerified == false) {
				setState(ProcessState.StateSignatureVerification);
			} else if (checkList.deferredAuthorization) {
				setState(ProcessState.StateDeferredAuthorization);
			} else if (checkList.forcedAcceptance) {
				setState(ProcessState.StateForcedAcceptance);
			}
		}
	}

	//We have some sort of online authorisation.  Route appropriately
	private void routeAuthorisation(Hashtable<String, ArrayList<Integer>> level1F0) {
		//Without a host result and with online auth disabled, just complete
		if ((cardData == null || cardData.getResultStatus() == ProcessingOutcome.NO_HOST_RESULT) && properties.isOnlineAuthEnabled() == false) {
			checkList.approved = false;
			checkList.offlineNotification = true;

			setState(ProcessState.StateComplete);

			return;
		} else if (cardData != null && cardData.getResultStatus() == ProcessingOutcome.DECLINED) {
			checkList.approved = false;

			setState(ProcessState.StateComplete);

			return;
		}

		applyDf28Flags(level1F0);

		//Check whether we had an awaiting online auth response
		if (cardData == null || cardData.getResultStatus() == ProcessingOutcome.NO_HOST_RESULT) {
			checkList.offlineNotification = true;
		}

		// A partial-approval decline either confirms automatically, asks the user, or voids,
		// depending on the two properties.
		if (cardData != null && cardData.getResultStatus() == ProcessingOutcome.DECLINE_PAR_ENABLED) {
			if (properties.isPartialApprovalsSupported()) {
				if (properties.isPartialApprovalsAutoconfirmSupported()) {
					if (checkList.signatureRequired == true) {
						setState(ProcessState.StateSignatureVerification);
					} else {
						checkList.approved = true;

						setState(ProcessState.StateOnlineConfirmation);
					}
				} else {
					setState(ProcessState.StatePartialApprovalConfirmation);
				}
			} else {
				setState(ProcessState.StateOnlineVoid);
			}

			return;
		} else if (isAmountConfirmationRequired()) {
			setState(ProcessState.StateAmountConfirmation);
		} else if (checkList.signatureRequired == true && checkList.signatureVerified == false) {
			setState(ProcessState.StateSignatureVerification);
		} else if (checkList.idVerificationRequired == true && transactionType == TransactionTypeEnum.SALE) {
			setState(ProcessState.StateIdVerification);
		} else if (checkList.offlineNotification == true) {
			setState(ProcessState.StateOfflineNotification);
		} else {
			checkList.approved = true;

			setState(ProcessState.StateOnlineConfirmation);
		}
	}

	/**
	 * This only ever sets signatureRequired; it never clears it. Without df28 a signature is
	 * always required.
	 */
	private void applyDf28Flags(Hashtable<String, ArrayList<Integer>> level1F0) {
		ArrayList<Integer> automaticFormatValue = level1F0.get("df28");
		if (automaticFormatValue != null) {
			Integer offlineReason = automaticFormatValue.get(0);
			if (interfaceType.isContactless()) {
				// offlineReason 2 or 3
				if (offlineReason == null ||
					((offlineReason != 0x02) && (offlineReason != 0x03) && properties.isSignatureCheckRequiredWhenNoCvm())) {
					checkList.signatureRequired = true;
				}
			} else {
				// offlineReason 1 or 2 or 4
				if (offlineReason == null ||
					((offlineReason != 0x01) && (offlineReason != 0x02) && (offlineReason != 0x04) && properties.isSignatureCheckRequiredWhenNoCvm())) {
					checkList.signatureRequired = true;
				}
			}

			// Refund signature settings apply on top of the reason check.
			if (transactionType == TransactionTypeEnum.REFUND) {
				if (interfaceType.isContactless()) {
					if (properties.isContactlessRefundSignatureCheck()) {
						checkList.signatureRequired = true;
					}
				} else {
					if (properties.isRefundSignatureCheck()) {
						checkList.signatureRequired = true;
					}
				}
			}
		} else {
			checkList.signatureRequired = true;
		}
	}
}
