package com.tellalix.cardeasemobile;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.ICCTagValueType;
import com.tellalix.VoiceReferralResult;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

class BluetoothPinPad extends PinPad
{
	/**
	 * initialiseCommand cuts the merchant name and address to this many characters before sending
	 * it, so a 40-character value goes out as its first 32 characters.
	 */
	static final int MERCHANT_NAME_MAX_LENGTH = 32;

	/**
	 * One worker object serves every run, whether update, version check or transaction. Each start
	 * gives it a new waiter, a new queue, a new reader thread and a new worker thread.
	 */
	private TransactionThread transactionThread;
	/**
	 * The link's connect callback starts the update or the check. In connecting mode, its close
	 * callback aborts the worker and reports the disconnect.
	 */
	private BluetoothPinPadConnection connection;
	/**
	 * Stays true until a transaction run gets a successful reply to the initialise command. While
	 * it is true, a transaction run sends initialise first, and startUpdateProcess and
	 * restartPinPad may start a worker. Once it is false, startUpdateProcess returns at once, and
	 * restartPinPad reports the check as done without contacting the pad.
	 */
	private boolean initRequired = true;
	// result of the cardholder ID verification
	private volatile boolean pinVerified;
	boolean transactionCancelled;
	/**
	 * Counts wrong operator PINs during the current ID verification. waitForIdVerification resets
	 * it to zero, and onAuthorisationResult compares it with the configured retry count.
	 */
	private int operatorPinAttempts;
	// 0: RSA key encryption, 1: DUKPT encryption
	private int encryptionMode = 0;

	/**
	 * Check-only mode. The base class gets no connection listener, transaction listener or
	 * context, and outcomes go to checkListener. A device name that fails the matcher throws
	 * before any status change or connection attempt. A successful connect starts the version
	 * check through restartPinPad. A failed connect reports the check as failed, and a later close
	 * is ignored.
	 */
	BluetoothPinPad(final CardEaseMobileProperties properties, final IPinPadCheckListener checkListener) throws BluetoothConnectionException
	{
		super(properties, null, null, null);
		this.checkListener = checkListener;

		final String deviceName = properties.getPinPadName();
		if (!DeviceNameMatcher.isPayCellDevice(deviceName))
			throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.NoDeviceSelected);
		PinPadStatusReporter.setStatus(PinPadStatus.CheckingPinPadConfiguration);
		connection = new BluetoothPinPadConnection(deviceName,	new ConnectionCallback()
		{
			@Override
			public void onConnectResult(boolean success)
			{
				if (success)
				{
					// restartPinPad starts the worker with amountConfirmed set, so run only
					// suspends the pad and reads its version before reporting the check.
					transactionThread.restartPinPad();
				}
				else
				{
					PinPadStatusReporter.setStatus(PinPadStatus.Idle);
					notifyCheckCompleted(false, CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
				}
			}
			@Override
			public void onClosed() {}
		});
		// requestFactory is built here from the constructor's properties and is built again for
		// each transaction in startTransaction.
		transactionThread = new TransactionThread();
		requestFactory = new CardEaseXmlTransactionClient(properties);
	}

	/**
	 * Normal mode. Once connected, this reports the connection and calls startUpdateProcess, which
	 * either reports initialisation at once or starts a worker to load files. A lost connection
	 * aborts any running worker and reports the disconnect.
	 */
	BluetoothPinPad(final CardEaseMobileProperties properties,
			final IPinPadConnectionListener connectionListener,
				final ICardEaseMobileListener transactionListener, final Context context) throws BluetoothConnectionException
	{
		super(properties, connectionListener, transactionListener, context);
		final String deviceName = properties.getPinPadName();
		if (!DeviceNameMatcher.isPayCellDevice(deviceName))
			throw new BluetoothConnectionException(CardEaseMobileErrorCode.BluetoothConnectionErrorCode.NoDeviceSelected);
		PinPadStatusReporter.setStatus(PinPadStatus.ConnectingToPinPad);
		connection = new BluetoothPinPadConnection(deviceName,	new ConnectionCallback()
		{
			@Override
			public void onConnectResult(boolean success)
			{
				if (success)
				{
					Log.d("PosMatePinPad", "PosMate PinPad connected");
					notifyConnected(true, (CardEaseMobileErrorCode.PortCommsConnectionErrorCode) null);
					transactionThread.startUpdateProcess();
				}
				else
				{
					PinPadStatusReporter.setStatus(PinPadStatus.Idle);
					notifyInitialisationCompleted(false, CardEaseMobileErrorCode.BluetoothConnectionErrorCode.ConnectionFailed);
				}
			}

			@Override
			public void onClosed()
			{
				Log.d("PosMatePinPad", "PosMate PinPad disconnected");
				transactionThread.abort();
				notifyDisconnected();
			}
		});
		transactionThread = new TransactionThread();
		requestFactory = new CardEaseXmlTransactionClient(properties);
	}

	@Override
	boolean isReady()
	{
		// Only the link state counts here; a running transaction does not make the pad unready.
		return connection.isOpen();
	}

	@Override
	void startTransaction(String amount, CardEaseMobileAmountTypeEnum amountType,
		String reference, TransactionTypeEnum transactionType, CardEaseMobileProperties properties)
	{
		// The properties passed in replace the stored ones, and the request factory is rebuilt
		// from them, so the transaction uses these settings. beginTransaction then refuses with
		// UnableToStartPinpadTransaction if a worker is still running or if the type is neither
		// sale nor refund.
		this.properties=properties;
		requestFactory = new CardEaseXmlTransactionClient(properties);
		transactionThread.beginTransaction(amount, amountType, reference, transactionType);
	}

