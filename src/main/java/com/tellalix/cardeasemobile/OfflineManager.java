package com.tellalix.cardeasemobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Offline queue processor. It reads the pending offline records and device events
 * and sends each one in turn. It runs on a Timer that waits a back off delay
 * between runs.
 */
class OfflineManager {

//-------------------------------------------------------------------------
//Private constants
//-------------------------------------------------------------------------
	private static final String LOGTAG = "OfflineManager";
	
//-------------------------------------------------------------------------
//Private members
//-------------------------------------------------------------------------
	private Random random = new Random();
	/**
	 * Delays are held in milliseconds. The constructor takes seconds and multiplies each by 1000.
	 */
	private long baseDelay;
	private long maxDelay;
	private long retryStep;
	private long currentDelay;
	private Timer timer;
	private volatile boolean cancelled;
	/**
	 * Counts consecutive ServerCommunicationError results. Any CANCELLED, VOIDED, APPROVED or
	 * DECLINED outcome resets it to 0. It sets the back off exponent.
	 */
	private int failureCount;
	
//-------------------------------------------------------------------------
//Construction
//-------------------------------------------------------------------------
	OfflineManager(int baseDelay, int maxDelay, int retryStep) {
		timer = new Timer();
		cancelled = false;
		failureCount = 0;
		// The first run waits the base delay plus jitter, because computeBackoff runs with
		// failureCount 0.
		currentDelay = baseDelay * 1000;
		this.baseDelay = currentDelay;
		this.maxDelay = maxDelay * 1000;
		this.retryStep = retryStep * 1000;
		//Compute the first delay and schedule the first run
		computeBackoff();
	}
	
//-------------------------------------------------------------------------
//Public methods
//-------------------------------------------------------------------------
	void stop() {
		// The flag lets a run already in progress stop between requests and skip rescheduling,
		// because a cancelled Timer takes no new tasks.
		cancelled = true;
		timer.cancel();
	}
	
//-------------------------------------------------------------------------
//Private methods
//-------------------------------------------------------------------------
	private void scheduleNext() {
		// Each task is one-shot and each run schedules the next, so runs never overlap.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				processQueue();
			}
		}, currentDelay);
	}

	private void processQueue() {
		if (cancelled) {
			return;
		}
		//Retrieve records and events
		List<OfflineTransactionRecord> recovery;
		List<OfflineTransactionRecord> confirmations;
		List<QueuedRequest> events;
		PropertyDatabase db = PropertyDatabase.getInstance();
		try {
			recovery = db.getPendingRecords(OfflineTransactionRecord.Scope.PRIVATE);
			confirmations = db.getPendingRecords(OfflineTransactionRecord.Scope.PUBLIC);
		} catch (StorageException e) {
			e.printStackTrace();
			Log.d(LOGTAG, "Failed to retrieve offline queue");
			// A read failure reschedules with the current delay and does not recompute the back
			// off.
			scheduleNext();
			return;
		}
		try {
			events = db.getPendingDeviceEvents();
		} catch (StorageException e) {
			e.printStackTrace();
			Log.d(LOGTAG, "Failed to retrieve offline queue");
			scheduleNext();
			return;
		}
		//Reorder lists before processing
		Collections.sort(recovery);
		Collections.sort(confirmations);
		Collections.sort(events);
		//Merge lists into a single queue
		List<QueuedRequest> queue = new ArrayList<>();
		// Private records go first, then public records, then device events.
		queue.addAll(recovery);
		queue.addAll(confirmations);
		queue.addAll(events);
		//Check if anything to do else calculate next run
		try {
			// An empty queue sends nothing, but the next run is still scheduled.
			if (queue.size() > 0) {
				//Actually process the queue - this sets the failure count to non-zero if the server cannot be reached
				processRecords(queue);
			}
		} catch (StorageException e) {
			//Storage failures are ignored, the next run is still scheduled
		}
		//Calculate the next delay and schedule the next run unless stopped
		if (!cancelled) {
			computeBackoff();
		}
	}
	
	//Use XML transaction client to run through the pending records/events
	private void processRecords(List<QueuedRequest> queue) throws StorageException {
		PropertyDatabase db = PropertyDatabase.getInstance();
		CardEaseXmlTransactionClient cl = new CardEaseXmlTransactionClient();
		TransactionResult2 result;
		boolean carryon = true;
		// A communication failure stops the loop. Requests left in the list stay stored and are
		// read again on the next run.
		while (!cancelled && carryon && queue.size() > 0) {
			QueuedRequest dbTr = queue.remove(0);
			//There are a number of transaction acceptance tests that must be done here
			//This includes valid transaction ID, dateTime and completed date checks
			if (dbTr.getRequestXml() == null || dbTr.getRequestXml().length() == 0) {
				if (dbTr instanceof OfflineTransactionRecord) {
					//Private records without a transaction ID are deleted, public ones are marked as failed
					OfflineTransactionRecord record = (OfflineTransactionRecord)dbTr;
					if (record.getScope() == OfflineTransactionRecord.Scope.PRIVATE) {
						db.deleteRecord(record);
					} else {
						List<CardEaseMobileErrorCode> codes = dbTr.getErrorCodes();
						codes.add(CardEaseMobileErrorCode.TransactionErrorCode.ServerRequestError);
						dbTr.setErrorCodes(codes);
						try {
							db.markRecordFailed((OfflineTransactionRecord)dbTr);
						} catch (StorageException e) {
							//Log and carry on with the next request
							Log.e(LOGTAG, "storage exception :: ", e);
						} catch (IllegalArgumentException e) {
							//Log and carry on with the next request
							Log.e(LOGTAG, "illegal argument exception :: ", e);
						}	
					}
				} else {
					//Device events without a transaction ID are deleted from the queue
					db.deleteDeviceEvent(dbTr);
				}
				continue;
			}
			// Requests older than the configured request period are dropped or marked failed in
			// the same way, with OfflineRequestTooOld.
			if (TransactionUtils.isDateTimeExpired(dbTr)) {
				if (dbTr instanceof OfflineTransactionRecord) {
					OfflineTransactionRecord record = (OfflineTransactionRecord)dbTr;
					if (record.getScope() == OfflineTransactionRecord.Scope.PRIVATE) {
						db.deleteRecord(record);
					} else {
						List<CardEaseMobileErrorCode> codes = dbTr.getErrorCodes();
						codes.add(CardEaseMobileErrorCode.TransactionErrorCode.OfflineRequestTooOld);
						dbTr.setErrorCodes(codes);
						try {
							db.markRecordFailed((OfflineTransactionRecord)dbTr);
						} catch (StorageException e) {
							//Log and carry on with the next request
							Log.e(LOGTAG, "storage exception :: ", e);
						} catch (IllegalStateException e) {
							//Log and carry on with the next request
							Log.e(LOGTAG, "illegal state exception :: ", e);
						}	
					}
				} else {
					db.deleteDeviceEvent(dbTr);
				}
				continue;
			}
			// Requests still inside their retry hold-back period are skipped untouched on this
			// run.
			if (TransactionUtils.isCompletedDateExpired(dbTr)) {
				boolean record = (dbTr instanceof OfflineTransactionRecord);
				if (record) {
					result = cl.sendOfflineRecord((OfflineTransactionRecord)dbTr);
				} else {
					result = cl.sendPreparedRequest(dbTr);
				}
				if ((result.getResultStatus() == ProcessingOutcome.CANCELLED) || (result.getResultStatus() == ProcessingOutcome.VOIDED)) {
					failureCount = 0;
					if (record) {
						db.deleteRecord((OfflineTransactionRecord)dbTr);
					} else {
						db.deleteDeviceEvent(dbTr);
					}
				} else if (result.getResultStatus() == ProcessingOutcome.FAILED) {
					// Only the first ServerCommunicationError or ServerRequestError is acted on. A
					// FAILED result with neither code leaves the request stored as it is.
					for (CardEaseMobileErrorCode.TransactionErrorCode c : result.getTransactionErrors()) {
						//A communication error halts the queue processing, a request error marks the request as failed
						if (c == CardEaseMobileErrorCode.TransactionErrorCode.ServerCommunicationError) {
							failureCount++;
							carryon = false;
							break;
						} else if (c == CardEaseMobileErrorCode.TransactionErrorCode.ServerRequestError) {
							try {
								if (dbTr instanceof OfflineTransactionRecord) {
									db.markRecordFailed((OfflineTransactionRecord)dbTr);
								} else {
									db.deleteDeviceEvent(dbTr);
								}
							} catch (StorageException e) {
								//Log and carry on with the next request
								Log.e(LOGTAG, "storage exception :: ", e);
							} catch (IllegalStateException e) {
								//Log and carry on with the next request
								Log.e(LOGTAG, "illegal state exception :: ", e);
							}	
							break;
						}
					}
				} else if ((result.getResultStatus() == ProcessingOutcome.APPROVED) || (result.getResultStatus() == ProcessingOutcome.DECLINED)) {
					failureCount = 0;
					//Some outcomes of records mean the record can be deleted
					if (record) {
						boolean doDelete = false;
						OfflineTransactionRecord tr = (OfflineTransactionRecord)dbTr;
						CEMInternalOfflineRequestType type = tr.getRequestType();
						// A record is deleted only for a NotAllowed reply to a SaleConf or
						// RefundConf, or an already-voided reply to a void. It is then skipped
						// without storing errors.
						if (((type == CEMInternalOfflineRequestType.SaleConf) || (type == CEMInternalOfflineRequestType.RefundConf)) && TransactionUtils.hasNotAllowedError(result)) {
							doDelete = true;
						} else if ((result.getResultStatus() == ProcessingOutcome.APPROVED) && (tr.getScope() == OfflineTransactionRecord.Scope.PRIVATE) && (type == CEMInternalOfflineRequestType.RecoveryVoid) && TransactionUtils.hasAlreadyVoidedError(result)) {
							doDelete = true;
						} else if (((type == CEMInternalOfflineRequestType.RefundVoid) || (type == CEMInternalOfflineRequestType.SaleVoid)) && TransactionUtils.hasAlreadyVoidedError(result)) {
							doDelete = true;
						}	
						if (doDelete) {
							db.deleteRecord(tr);
							continue;
						}
					}
					//Otherwise store the errors and set the completed date so that the retry is held back for a period
					List<CardEaseMobileErrorCode> codes = new ArrayList<>();
					for (CardEaseMobileErrorCode.TransactionErrorCode c : result.getTransactionErrors()) {
						codes.add(c);
					}
					dbTr.setErrorCodes(codes);
					String completedDate = TransactionUtils.formatIsoDate(new Date());
					dbTr.setLastRetryDate(completedDate);
					if (record) {
						db.updateRetryDate((OfflineTransactionRecord)dbTr);
					} else {
						db.updateDeviceEventRetry(dbTr);
					}
				}
			}
		}
	}
	
	//Computes the next delay with an exponential back off and a random jitter, then schedules the next run
	private void computeBackoff() {
		try {
			int worstFailureScenario;
			int failureAccumulator;
			if (failureCount > 0) {
				double upperLimit = Math.log(maxDelay) / Math.log(2.0);
				//Absolute worst case multiplier is (2^upper)
				if (failureCount > upperLimit) {
					worstFailureScenario = (int)Math.pow((double)2.0, upperLimit);
					failureAccumulator = (int)upperLimit;
				} else {
					//Failure count is below upper limit
					worstFailureScenario = (int)Math.pow(2.0, (double)(failureCount));
					failureAccumulator = failureCount;
				}
			} else {
				//No failures
				worstFailureScenario = 1;
				failureAccumulator = 1;
			}
			long rw = retryStep * failureAccumulator;
			long tweak = (long)(random.nextDouble() * rw);
			long delay = (baseDelay * worstFailureScenario) + tweak;
			//Ensure delay is not above maximum
			if (delay > maxDelay) {
				// A capped delay still keeps jitter. For example, 300000 - 12000 gives 288000 ms.
				currentDelay = maxDelay - (long)(random.nextDouble() * Math.min(retryStep, maxDelay));
			} else {
				currentDelay = delay;
			}
		} catch (Exception e) {
			// Any error falls back to the base delay plus up to one retry step of jitter, and
			// clears the failure count.
			Log.d(LOGTAG, "Error processiong queue frequency" + e.getMessage());
			failureCount = 0;
			currentDelay = baseDelay + (long)(random.nextDouble() * retryStep);
		} finally {
			// The next run is always scheduled, including after the fallback.
			scheduleNext();
		}
	}

}