	@Override
	void displayMessage(String messageCode, int messageState) throws PinpadCommandException
	{
		// Host-driven messages, PIN entry, completion and initialise are not offered for this pad.
		// Each of these calls throws UnsupportedCommand.
		throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnsupportedCommand);
	}

	@Override
	void startPinEntry() throws PinpadCommandException
	{
		throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnsupportedCommand);
	}

	@Override
	void finishTransaction() throws PinpadCommandException
	{
		throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnsupportedCommand);
	}

	@Override
	void close()
	{
		// abort records PinpadConnectionClosed, which also sets the worker's state to stopped, and
		// then interrupts the worker. The link is dropped next, and the listeners are told of the
		// disconnect.
		transactionThread.abort();
		connection.abort();
		notifyDisconnected();
	}

	@Override
	void cancel()
	{
		// Same shutdown as close, but without the disconnect notification.
		transactionThread.abort();
		connection.abort();
	}

	@Override
	void initialise(CardEaseMobileProperties properties) throws PinpadCommandException
	{
		throw new PinpadCommandException(CardEaseMobileErrorCode.PinpadCommandErrorCode.UnsupportedCommand);
	}

	@Override
	boolean verifySignature(Signature signature)
	{
		// A signature is taken only while the worker waits on lock. Both
		// requestSignatureVerificationIfNeeded and waitForIdVerification show this wait by setting
		// idleTimerSet. Otherwise the method returns false and the signature is not stored.
		// Clearing the flag and notifying under the lock wakes the worker, which then continues
		// its handler and sends the reply to the pad.
		synchronized (lock)
		{
			if (idleTimerSet)
			{
				transactionThread.setSignature(signature);
				idleTimerSet = false;
				lock.notify();
				return true;
			}
			return false;
		}
	}

	@Override
	void onAuthorisationResult(final boolean approved, final String operatorPin) throws TransactionException
	{
		synchronized (lock)
		{
			// Answers the wait in waitForIdVerification; with no wait pending, the call does
			// nothing. pinVerified is written before the worker is woken, so the worker reads the
			// final decision.
			if (!idleTimerSet)
				return;
			boolean effectiveApproval = approved;
			// The operator PIN is checked only for an approval and only when the settings require
			// it; a refusal needs no PIN.
			if (effectiveApproval && properties.isOperatorPinRequiredForVerification())
			{
				CardEaseMobileUtils.checkParameter(operatorPin, "idVerified");
				if (!operatorPin.equals(properties.getOperatorPin()))
				{
					operatorPinAttempts++;
					// A wrong PIN below the retry limit sleeps three seconds while holding lock.
					// It then throws OperatorPinIncorrect with idleTimerSet still true, so the
					// worker keeps waiting and the caller can try again. With 3 retries, the first
					// and second wrong PINs throw, and the third records the error and turns the
					// answer into a refusal.
					if (operatorPinAttempts < properties.getOperatorPinVerificationRetries())
					{
						try
						{
							TimeUnit.SECONDS.sleep(3);
						}
						catch (InterruptedException e)
						{
						}
						throw new TransactionException(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
					}
					else
					{
						errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OperatorPinIncorrect);
						effectiveApproval = false;
					}
				}
			}
			pinVerified = effectiveApproval;
			idleTimerSet = false;
			lock.notify();
		}
	}

	/**
	 * These remaining host callbacks are accepted and ignored: the worker's handlers wait only for
	 * onAuthorisationResult and verifySignature.
	 */
	@Override
	void completeTransaction(boolean approved, String pinVerification) throws TransactionException
	{
	}

	@Override
	void handleCardResponse(boolean approved, String serverToken,
		String paymentResponseToken) throws TransactionException
	{
	}

	@Override
	void onVoidResult(boolean approved, String operatorPin) throws TransactionException
	{
	}

	@Override
	void onPinEntryResult(boolean voice, String pinBlock) throws TransactionException
	{
	}

	@Override
	void onRefundResult(boolean approved, String operatorPin) throws TransactionException
	{
	}

	/**
	 * Runs on a new thread for each update, version check or transaction, and holds that run's
	 * state. The private handlers are reached only from run, on that thread. beginTransaction,
	 * abort, startUpdateProcess and restartPinPad are called from other threads.
	 */
	private class TransactionThread implements Runnable
	{
		/**
		 * STATE_RUNNING keeps the request loop going and makes queue and waiter waits ignore
		 * interrupts. STATE_STOPPED ends a run with an error or an abort. STATE_COMPLETE is set by
		 * a handler that has finished the transaction, so run reports a result after sending the
		 * last reply.
		 */
		private static final int STATE_RUNNING = 0;
		private static final int STATE_STOPPED = 1;
		private static final int STATE_COMPLETE = 2;
		/**
		 * File downloads send at most this many bytes per packet, so a 2500-byte file goes out as
		 * 1024, 1024 and 452 bytes.
		 */
		private static final int PACKET_LENGTH = 1024;

		/**
		 * Volatile because abort and beginTransaction write it from the caller's thread while the
		 * worker writes it too. The queue and the waiter read it to decide whether an interrupt
		 * ends a wait.
		 */
		private volatile int state = STATE_STOPPED;
		/**
		 * A new waiter, queue and reader are made for every run, so replies from an earlier run
		 * are not seen.
		 */
		private ResponseWaiter responseWaiter;
		private MessageQueue messageQueue;
		private ReceiveThread receiver;
		private Thread worker;
		// transaction amount in String format
		private String amountString;
		private CardEaseMobileAmountTypeEnum amountType;
		private String reference;
		private TransactionTypeEnum transactionType;
		/**
		 * Set by the handlers and reported by finishTransaction. run sets it to Declined when it
		 * undoes a stopped run that already has a server reply.
		 */
		private TransactionResultEnum transactionResult;
		private TransactionStateEnum transactionState;
		/**
		 * MAG or ICC. It is set by handleSwipeCardData or processChipCardData and chooses between
		 * swipe and chip paths for voids, signature results and stored ICC tags.
		 */
		private CardEntryType cardSource;
		// additional amount read from the PIN pad, in minor units
		private long amount;
		/**
		 * Set by startUpdateProcess and cleared at the end of run. These flags choose the update
		 * branch and make run report initialisation instead of a transaction.
		 */
		private boolean configUpdateRequired;
		private boolean kernelUpdateRequired;
		private Date transactionDate;
		private String maskedPan;
		private String cardholderName;
		// index of the application used for the current transaction
		private String applicationIndex;
		/**
		 * Holds the final chip message ('3') while the approval waits for a signature check.
		 * handleSignatureResult uses it later to confirm or reverse the chip transaction, and when
		 * it is present a stopped run reports a declined, void result.
		 */
		private ArrayList<Integer> pendingResponse;
		// list of icc tags received from the PIN pad
		private Vector<ICCTag> iccTags;
		private String authorisationCode;
		private Location location;
		/**
		 * Keeps the stage '1' chip result message so that stage '2' and stage '3' can read the
		 * stage results and the signature flag after its first field.
		 */
		private ArrayList<Integer> chipResponse;
		private String cardSchemeName;
		private String cardSchemeId;
		// PAN read from the chip
		private String iccPan;
		private String cardSeqNumber;
		private String additionalData;
		/**
		 * Key serial number taken from the swipe track in DUKPT mode; the swipe confirm and void
		 * requests send it again.
		 */
		private String dukptKsn;
		private boolean cvmRequired;
		/**
		 * Lets run report the transaction result even when state ends as stopped, because some
		 * finishing handlers set this without leaving state complete.
		 */
		private boolean transactionDone;
		/**
		 * Outcome of the online authorisation, reset to FAILED for each transaction. The handlers
		 * send CANCELLED down the approval path, APPROVED down the decline path and DECLINED down
		 * the voice referral path. The server helpers also return APPROVED when the reply carries
		 * transaction errors.
		 */
		private ProcessingOutcome authType;
		// '1' when a signature is needed after the chip result, '0' otherwise
		private int applicationIndexCode;
		/**
		 * Online PIN block and its key serial number, from the chip request of type '1'.
		 * authoriseChipCard and buildVoidAuthorisation add them only when both are non-empty.
		 */
		private String onlinePinBlock;
		private String onlinePinKsn;
		private String serialNumber;
		private String kernelVersion;
		/**
		 * Results of the kernel comparison in run. They are used after the update to pick the code
		 * passed to notifyInitialisationCompleted.
		 */
		private boolean softwareIncompatible;
		private boolean kernelKnown;
		private boolean kernelMatches;

		/**
		 * Keeps the chip authorisation request of type '2'. A stopped run builds a void from its
		 * card data when no final chip message was kept.
		 */
		private ArrayList<Integer> voidResponse;

		private TransactionThread()
		{
		}

		void startUpdateProcess()
		{
			// If a worker is already running, or the pad was already initialised in this session,
			// nothing is done and nothing is reported.
			if (state == STATE_RUNNING || !initRequired)
				return;
			// update kernel if new version (or mode)
			if (properties.getLastTmsKernelVersion().length() > 0 && !properties.getKernelVersionOnPinpad().equals(properties.getLastTmsKernelVersion()))
			{
				kernelUpdateRequired = true;
			}

			// initiate keys and config if necessary
			if (properties.isCaKeysUpdateRequired() || properties.isIccAppsUpdateRequired())
				configUpdateRequired = true;
			// With neither a kernel load nor a config load needed, initialisation is reported as
			// successful and no worker starts.
			if (!kernelUpdateRequired && !configUpdateRequired)
			{
				PinPadStatusReporter.setStatus(PinPadStatus.Idle);
				notifyInitialisationCompleted(true, (CardEaseMobileErrorCode) null);
			}
			else
			{
				notifyUpdatingConfiguration();
				state = STATE_RUNNING;
				// These objects are built before the worker starts. The reader's thread starts in
				// its constructor and writes into the queue, and run sends commands at once.
				responseWaiter = new ResponseWaiter();
				messageQueue = new MessageQueue();
				receiver = new ReceiveThread();
				worker = new Thread(this);
				worker.start();
				PinPadStatusReporter.setStatus(PinPadStatus.UpdatingPinPad);
			}
		}

		void restartPinPad()
		{
			// Starts the worker only for the check; amountConfirmed limits run() to the suspend and
			// version query. If a worker already runs or the pin pad was initialised, it
			// disconnects and reports the check as done without talking to the pin pad.
			if (state != STATE_RUNNING && initRequired)
			{
				amountConfirmed = true;
				state = STATE_RUNNING;
				responseWaiter = new ResponseWaiter();
				messageQueue = new MessageQueue();
				receiver = new ReceiveThread();
				worker = new Thread(this);
				worker.start();
				return;
			}
			PinPadStatusReporter.setStatus(PinPadStatus.Idle);
			close();
			notifyCheckCompleted(true, (CardEaseMobileErrorCode.PortCommsConnectionErrorCode) null);
		}

		synchronized void beginTransaction(String amountString, CardEaseMobileAmountTypeEnum amountType,
				String reference, TransactionTypeEnum transactionType)
		{
			if (state == STATE_RUNNING)
			{
				sendTransactionError(CardEaseMobileErrorCode.TransactionErrorCode.UnableToStartPinpadTransaction);
				return;
			}
			if (transactionType != TransactionTypeEnum.SALE && transactionType != TransactionTypeEnum.REFUND)
			{
				sendTransactionError(CardEaseMobileErrorCode.TransactionErrorCode.UnableToStartPinpadTransaction);
				return;
			}
			// Clearing the stored last ICC tags and last details up front means a failed
			// transaction leaves nothing from the previous one. Storage errors are ignored.
			try
			{
				properties.setLastTransactionIccTags(null);
			}
			catch (StorageException se)
			{
			}
			this.amountString = amountString;
			this.amountType = amountType;
			this.reference = reference;
			this.transactionType = transactionType;
			// transactionDate is set again when the chip setup request arrives.
			transactionDate = new Date();
			iccTags = new Vector<ICCTag>();
			transactionState = TransactionStateEnum.UnCommitted;
			// reset data
			errorCodes = new HashSet<>();
			transactionResult = null;
			cardSource = null;
			amount = 0L;
			cardData = null;
			aborted = false;
			cardholderName = null;
			applicationIndex = null;
			// signature is cleared so the signature wait runs again for this transaction.
			signature = null;
			iccPan = null;
			cardSeqNumber = null;
			cardSchemeName = null;
			cardSchemeId = null;
			location = null;
			maskedPan = null;
			cvmRequired = false;
			pinVerified = false;
			transactionCancelled = false;
			authType = ProcessingOutcome.FAILED;
			// state becomes running before the worker starts, so queue and waiter waits ignore
			// interrupts until an abort or an error stops the run.
			state = STATE_RUNNING;
			responseWaiter = new ResponseWaiter();
			messageQueue = new MessageQueue();
			receiver = new ReceiveThread();
			authorisationCode = "";
			applicationIndexCode = 0;
			pendingResponse = null;
			voidResponse = null;
			chipResponse = null;
			onlinePinBlock = null;
			onlinePinKsn = null;
			additionalData = null;
			dukptKsn = null;
			try
			{
				properties.setLastTransactionDetails(null);
			}
			catch (StorageException se)
			{
			}
			transactionDone = false;
			worker = new Thread(this);
			worker.start();
			PinPadStatusReporter.setStatus(PinPadStatus.ProcessingTransaction);
		}

		/**
		 * Sends the download command with the pad path and length; the pad's reply must have '0'
		 * at index 3. The first packet carries a length header, and each packet carries up to 1024
		 * bytes, is sent once and must be ACKed. A packet without an ACK stops the loop, but the
		 * final reply is still read, and only '2' at its index 3 counts as success. Null or empty
		 * data, a link error or an interrupt returns false.
		 */
		private boolean downloadFile(byte[] data, String pinpadPath)
		{
			if (data == null || data.length == 0)
				return false;
			int status;
			try
			{
				long length = data.length;
				if (!sendCommandWithRetry(buildFileDownloadCommand(pinpadPath, length)))
					return false;
				if (valueAt(messageQueue.takeMessage(), 3) != '0')
					return false;
				// The first packet holds min(1024, length) bytes, so the loop starts at 1024. For
				// 2500 bytes it sends 1024 bytes at offset 1024 and 452 bytes at offset 2048, then
				// stops at 3072.
				if (sendPacketWithLength(length, data, PACKET_LENGTH < data.length ? PACKET_LENGTH : data.length))
				{
					for (int i = PACKET_LENGTH; i < data.length; i += PACKET_LENGTH)
						if (!sendPacketChunk(data, i, i + PACKET_LENGTH < data.length ? PACKET_LENGTH : data.length - i))
							break;
				}
				status = valueAt(messageQueue.takeMessage(), 3);
			}
			catch (ChannelException e)
			{
				return false;
			}
			catch (InterruptedException e)
			{
				return false;
			}
			return status == '2';
		}

		/**
		 * Serves three uses: a version check when amountConfirmed is set, a file update when
		 * kernelUpdateRequired or configUpdateRequired is set, and otherwise a transaction. The
		 * first block suspends the pad and reads its serial number and kernel version. The middle
		 * block loads files or runs the transaction request loop. The last block reports the
		 * outcome and stops the reader, and every path reaches it.
		 */
		@Override
		public void run()
		{
			Log.d("PosMatePinPad", "--------- Starting TX thread -------");
			// set when the kernel mode of the PIN pad allows the update to go on
			boolean modeCompatible = false;
			// set when the PIN pad answered the update requests
			boolean communicationOk = false;
			if (kernelUpdateRequired || configUpdateRequired || amountConfirmed)
			{
				// Link errors, interrupts and storage errors are swallowed here; the two flags
				// then stay false, and the report at the end reflects that.
				try
				{
					// The suspend command must be ACKed and answered with the suspend reply, and
					// the version request must be ACKed. The version reply is polled, so a silent
					// pad ends the wait after three 5-second waits.
					if (sendCommandWithRetry(suspendCommand()) && isSuspendResponse(messageQueue.takeMessage())
							&& sendCommandWithRetry(restartPinPadCommand()))
					{
						// An unreadable version reply still counts as mode-compatible but leaves
						// communicationOk false; kernelVersion keeps any value read in an earlier
						// run.
						if (!parseVersionResponse(messageQueue.pollMessage()))
						{
							modeCompatible = true;
						}
						else
						{
							communicationOk = true;
							// A kernel version starting with 't' is compatible only outside live
							// mode, and any other version only in live mode. For example, "t13"
							// with live mode off gives true != false, which is compatible.
							modeCompatible = kernelVersion.startsWith("t") != properties.isLiveMode();

							properties.setKernelVersionOnPinpad(kernelVersion);

							// Records fixed make and model strings together with the firmware
							// version and serial number just read, then saves the settings.
							pointOfInteraction.setMake("Thyron");
							pointOfInteraction.setModel("PosMate");
							pointOfInteraction.setFirmwareVersion(kernelVersion);
							pointOfInteraction.setSerialNumber(serialNumber);
							properties.setPointOfInteraction(pointOfInteraction);
							properties.saveSettings(false);
						}
					}
				}
				catch (ChannelException | InterruptedException | StorageException e)
				{
				}
			}
			boolean softwareLoaded = false;
			boolean keysUpdated = false;
			// A version check skips this whole block and goes straight to the report at the end.
			if (!amountConfirmed)
			{
				if (kernelUpdateRequired)
				{
					// An incompatible mode skips the load; communicationOk and modeCompatible then
					// decide which failure is reported below.
					if (modeCompatible)
					{
						try
						{
							// The pad is suspended again before any load, and the three kernel
							// flags are reset for this comparison.
							boolean suspended = sendCommandWithRetry(suspendCommand())
									&& isSuspendResponse(messageQueue.takeMessage());
							kernelMatches = false;
							kernelKnown = false;
							softwareIncompatible = false;
							if (suspended)
							{
								communicationOk = true;
								boolean versionCompatible = false;
								if (kernelVersion != null)
								{
									kernelKnown = true;
									// When the pad already runs the last kernel version, only the
									// flagged CA keys and ICC applications are loaded.
									if (kernelVersion.equals(properties.getLastTmsKernelVersion()))
									{
										kernelMatches = true;
										keysUpdated = updateKeysAndConfig();
										properties.saveSettings(false);
									}
									else if (!(kernelVersion.startsWith("t") ^ properties.getLastTmsKernelVersion().startsWith("t")))
									{
										// versions starting with 't' carry the version digit after the prefix
										boolean testVersion = kernelVersion.startsWith("t")
												&& properties.getLastTmsKernelVersion().startsWith("t");
										int versionLength = testVersion ? 2 : 1;
										int versionStart = testVersion ? 1 : 0;
										int versionEnd = testVersion ? 2 : 1;
										// Both versions must be long enough and have a valid
										// version digit. "t13" against "t14" checks "1" and "1";
										// "13" against "14" checks the first characters. A 't'
										// version against a plain one never reaches this check, so
										// the pair stays incompatible.
										if (kernelVersion.length() >= versionLength
											&& CardEaseMobileUtils.isValidVersion(kernelVersion.substring(versionStart, versionEnd))
											&& properties.getLastTmsKernelVersion().length() >= versionLength
											&& CardEaseMobileUtils.isValidVersion(properties.getLastTmsKernelVersion().substring(versionStart, versionEnd)))
											versionCompatible = true;
									}
								}
								// A known kernel that differs and is not compatible is not
								// replaced. If the run is still running, the report below then
								// gives FailedLoadingIncompatiblePinPadSoftware.
								if (kernelKnown && !kernelMatches && !versionCompatible)
									softwareIncompatible = true;
								// An unknown kernel version, or a compatible one, is replaced by
								// the kernel file from the settings.
								if (!kernelKnown || versionCompatible)
								{
									// load software
									softwareLoaded = downloadFile(properties.getKernelFile(), "f:\\boot");
									if (softwareLoaded)
									{
										// set new kernel version directly after loading
										properties.setKernelVersionOnPinpad(properties.getLastTmsKernelVersion());
										keysUpdated = updateKeysAndConfig();
										properties.saveSettings(false);
									}
								}
							}
						}
						catch (ChannelException | InterruptedException | IOException | StorageException e)
						{
						}
					}
				}
				else if (configUpdateRequired)
				{
					if (modeCompatible)
					{
						try
						{
							// Config-only update: suspend the pad, then load whichever of the CA
							// keys and ICC applications are flagged.
							if (sendCommandWithRetry(suspendCommand()) && isSuspendResponse(messageQueue.takeMessage()))
							{
								communicationOk = true;
								keysUpdated = updateKeysAndConfig();
								properties.saveSettings(false);
							}
						}
						catch (ChannelException | InterruptedException | IOException | StorageException e)
						{
						}
					}
				}
				else
				{
					try
					{
						// Initialise is sent only until the pad has accepted it once; it carries
						// the terminal and merchant settings.
						if (initRequired)
						{
							Log.d("PosMatePinPad", "Starting thread with Level2 Init msg");
							try
							{
								if (!sendCommandWithRetry(initialiseCommand()))
									recordError(CardEaseMobileErrorCode.TransactionErrorCode.UnableToInitialisePinpad);
								else
								{
									ArrayList<Integer> response = messageQueue.takeMessage();
									if (isInitialiseResponse(response))
									{
										initRequired = false;
										// The mode flag is the field after the reply's first
										// field: with first field "ABC" at index 4, it starts at
										// index 8. Exactly "1" selects DUKPT; any other value
										// leaves encryptionMode as it was.
										String sn = extractFieldSeparated(response,
											extractFieldSeparated(response, 4).length() + 1 + 4);
										if (sn.length() == 1 && sn.equals("1"))
											encryptionMode = 1;
									}
									else
									{
										recordError(CardEaseMobileErrorCode.TransactionErrorCode.UnableToInitialisePinpad);
									}
								}
							}
							catch (MissingConfigException mce)
							{
								recordErrors(new CardEaseMobileErrorCode.TransactionErrorCode[] {
										CardEaseMobileErrorCode.TransactionErrorCode.TerminalConfigurationError,
										CardEaseMobileErrorCode.TransactionErrorCode.UnableToInitialisePinpad});
							}
						}
						// A failed initialisation has already set state to stopped, so the start
						// command and the loop are skipped and run goes to the stopped report.
						if (state == STATE_RUNNING)
						{
							try
							{
								if (!sendCommandWithRetry(startTransactionCommand()))
									recordError(CardEaseMobileErrorCode.TransactionErrorCode.UnableToStartPinpadProcess);
								else
									sendProcessUpdate(ProcessUpdate.StartingTransaction);
							}
							catch (MissingConfigException mce)
							{
								recordError(CardEaseMobileErrorCode.TransactionErrorCode.UnableToStartPinpadProcess);
							}
						}
						// Each pad request is answered with its handler's reply. A handler that
						// sets STATE_COMPLETE or calls recordError still has its reply sent,
						// because the condition is checked only after the send.
						while (state == STATE_RUNNING)
						{
							if (!sendCommandWithRetry(dispatchPinPadRequest(messageQueue.takeMessage())))
								recordError(CardEaseMobileErrorCode.TransactionErrorCode.FailedToTransmitPinpadMessage);
						}
					}
					catch (ChannelException e)
					{
						// An abort sets state to stopped before it interrupts, so its interrupt
						// adds no second error. A link failure in any other state records
						// PinpadConnectionClosed.
						if (state != STATE_STOPPED)
							recordError(CardEaseMobileErrorCode.TransactionErrorCode.PinpadConnectionClosed);
					}
					catch (InterruptedException e)
					{
						if (state != STATE_STOPPED)
							recordError(CardEaseMobileErrorCode.TransactionErrorCode.PinpadConnectionClosed);
					}
					PinPadStatusReporter.setStatus(PinPadStatus.Idle);
					// A handler that completed, or that set transactionDone, gets a result report
					// even if state was stopped later.
					if (state == STATE_COMPLETE || transactionDone)
						finishTransaction();
					else if (state == STATE_STOPPED)
					{
						// A stopped run that already has a server reply is reported as declined
						// and undone where it can be. An authorisation (CANCELLED) is voided from
						// the kept final chip message, else from the kept chip request, or through
						// the swipe void. A referral (DECLINED) is sent back as declined. An undo
						// answer of CANCELLED gives Void and any other answer gives
						// UnCommittedVoid. An APPROVED authType gives Void with no server call,
						// and FAILED leaves the state as it was.
						if (cardData != null)
						{
							transactionResult = TransactionResultEnum.Declined;
							if (authType == ProcessingOutcome.CANCELLED || authType == ProcessingOutcome.DECLINED)
							{
								ProcessingOutcome authorisationResult;
								if (authType == ProcessingOutcome.CANCELLED)
								{
									if (cardSource == CardEntryType.ICC)
									{
										if (pendingResponse != null)
											authorisationResult = reverseIccTransaction(pendingResponse);
										else
											authorisationResult = buildVoidAuthorisation(voidResponse);
									}
									else
										authorisationResult = buildMagVoidAuthorisation();
								}
								else
									authorisationResult = submitReferral(VoiceReferralResult.Declined);
								if (authorisationResult == ProcessingOutcome.CANCELLED)
									transactionState = TransactionStateEnum.Void;
								else
									transactionState = TransactionStateEnum.UnCommittedVoid;
							}
							else if (authType == ProcessingOutcome.APPROVED)
								transactionState = TransactionStateEnum.Void;
							finishTransaction();
						}
						else if (cardData == null && pendingResponse != null)
						{
							transactionResult = TransactionResultEnum.Declined;
							transactionState = TransactionStateEnum.Void;
							finishTransaction();
						}
						else
							sendErrors(errorCodes);
					}
				}
			}
			// Update runs report in this order: no communication, incompatible mode, files loaded,
			// still running, then stopped. The files-loaded case restarts and closes the pad
			// without an initialisation report. Both flags are cleared first, so the next
			// startUpdateProcess starts again from the stored settings.
			if (kernelUpdateRequired || configUpdateRequired)
			{
				kernelUpdateRequired = false;
				configUpdateRequired = false;
				PinPadStatusReporter.setStatus(PinPadStatus.Idle);
				if (!communicationOk)
				{
					state = STATE_STOPPED;
					// close runs on this worker thread, so its abort interrupts this same thread
					// and adds PinpadConnectionClosed before the link is dropped.
					close();
					notifyInitialisationCompleted(false, CardEaseMobileErrorCode.PinpadConfigurationErrorCode.CommunicationsFailed);
				}
				else if (!modeCompatible)
				{
					state = STATE_STOPPED;
					close();
					notifyInitialisationCompleted(false, CardEaseMobileErrorCode.PinpadConfigurationErrorCode.IncompatibleOSWithAppMode);
				}
				else if (softwareLoaded || keysUpdated)
				{
					// the PIN pad needs a restart to use the new software or configuration
					state = STATE_STOPPED;
					// The restart must be sent before close, while the link is still open.
					handleRestartResponse();
					close();
				}
				else if (state == STATE_RUNNING)
				{
					// Nothing was loaded but the pad answered, so initialisation is still reported
					// as successful. The code is CheckNotComplete, or
					// FailedLoadingIncompatiblePinPadSoftware for a known incompatible kernel.
					state = STATE_STOPPED;
					if (kernelKnown && kernelMatches)
					{
						notifyInitialisationCompleted(true, CardEaseMobileErrorCode.PinpadConfigurationErrorCode.CheckNotComplete);
					}
					else if (kernelKnown && softwareIncompatible)
					{
						notifyInitialisationCompleted(true, CardEaseMobileErrorCode.PinpadConfigurationErrorCode.FailedLoadingIncompatiblePinPadSoftware);
					}
					else
					{
						notifyInitialisationCompleted(true, CardEaseMobileErrorCode.PinpadConfigurationErrorCode.CheckNotComplete);
					}
				}
				else if (state == STATE_STOPPED)
				{
					// Reached when the pad answered and the mode fitted, nothing was loaded, and
					// an abort or an error stopped the run.
					notifyInitialisationCompleted(false, CardEaseMobileErrorCode.PinpadConfigurationErrorCode.ConnectionClosed);
				}
			}
			else if (amountConfirmed)
			{
				// With no update flags set, a version check ends by closing the link and reporting
				// the check as successful, whatever version was read.
				PinPadStatusReporter.setStatus(PinPadStatus.Idle);
				close();
				notifyCheckCompleted(true, (CardEaseMobileErrorCode.PortCommsConnectionErrorCode) null);
			}
			// Every path ends the reader, which also calls connection.stop.
			receiver.stop();
			Log.d("PosMatePinPad", "--------- TX Thread exiting -------");
		}

		/**
		 * Stores the transaction as the last one, plus its ICC tags for chip cards, before sending
		 * the result. Storage failures are ignored so the result is still sent. The reported
		 * amount combines amountString with the extra amount read from the pad through
		 * addToNumericString, and the PAN is masked with maskedPanOf(6).
		 */
		private void finishTransaction()
		{
			Transaction2 transaction = buildTransaction();
			try
			{
				properties.setLastTransactionDetails(transaction);
			}
			catch (StorageException se)
			{
			}
			try
			{
				if (cardSource == CardEntryType.ICC)
					properties.setLastTransactionIccTags(transaction.getIccTags());
			}
			catch (StorageException se)
			{
			}
			ReceiptData receiptData = ReceiptData.createForTransaction(transaction);
			StandaloneTransactionResult standaloneResult = new StandaloneTransactionResult(transactionResult,
					transactionState, getAuthorisationCode(), transactionType, getTransactionReference(), maskedPanOf(6),
					CardDataUtils.addToNumericString(amountString, amount), getReceiptNumber(),
					CardDataUtils.getTransactionDateTime(cardData, transactionDate), CardDataUtils.getTransactionDate(cardData),
					receiptData, getCardHash(), getCardReference(), properties.getCurrency());
			sendStandaloneResult(standaloneResult, errorCodes);
		}

		private Transaction2 buildTransaction()
		{
			// Only chip transactions get the application index, card sequence number, CVM flag and
			// ICC tags. setCardSequenceNumber takes getOperatorPinValue, which returns the stored
			// card sequence number, else the one from cardData. The auth code takes the invoice
			// number slot and the CardEase reference the auth code slot, as ReceiptData's "Auth
			// Code" and "Ref" and refundLastCompletedTransaction read them.
			Transaction2 transaction = new Transaction2(amountString, amount,
				properties.getCurrency(), getAuthorisationCode(), getTransactionReference(),
				(cardData != null ? cardData.getPan() : null), (cardData != null ? cardData.getCardScheme() : null),
				CardDataUtils.getTransactionDateTime(cardData, transactionDate),
				location, transactionResult, transactionState,
				cardSource, transactionType, null);
			// The card scheme name goes into the receipt number slot.
			transaction.setReceiptNumber(cardSchemeName);
			transaction.setPan(maskedPanOf(6));
			// pinEntered comes from the base class's checkList.
			transaction.setPinEntered(checkList.pinEntered);
			if (cardData != null)
				transaction.setFlagged(cardData.getResultStatus() == ProcessingOutcome.DECLINED);
			if (cardholderName != null)
				transaction.setCardholderName(cardholderName);
			// aborted is set by handleSignatureResult when the pad reports '1' for the signature,
			// and it makes the transaction call markVoided.
			if (aborted)
				transaction.markVoided();
			if (cardSource == CardEntryType.ICC)
			{
				transaction.setEmvPan(applicationIndex);
				transaction.setReferenceId(getOperatorPinValue());
				// cvmRequired comes from the CVM result parsed in handleChipCardResult.
				if (cvmRequired)
					transaction.markCompleted();
				transaction.addAllIccTags(iccTags);
			}
			return transaction;
		}

		/**
		 * Publishes the transaction built so far as pending and sends a receipt. If the settings
		 * support signature capture and no signature is held, it then blocks the worker on lock
		 * until verifySignature clears idleTimerSet; an interrupt also ends the wait. The
		 * handler's reply to the pad is sent only after this returns, and meanwhile the reader can
		 * hold just one more pad message in the queue.
		 */
		private void requestSignatureVerificationIfNeeded()
		{
			Transaction2 transaction = buildTransaction();
			properties.setPendingTransactionDetails(transaction);
			sendProcessUpdate(ProcessUpdate.SignatureVerificationStarted);
			sendReceipt(false, false, new CardEaseReceiptData(transaction));
			if (properties.isSignatureCaptureSupported() && signature == null)
			{
				synchronized (lock)
				{
					idleTimerSet = true;
					while (idleTimerSet)
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException e)
						{
							idleTimerSet = false;
						}
					}
				}
			}
		}

		/**
		 * Sends the restart command and reports rebooting as true only if the pad answers with the
		 * restart reply within the poll's three 5-second waits. If the pad never ACKs the command,
		 * nothing is reported.
		 */
		private void handleRestartResponse()
		{
			try
			{
				if (sendCommandWithRetry(restartCommand()))
				{
					if (isRestartResponse(messageQueue.pollMessage()))
						notifyRebooting(true);
					else
						notifyRebooting(false);
				}
			}
			catch (ChannelException | InterruptedException e)
			{
			}
		}

		/**
		 * Records the error first, which sets state to stopped, so queue and waiter waits rethrow
		 * the interrupt instead of ignoring it. With no live worker, only the error is recorded.
		 */
		synchronized void abort()
		{
			recordError(CardEaseMobileErrorCode.TransactionErrorCode.PinpadConnectionClosed);
			if (worker != null && worker.isAlive())
			{
				worker.interrupt();
			}
		}

		/**
		 * Loads the flagged files and clears each flag after its load succeeds, so a later update
		 * skips that file. The result reflects only the last load tried. CA keys loaded with ICC
		 * applications failing returns false, while CA keys failing with applications loading
		 * returns true.
		 */
		private boolean updateKeysAndConfig() throws IOException
		{
			boolean updated;
			// update keys if necessary
			if (properties.isCaKeysUpdateRequired())
			{
				updated = downloadFile(properties.getCaKeys(), "f:\\cakeys.cfg");
				if (updated)
					properties.clearCaKeysUpdateRequired();
			}
			else
				updated = false;

			// update apps if necessary
			if (properties.isIccAppsUpdateRequired())
			{
				updated = downloadFile(properties.getIccApps(), "f:\\iccapp.cfg");
				if (updated)
					properties.clearIccAppsUpdateRequired();
			}
			return updated;
		}

		/**
		 * Command codes are three characters. The pad's reply repeats the code and puts its status
		 * at index 3, where '0' means success.
		 */
		private PinPadCommand suspendCommand()
		{
			Log.d("PosMatePinPad", "Suspending PIN Pad");
			PinPadCommand command = new PinPadCommand();
			command.addChar('1');
			command.addChar('3');
			command.addChar('1');
			return command;
		}

		/**
		 * The reply must repeat "131" with status '0' at index 3. A null reply reads -1 at every
		 * index and fails.
		 */
		private boolean isSuspendResponse(ArrayList<Integer> response)
		{
			return valueAt(response, 0) == '1' && valueAt(response, 1) == '3' && valueAt(response, 2) == '1'
					&& valueAt(response, 3) == '0';
		}

		// requests the serial number and the kernel version
		private PinPadCommand restartPinPadCommand()
		{
			PinPadCommand command = new PinPadCommand();
			command.addChar('1');
			command.addChar('5');
			command.addChar('1');
			return command;
		}

		/**
		 * Index 2 of the reply is not checked. The field from index 4 holds an 8-character serial
		 * followed by the kernel version, so "12345678t13" gives serial "12345678" and version
		 * "t13". A shorter field, a null reply or a non-'0' status returns false and leaves both
		 * fields as they were.
		 */
		private boolean parseVersionResponse(ArrayList<Integer> response)
		{
			if (valueAt(response, 0) == '1' && valueAt(response, 1) == '5' && valueAt(response, 3) == '0')
			{
				String fields = extractFieldSeparated(response, 4);
				if (fields.length() >= 8)
				{
					serialNumber = fields.substring(0, 8);
					kernelVersion = fields.substring(8);
					Log.d("PosMatePinPad", "[Serial: " + serialNumber + "], [Kernel Version: " + kernelVersion + "]");
					return true;
				}
			}
			return false;
		}

		private PinPadCommand restartCommand()
		{
			Log.d("PosMatePinPad", "Requesting Restarting PIN Pad");
			PinPadCommand command = new PinPadCommand();
			command.addChar('1');
			command.addChar('4');
			command.addChar('1');
			return command;
		}

		private boolean isRestartResponse(ArrayList<Integer> response)
		{
			Log.d("PosMatePinPad", "Restarting PIN Pad");
			boolean restartedResponse = false;
			if (response != null)
			{
				// The reply must repeat '1' and '4' with status '0' at index 3; index 2 is not
				// checked.
				restartedResponse = valueAt(response, 0) == '1' && valueAt(response, 1) == '4' && valueAt(response, 3) == '0';
			}
			return restartedResponse;
		}

		/**
		 * Frame body: "621", the pad path, a separator, the decimal byte count, a separator and
		 * '4'. For 2500 bytes the count is written as the text "2500".
		 */
		private PinPadCommand buildFileDownloadCommand(String pinpadPath, long length)
		{
			Log.d("PosMatePinPad", "Initiate File Download");
			PinPadCommand command = new PinPadCommand();
			command.addChar('6');
			command.addChar('2');
			command.addChar('1');
			command.addText(pinpadPath);
			command.addSeparator();
			command.addText(Long.toString(length));
			command.addSeparator();
			command.addChar('4');
			return command;
		}

		/**
		 * The first nine values are written back to back with no separators. Language, three
		 * timeouts, operator PIN and POS entry code follow, separated by FS. A null among the
		 * first nine throws MissingConfigException, which run records as
		 * TerminalConfigurationError and UnableToInitialisePinpad. The later values are added as
		 * given, and a null one adds nothing between its separators.
		 */
		private PinPadCommand initialiseCommand() throws MissingConfigException
		{
			Log.d("PosMatePinPad", "Initialising PIN Pad");
			PinPadCommand command = new PinPadCommand();
			command.addChar('1');
			command.addChar('2');
			command.addChar('1');
			String id = properties.getTerminalSerialNumber();
			if (id == null)
				throw new MissingConfigException();
			command.addText(id);
			String typeNumber = properties.getTerminalType();
			if (typeNumber == null)
				throw new MissingConfigException();
			command.addText(typeNumber);
			String countryCode = properties.getCountryCode();
			if (countryCode == null)
				throw new MissingConfigException();
			command.addText(countryCode);
			String terminalCapabilities = properties.getTerminalCapabilities();
			if (terminalCapabilities == null)
				throw new MissingConfigException();
			command.addText(terminalCapabilities);
			String terminalAdditionalCapabilities = properties.getTerminalAdditionalCapabilities();
			if (terminalAdditionalCapabilities == null)
				throw new MissingConfigException();
			command.addText(terminalAdditionalCapabilities);
			String currencyCode = properties.getCurrency().getNumericCode();
			if (currencyCode == null)
				throw new MissingConfigException();
			command.addText(currencyCode);
			String currencyExponent = Integer.toString(properties.getCurrency().getExponent());
			if (currencyExponent == null)
				throw new MissingConfigException();
			command.addText(currencyExponent);
			String merchantCategory = properties.getMerchantCategoryCode();
			if (merchantCategory == null)
				throw new MissingConfigException();
			command.addText(merchantCategory);
			String merchantName = properties.getMerchantNameAddress();
			if (merchantName == null)
				throw new MissingConfigException();
			if (merchantName.length() > MERCHANT_NAME_MAX_LENGTH)
				merchantName = merchantName.substring(0, MERCHANT_NAME_MAX_LENGTH);
			command.addText(merchantName);
			command.addSeparator();
			command.addText(properties.getTerminalLanguage());
			command.addSeparator();
			command.addText(properties.getTimeOut1());
			command.addSeparator();
			command.addText(properties.getTimeOut2());
			command.addSeparator();
			command.addText(properties.getTimeOut3());
			command.addSeparator();
			// Without operator PIN verification, the PIN field stays empty between its two
			// separators.
			if (properties.isOperatorPinRequiredForVerification())
				command.addText(properties.getOperatorPin());
			command.addSeparator();
			command.addText(properties.getPosModeEntryCode());
			return command;
		}

		private boolean isInitialiseResponse(ArrayList<Integer> response)
		{
			return valueAt(response, 0) == '1' && valueAt(response, 1) == '2' && valueAt(response, 2) == '1' && valueAt(response, 3) == '0';
		}

		/**
		 * Requests are told apart by their first two characters, and each handler's reply repeats
		 * them with the request's sequence byte at index 2. Missing chip settings and invalid
		 * issuer data become error replies with a matching code; these add the code to errorCodes
		 * but leave the loop running. An unknown pair gets an error reply with
		 * UnknownRequestFromPinpad.
		 */
		private PinPadCommand dispatchPinPadRequest(ArrayList<Integer> response)
		{
			int major = valueAt(response, 0);
			int minor = valueAt(response, 1);
			if (major == '4' && minor == '2')
			{
				try
				{
					return processChipCardData(response);
				}
				catch (MissingConfigException mce)
				{
					return buildErrorResponse(response, CardEaseMobileErrorCode.TransactionErrorCode.TerminalConfigurationError);
				}
				catch (MissingCardDataException mce)
				{
					return buildErrorResponse(response, CardEaseMobileErrorCode.TransactionErrorCode.CardSchemeNotSupported);
				}
				catch (MissingEmvDataException mce)
				{
					return buildErrorResponse(response, CardEaseMobileErrorCode.TransactionErrorCode.ApplicationNotSupported);
				}
			}
			if (major == '4' && minor == '6')
			{
				try
				{
					return handleChipCardRequest(response);
				}
				catch (InvalidResponseException e)
				{
					return buildErrorResponse(response, CardEaseMobileErrorCode.TransactionErrorCode.InvalidIssuerResponse);
				}
			}
			if (major == '5' && minor == '3')
				return handleSwipeCardData(response);
			if (major == '4' && minor == '9')
				return handleCardEntryStatus(response);
			if (major == '4' && minor == '8')
				return handleChipErrorCode(response);
			if (major == '4' && minor == '7')
				return handleChipCardResult(response);
			if (major == '4' && minor == '3')
				return handleExceptionFileCheck(response);
			if (major == '4' && minor == '4')
				return handleTransactionLogCheck(response);
			if (major == '5' && minor == '4')
				return handleSignatureResult(response);
			if (major == '5' && minor == '2')
				return handleSwipeCardRequest(response);
			if (major == '4' && minor == '5')
				return handleReferralResult(response);
			if (major == '5' && minor == '0')
				return buildCashbackResponse(response);
			return buildErrorResponse(response, CardEaseMobileErrorCode.TransactionErrorCode.UnknownRequestFromPinpad);
		}

		/**
		 * Answers the cashback request with status '0' and no amount.
		 */
		private PinPadCommand buildCashbackResponse(ArrayList<Integer> response)
		{
			Log.d("PosMatePinPad", "Retrieving Cashback Amount");
			PinPadCommand command = new PinPadCommand();
			command.addChar('5');
			command.addChar('0');
			command.addByte(response.get(2));
			command.addChar('0');
			return command;
		}

		/**
		 * The request's last byte gives the referral result, and '1' means accepted, in which case
		 * the field at index 4 becomes the auth code. For a swipe, acceptance blocks for the
		 * signature check before the reply is sent. Refusal sends a declined referral to the
		 * server and ends the transaction as declined. For a chip card, only the reply is sent.
		 */
		private PinPadCommand handleReferralResult(ArrayList<Integer> response)
		{
			Log.d("PosMatePinPad", "Processing Referral Result");
			sendProcessUpdate(ProcessUpdate.VoiceReferralCompleted);
			PinPadCommand command = new PinPadCommand();
			command.addChar('4');
			command.addChar('5');
			command.addByte(response.get(2));
			int result = response.get(response.size() - 1);
			if (result == '1')
				cardData.setAuthCode(extractFieldSeparated(response, 4));
			command.addChar('0');
			if (cardSource == CardEntryType.MAG)
			{
				if (result == '1')
					requestSignatureVerificationIfNeeded();
				else
				{
					submitReferral(VoiceReferralResult.Declined);
					transactionResult = TransactionResultEnum.Declined;
					state = STATE_COMPLETE;
					transactionDone = true;
				}
			}
			return command;
		}

		/**
		 * Sends the referral outcome, with any captured signature as a PNG. No reply gives
		 * NoResponseFromServer and FAILED. Otherwise the auth code and provider error code are
		 * copied into cardData first. Transaction errors are added to errorCodes and give
		 * APPROVED; without errors, the server's status is returned.
		 */
		private ProcessingOutcome submitReferral(VoiceReferralResult referralResult)
		{
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			if (signature != null)
			{
				extraFields.add(new ExtendedProperty("signature-image", signature.toBase64Png()));
				extraFields.add(new ExtendedProperty("signature-image-media-type", "image/png"));
			}
			ResponseDetails result = requestFactory.sendVoiceReferral(cardData, referralResult, extraFields);
			if (result == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				return ProcessingOutcome.FAILED;
			}
			cardData.setAuthCode(result.getAuthCode());
			cardData.paymentProviderErrorCode = result.getPaymentProviderErrorCode();
			if (result.getTransactionErrors().size() > 0)
			{
				errorCodes.addAll(result.getTransactionErrors());
				return ProcessingOutcome.APPROVED;
			}
			return result.getResultStatus();
		}

		/**
		 * Swipe data. The reply carries status '0', the amount and, after a separator, either '0'
		 * for a refund or, for a sale, the terminal language from
		 * CardEaseMobileProperties.fetch().
		 */
		private PinPadCommand handleSwipeCardData(ArrayList<Integer> response)
		{
			Log.d("PosMatePinPad", "Retrieving Swipe Card Data");
			cardSource = CardEntryType.MAG;
			CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
			PinPadCommand command = new PinPadCommand();
			command.addChar('5');
			command.addChar('3');
			command.addByte(response.get(2));
			command.addChar('0');
			command.addText(amountString);
			command.addSeparator();
			if (transactionType == TransactionTypeEnum.REFUND)
				command.addChar('0');
			else
				command.addText(props.getTerminalLanguage());
			// The track is the field at index 3, cut at its first unit separator (0x1f): "AB",
			// 0x1f, "CD" gives "AB". When the separator is at position 0 or absent, the whole
			// field is used.
			String track = extractFieldSeparated(response, 3);
			int index = track.indexOf(0x1f);
			String clearTrack = index > 0 ? track.substring(0, index) : track.substring(0);
			cardSchemeName = properties.decodeTrackData(clearTrack);
			return command;
		}

		/**
		 * Authorises online first, then applies the offline amount limit, where -1 disables the
		 * limit. With limit 5000, amount "4500" and extra 800, the total 5300 is refused with
		 * reply '3' and AmountTooLarge. Refunds reply "00" and commit on CANCELLED, "01" as
		 * declined on APPROVED, and '3' otherwise. Sales on CANCELLED either ask for a signature
		 * check with "05" or confirm with "00". DECLINED replies "04" and starts a voice referral,
		 * APPROVED replies "01" as declined, and FAILED replies '3' with the loop still running.
		 */
		private PinPadCommand handleSwipeCardRequest(ArrayList<Integer> response)
		{
			Log.d("PosMatePinPad", "Processing Swipe Card Request");
			PinPadCommand command = new PinPadCommand();
			command.addChar('5');
			command.addChar('2');
			command.addByte(response.get(2));
			authType = authoriseSwipeCard(response);
			if (properties.getOfflineAmountLimit() != -1 &&
				Long.parseLong(amountString) + amount > properties.getOfflineAmountLimit())
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.AmountTooLarge);
				command.addChar('3');
				return command;
			}
			if (transactionType == TransactionTypeEnum.REFUND)
			{
				if (authType == ProcessingOutcome.CANCELLED)
				{
					transactionResult = TransactionResultEnum.Approved;
					transactionState = TransactionStateEnum.Committed;
					command.addChar('0');
					command.addChar('0');
					state = STATE_COMPLETE;
				}
				else if (authType == ProcessingOutcome.APPROVED)
				{
					transactionResult = TransactionResultEnum.Declined;
					command.addChar('0');
					command.addChar('1');
					state = STATE_COMPLETE;
				}
				else
					command.addChar('3');
			}
			else if (authType == ProcessingOutcome.CANCELLED)
			{
				if (properties.isSignatureCheckRequired())
				{
					command.addChar('0');
					command.addChar('5');
					// The worker blocks here for the signature before the "05" reply is sent.
					requestSignatureVerificationIfNeeded();
				}
				else
				{
					transactionResult = TransactionResultEnum.Approved;
					// getVoidAuthorisationOutcome sends the confirmation. Only a CANCELLED answer
					// commits, though the result stays Approved either way.
					if (getVoidAuthorisationOutcome() == ProcessingOutcome.CANCELLED)
						transactionState = TransactionStateEnum.Committed;
					command.addChar('0');
					command.addChar('0');
					state = STATE_COMPLETE;
					transactionDone = true;
				}
			}
			else if (authType == ProcessingOutcome.DECLINED)
			{
				command.addChar('0');
				command.addChar('4');
				sendProcessUpdate(ProcessUpdate.VoiceReferralStarted);
				// The voice referral number saved by authoriseSwipeCard is passed to the listener.
				sendPinEntryResult(false, authorisationCode, false);
			}
			else if (authType == ProcessingOutcome.APPROVED)
			{
				transactionResult = TransactionResultEnum.Declined;
				state = STATE_COMPLETE;
				command.addChar('0');
				command.addChar('1');
			}
			else
			{
				command.addChar('3');
			}
			return command;
		}

		/**
		 * The field at index 4 holds the clear track, then optional additional data and, in DUKPT
		 * mode, a key serial number, split by unit separators (0x1f). "T", 0x1f, "D", 0x1f, "K"
		 * gives track "T", data "D" and KSN "K". With no separator, the whole field is the track
		 * and the other two are empty.
		 */
		private ProcessingOutcome authoriseSwipeCard(ArrayList<Integer> response)
		{
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			String track = extractFieldSeparated(response, 4);
			int index = track.indexOf(0x1f);
			String cleartrack;
			if (index != -1)
				cleartrack = track.substring(0, index);
			else
				cleartrack = track;
			additionalData = "";
			int dataStart = index + 1;
			int index2;
			// dataStart is 0 when no separator was found, which skips the additional data.
			if (dataStart > 0 && dataStart < track.length())
			{
				index2 = track.indexOf(0x1f, dataStart);
				if (index2 != -1)
					additionalData = track.substring(dataStart, index2);
				else
					additionalData = track.substring(dataStart);
			}
			else
				index2 = -1;
			// RSA
			if (encryptionMode == 0)
				extraFields.add(new ExtendedProperty("rsakeyname", "thyronpilot"));
			// DUKPT
			else
			{
				extraFields.add(new ExtendedProperty("dukptproduct", "TR01"));
				dukptKsn = "";
				if (index2 != -1)
				{
					int ksnOffset = index2 + 1;
					if (ksnOffset < track.length())
						dukptKsn = track.substring(ksnOffset);
				}
				extraFields.add(new ExtendedProperty("dukptksn", dukptKsn));
			}

			// The location is read now and sent as extra fields; buildTransaction stores it too.
			location = CardEaseMobile.getInstance().getTransactionLocation();

			for (ExtendedProperty property : getLocationProperties(location))
			{
				extraFields.add(property);
			}

			// allZeros stays true unless both '=' and '?' are present and some character between
			// them is not '0'. A track without those markers therefore skips both checks below.
			int panEnd = cleartrack.indexOf('=');
			int trackEnd = cleartrack.indexOf('?');
			boolean allZeros = true;
			if (panEnd != -1 && trackEnd != -1)
			{
				for (int i = panEnd + 1; i < trackEnd; ++i)
				{
					if (cleartrack.charAt(i) != '0')
					{
						allZeros = false;
						break;
					}
				}
			}
			if (!allZeros)
			{
				// Checks the seventh character after '=': in "123=2512301?", position 10 holds
				// '1'. A '3' or a '4' there stops with AtmCashOnlyCard and APPROVED, the failure
				// value, without contacting the server.
				int position = panEnd + 7;
				if (position < cleartrack.length())
				{
					char tNSC = cleartrack.charAt(position);
					if (tNSC == '3' || tNSC == '4')
					{
						errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.AtmCashOnlyCard);
						return ProcessingOutcome.APPROVED;
					}
				}
			}
			boolean validCard;
			// When index 3 of the request is '1', the fifth character after '=' must be '2' or
			// '6'; in the example above, position 8 holds '3', so the card is invalid. In any
			// other case, including a short track, the card counts as valid. The flag is passed
			// into the online request.
			if (valueAt(response, 3) == '1' && !allZeros)
			{
				int serviceCodePosition = panEnd + 5;
				if (serviceCodePosition < cleartrack.length())
				{
					char serviceCode = cleartrack.charAt(serviceCodePosition);
					validCard = serviceCode == '2' || serviceCode == '6';
				}
				else
					validCard = true;
			}
			else
				validCard = true;

			// The extra amount follows the field at index 4 and its separator, so a 20-character
			// field puts it at index 25. An empty field leaves amount as it was.
			String sAmount = extractFieldSeparated(response, track.length() + 5);

			if (sAmount.length() > 0)
			{
				amount = Long.parseLong(sAmount);
			}

			// The request carries the total of amountString and the extra amount, and also the
			// extra amount on its own in minor units.
			String totalAmountString = CardDataUtils.addToNumericString(amountString, amount);
			String sMinor = CardDataUtils.longToString(amount);

			sendProcessUpdate(ProcessUpdate.OnlineAuthorisation);
			OnlineRequest cardEaseRequest = new OnlineRequest(transactionType, totalAmountString,
					amountType, sMinor, reference, additionalData,
				pan, null, PinPad.InterfaceType.ContactMag, iccTags, extraFields, validCard);
			cardData = requestFactory.sendTransaction(cardEaseRequest);
			if (cardData == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				return ProcessingOutcome.FAILED;
			}
			// Transaction errors are copied only for an APPROVED reply here. A DECLINED sale saves
			// the voice referral number for handleSwipeCardRequest.
			if (cardData.getResultStatus() == ProcessingOutcome.APPROVED)
			{
				errorCodes.addAll(cardData.getTransactionErrors());
			}
			else if (cardData.getResultStatus() == ProcessingOutcome.DECLINED && transactionType == TransactionTypeEnum.SALE)
			{
				authorisationCode = cardData.getVoiceReferralNumber();
			}
			return cardData.getResultStatus();
		}

		/**
		 * Confirms the swipe transaction through confirmTransaction, sending the signature, key
		 * fields and additional data. The boolean argument is true only when ConfigurationManager
		 * enables authorisation and the transaction is a sale. No reply gives FAILED, transaction
		 * errors give APPROVED, and otherwise the server's status is returned.
		 */
		private ProcessingOutcome getVoidAuthorisationOutcome()
		{
			TransactionResult2 result;
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			if (signature != null)
			{
				extraFields.add(new ExtendedProperty("signature-image", signature.toBase64Png()));
				extraFields.add(new ExtendedProperty("signature-image-media-type", "image/png"));
			}
			// RSA
			if (encryptionMode == 0)
				extraFields.add(new ExtendedProperty("rsakeyname", "thyronpilot"));
			// DUKPT
			else
			{
				extraFields.add(new ExtendedProperty("dukptproduct", "TR01"));
				extraFields.add(new ExtendedProperty("dukptksn", dukptKsn));
			}

			if (ConfigurationManager.INSTANCE.isAuthorisationEnabled() &&
				transactionType == TransactionTypeEnum.SALE)
			{
				result = requestFactory.confirmTransaction(cardData, iccTags, extraFields,
					additionalData, true, transactionType);
			}
			else
			{
				result = requestFactory.confirmTransaction(cardData, iccTags, extraFields,
					additionalData, false, transactionType);
			}
			if (result == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				return ProcessingOutcome.FAILED;
			}
			if (result.getTransactionErrors().size() > 0)
			{
				errorCodes.addAll(result.getTransactionErrors());
				return ProcessingOutcome.APPROVED;
			}
			return result.getResultStatus();
		}

		/**
		 * Voids the swipe transaction by its auth code, sending the signature and key fields.
		 * Replies are handled as in the other server helpers.
		 */
		private ProcessingOutcome buildMagVoidAuthorisation()
		{
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			if (signature != null)
			{
				extraFields.add(new ExtendedProperty("signature-image", signature.toBase64Png()));
				extraFields.add(new ExtendedProperty("signature-image-media-type", "image/png"));
			}
			// RSA
			if (encryptionMode == 0)
				extraFields.add(new ExtendedProperty("rsakeyname", "thyronpilot"));
			// DUKPT
			else
			{
				extraFields.add(new ExtendedProperty("dukptproduct", "TR01"));
				extraFields.add(new ExtendedProperty("dukptksn", dukptKsn));
			}

			ResponseDetails voidResult = requestFactory.voidTransaction(getAuthorisationCode(),
				iccTags, extraFields, additionalData);
			if (voidResult == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				return ProcessingOutcome.FAILED;
			}
			if (voidResult.getTransactionErrors().size() > 0)
			{
				errorCodes.addAll(voidResult.getTransactionErrors());
				return ProcessingOutcome.APPROVED;
			}
			return voidResult.getResultStatus();
		}

		/**
		 * Index 3 of the request gives the decision: '0' rejects the signature and '1' accepts it,
		 * and the pending transaction is cleared either way. On rejection, an authorised
		 * transaction is voided, by the swipe void or by reversing the kept final chip message,
		 * and marked Void or UnCommittedVoid by the answer; a referral is sent back as declined.
		 * On acceptance, an authorised transaction is confirmed, a referral is sent as approved,
		 * and an offline chip approval goes through completeIccApproval. Any other value gets a
		 * reply with no status.
		 */
		private PinPadCommand handleSignatureResult(ArrayList<Integer> response)
		{
			Log.d("PosMatePinPad", "Processing Signature Result");
			properties.setPendingTransactionDetails(null);
			sendProcessUpdate(ProcessUpdate.SignatureVerificationCompleted);
			PinPadCommand command = new PinPadCommand();
			command.addChar('5');
			command.addChar('4');
			command.addByte(response.get(2));
			if (valueAt(response, 3) == '0')
			{
				transactionResult = TransactionResultEnum.Declined;
				if (authType == ProcessingOutcome.CANCELLED)
				{
					ProcessingOutcome outcome = ProcessingOutcome.FAILED;
					if (cardSource == CardEntryType.MAG)
						outcome = buildMagVoidAuthorisation();
					else if (cardSource == CardEntryType.ICC)
						outcome = reverseIccTransaction(pendingResponse);
					if (outcome == ProcessingOutcome.CANCELLED)
						transactionState = TransactionStateEnum.Void;
					else
						transactionState = TransactionStateEnum.UnCommittedVoid;
					command.addChar('0');
					state = STATE_COMPLETE;
					transactionDone = true;
				}
				else if (authType == ProcessingOutcome.DECLINED)
				{
					submitReferral(VoiceReferralResult.Declined);
					command.addChar('0');
					state = STATE_COMPLETE;
					transactionDone = true;
				}
				else
				{
					command.addChar('0');
					state = STATE_COMPLETE;
				}
			}
			else if (valueAt(response, 3) == '1')
			{
				aborted = true;
				if (authType == ProcessingOutcome.CANCELLED)
				{
					transactionResult = TransactionResultEnum.Approved;
					ProcessingOutcome outcome = ProcessingOutcome.FAILED;
					if (cardSource == CardEntryType.MAG)
						outcome = getVoidAuthorisationOutcome();
					else if (cardSource == CardEntryType.ICC)
						outcome = reverseOnlineIccCard(pendingResponse);
					if (outcome == ProcessingOutcome.CANCELLED)
						transactionState = TransactionStateEnum.Committed;
					command.addChar('0');
					state = STATE_COMPLETE;
					transactionDone = true;
				}
				else if (authType == ProcessingOutcome.DECLINED)
				{
					// An approved referral commits only on a CANCELLED answer. An APPROVED answer,
					// which means transaction errors, adds VoiceReferralNotificationError and
					// replies '3' with the loop still running.
					ProcessingOutcome outcome = submitReferral(VoiceReferralResult.Approved);
					if (outcome == ProcessingOutcome.CANCELLED)
					{
						transactionResult = TransactionResultEnum.Approved;
						transactionState = TransactionStateEnum.Committed;
						command.addChar('0');
						state = STATE_COMPLETE;
					}
					else if (outcome == ProcessingOutcome.APPROVED)
					{
						errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.VoiceReferralNotificationError);
						command.addChar('3');
					}
					else
						command.addChar('3');
				}
				else if (cardSource == CardEntryType.ICC)
				{
					// Whatever completeIccApproval answers, transactionDone makes run report the
					// result.
					ProcessingOutcome outcome = completeIccApproval(pendingResponse);
					if (outcome == ProcessingOutcome.CANCELLED)
					{
						transactionResult = TransactionResultEnum.Approved;
						transactionState = TransactionStateEnum.Committed;
						command.addChar('0');
						state = STATE_COMPLETE;
					}
					else if (outcome == ProcessingOutcome.APPROVED)
					{
						errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.OfflineIccAuthorisationError);
						command.addChar('3');
					}
					else
						command.addChar('3');
					transactionDone = true;
				}
			}
			return command;
		}

		/**
		 * Echoes the request's two code characters and its sequence byte, then adds status '3': a
		 * "42" request with sequence 'A' gets "42A3". The code is added to errorCodes without
		 * stopping the loop.
		 */
		private PinPadCommand buildErrorResponse(ArrayList<Integer> response, CardEaseMobileErrorCode.TransactionErrorCode code)
		{
			PinPadCommand command = new PinPadCommand();
			command.addByte(response.get(0));
			command.addByte(response.get(1));
			command.addByte(response.get(2));
			command.addChar('3');
			errorCodes.add(code);
			return command;
		}

		/**
		 * Always answers with '0' and a second '0'; no log check is made here.
		 */
		private PinPadCommand handleTransactionLogCheck(ArrayList<Integer> response)
		{
			Log.d("PosMatePinPad", "Checking Transaction Log");
			PinPadCommand command = new PinPadCommand();
			command.addChar('4');
			command.addChar('4');
			command.addByte(response.get(2));
			command.addChar('0');
			command.addChar('0');
			return command;
		}

		/**
		 * Answers the exception file check the same way, with "00" after the sequence byte.
		 */
		private PinPadCommand handleExceptionFileCheck(ArrayList<Integer> response)
		{
			Log.d("PosMatePinPad", "Checking Exception File");
			PinPadCommand command = new PinPadCommand();
			command.addChar('4');
			command.addChar('3');
			command.addByte(response.get(2));
			command.addChar('0');
			command.addChar('0');
			return command;
		}

		/**
		 * Handles the chip result in three stages, chosen by index 2. Stage '1' keeps the message
		 * in chipResponse and asks for a list of tag values. Stage '2' parses those values, then
		 * uses the stage results in chipResponse to approve, refer, decline or ask for a second
		 * tag list. Stage '3' brings the last data and completes, confirms, reverses or refunds
		 * with the server, or holds the transaction for a signature check. Any other stage replies
		 * '3' and stops the run with UnexpectedRequestFromPinpad.
		 */
		private PinPadCommand handleChipCardResult(ArrayList<Integer> data)
		{
			Log.d("PosMatePinPad", "Processing Chip Card Result");
			PinPadCommand command = new PinPadCommand();
			command.addChar('4');
			command.addChar('7');
			int immediateChecksResult = data.get(2);
			command.addByte(immediateChecksResult);
			if (immediateChecksResult == '1')
			{
				chipResponse = data;
				// requests the EMV data from the pinpad
				command.addChar('2');
				command.addText("9F26");
				command.addText("9F27");
				command.addText("9F10");
				command.addText("9F37");
				command.addText("9F36");
				command.addText("9500");
				command.addText("9A00");
				command.addText("9C00");
				command.addText("9F02");
				command.addText("5F2A");
				command.addText("8200");
				command.addText("9F1A");
				command.addText("9F34");
				command.addText("9F03");
				command.addText("9B00");
				command.addText("9F0D");
				command.addText("9F0E");
				command.addText("9F0F");
				command.addText("9F12");
				command.addText("5000");
				command.addText("9F11");
				command.addText("8A00");
				command.addText("5A00");
				command.addText("5F24");
				command.addText("5F25");
				command.addText("5F34");
			}
			else if (immediateChecksResult == '2')
			{
				// read EMV data
				int position = 3;
				String tag9f26 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F26", ICCTagValueType.AsciiHex, tag9f26));
				position += tag9f26.length() + 1;
				String tag9f27 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F27", ICCTagValueType.AsciiHex, tag9f27));
				position += tag9f27.length() + 1;
				String tag9f10 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F10", ICCTagValueType.AsciiHex, tag9f10));
				position += tag9f10.length() + 1;
				String tag9f37 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F37", ICCTagValueType.AsciiHex, tag9f37));
				position += tag9f37.length() + 1;
				String tag9f36 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F36", ICCTagValueType.AsciiHex, tag9f36));
				position += tag9f36.length() + 1;
				String tag95 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x95", ICCTagValueType.AsciiHex, tag95));
				position += tag95.length() + 1;
				String tag9a = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9A", ICCTagValueType.AsciiHex, tag9a));
				position += tag9a.length() + 1;
				String tag9c = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9C", ICCTagValueType.AsciiHex, tag9c));
				position += tag9c.length() + 1;
				String tag9f02 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F02", ICCTagValueType.AsciiHex, tag9f02));
				position += tag9f02.length() + 1;
				String tag5f2a = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x5F2A", ICCTagValueType.AsciiHex, tag5f2a));
				position += tag5f2a.length() + 1;
				String tag82 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x82", ICCTagValueType.AsciiHex, tag82));
				position += tag82.length() + 1;
				String tag9f1a = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F1A", ICCTagValueType.AsciiHex, tag9f1a));
				position += tag9f1a.length() + 1;
				String tag9f34 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F34", ICCTagValueType.AsciiHex, tag9f34));
				// set when the CVM result shows that no CVM was performed
				boolean noCvmPerformed = false;
				// Only a three-byte value is checked, and the low six bits of the first byte pick
				// the rule. For "410302" they are 1 and the third byte is 2, so cvmRequired is
				// set. Values 3 or 5 set it unless the third byte is 1, and value 2 sets it when
				// authType is CANCELLED.
				byte[] tagBytes = CardEaseMobileUtils.hexToBytes(tag9f34);
				if (tagBytes.length == 3)
				{
					byte cvm = (byte) (tagBytes[0] & 0x3F);
					if ((cvm == 1 || cvm == 4) && tagBytes[2] == 0x2 || (cvm == 3 || cvm == 5) && tagBytes[2] != 0x1)
						cvmRequired = true;
					if (cvm == 2 && authType == ProcessingOutcome.CANCELLED)
						cvmRequired = true;
					noCvmPerformed = cvm == 31;
				}
				position += tag9f34.length() + 1;
				String tag9f03 = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F03", ICCTagValueType.AsciiHex, tag9f03));
				position += tag9f03.length() + 1;
				String tag9b = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9B", ICCTagValueType.AsciiHex, tag9b));
				position += tag9b.length() + 1;
				String tag9f0d = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F0D", ICCTagValueType.AsciiHex, tag9f0d));
				position += tag9f0d.length() + 1;
				String tag9f0e = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F0E", ICCTagValueType.AsciiHex, tag9f0e));
				position += tag9f0e.length() + 1;
				String tag9f0f = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x9F0F", ICCTagValueType.AsciiHex, tag9f0f));
				position += tag9f0f.length() + 1;
				String tag9f12 = extractFieldSeparated(data, position);
				position += tag9f12.length() + 1;
				String tag50 = extractFieldSeparated(data, position);
				position += tag50.length() + 1;
				String tag9f11 = extractFieldSeparated(data, position);
				// The name from 9F12 is used when 9F11 is "01", else the name from 50 if present;
				// neither value is stored as a tag.
				if (tag9f11.equals("01") && tag9f12 != null && tag9f12.length() > 0)
				{
					cardholderName = tag9f12;
				}
				else if (tag50.length() > 0)
				{
					cardholderName = tag50;
				}
				position += tag9f11.length() + 1;
				String tag8a = extractFieldSeparated(data, position);
				iccTags.add(new ICCTag("0x8A", ICCTagValueType.AsciiHex, tag8a));
				position += tag8a.length() + 1;
				// The chip PAN is kept. The 5A tag gets only the last four characters of
				// maskedPanOf(0), or the whole value when it is shorter.
				iccPan = extractFieldSeparated(data, position);
				String panValue = maskedPanOf(0);
				int panLength = panValue.length();
				iccTags.add(new ICCTag("0x5A", ICCTagValueType.AsciiHex, panValue.substring(panLength >= 4 ? panLength - 4 : 0)));
				position += iccPan.length() + 1;
				// 5F24 and 5F25 are skipped, 5F34 is read but not used
				position += extractFieldSeparated(data, position).length() + 1;
				extractFieldSeparated(data, position + extractFieldSeparated(data, position).length() + 1);

				// find the results following the first field of the chip card result
				position = extractFieldSeparated(chipResponse, 3).length() + 1 + 3;
				int stage1Result = valueAt(chipResponse, position);
				position++;
				int stage2Result = valueAt(chipResponse, position);
				applicationIndexCode = '0';
				// With no CVM performed and no-CVM refunds allowed, the signature flag is forced
				// to '1' instead of being read.
				if (noCvmPerformed && properties.isNoCvmRefundsSupported())
					applicationIndexCode = '1';
				else
				{
					position++;
					if (chipResponse != null && position < chipResponse.size())
						applicationIndexCode = chipResponse.get(position);
				}
				// An unrestricted refund always asks for the card data list that completeIccRefund
				// parses, whatever the stage results.
				if (transactionType == TransactionTypeEnum.REFUND && !properties.isIccRefundsRestricted())
				{
					command.addChar('2');
					command.addText("D700");
					if (encryptionMode == 1)
						command.addText("D800");
					command.addText("5F24");
					command.addText("5F34");
					command.addText("9F02");
					command.addText("9F03");
					command.addText("9F26");
					command.addText("8200");
					command.addText("9F36");
					command.addText("9F37");
					command.addText("9500");
					command.addText("9C00");
					command.addText("9F10");
					command.addText("9F06");
					command.addText("9F09");
					command.addText("9F27");
					command.addText("9F34");
					command.addText("9F35");
					command.addText("9B00");
					command.addText("4F00");
					command.addText("9F08");
					command.addText("9F07");
					command.addText("5F28");
					command.addText("9F0D");
					command.addText("9F0E");
					command.addText("9F0F");
					command.addText("9F33");
					command.addText("9A00");
					command.addText("8400");
				}
				else if (stage1Result != '0' && stage1Result != '1')
				{
					// Stage result '2' is a referral. With signature flag '0', it is sent to the
					// server as approved and commits on CANCELLED, while any other answer replies
					// '3' and stops the run. With flag '1', the signature check runs first and the
					// reply is "01". Stage result '3' sends a declined referral and ends as
					// declined.
					if (stage1Result == '2' && applicationIndexCode == '0')
					{
						ProcessingOutcome response_code = submitReferral(VoiceReferralResult.Approved);
						if (response_code == ProcessingOutcome.CANCELLED)
						{
							transactionResult = TransactionResultEnum.Approved;
							transactionState = TransactionStateEnum.Committed;
							command.addChar('0');
							state = STATE_COMPLETE;
							transactionDone = true;
						}
						else if (response_code == ProcessingOutcome.APPROVED)
						{
							command.addChar('3');
							recordError(CardEaseMobileErrorCode.TransactionErrorCode.VoiceReferralNotificationError);
						}
						else
						{
							command.addChar('3');
							state = STATE_STOPPED;
						}
					}
					else if (stage1Result == '2' && applicationIndexCode == '1')
					{
						requestSignatureVerificationIfNeeded();
						command.addChar('0');
						command.addChar('1');
					}
					else if (stage1Result == '3')
					{
						submitReferral(VoiceReferralResult.Declined);
						transactionResult = TransactionResultEnum.Declined;
						command.addChar('0');
						state = STATE_COMPLETE;
						transactionDone = true;
					}
				}
				else
				{
					if (stage1Result == '0')
						transactionResult = TransactionResultEnum.Approved;
					else if (stage1Result == '1')
						transactionResult = TransactionResultEnum.Declined;
					// After an online authorisation (CANCELLED), a short list is asked for, which
					// stage '3' passes to reverseOnlineIccCard or reverseIccTransaction. Stage
					// results '0' then '4' ask for the full list that completeIccApproval parses.
					// Anything else ends with reply '0'.
					if (authType == ProcessingOutcome.CANCELLED)
					{
						command.addChar('2');
						command.addText("9F26");
						command.addText("9F27");
						command.addText("9F10");
						command.addText("9F36");
						command.addText("9500");
						command.addText("9B00");
						command.addText("D700");
						if (encryptionMode == 1)
							command.addText("D800");
					}
					else if (stage1Result == '0' && stage2Result == '4')
					{
						command.addChar('2');
						command.addText("D700");
						if (encryptionMode == 1)
							command.addText("D800");
						command.addText("5F24");
						command.addText("5F34");
						command.addText("9F02");
						command.addText("9F03");
						command.addText("9F26");
						command.addText("8200");
						command.addText("9F36");
						command.addText("9F37");
						command.addText("9500");
						command.addText("9C00");
						command.addText("9F10");
						command.addText("9F06");
						command.addText("9F09");
						command.addText("9F27");
						command.addText("9F34");
						command.addText("9F35");
						command.addText("9B00");
						command.addText("4F00");
						command.addText("9F08");
						command.addText("9F07");
						command.addText("5F28");
						command.addText("9F0D");
						command.addText("9F0E");
						command.addText("9F0F");
						command.addText("9F33");
						command.addText("9A00");
						command.addText("8400");
					}
					else
					{
						command.addChar('0');
						state = STATE_COMPLETE;
					}
				}
			}
			else if (immediateChecksResult == '3')
			{
				// Refund: the stage1 result in chipResponse, at the same position as above,
				// chooses between sending the refund online ('0'), declining ('1') and an error
				// for any other value.
				if (transactionType == TransactionTypeEnum.REFUND && !properties.isIccRefundsRestricted())
				{
					int position = extractFieldSeparated(chipResponse, 3).length() + 1 + 3;
					int result = valueAt(chipResponse, position);
					if (result == '0')
					{
						ProcessingOutcome response_code = completeIccRefund(data);
						if (response_code == ProcessingOutcome.CANCELLED)
						{
							transactionResult = TransactionResultEnum.Approved;
							transactionState = TransactionStateEnum.Committed;
							command.addChar('0');
							state = STATE_COMPLETE;
						}
						else if (response_code == ProcessingOutcome.APPROVED)
						{
							transactionResult = TransactionResultEnum.Declined;
							command.addChar('3');
							state = STATE_COMPLETE;
						}
						else
						{
							command.addChar('3');
							state = STATE_STOPPED;
						}
					}
					else if (result == '1')
					{
						transactionResult = TransactionResultEnum.Declined;
						command.addChar('0');
						state = STATE_COMPLETE;
					}
					else
					{
						command.addChar('3');
						recordError(CardEaseMobileErrorCode.TransactionErrorCode.InvalidPinpadRefundResult);
					}
				}
				else if (authType == ProcessingOutcome.CANCELLED)
				{
					// After an online authorisation, a card approval with signature flag '0' is
					// confirmed at once. Flag '1' holds the message in pendingResponse and waits
					// for the signature check, replying "01". A card decline reverses the
					// authorisation and marks it Void or UnCommittedVoid.
					if (transactionResult == TransactionResultEnum.Approved)
					{
						if (applicationIndexCode == '0')
						{
							if (reverseOnlineIccCard(data) == ProcessingOutcome.CANCELLED)
								transactionState = TransactionStateEnum.Committed;
							command.addChar('0');
							state = STATE_COMPLETE;
							transactionDone = true;
						}
						else
						{
							requestSignatureVerificationIfNeeded();
							command.addChar('0');
							pendingResponse = data;
							command.addChar('1');
						}
					}
					else
					{
						if (reverseIccTransaction(data) == ProcessingOutcome.CANCELLED)
							transactionState = TransactionStateEnum.Void;
						else
							transactionState = TransactionStateEnum.UnCommittedVoid;
						command.addChar('0');
						state = STATE_COMPLETE;
						transactionDone = true;
					}
				}
				else if (applicationIndexCode == '0')
				{
					// Without an online authorisation, flag '0' completes the approval through
					// completeIccApproval. An APPROVED answer records OfflineIccAuthorisationError
					// and, like FAILED, stops the run; transactionDone still makes run report a
					// result. Flag '1' defers to the signature check, as in the branch above.
					ProcessingOutcome response_code = completeIccApproval(data);
					if (response_code == ProcessingOutcome.CANCELLED)
					{
						transactionState = TransactionStateEnum.Committed;
						command.addChar('0');
						state = STATE_COMPLETE;
					}
					else if (response_code == ProcessingOutcome.APPROVED)
					{
						command.addChar('3');
						recordError(CardEaseMobileErrorCode.TransactionErrorCode.OfflineIccAuthorisationError);
					}
					else
					{
						command.addChar('3');
						state = STATE_STOPPED;
					}
					transactionDone = true;
				}
				else
				{
					requestSignatureVerificationIfNeeded();
					command.addChar('0');
					pendingResponse = data;
					command.addChar('1');
				}
			}
			else
			{
				command.addChar('3');
				recordError(CardEaseMobileErrorCode.TransactionErrorCode.UnexpectedRequestFromPinpad);
			}
			return command;
		}

		/**
		 * Parses the list asked for on unrestricted refunds. The first field is the encrypted card
		 * data: RSA mode sends it whole, and DUKPT mode splits it at the unit separator into data
		 * and key serial number and reads the decrypted length from the next field. The tags then
		 * follow in request order. The request carries amountString and the extra amount
		 * separately, and server errors give APPROVED.
		 */
		private ProcessingOutcome completeIccRefund(ArrayList<Integer> data)
		{
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			List<ICCTag> tags = new ArrayList<ICCTag>();
			int position = 3;
			String field = extractFieldSeparated(data, 3);
			if (encryptionMode == 0)
			{
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, field));
				extraFields.add(new ExtendedProperty("rsakeyname", "thyronpilot"));
			}
			else
			{
				String ksn = "";
				int index = field.indexOf(0x1f);
				String cardDetails;
				if (index != -1)
				{
					cardDetails = field.substring(0, index);
					index++;
					if (index < field.length())
						ksn = field.substring(index);
				}
				else
					cardDetails = field;
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, cardDetails));
				extraFields.add(new ExtendedProperty("dukptproduct", "TR01"));
				extraFields.add(new ExtendedProperty("dukptksn", ksn));
				// position points at the length field, so the shared step below moves past it: a
				// 40-character card field gives 44.
				position = 3 + field.length() + 1;
				field = extractFieldSeparated(data, position);
				extraFields.add(new ExtendedProperty("decryptedcarddetailslength", field));
			}
			position += field.length() + 1;
			String tag5f24 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x5F24", ICCTagValueType.AsciiHex, tag5f24));
			position += tag5f24.length() + 1;
			String tag5f34 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x5F34", ICCTagValueType.AsciiHex, tag5f34));
			// The card sequence number is kept for buildTransaction's reference ID, with an empty
			// value turned into null.
			setCardSeqNumber(tag5f34);
			position += tag5f34.length() + 1;
			String tag9f02 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F02", ICCTagValueType.AsciiHex, tag9f02));
			position += tag9f02.length() + 1;
			String tag9f03 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F03", ICCTagValueType.AsciiHex, tag9f03));
			position += tag9f03.length() + 1;
			String tag9f26 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F26", ICCTagValueType.AsciiHex, tag9f26));
			position += tag9f26.length() + 1;
			String tag82 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x82", ICCTagValueType.AsciiHex, tag82));
			position += tag82.length() + 1;
			String tag9f36 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F36", ICCTagValueType.AsciiHex, tag9f36));
			position += tag9f36.length() + 1;
			String tag9f37 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F37", ICCTagValueType.AsciiHex, tag9f37));
			position += tag9f37.length() + 1;
			String tag95 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x95", ICCTagValueType.AsciiHex, tag95));
			position += tag95.length() + 1;
			String tag9c = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9C", ICCTagValueType.AsciiHex, tag9c));
			position += tag9c.length() + 1;
			String tag9f10 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F10", ICCTagValueType.AsciiHex, tag9f10));
			position += tag9f10.length() + 1;
			String tag9f06 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F06", ICCTagValueType.AsciiHex, tag9f06));
			position += tag9f06.length() + 1;
			String tag9f09 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F09", ICCTagValueType.AsciiHex, tag9f09));
			position += tag9f09.length() + 1;
			String tag9f27 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F27", ICCTagValueType.AsciiHex, tag9f27));
			position += tag9f27.length() + 1;
			String tag9f34 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F34", ICCTagValueType.AsciiHex, tag9f34));
			position += tag9f34.length() + 1;
			String tag9f35 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F35", ICCTagValueType.AsciiHex, tag9f35));
			position += tag9f35.length() + 1;
			String tag9b = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9B", ICCTagValueType.AsciiHex, tag9b));
			position += tag9b.length() + 1;
			String tag4f = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x4F", ICCTagValueType.AsciiHex, tag4f));
			position += tag4f.length() + 1;
			String tag9f08 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F08", ICCTagValueType.AsciiHex, tag9f08));
			position += tag9f08.length() + 1;
			String tag9f07 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F07", ICCTagValueType.AsciiHex, tag9f07));
			position += tag9f07.length() + 1;
			String tag5f28 = extractFieldSeparated(data, position);
			// 5F28 is padded on the left with '0' to four characters, so "826" becomes "0826".
			tags.add(new ICCTag("0x5F28", ICCTagValueType.AsciiHex, CardEaseMobileUtils.padLeft(tag5f28, '0', 4)));
			position += tag5f28.length() + 1;
			String tag9f0d = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F0D", ICCTagValueType.AsciiHex, tag9f0d));
			position += tag9f0d.length() + 1;
			String tag9f0e = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F0E", ICCTagValueType.AsciiHex, tag9f0e));
			position += tag9f0e.length() + 1;
			String tag9f0f = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F0F", ICCTagValueType.AsciiHex, tag9f0f));
			position += tag9f0f.length() + 1;
			String tag9f33 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F33", ICCTagValueType.AsciiHex, tag9f33));
			position += tag9f33.length() + 1;
			String tag9a = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9A", ICCTagValueType.AsciiHex, tag9a));
			position += tag9a.length() + 1;
			String tag84 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x84", ICCTagValueType.AsciiHex, tag84));
			sendProcessUpdate(ProcessUpdate.OnlineAuthorisation);
			OnlineRequest request = new OnlineRequest(transactionType, amountString, amountType,
					CardDataUtils.longToString(amount), reference, additionalData, pan, null,
					PinPad.InterfaceType.ContactEMV, tags, extraFields, false);
			cardData = requestFactory.sendTransaction(request);
			if (cardData == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				return ProcessingOutcome.FAILED;
			}
			if (cardData.getTransactionErrors().size() > 0)
			{
				errorCodes.addAll(cardData.getTransactionErrors());
				return ProcessingOutcome.APPROVED;
			}
			return cardData.getResultStatus();
		}

		/**
		 * Parses the full list the same way as completeIccRefund and adds any captured signature.
		 * A sale goes through sendOfflineTransaction with the combined amount. Any other type is
		 * sent online with amountString and the extra amount given apart. Replies are handled as
		 * in the other server helpers.
		 */
		private ProcessingOutcome completeIccApproval(ArrayList<Integer> data)
		{
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			List<ICCTag> tags = new ArrayList<ICCTag>();
			int position = 3;
			String field = extractFieldSeparated(data, 3);
			if (encryptionMode == 0)
			{
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, field));
				extraFields.add(new ExtendedProperty("rsakeyname", "thyronpilot"));
			}
			else
			{
				String ksn = "";
				int index = field.indexOf(0x1f);
				String cardDetails;
				if (index != -1)
				{
					cardDetails = field.substring(0, index);
					index++;
					if (index < field.length())
						ksn = field.substring(index);
				}
				else
					cardDetails = field;
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, cardDetails));
				extraFields.add(new ExtendedProperty("dukptproduct", "TR01"));
				extraFields.add(new ExtendedProperty("dukptksn", ksn));
				position = 3 + field.length() + 1;
				field = extractFieldSeparated(data, position);
				extraFields.add(new ExtendedProperty("decryptedcarddetailslength", field));
			}
			position += field.length() + 1;
			String tag5f24 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x5F24", ICCTagValueType.AsciiHex, tag5f24));
			position += tag5f24.length() + 1;
			String tag5f34 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x5F34", ICCTagValueType.AsciiHex, tag5f34));
			setCardSeqNumber(tag5f34);
			position += tag5f34.length() + 1;
			String tag9f02 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F02", ICCTagValueType.AsciiHex, tag9f02));
			position += tag9f02.length() + 1;
			String tag9f03 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F03", ICCTagValueType.AsciiHex, tag9f03));
			position += tag9f03.length() + 1;
			String tag9f26 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F26", ICCTagValueType.AsciiHex, tag9f26));
			position += tag9f26.length() + 1;
			String tag82 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x82", ICCTagValueType.AsciiHex, tag82));
			position += tag82.length() + 1;
			String tag9f36 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F36", ICCTagValueType.AsciiHex, tag9f36));
			position += tag9f36.length() + 1;
			String tag9f37 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F37", ICCTagValueType.AsciiHex, tag9f37));
			position += tag9f37.length() + 1;
			String tag95 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x95", ICCTagValueType.AsciiHex, tag95));
			position += tag95.length() + 1;
			String tag9c = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9C", ICCTagValueType.AsciiHex, tag9c));
			position += tag9c.length() + 1;
			String tag9f10 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F10", ICCTagValueType.AsciiHex, tag9f10));
			position += tag9f10.length() + 1;
			String tag9f06 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F06", ICCTagValueType.AsciiHex, tag9f06));
			position += tag9f06.length() + 1;
			String tag9f09 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F09", ICCTagValueType.AsciiHex, tag9f09));
			position += tag9f09.length() + 1;
			String tag9f27 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F27", ICCTagValueType.AsciiHex, tag9f27));
			position += tag9f27.length() + 1;
			String tag9f34 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F34", ICCTagValueType.AsciiHex, tag9f34));
			position += tag9f34.length() + 1;
			String tag9f35 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F35", ICCTagValueType.AsciiHex, tag9f35));
			position += tag9f35.length() + 1;
			String tag9b = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9B", ICCTagValueType.AsciiHex, tag9b));
			position += tag9b.length() + 1;
			String tag4f = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x4F", ICCTagValueType.AsciiHex, tag4f));
			position += tag4f.length() + 1;
			String tag9f08 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F08", ICCTagValueType.AsciiHex, tag9f08));
			position += tag9f08.length() + 1;
			String tag9f07 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F07", ICCTagValueType.AsciiHex, tag9f07));
			position += tag9f07.length() + 1;
			String tag5f28 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x5F28", ICCTagValueType.AsciiHex, CardEaseMobileUtils.padLeft(tag5f28, '0', 4)));
			position += tag5f28.length() + 1;
			String tag9f0d = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F0D", ICCTagValueType.AsciiHex, tag9f0d));
			position += tag9f0d.length() + 1;
			String tag9f0e = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F0E", ICCTagValueType.AsciiHex, tag9f0e));
			position += tag9f0e.length() + 1;
			String tag9f0f = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F0F", ICCTagValueType.AsciiHex, tag9f0f));
			position += tag9f0f.length() + 1;
			String tag9f33 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F33", ICCTagValueType.AsciiHex, tag9f33));
			position += tag9f33.length() + 1;
			String tag9a = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9A", ICCTagValueType.AsciiHex, tag9a));
			position += tag9a.length() + 1;
			String tag84 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x84", ICCTagValueType.AsciiHex, tag84));
			if (signature != null)
			{
				extraFields.add(new ExtendedProperty("signature-image", signature.toBase64Png()));
				extraFields.add(new ExtendedProperty("signature-image-media-type", "image/png"));
			}
			if (transactionType == TransactionTypeEnum.SALE)
			{
				cardData = requestFactory.sendOfflineTransaction(CardDataUtils.addToNumericString(amountString, amount),
						amountType, CardDataUtils.longToString(amount), reference, PinPad.InterfaceType.ContactEMV, tags,
						extraFields, false);
			}
			else
			{
				OnlineRequest request = new OnlineRequest(transactionType, amountString, amountType,
						CardDataUtils.longToString(amount), reference, additionalData, pan, null,
						PinPad.InterfaceType.ContactEMV, tags, extraFields, false);
				cardData = requestFactory.sendTransaction(request);
			}
			if (cardData == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				return ProcessingOutcome.FAILED;
			}
			if (cardData.getTransactionErrors().size() > 0)
			{
				errorCodes.addAll(cardData.getTransactionErrors());
				return ProcessingOutcome.APPROVED;
			}
			return cardData.getResultStatus();
		}

		/**
		 * Parses the short list asked for after an online authorisation: 9F26, 9F27, 9F10, 9F36,
		 * 95 and 9B, then the card data field and, in DUKPT mode, its decrypted length. Confirms
		 * the authorised transaction through confirmTransaction, with the boolean true only for an
		 * enabled authorisation on a sale.
		 */
		private ProcessingOutcome reverseOnlineIccCard(ArrayList<Integer> data)
		{
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			List<ICCTag> tags = new ArrayList<ICCTag>();
			int position = 3;
			String tag9f26 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F26", ICCTagValueType.AsciiHex, tag9f26));
			position += tag9f26.length() + 1;
			String tag9f27 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F27", ICCTagValueType.AsciiHex, tag9f27));
			position += tag9f27.length() + 1;
			String tag9f10 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F10", ICCTagValueType.AsciiHex, tag9f10));
			position += tag9f10.length() + 1;
			String tag9f36 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F36", ICCTagValueType.AsciiHex, tag9f36));
			position += tag9f36.length() + 1;
			String tag95 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x95", ICCTagValueType.AsciiHex, tag95));
			position += tag95.length() + 1;
			String tag9b = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9B", ICCTagValueType.AsciiHex, tag9b));
			position += tag9b.length() + 1;
			String cardField = extractFieldSeparated(data, position);
			if (encryptionMode == 0)
			{
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, cardField));
				extraFields.add(new ExtendedProperty("rsakeyname", "thyronpilot"));
			}
			else
			{
				String ksn = "";
				int index = cardField.indexOf(0x1f);
				String cardDetails;
				if (index != -1)
				{
					cardDetails = cardField.substring(0, index);
					index++;
					if (index < cardField.length())
						ksn = cardField.substring(index);
				}
				else
					cardDetails = cardField;
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, cardDetails));
				extraFields.add(new ExtendedProperty("dukptproduct", "TR01"));
				extraFields.add(new ExtendedProperty("dukptksn", ksn));
				String detailsLength = extractFieldSeparated(data, position + cardField.length() + 1);
				extraFields.add(new ExtendedProperty("decryptedcarddetailslength", detailsLength));
			}
			if (signature != null)
			{
				extraFields.add(new ExtendedProperty("signature-image", signature.toBase64Png()));
				extraFields.add(new ExtendedProperty("signature-image-media-type", "image/png"));
			}
			TransactionResult2 result;
			if (ConfigurationManager.INSTANCE.isAuthorisationEnabled() && transactionType == TransactionTypeEnum.SALE)
				result = requestFactory.confirmTransaction(cardData, tags, extraFields, null, true, transactionType);
			else
				result = requestFactory.confirmTransaction(cardData, tags, extraFields, null, false, transactionType);
			if (result == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				return ProcessingOutcome.FAILED;
			}
			if (result.getTransactionErrors().size() > 0)
			{
				errorCodes.addAll(result.getTransactionErrors());
				return ProcessingOutcome.APPROVED;
			}
			return result.getResultStatus();
		}

		/**
		 * Parses the same short list as reverseOnlineIccCard, but voids the transaction by its
		 * auth code instead of confirming it.
		 */
		private ProcessingOutcome reverseIccTransaction(ArrayList<Integer> data)
		{
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			List<ICCTag> tags = new ArrayList<ICCTag>();
			int position = 3;
			String tag9f26 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F26", ICCTagValueType.AsciiHex, tag9f26));
			position += tag9f26.length() + 1;
			String tag9f27 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F27", ICCTagValueType.AsciiHex, tag9f27));
			position += tag9f27.length() + 1;
			String tag9f10 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F10", ICCTagValueType.AsciiHex, tag9f10));
			position += tag9f10.length() + 1;
			String tag9f36 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F36", ICCTagValueType.AsciiHex, tag9f36));
			position += tag9f36.length() + 1;
			String tag95 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x95", ICCTagValueType.AsciiHex, tag95));
			position += tag95.length() + 1;
			String tag9b = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9B", ICCTagValueType.AsciiHex, tag9b));
			position += tag9b.length() + 1;
			String cardField = extractFieldSeparated(data, position);
			if (encryptionMode == 0)
			{
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, cardField));
				extraFields.add(new ExtendedProperty("rsakeyname", "thyronpilot"));
			}
			else
			{
				String ksn = "";
				int index = cardField.indexOf(0x1f);
				String cardDetails;
				if (index != -1)
				{
					cardDetails = cardField.substring(0, index);
					index++;
					if (index < cardField.length())
						ksn = cardField.substring(index);
				}
				else
					cardDetails = cardField;
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, cardDetails));
				extraFields.add(new ExtendedProperty("dukptproduct", "TR01"));
				extraFields.add(new ExtendedProperty("dukptksn", ksn));
				String detailsLength = extractFieldSeparated(data, position + cardField.length() + 1);
				extraFields.add(new ExtendedProperty("decryptedcarddetailslength", detailsLength));
			}
			if (signature != null)
			{
				extraFields.add(new ExtendedProperty("signature-image", signature.toBase64Png()));
				extraFields.add(new ExtendedProperty("signature-image-media-type", "image/png"));
			}
			TransactionResult2 result = requestFactory.voidTransaction(getAuthorisationCode(), tags, extraFields, null);
			if (result == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				return ProcessingOutcome.FAILED;
			}
			if (result.getTransactionErrors().size() > 0)
			{
				errorCodes.addAll(result.getTransactionErrors());
				return ProcessingOutcome.APPROVED;
			}
			return result.getResultStatus();
		}

		/**
		 * Builds a void from the kept type '2' chip request, whose fields follow the list asked
		 * for in handleChipCardRequest. Only 9F26, 9F36, 95, 9F10, 9F27 and 9B are sent. The other
		 * values are stepped over so the positions stay aligned.
		 */
		private ProcessingOutcome buildVoidAuthorisation(ArrayList<Integer> data)
		{
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			List<ICCTag> tags = new ArrayList<ICCTag>();
			int position = 3;
			String field = extractFieldSeparated(data, 3);
			if (encryptionMode == 0)
			{
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, field));
				extraFields.add(new ExtendedProperty("rsakeyname", "thyronpilot"));
			}
			else
			{
				String ksn = "";
				int index = field.indexOf(0x1f);
				String cardDetails;
				if (index != -1)
				{
					cardDetails = field.substring(0, index);
					index++;
					if (index < field.length())
						ksn = field.substring(index);
				}
				else
					cardDetails = field;
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, cardDetails));
				extraFields.add(new ExtendedProperty("dukptproduct", "TR01"));
				extraFields.add(new ExtendedProperty("dukptksn", ksn));
				position = 3 + field.length() + 1;
				field = extractFieldSeparated(data, position);
				extraFields.add(new ExtendedProperty("decryptedcarddetailslength", field));
			}
			// onlinePinBlock and onlinePinKsn are set only by a type '1' chip request; both must
			// be non-empty for the PIN fields to be added.
			if (onlinePinBlock.length() > 0 && onlinePinKsn.length() > 0)
			{
				extraFields.add(new ExtendedProperty("onlinepin-type", "dukpt"));
				extraFields.add(new ExtendedProperty("onlinepin-product", "TR01"));
				extraFields.add(new ExtendedProperty("onlinepin-block", onlinePinBlock));
				extraFields.add(new ExtendedProperty("onlinepin-dukptksn", onlinePinKsn));
			}
			position += field.length() + 1;
			// skip 5F24, 5F34, 9F02 and 9F03
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			String tag9f26 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F26", ICCTagValueType.AsciiHex, tag9f26));
			position += tag9f26.length() + 1;
			// skip 82
			position += extractFieldSeparated(data, position).length() + 1;
			String tag9f36 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F36", ICCTagValueType.AsciiHex, tag9f36));
			position += tag9f36.length() + 1;
			// skip 9F37
			position += extractFieldSeparated(data, position).length() + 1;
			String tag95 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x95", ICCTagValueType.AsciiHex, tag95));
			position += tag95.length() + 1;
			// skip 9C
			position += extractFieldSeparated(data, position).length() + 1;
			String tag9f10 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F10", ICCTagValueType.AsciiHex, tag9f10));
			position += tag9f10.length() + 1;
			// skip 9F06 and 9F09
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			String tag9f27 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F27", ICCTagValueType.AsciiHex, tag9f27));
			position += tag9f27.length() + 1;
			// skip 9F34 and 9F35
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			String tag9b = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9B", ICCTagValueType.AsciiHex, tag9b));
			position += tag9b.length() + 1;
			// skip 4F, 9F08, 9F07, 5F28, 9F0D, 9F0E, 9F0F, 9F33, 9A, 84 and 5F2A
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			position += extractFieldSeparated(data, position).length() + 1;
			extractFieldSeparated(data, position);
			TransactionResult2 result = requestFactory.voidTransaction(getAuthorisationCode(), tags, extraFields, null);
			if (result == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				return ProcessingOutcome.FAILED;
			}
			if (result.getTransactionErrors().size() > 0)
			{
				errorCodes.addAll(result.getTransactionErrors());
				return ProcessingOutcome.APPROVED;
			}
			return result.getResultStatus();
		}

		/**
		 * A type '1' request carries the extra amount and online PIN data and is answered with the
		 * tags wanted for authorisation. A type '2' request carries those values; they are
		 * authorised and answered with the issuer's mode, outcome, response code, authentication
		 * data and script data. Other types reply '3' with UnexpectedRequestFromPinpad, without
		 * stopping the loop.
		 */
		private PinPadCommand handleChipCardRequest(ArrayList<Integer> request) throws InvalidResponseException
		{
			Log.d("PosMatePinPad", "Processing Chip Card Request");
			PinPadCommand command = new PinPadCommand();
			command.addChar('4');
			command.addChar('6');
			int requestType = request.get(2);
			command.addByte(requestType);
			if (requestType == '1')
			{
				// The extra amount starts two characters after the separator that ends the field
				// at index 3, so a 10-character field puts it at 16. The PIN block runs up to a
				// unit separator, and its key serial number runs to the next field separator.
				int position = extractFieldSeparated(request, 3).length() + 6;
				String sAmount = extractFieldSeparated(request, position);
				if (sAmount.length() > 0)
					amount = Long.parseLong(sAmount);
				int pinPosition = position + sAmount.length() + 1;
				onlinePinBlock = extractField(request, pinPosition, '\u001f');
				onlinePinKsn = extractFieldSeparated(request, pinPosition + onlinePinBlock.length() + 1);
				command.addChar('2');
				command.addText("D700");
				if (encryptionMode == 1)
					command.addText("D800");
				command.addText("5F24");
				command.addText("5F34");
				command.addText("9F02");
				command.addText("9F03");
				command.addText("9F26");
				command.addText("8200");
				command.addText("9F36");
				command.addText("9F37");
				command.addText("9500");
				command.addText("9C00");
				command.addText("9F10");
				command.addText("9F06");
				command.addText("9F09");
				command.addText("9F27");
				command.addText("9F34");
				command.addText("9F35");
				command.addText("9B00");
				command.addText("4F00");
				command.addText("9F08");
				command.addText("9F07");
				command.addText("5F28");
				command.addText("9F0D");
				command.addText("9F0E");
				command.addText("9F0F");
				command.addText("9F33");
				command.addText("9A00");
				command.addText("8400");
				command.addText("5F2A");
				command.addText("9F42");
				command.addText("5000");
			}
			else if (requestType == '2')
			{
				// The offline limit is checked before authorising: a limit of 5000 refuses "4500"
				// plus an extra 800.
				if (properties.getOfflineAmountLimit() != -1 && Long.parseLong(amountString) + amount > properties.getOfflineAmountLimit())
				{
					errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.AmountTooLarge);
					command.addChar('3');
					return command;
				}
				IssuerResponse issuerResponse = authoriseChipCard(request);
				voidResponse = request;
				// Mode -1, meaning no reply or server errors, replies '3'. Mode 0, when offline
				// processing is supported, replies only "00" and leaves the decision to the card.
				// Modes 1 and 2 add the issuer's data.
				int mode = issuerResponse.getAuthorisationMode();
				if (mode == -1)
				{
					command.addChar('3');
				}
				else
				{
					command.addChar('0');
					command.addText(String.valueOf(mode));
					if (mode != 0)
					{
						int outcome = issuerResponse.getOutcome();
						// Outcome 1 maps to CANCELLED (the approval path), 2 to APPROVED (the
						// decline path) and 3 to DECLINED (the referral path).
						switch (outcome)
						{
							case 1:
								authType = ProcessingOutcome.CANCELLED;
								break;
							case 2:
								authType = ProcessingOutcome.APPROVED;
								break;
							case 3:
								authType = ProcessingOutcome.DECLINED;
								break;
							default:
								break;
						}
						String responseCode = issuerResponse.getResponseCode();
						// A response code must be one or two alphanumeric characters. A bad code
						// throws, and dispatchPinPadRequest then replies '3' with
						// InvalidIssuerResponse.
						if (responseCode.length() <= 0 || responseCode.length() > 2 || !CardEaseMobileUtils.isAlphanumeric(responseCode))
							throw new InvalidResponseException();
						// For code "08" the worker waits for onAuthorisationResult, then sends
						// "00" if verified or "05" with outcome 2 if not.
						if (responseCode.equals("08"))
						{
							waitForIdVerification();
							if (pinVerified)
								responseCode = "00";
							else
							{
								responseCode = "05";
								outcome = 2;
							}
						}
						command.addText(String.valueOf(outcome));
						command.addText(responseCode);
						command.addSeparator();
						if (authType == ProcessingOutcome.DECLINED)
						{
							sendProcessUpdate(ProcessUpdate.VoiceReferralStarted);
							sendPinEntryResult(false, authorisationCode, false);
						}
						String authenticationData = issuerResponse.getAuthenticationData();
						// Authentication data is limited to 32 hex characters and script data to
						// 256; breaking either limit throws, as for the response code.
						if (authenticationData.length() > 32 || !CardEaseMobileUtils.isHexString(authenticationData))
							throw new InvalidResponseException();
						command.addText(authenticationData);
						command.addSeparator();
						String scriptData = issuerResponse.getScriptData();
						if (scriptData.length() > 256 || !CardEaseMobileUtils.isHexString(scriptData))
							throw new InvalidResponseException();
						command.addText(scriptData);
					}
				}
			}
			else
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.UnexpectedRequestFromPinpad);
				command.addChar('3');
			}
			return command;
		}

		/**
		 * Parses the type '2' request, which carries the full list plus 5F2A, 9F42 and 50. With
		 * offline processing supported, it returns mode 0 without contacting the server. Otherwise
		 * mode is 1 when the acquirer or card acceptor authorised, 2 for any other authoriser, and
		 * -1 for no reply or a reply with errors. The 8A value is converted from hex to text as
		 * the response code, 91 becomes the authentication data, and IssuerScriptData becomes the
		 * script.
		 */
		private IssuerResponse authoriseChipCard(ArrayList<Integer> data)
		{
			List<ExtendedProperty> extraFields = new ArrayList<ExtendedProperty>();
			List<ICCTag> tags = new ArrayList<ICCTag>();
			String field = extractFieldSeparated(data, 3);
			int position;
			if (encryptionMode == 0)
			{
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, field));
				extraFields.add(new ExtendedProperty("rsakeyname", "thyronpilot"));
				position = 3;
			}
			else
			{
				String ksn = "";
				int index = field.indexOf(0x1f);
				String cardDetails;
				if (index != -1)
				{
					cardDetails = field.substring(0, index);
					int ksnStart = index + 1;
					if (ksnStart < field.length())
						ksn = field.substring(ksnStart);
				}
				else
					cardDetails = field;
				tags.add(new ICCTag("EncryptedCardDetails", ICCTagValueType.AsciiHex, cardDetails));
				extraFields.add(new ExtendedProperty("dukptproduct", "TR01"));
				extraFields.add(new ExtendedProperty("dukptksn", ksn));
				position = field.length() + 1 + 3;
				field = extractFieldSeparated(data, position);
				extraFields.add(new ExtendedProperty("decryptedcarddetailslength", field));
			}
			location = CardEaseMobile.getInstance().getTransactionLocation();
			if (onlinePinBlock.length() > 0 && onlinePinKsn.length() > 0)
			{
				extraFields.add(new ExtendedProperty("onlinepin-type", "dukpt"));
				extraFields.add(new ExtendedProperty("onlinepin-product", "TR01"));
				extraFields.add(new ExtendedProperty("onlinepin-block", onlinePinBlock));
				extraFields.add(new ExtendedProperty("onlinepin-dukptksn", onlinePinKsn));
			}
			for (ExtendedProperty property : getLocationProperties(location))
			{
				extraFields.add(property);
			}
			position += field.length() + 1;
			String tag5f24 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x5F24", ICCTagValueType.AsciiHex, tag5f24));
			position += tag5f24.length() + 1;
			String tag5f34 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x5F34", ICCTagValueType.AsciiHex, tag5f34));
			setCardSeqNumber(tag5f34);
			position += tag5f34.length() + 1;
			String tag9f02 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F02", ICCTagValueType.AsciiHex, tag9f02));
			position += tag9f02.length() + 1;
			String tag9f03 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F03", ICCTagValueType.AsciiHex, tag9f03));
			position += tag9f03.length() + 1;
			String tag9f26 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F26", ICCTagValueType.AsciiHex, tag9f26));
			position += tag9f26.length() + 1;
			String tag82 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x82", ICCTagValueType.AsciiHex, tag82));
			position += tag82.length() + 1;
			String tag9f36 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F36", ICCTagValueType.AsciiHex, tag9f36));
			position += tag9f36.length() + 1;
			String tag9f37 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F37", ICCTagValueType.AsciiHex, tag9f37));
			position += tag9f37.length() + 1;
			String tag95 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x95", ICCTagValueType.AsciiHex, tag95));
			position += tag95.length() + 1;
			String tag9c = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9C", ICCTagValueType.AsciiHex, tag9c));
			position += tag9c.length() + 1;
			String tag9f10 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F10", ICCTagValueType.AsciiHex, tag9f10));
			position += tag9f10.length() + 1;
			String tag9f06 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F06", ICCTagValueType.AsciiHex, tag9f06));
			position += tag9f06.length() + 1;
			String tag9f09 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F09", ICCTagValueType.AsciiHex, tag9f09));
			position += tag9f09.length() + 1;
			String tag9f27 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F27", ICCTagValueType.AsciiHex, tag9f27));
			position += tag9f27.length() + 1;
			String tag9f34 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F34", ICCTagValueType.AsciiHex, tag9f34));
			position += tag9f34.length() + 1;
			String tag9f35 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F35", ICCTagValueType.AsciiHex, tag9f35));
			position += tag9f35.length() + 1;
			String tag9b = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9B", ICCTagValueType.AsciiHex, tag9b));
			position += tag9b.length() + 1;
			String tag4f = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x4F", ICCTagValueType.AsciiHex, tag4f));
			position += tag4f.length() + 1;
			String tag9f08 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F08", ICCTagValueType.AsciiHex, tag9f08));
			position += tag9f08.length() + 1;
			String tag9f07 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F07", ICCTagValueType.AsciiHex, tag9f07));
			position += tag9f07.length() + 1;
			String tag5f28 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x5F28", ICCTagValueType.AsciiHex, CardEaseMobileUtils.padLeft(tag5f28, '0', 4)));
			position += tag5f28.length() + 1;
			String tag9f0d = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F0D", ICCTagValueType.AsciiHex, tag9f0d));
			position += tag9f0d.length() + 1;
			String tag9f0e = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F0E", ICCTagValueType.AsciiHex, tag9f0e));
			position += tag9f0e.length() + 1;
			String tag9f0f = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F0F", ICCTagValueType.AsciiHex, tag9f0f));
			position += tag9f0f.length() + 1;
			String tag9f33 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F33", ICCTagValueType.AsciiHex, tag9f33));
			position += tag9f33.length() + 1;
			String tag9a = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9A", ICCTagValueType.AsciiHex, tag9a));
			position += tag9a.length() + 1;
			String tag84 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x84", ICCTagValueType.AsciiHex, tag84));
			position += tag84.length() + 1;
			String tag5f2a = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x5F2A", ICCTagValueType.AsciiHex, CardEaseMobileUtils.padLeft(tag5f2a, '0', 4)));
			position += tag5f2a.length() + 1;
			String tag9f42 = extractFieldSeparated(data, position);
			tags.add(new ICCTag("0x9F42", ICCTagValueType.AsciiHex, CardEaseMobileUtils.padLeft(tag9f42, '0', 4)));
			String tag50 = extractFieldSeparated(data, position + tag9f42.length() + 1);
			if (tag50.length() > 0)
				cardholderName = tag50;
			IssuerResponse issuerResponse = new IssuerResponse();
			issuerResponse.setAuthorisationMode(0);
			if (properties.isOfflineProcessingSupported())
				return issuerResponse;
			sendProcessUpdate(ProcessUpdate.OnlineAuthorisation);
			OnlineRequest request = new OnlineRequest(transactionType, amountString, amountType,
					CardDataUtils.longToString(amount), reference, additionalData, pan, null,
					PinPad.InterfaceType.ContactEMV, tags, extraFields, false);
			cardData = requestFactory.sendTransaction(request);
			if (cardData == null)
			{
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.NoResponseFromServer);
				issuerResponse.setAuthorisationMode(-1);
				return issuerResponse;
			}
			if (cardData.getTransactionErrors().size() > 0)
			{
				errorCodes.addAll(cardData.getTransactionErrors());
				issuerResponse.setAuthorisationMode(-1);
				return issuerResponse;
			}
			AuthorisationEntity entity = cardData.getAuthorisationEntity();
			if (entity != AuthorisationEntity.Acquirer && entity != AuthorisationEntity.CardAcceptor)
				issuerResponse.setAuthorisationMode(2);
			else
				issuerResponse.setAuthorisationMode(1);
			List<ICCTag> responseTags = cardData.getIccTags();
			for (int i = 0; i < responseTags.size(); i++)
			{
				ICCTag tag = responseTags.get(i);
				if (tag.getID().equalsIgnoreCase("0x8A"))
					issuerResponse.setResponseCode(CardEaseMobileUtils.hexToAscii(tag.getValue()));
				else if (tag.getID().equalsIgnoreCase("0x91"))
					issuerResponse.setAuthenticationData(tag.getValue());
				else if (tag.getID().equalsIgnoreCase("IssuerScriptData"))
					issuerResponse.setScriptData(tag.getValue());
			}
			ProcessingOutcome outcome = cardData.getResultStatus();
			// CANCELLED gives outcome 1. A DECLINED sale gives outcome 3 and keeps the voice
			// referral number. Anything else gives outcome 2, with response code "05" when the
			// reply had no two-character code.
			if (outcome == ProcessingOutcome.CANCELLED)
				issuerResponse.setOutcome(1);
			else if (outcome == ProcessingOutcome.DECLINED && transactionType == TransactionTypeEnum.SALE)
			{
				authorisationCode = cardData.getVoiceReferralNumber();
				issuerResponse.setOutcome(3);
			}
			else
			{
				issuerResponse.setOutcome(2);
				if (issuerResponse.getResponseCode().length() != 2)
					issuerResponse.setResponseCode("05");
			}
			// Location updates stop once the server has answered CANCELLED or DECLINED.
			if (outcome == ProcessingOutcome.CANCELLED || outcome == ProcessingOutcome.DECLINED)
				CardEaseMobile.getInstance().stopUpdatingLocation();
			return issuerResponse;
		}

		/**
		 * Reads characters from start up to the separator or the end of data, casting each int to
		 * a char: [A, B, FS, C] from 0 gives "AB". A null list or a start outside it gives "",
		 * which makes later position sums step by one.
		 */
		private String extractField(ArrayList<Integer> data, int start, char separator)
		{
			StringBuffer buffer = new StringBuffer();
			int size = data != null ? data.size() : 0;
			if (start >= 0 && start < size)
			{
				for (int index = start; index < size; index++)
				{
					int value = data.get(index);
					if (value == separator)
						break;
					buffer.append((char) value);
				}
			}
			return buffer.toString();
		}

		/**
		 * Fields in pad messages end at the FS character (0x1c), the same byte that
		 * PinPadCommand.addSeparator writes.
		 */
		private String extractFieldSeparated(ArrayList<Integer> data, int start)
		{
			return extractField(data, start, '\u001c');
		}

		/**
		 * Returns -1 for a null list or an index outside it, so comparisons with a character
		 * simply fail.
		 */
		private int valueAt(ArrayList<Integer> data, int index)
		{
			if (data == null || index < 0 || index >= data.size())
				return -1;
			return data.get(index);
		}

		/**
		 * Answers the chip setup request with status '0', the current time as twelve digits (also
		 * stored as transactionDate), "20" for refunds or "00" otherwise, the amount, and the
		 * settings of the application whose index is the field at index 3. A missing ID or scheme
		 * throws MissingCardDataException, and a missing action code or version throws
		 * MissingEmvDataException. A missing random selection or DOL value throws
		 * MissingConfigException, and dispatchPinPadRequest turns each of these into an error
		 * reply.
		 */
		private PinPadCommand processChipCardData(ArrayList<Integer> data) throws MissingConfigException,
				MissingCardDataException, MissingEmvDataException
		{
			Log.d("PosMatePinPad", "Retrieving Chip Card Data");
			cardSource = CardEntryType.ICC;
			PinPadCommand command = new PinPadCommand();
			command.addChar('4');
			command.addChar('2');
			command.addByte(data.get(2));
			applicationIndex = extractFieldSeparated(data, 3);
			command.addChar('0');
			transactionDate = new Date();
			command.addDate(transactionDate);
			if (transactionType == TransactionTypeEnum.REFUND)
			{
				command.addChar('2');
				command.addChar('0');
			}
			else
			{
				command.addChar('0');
				command.addChar('0');
			}
			command.addText(amountString);
			command.addSeparator();
			command.addSeparator();
			String applicationId = properties.getApplicationId(applicationIndex);
			if (applicationId == null)
				throw new MissingCardDataException();
			command.addText(applicationId);
			command.addSeparator();
			String schemeName = properties.getCardSchemeName(applicationIndex);
			if (schemeName == null)
				throw new MissingCardDataException();
			cardSchemeName = schemeName;
			command.addText(schemeName);
			String schemeId = properties.getCardSchemeId(applicationIndex);
			if (schemeId == null)
				throw new MissingCardDataException();
			cardSchemeId = schemeId;
			command.addText(schemeId);
			command.addSeparator();
			String tacDenial = properties.getTacDenial(applicationIndex);
			if (tacDenial == null)
				throw new MissingEmvDataException();
			command.addText(tacDenial);
			String tacOnline = properties.getTacOnline(applicationIndex);
			if (tacOnline == null)
				throw new MissingEmvDataException();
			command.addText(tacOnline);
			String tacDefault = properties.getTacDefault(applicationIndex);
			if (tacDefault == null)
				throw new MissingEmvDataException();
			command.addText(tacDefault);
			String applicationVersion = properties.getApplicationVersion(applicationIndex);
			if (applicationVersion == null)
				throw new MissingEmvDataException();
			command.addText(applicationVersion);
			command.addText(properties.getFloorLimitFor(applicationIndex));
			command.addSeparator();
			command.addText(properties.getRandomThresholdValueFor(applicationIndex));
			command.addSeparator();
			String targetPercentage = properties.getRandomTargetPercentageFor(applicationIndex);
			if (targetPercentage == null)
				throw new MissingConfigException();
			command.addText(targetPercentage);
			command.addSeparator();
			String maxTargetPercentage = properties.getMaxRandomTargetPercentageFor(applicationIndex);
			if (maxTargetPercentage == null)
				throw new MissingConfigException();
			command.addText(maxTargetPercentage);
			command.addSeparator();
			String defaultDdol = properties.getDdolFor(applicationIndex);
			if (defaultDdol == null)
				throw new MissingConfigException();
			command.addText(defaultDdol);
			command.addSeparator();
			String defaultTdol = properties.getTdolFor(applicationIndex);
			if (defaultTdol == null)
				throw new MissingConfigException();
			command.addText(defaultTdol);
			command.addSeparator();
			command.addText(properties.getTerminalRiskManagementData(applicationIndex));
			command.addSeparator();
			command.addText(properties.getForceOnlineFor(applicationIndex));
			command.addSeparator();
			command.addText(properties.getTransactionCategoryCode());
			command.addSeparator();
			command.addText(CardEaseMobileProperties.fetch().getConstraintChecks());
			return command;
		}

		/**
		 * Maps the two characters at indexes 3 and 4 to an error code, for example "07" to
		 * ChipCardholderVerificationMethodFailure. An unknown code or a short message gives
		 * PinPadTransactionTerminated. recordError stops the run, but the "0" reply is still sent
		 * before the loop ends.
		 */
		private PinPadCommand handleChipErrorCode(ArrayList<Integer> response)
		{
			char[] codeChars = {(char) valueAt(response, 3), (char) valueAt(response, 4)};
			String code = new String(codeChars);
			CardEaseMobileErrorCode.TransactionErrorCode errorCode = CardEaseMobileErrorCode.TransactionErrorCode.PinPadTransactionTerminated;
			if (code.equals("01"))
			{
				Log.d("PosMatePinPad", "(Chip) Application Selection Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipApplicationSelectionFailure;
			}
			else if (code.equals("02"))
			{
				Log.d("PosMatePinPad", "(Chip) Initiate Application Processing Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipInitiateApplicationProcessingFailure;
			}
			else if (code.equals("03"))
			{
				Log.d("PosMatePinPad", "(Chip) Read Application Data Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipReadApplicationDataFailure;
			}
			else if (code.equals("04"))
			{
				Log.d("PosMatePinPad", "(Chip) Offline Data Authentication Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipOfflineDataAuthenticationFailure;
			}
			else if (code.equals("05"))
			{
				Log.d("PosMatePinPad", "(Chip) Process Restrictions Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipProcessRestrictionsFailure;
			}
			else if (code.equals("06"))
			{
				Log.d("PosMatePinPad", "(Chip) Terminal Risk Management Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipTerminalRiskManagementFailure;
			}
			else if (code.equals("07"))
			{
				Log.d("PosMatePinPad", "(Chip) Cardholder Verification Method Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipCardholderVerificationMethodFailure;
			}
			else if (code.equals("08"))
			{
				Log.d("PosMatePinPad", "(Chip) Terminal Action Analysis Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipTerminalActionAnalysisFailure;
			}
			else if (code.equals("09"))
			{
				Log.d("PosMatePinPad", "(Chip) Card Action Analysis Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipCardActionAnalysisFailure;
			}
			else if (code.equals("10"))
			{
				Log.d("PosMatePinPad", "(Chip) Completion Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipCompletionFailure;
			}
			else if (code.equals("11"))
			{
				Log.d("PosMatePinPad", "(EPOS) Transaction Terminated");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.EposTransactionTerminated;
			}
			else if (code.equals("12"))
			{
				Log.d("PosMatePinPad", "(Chip) No Answer To Reset");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipNoAnswerToReset;
			}
			else if (code.equals("13"))
			{
				Log.d("PosMatePinPad", "(Swipe) Read Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.SwipeReadFailure;
			}
			else if (code.equals("14"))
			{
				Log.d("PosMatePinPad", "(Chip) Card Removed");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipCardRemoved;
			}
			else if (code.equals("15"))
			{
				Log.d("PosMatePinPad", "(PosMate) User Cancelled");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.PinPadUserCancelled;
			}
			else if (code.equals("16"))
			{
				Log.d("PosMatePinPad", "(Chip) No Supported Applications");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipNoSupportedApplications;
			}
			else if (code.equals("17"))
			{
				Log.d("PosMatePinPad", "(Chip) Card Blocked");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipCardBlocked;
			}
			else if (code.equals("18"))
			{
				Log.d("PosMatePinPad", "(Chip) Read Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.ChipReadFailure;
			}
			else if (code.equals("19"))
			{
				Log.d("PosMatePinPad", "(PosMate) Cardholder Action Timed Out");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.CardHolderActionTimedOut;
			}
			else if (code.equals("20"))
			{
				Log.d("PosMatePinPad", "(PosMate) DUKPT Key Failure");
				errorCode = CardEaseMobileErrorCode.TransactionErrorCode.PinpadDukptKeyFailure;
			}
			recordError(errorCode);
			PinPadCommand command = new PinPadCommand();
			command.addChar('4');
			command.addChar('8');
			command.addByte(response.get(2));
			command.addChar('0');
			return command;
		}

		/**
		 * Setting state to stopped ends the request loop after the current reply and makes the
		 * next queue or waiter wait rethrow interrupts. A null errorCodes set only skips the add.
		 */
		private void recordError(CardEaseMobileErrorCode.TransactionErrorCode code)
		{
			state = STATE_STOPPED;
			if (errorCodes != null)
				errorCodes.add(code);
		}

		private void recordErrors(CardEaseMobileErrorCode.TransactionErrorCode[] codes)
		{
			state = STATE_STOPPED;
			if (errorCodes != null)
			{
				for (int i = 0; i < codes.length; i++)
					errorCodes.add(codes[i]);
			}
		}

		/**
		 * Status groups A to D cover card entry, application selection, PIN entry and amount
		 * confirmation. Each known pair is forwarded as a process update, and every status, known
		 * or not, is acknowledged with '0'.
		 */
		private PinPadCommand handleCardEntryStatus(ArrayList<Integer> response)
		{
			PinPadCommand command = new PinPadCommand();
			command.addChar('4');
			command.addChar('9');
			command.addByte(response.get(2));
			char group = (char) valueAt(response, 3);
			char status = (char) valueAt(response, 4);
			if (group == 'A' && status == '0')
			{
				Log.d("PosMatePinPad", "Card Entry Prompted");
				sendProcessUpdate(ProcessUpdate.CardEntryPrompted);
			}
			else if (group == 'A' && status == '1')
			{
				Log.d("PosMatePinPad", "Smartcard Inserted");
				sendProcessUpdate(ProcessUpdate.SmartcardInserted);
			}
			else if (group == 'A' && status == '2')
			{
				Log.d("PosMatePinPad", "Smartcard Remove Prompted");
				sendProcessUpdate(ProcessUpdate.SmartcardRemovePrompted);
			}
			else if (group == 'A' && status == '3')
			{
				Log.d("PosMatePinPad", "Smartcard Removed");
				sendProcessUpdate(ProcessUpdate.SmartcardRemoved);
			}
			else if (group == 'A' && status == '4')
			{
				Log.d("PosMatePinPad", "Card Entry Bypassed");
				sendProcessUpdate(ProcessUpdate.CardEntryBypassed);
			}
			else if (group == 'A' && status == '5')
			{
				Log.d("PosMatePinPad", "Card Entry Timed Out");
				sendProcessUpdate(ProcessUpdate.CardEntryTimedOut);
			}
			else if (group == 'A' && status == '6')
			{
				Log.d("PosMatePinPad", "Card Entry Aborted");
				sendProcessUpdate(ProcessUpdate.CardEntryAborted);
			}
			else if (group == 'A' && status == '7')
			{
				Log.d("PosMatePinPad", "Card Swiped");
				sendProcessUpdate(ProcessUpdate.CardSwiped);
			}
			else if (group == 'A' && status == '8')
			{
				Log.d("PosMatePinPad", "Card Swipe Error");
				sendProcessUpdate(ProcessUpdate.CardSwipeError);
			}
			else if (group == 'B' && status == '0')
			{
				Log.d("PosMatePinPad", "Application Selection Started");
				sendProcessUpdate(ProcessUpdate.ApplicationSelectionStarted);
			}
			else if (group == 'B' && status == '1')
			{
				Log.d("PosMatePinPad", "Application Selection Completed");
				sendProcessUpdate(ProcessUpdate.ApplicationSelectionCompleted);
			}
			else if (group == 'C' && status == '0')
			{
				Log.d("PosMatePinPad", "PIN Entry Started");
				sendProcessUpdate(ProcessUpdate.PinEntryStarted);
			}
			else if (group == 'C' && status == '1')
			{
				Log.d("PosMatePinPad", "PIN Entry Completed");
				sendProcessUpdate(ProcessUpdate.PinEntryCompleted);
			}
			else if (group == 'C' && status == '2')
			{
				Log.d("PosMatePinPad", "PIN Entry Aborted");
				sendProcessUpdate(ProcessUpdate.PinEntryAborted);
			}
			else if (group == 'C' && status == '3')
			{
				Log.d("PosMatePinPad", "PIN Entry Bypassed");
				sendProcessUpdate(ProcessUpdate.PinEntryBypassed);
			}
			else if (group == 'C' && status == '4')
			{
				Log.d("PosMatePinPad", "PIN Entry Timed Out");
				sendProcessUpdate(ProcessUpdate.PinEntryTimedOut);
			}
			else if (group == 'C' && status == '5')
			{
				Log.d("PosMatePinPad", "Last PIN Entry");
				sendProcessUpdate(ProcessUpdate.LastPinEntry);
			}
			else if (group == 'D' && status == '0')
			{
				Log.d("PosMatePinPad", "Amount Confirmation Started");
				sendProcessUpdate(ProcessUpdate.AmountConfirmationStarted);
			}
			else if (group == 'D' && status == '1')
			{
				Log.d("PosMatePinPad", "Amount Confirmation Completed");
				sendProcessUpdate(ProcessUpdate.AmountConfirmationCompleted);
			}
			else if (group == 'D' && status == '2')
			{
				Log.d("PosMatePinPad", "Amount Confirmation Aborted");
				sendProcessUpdate(ProcessUpdate.AmountConfirmationAborted);
			}
			else if (group == 'D' && status == '3')
			{
				Log.d("PosMatePinPad", "Amount Confirmation Bypassed");
				sendProcessUpdate(ProcessUpdate.AmountConfirmationBypassed);
			}
			else if (group == 'D' && status == '4')
			{
				Log.d("PosMatePinPad", "Amount Confirmation Timed Out");
				sendProcessUpdate(ProcessUpdate.AmountConfirmationTimedOut);
			}
			command.addChar('0');
			return command;
		}

		/**
		 * Body: "411", the process type and the POS mode entry code. A null process type throws,
		 * and so does an entry code that is not two characters, unless the process type is "1",
		 * where a null code adds nothing.
		 */
		private PinPadCommand startTransactionCommand() throws MissingConfigException
		{
			Log.d("PosMatePinPad", "Starting Transaction with PIN Pad");
			PinPadCommand command = new PinPadCommand();
			command.addChar('4');
			command.addChar('1');
			command.addChar('1');
			String mode = properties.getProcessType();
			if (mode == null)
				throw new MissingConfigException();
			command.addText(mode);
			String modeCode = properties.getPosModeEntryCode();
			if (!mode.equals("1") && (modeCode == null || modeCode.length() != 2))
				throw new MissingConfigException();
			command.addText(modeCode);
			return command;
		}

		/**
		 * Packets are written once and wait once for an ACK, unlike commands.
		 */
		private boolean sendPacketWithLength(long length, byte[] data, int count) throws ChannelException, InterruptedException
		{
			writePacketWithLength(length, data, count);
			return waitForAck();
		}

		private boolean sendPacketChunk(byte[] data, int offset, int count) throws ChannelException, InterruptedException
		{
			writePacketChunk(data, offset, count);
			return waitForAck();
		}

		/**
		 * Writes the frame and waits up to 3 seconds for a reply, at most three times; NAK, EOT
		 * and a timeout all count as failures. NAK, NAK, ACK returns true on the third write, and
		 * three failures return false.
		 */
		private boolean sendCommandWithRetry(PinPadCommand command) throws ChannelException, InterruptedException
		{
			int attempts = 0;
			boolean acknowledged;
			do
			{
				writeCommand(command);
				acknowledged = waitForAck();
				attempts++;
			}
			while (!acknowledged && attempts < 3);
			return acknowledged;
		}

		/**
		 * The header is STX followed by the length as four big-endian bytes, so 2500 gives 02 00
		 * 00 09 C4. The first chunk follows with its CRC.
		 */
		private void writePacketWithLength(long length, byte[] data, int count) throws ChannelException
		{
			byte[] header = new byte[5];
			header[0] = 2;
			int value = (int) length;
			header[1] = (byte) (value >> 24 & 0xff);
			header[2] = (byte) (value >> 16 & 0xff);
			header[3] = (byte) (value >> 8 & 0xff);
			header[4] = (byte) (int) (length & 0xffL);
			connection.writeBytes(header);
			writePacketChunk(data, 0, count);
		}

		/**
		 * After the bytes, their CRC32 is sent as four big-endian bytes. Each CRC covers only its
		 * own chunk.
		 */
		private void writePacketChunk(byte[] data, int offset, int count) throws ChannelException
		{
			connection.writeBytesRange(data, offset, count);
			CRC32 crc = new CRC32();
			crc.update(data, offset, count);
			long checksum = crc.getValue();
			byte[] trailer = new byte[4];
			int value = (int) checksum;
			trailer[0] = (byte) (value >> 24 & 0xff);
			trailer[1] = (byte) (value >> 16 & 0xff);
			trailer[2] = (byte) (value >> 8 & 0xff);
			trailer[3] = (byte) (int) (checksum & 0xffL);
			connection.writeBytes(trailer);
		}

		// frames the command as STX, data, ETX and XOR checksum
		private void writeCommand(PinPadCommand command) throws ChannelException
		{
			ArrayList<Byte> data = command.getData();
			byte[] frame = new byte[data.size() + 3];
			frame[0] = 2;
			int out = 1;
			int checksum = 0;
			for (int index = 0; index < data.size(); index++, out++)
			{
				frame[out] = data.get(index).byteValue();
				checksum ^= data.get(index).byteValue();
			}
			frame[out] = 3;
			// The check byte is the XOR of all data bytes and ETX, the same sum the reader checks
			// on incoming frames. "131" gives 0x31^0x33^0x31 = 0x33, and 0x33^0x03 = 0x30, so the
			// frame is 02 31 33 31 03 30.
			frame[out + 1] = (byte) (3 ^ checksum);
			connection.writeBytes(frame);
		}

		private boolean waitForAck() throws PinPadLinkException, InterruptedException
		{
			// 6 is ACK. A timeout returns 0, and NAK or EOT return their own values, so all of
			// these give false.
			return responseWaiter.waitForResponse() == 6;
		}

		private void setCardSeqNumber(String value)
		{
			// An empty value becomes null, so getOperatorPinValue falls back to cardData's issue
			// number; a null value stays null.
			if (value != null && value.length() == 0)
			{
				cardSeqNumber = null;
				return;
			}
			cardSeqNumber = value;
		}

		private String getAuthorisationCode()
		{
			// These getters read the server reply and return null before there is one.
			if (cardData != null)
				return cardData.getAuthCode();
			return null;
		}

		private String getTransactionReference()
		{
			if (cardData != null)
				return cardData.getCardEaseReference();
			return null;
		}

		private String getReceiptNumber()
		{
			if (cardData != null)
				return cardData.getAmount();
			return null;
		}

		private String maskedPanOf(int visibleDigits)
		{
			// Uses the chip PAN first, then maskedPan, then the server's PAN; if all are absent,
			// maskPan gets null.
			String value = iccPan;
			if (value == null)
			{
				value = maskedPan;
				if (value == null)
				{
					if (cardData != null)
						value = cardData.getPan();
					else
						value = null;
				}
			}
			return CardDataUtils.maskPan(value, visibleDigits);
		}

		private String getOperatorPinValue()
		{
			if (cardSeqNumber != null)
				return cardSeqNumber;
			if (cardData != null)
				return cardData.getIssueNumber();
			return null;
		}

		void setSignature(Signature signature)
		{
			// Writes the outer class's field, which the server helpers read to attach the
			// signature image.
			BluetoothPinPad.this.signature = signature;
		}

		void waitForIdVerification()
		{
			// Blocks until onAuthorisationResult clears idleTimerSet. An interrupt, as sent by
			// abort, ends the wait without verification. The operator PIN attempt count restarts
			// for each verification.
			sendProcessUpdate(ProcessUpdate.IdVerificationStarted);
			sendCardDetected();
			operatorPinAttempts = 0;
			synchronized (lock)
			{
				idleTimerSet = true;
				while (idleTimerSet)
				{
					try
					{
						lock.wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						idleTimerSet = false;
					}
				}
			}
			sendProcessUpdate(ProcessUpdate.IdVerificationCompleted);
		}

		/**
		 * The issuer answer as sent to the pad. The defaults are mode 0, outcome 2 and empty
		 * strings; the empty strings let handleChipCardRequest check lengths without null tests.
		 * authoriseChipCard writes the numbers as literals with the same meanings as these
		 * constants.
		 */
		private class IssuerResponse
		{
			static final int MODE_ERROR = -1;
			static final int MODE_OFFLINE = 0;
			static final int MODE_ACQUIRER = 1;
			static final int MODE_ISSUER = 2;
			static final int OUTCOME_APPROVED = 1;
			static final int OUTCOME_DECLINED = 2;
			static final int OUTCOME_REFERRAL = 3;
			private int authorisationMode = 0;
			private int outcome = 2;
			private String responseCode = "";
			private String authenticationData = "";
			private String scriptData = "";

			IssuerResponse()
			{
			}

			void setAuthorisationMode(int authorisationMode)
			{
				this.authorisationMode = authorisationMode;
			}

			int getAuthorisationMode()
			{
				return authorisationMode;
			}

			void setOutcome(int outcome)
			{
				this.outcome = outcome;
			}

			int getOutcome()
			{
				return outcome;
			}

			void setResponseCode(String responseCode)
			{
				this.responseCode = responseCode;
			}

			String getResponseCode()
			{
				return responseCode;
			}

			void setAuthenticationData(String authenticationData)
			{
				this.authenticationData = authenticationData;
			}

			String getAuthenticationData()
			{
				return authenticationData;
			}

			void setScriptData(String scriptData)
			{
				this.scriptData = scriptData;
			}

			String getScriptData()
			{
				return scriptData;
			}
		}

		/**
		 * Reads bytes from the link until stopped. Outside a frame it blocks; inside one each byte
		 * has 500 ms, and a timeout drops the partial frame. ACK, NAK and EOT go to the waiter at
		 * any time, STX starts a new frame, and ETX is followed by the check byte. A matching
		 * frame is ACKed and queued, and a mismatching one is NAKed. Link errors and interrupts
		 * are ignored, so only stop ends the loop.
		 */
		private class ReceiveThread implements Runnable
		{
			private Thread thread = new Thread(this);
			private boolean stopped = false;

			ReceiveThread()
			{
				// The thread starts as soon as the reader is built, so the queue it writes to must
				// already exist.
				thread.start();
			}

			/**
			 * Sets the flag, calls connection.stop and interrupts the thread. The interrupt ends a
			 * putMessage wait only when the worker's state is not running.
			 */
			void stop()
			{
				stopped = true;
				connection.stop();
				if (thread.isAlive())
					thread.interrupt();
			}

			@Override
			public void run()
			{
				ArrayList<Integer> message = new ArrayList<Integer>();
				Log.d("PosMatePinPad", "--------- RX Thread entered -------");
				boolean receiving = false;
				int checksum = 0;
				int lastMajor = -1;
				int lastMinor = -1;
				int lastSequence = -1;
				while (!stopped)
				{
					try
					{
						int value;
						if (receiving)
							value = connection.readByteTimeout(500);
						else
							value = connection.readByte();
						if (value >= 0)
						{
							// ACK, NAK and EOT answer a sent frame
							if (value == 6 || value == 21 || value == 4)
							{
								// Link replies are never queued, and a reply that arrives inside a
								// frame leaves that frame's bytes and check sum unchanged.
								responseWaiter.setResponse(value);
								continue;
							}
							// ETX, followed by the checksum
							if (value == 3)
							{
								checksum ^= value;
								int received = connection.readByteTimeout(500);
								// Only a frame that began with STX is checked, but an ETX outside
								// a frame still consumes the next byte.
								if (receiving && received >= 0)
								{
									if (checksum == received)
									{
										Log.d("PosMatePinPad", "Sending ACK");
										connection.writeByte(6);
										// repeated frames are acknowledged but not queued again
										if (message.size() >= 3 && (message.get(0) != lastMajor || message.get(1) != lastMinor
												|| message.get(2) != lastSequence))
										{
											messageQueue.putMessage(message);
											lastMajor = message.get(0);
											lastMinor = message.get(1);
											lastSequence = message.get(2);
										}
									}
									else
									{
										Log.d("PosMatePinPad", "Sending NAK");
										connection.writeByte(21);
									}
								}
								receiving = false;
								continue;
							}
							// STX
							if (value == 2)
							{
								// A new list for each frame, because the queued list is handed to
								// the worker and must not change afterwards.
								message = new ArrayList<Integer>();
								receiving = true;
								checksum = 0;
								continue;
							}
							// Bytes outside a frame are gathered too, but they are thrown away at
							// the next STX.
							message.add(value);
							checksum ^= value;
							continue;
						}
						// A read timeout inside a frame drops what has been gathered.
						if (receiving)
							receiving = false;
					}
					catch (ChannelException | InterruptedException e)
					{
					}
				}
				Log.d("PosMatePinPad", "--------- RX Thread exited -------");
			}
		}

		/**
		 * A one-message slot between the reader and the worker: putMessage waits while a message
		 * is held, and takeMessage waits while none is. Interrupts are ignored while state is
		 * running and rethrown otherwise, so only an abort or an error ends these waits early.
		 */
		private class MessageQueue
		{
			private ArrayList<Integer> message;
			private boolean empty = true;

			ArrayList<Integer> takeMessage() throws InterruptedException
			{
				ArrayList<Integer> result;
				synchronized (this)
				{
					while (empty)
					{
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{
							// abort sets state before it interrupts, so its interrupt is rethrown
							// here. An interrupt while running is swallowed, and the wait resumes.
							if (state != STATE_RUNNING)
								throw e;
						}
					}
					empty = true;
					notifyAll();
					result = message;
				}
				return result;
			}

			/**
			 * Waits at most three times for 5 seconds each, and every wake counts as one try. It
			 * then returns whatever the slot holds: the new message, or the last message taken if
			 * none came, or null in a fresh queue. Callers check the reply's code characters.
			 */
			ArrayList<Integer> pollMessage() throws InterruptedException
			{
				ArrayList<Integer> result;
				synchronized (this)
				{
					int attempts = 0;
					while (empty && attempts < 3)
					{
						try
						{
							wait(5000L);
							attempts++;
						}
						catch (InterruptedException e)
						{
							if (state != STATE_RUNNING)
								throw e;
						}
					}
					empty = true;
					notifyAll();
					result = message;
				}
				return result;
			}

			void putMessage(ArrayList<Integer> newMessage) throws InterruptedException
			{
				synchronized (this)
				{
					while (!empty)
					{
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{
							if (state != STATE_RUNNING)
								throw e;
						}
					}
					empty = false;
					message = newMessage;
					notifyAll();
				}
			}
		}

		/**
		 * Holds the latest link reply. waitForResponse returns a reply already held, or waits once
		 * for up to 3 seconds, then clears it; it returns 0 on timeout and any setResponse ends
		 * the wait.
		 */
		private class ResponseWaiter
		{
			/**
			 * 0 means no reply is held; the reader stores ACK, NAK or EOT here.
			 */
			private int response;

			synchronized int waitForResponse() throws InterruptedException
			{
				if (response == 0)
				{
					try
					{
						wait(3000L);
					}
					catch (InterruptedException e)
					{
						if (state != STATE_RUNNING)
							throw e;
					}
				}
				// Because the value is cleared on each read, a reply that arrives after a timeout
				// stays held and answers the next wait at once.
				int result = response;
				response = 0;
				return result;
			}

			synchronized void setResponse(int value)
			{
				response = value;
				notifyAll();
			}
		}
	}

	/**
	 * Builds a command body as bytes, and writeCommand adds STX, ETX and the check byte. Every
	 * char or int is cut to its low 8 bits, so text outside that range is not sent as written.
	 */
	class PinPadCommand
	{
		private ArrayList<Byte> data = new ArrayList<Byte>();

		void addSeparator()
		{
			// FS (28), the separator that extractFieldSeparated splits on.
			data.add(Byte.valueOf((byte) 28));
		}

		void addChar(char value)
		{
			data.add(Byte.valueOf((byte) value));
		}

		void addByte(int value)
		{
			data.add(Byte.valueOf((byte) value));
		}

		void addText(String text)
		{
			// A null text adds nothing, which leaves an empty field between separators.
			if (text != null)
			{
				char[] chars = text.toCharArray();
				for (int i = 0; i < chars.length; i++)
					data.add(Byte.valueOf((byte) chars[i]));
			}
		}

		void addDate(Date date)
		{
			if (date != null)
			{
				// Twelve digits from year to second, in the default time zone, formatted with the
				// US locale.
				char[] chars = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(date).toCharArray();
				for (int i = 0; i < chars.length; i++)
					data.add(Byte.valueOf((byte) chars[i]));
			}
		}

		ArrayList<Byte> getData()
		{
			return data;
		}
	}

	/**
	 * Thrown by processChipCardData when an action code or version setting is missing;
	 * dispatchPinPadRequest then replies with ApplicationNotSupported.
	 */
	private class MissingEmvDataException extends Exception
	{
		private static final long serialVersionUID = 5146566041415674840L;
	}

	/**
	 * Thrown by processChipCardData when an application ID or scheme is missing; the reply carries
	 * CardSchemeNotSupported.
	 */
	private class MissingCardDataException extends Exception
	{
		private static final long serialVersionUID = 2182360383498238825L;
	}

	/**
	 * Thrown by handleChipCardRequest for issuer data that is malformed or out of range; the reply
	 * carries InvalidIssuerResponse.
	 */
	private class InvalidResponseException extends Exception
	{
		private static final long serialVersionUID = -7762550801117467544L;
	}

	/**
	 * Thrown for missing terminal settings. run records it for the initialise and start commands,
	 * and dispatchPinPadRequest replies with TerminalConfigurationError for chip setup.
	 */
	private class MissingConfigException extends Exception
	{
		private static final long serialVersionUID = -1530437322694146022L;
	}
}
