package com.tellalix.cardeasemobile;

import android.util.Log;

import com.tellalix.cardeasemobile.OfflineRequest.CEMOfflineRequestState;
import com.tellalix.cardeasemobile.OfflineRequest.CEMOfflineRequestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The manager class holding methods for the processing offline transactions.
 *
 */
public class OfflineProcessingManager {
	
	/**
	 * Both flags are static, so one retry or one deletion at a time is allowed across every
	 * manager instance. They are set only while holding lock but cleared without it, and volatile
	 * makes that clearing visible to other threads.
	 */
	static volatile boolean retryInProgress = false;
	static volatile boolean deletionInProgress = false;
	
	/**
	 * Guards the check-and-set of both flags, so two callers can never both see them false and
	 * both proceed.
	 */
	static Object lock = new Object();

    /**
     * Instances can only exist once CardEaseMobile has been initialised; otherwise
     * CardEaseMobileInitialisationException is thrown.
     */
    public OfflineProcessingManager() {
    	if (!CardEaseMobile.isInitialised()) {
            throw new CardEaseMobileInitialisationException("CardEaseMobile hasn't been initialised");
        }
    }

    /**
     * Returns number of stored offline requests.
     *
     * @return number of stored offline requests
     * @throws StorageException if exception occurred during function call (see {@link com.tellalix.cardeasemobile.StorageException});
     */
    public int numberOfStoredRequests() throws StorageException {
    	// Like every figure this class reports, this counts only PUBLIC-scope records. PRIVATE
    	// records are never included.
    	return PropertyDatabase.getInstance().countPendingRecords(OfflineTransactionRecord.Scope.PUBLIC);
    }

    /**
     * Returns number of failed offline requests.
     *
     * @return number of failed offline requests
     * @throws StorageException if exception occurred during function call (see {@link com.tellalix.cardeasemobile.StorageException});
     */
    public int numberOfFailedRequests() throws StorageException {
    	return PropertyDatabase.getInstance().countFailedRecords(OfflineTransactionRecord.Scope.PUBLIC);
    }

    /**
     * Returns the limit on the number of stored offline requests.
     *
     * @return number of stored offline requests limit
     */
    public int storedRequestsLimit() {
        return CardEaseMobileProperties.fetch().getOfflineStoredRequestsLimit();
    }

    /**
     * Returns total amount of stored offline requests.
     *
     * @return amount of stored offline requests
     * @throws StorageException if exception occurred during function call (see {@link com.tellalix.cardeasemobile.StorageException});
     */
    public int totalAmountStored() throws StorageException {
    	return PropertyDatabase.getInstance().getPendingAmountTotal(OfflineTransactionRecord.Scope.PUBLIC);
    }

    /**
     * Returns total amount of failed offline requests.
     *
     * @return amount of failed offline requests
     * @throws StorageException if exception occurred during function call (see {@link com.tellalix.cardeasemobile.StorageException});
     */
    public int totalAmountFailed() throws StorageException {
    	return PropertyDatabase.getInstance().getFailedAmountTotal(OfflineTransactionRecord.Scope.PUBLIC);
    }

    /**
     * Returns total amount limit.
     *
     * @return total amount limit
     */
    public int amountLimit() {
        return CardEaseMobileProperties.fetch().getOfflineAmountLimit();
    }

    /**
     * Returns date and time of oldest stored offline request.
     *
     * @return Date and time of oldest stored offline request
     * @throws StorageException if exception occurred during function call (see {@link com.tellalix.cardeasemobile.StorageException});
     */
    public String dateTimeOfOldestStoredRequest() throws StorageException {
    	return PropertyDatabase.getInstance().getOldestPendingDate(OfflineTransactionRecord.Scope.PUBLIC);
    }

    /**
     * Returns map volumes of pending offline requests by type.
     *
     * @return map containing volumes of pending offline requests by type
     * @throws StorageException if exception occurred during function call (see {@link com.tellalix.cardeasemobile.StorageException});
     */
    public HashMap<CEMOfflineRequestType, Integer> pendingRequestVolumes() throws StorageException {
    	// The database result is keyed by internal type, so it is re-keyed to the public enum. A
    	// null or empty result becomes an empty map.
    	return toPublicTypeMap(PropertyDatabase.getInstance().getPendingCountsByType(OfflineTransactionRecord.Scope.PUBLIC));
    }

    /**
     * Returns map totals of pending offline requests by type.
     *
     * @return map containing totals of pending offline requests by type
     * @throws StorageException if exception occurred during function call {@link com.tellalix.cardeasemobile.StorageException});
     */
    public HashMap<CEMOfflineRequestType, Integer> pendingRequestTotals() throws StorageException {
    	return toPublicTypeMap(PropertyDatabase.getInstance().getPendingAmountsByType(OfflineTransactionRecord.Scope.PUBLIC));
    }

    /**
     * Returns map volumes of failed offline requests by type.
     *
     * @return map containing volumes of failed offline requests by type
     * @throws StorageException if exception occurred during function call {@link com.tellalix.cardeasemobile.StorageException});
     */
    public HashMap<CEMOfflineRequestType, Integer> failedRequestVolumes() throws StorageException {
    	return toPublicTypeMap(PropertyDatabase.getInstance().getFailedCountsByType(OfflineTransactionRecord.Scope.PUBLIC));
    }

    /**
     * Returns map totals of failed offline requests by type.
     *
     * @return map containing totals of failed offline requests by type
     * @throws StorageException if exception occurred during function call {@link com.tellalix.cardeasemobile.StorageException});
     */
    public HashMap<CEMOfflineRequestType, Integer> failedRequestTotals() throws StorageException {
    	return toPublicTypeMap(PropertyDatabase.getInstance().getFailedAmountsByType(OfflineTransactionRecord.Scope.PUBLIC));
    }

    /**
     * Returns list of {@link com.tellalix.cardeasemobile.OfflineRequest} with "failed" state.
     *
     * @return list of failed offline transaction requests;
     * @throws StorageException if exception occurred during function call (see {@link com.tellalix.cardeasemobile.StorageException});
     */
    public List<OfflineRequest> failedOfflineRequests() throws StorageException {
    	List<OfflineTransactionRecord> failedRecords = PropertyDatabase.getInstance().getFailedRecords(OfflineTransactionRecord.Scope.PUBLIC);
    	// Each stored record is copied into a public OfflineRequest with its date converted to
    	// display form. No failed records gives an empty list, not null.
    	List<OfflineRequest> truncatedList = new ArrayList<OfflineRequest>();
		for ( OfflineTransactionRecord rec : failedRecords ) {
			truncatedList.add(new OfflineRequest(
					rec.getGuid(), 
					TransactionUtils.isoToDisplay(rec.getDateAndTime()), 
					rec.getAmount(), 
					rec.getReference(),
					OfflineRequest.CEMOfflineRequestType.fromInternalType(rec.getRequestType()),
					rec.getState(),
					rec.getErrorCodes()));
		}
    	return truncatedList;
    }

    /**
     * Removes failed offline request by ID.
     *
     * @param failedRequest failed offline transaction request
     * @throws StorageException if exception occurred during function call (see {@link com.tellalix.cardeasemobile.StorageException});
     */
    public void removeFailedTransactionRequest(OfflineRequest failedRequest) throws StorageException {
    	// Checking both flags under one lock means a deletion and a retry never overlap. A second
    	// caller gets IllegalArgumentException instead of waiting.
    	synchronized (lock) {
    		if (retryInProgress) {
    			throw new IllegalArgumentException("A 'Retry' request is already being processed");
    		}
    		if (deletionInProgress) {
    			throw new IllegalArgumentException("A 'Deletion' request is already being processed");
    		}
    		deletionInProgress = true;
        }
    	
    	// Only Failed requests can be removed
    	if (failedRequest.getState() != CEMOfflineRequestState.Failed) {
    		// The flag must be cleared before throwing, or every later removal and retry would be
    		// refused.
    		deletionInProgress = false;
    		throw new IllegalArgumentException("Only failed requests can be removed.");
    	}
    	// The finally block clears the flag even when the database throws StorageException.
    	try {
    		PropertyDatabase database = PropertyDatabase.getInstance();
    		// A request already gone from storage is a silent no-op rather than an error.
    		if (!database.recordExists(failedRequest.getStorageId())) {
    			return;
    		}
    		database.deleteRecordById(failedRequest.getStorageId());
    	} finally {
    		deletionInProgress = false;
    	}
    }

    /**
     * Resends offline request that was failed to be processed.<br>
     * Listen for result using IOfflineListener callback.<br>
     * Throws an exception if previous retry request was not processed.
     *
     * @param failedRequest failed offline transaction request
     * @param listener IOfflineListener listener
     * @throws StorageException if exception occurred during function call (see {@link com.tellalix.cardeasemobile.StorageException});
     */
    public void resendFailedTransactionRequest(final OfflineRequest failedRequest, final IOfflineListener listener)
			throws StorageException {
    	//Check if another request is being processed
    	synchronized (lock) {
    		if (deletionInProgress) {
    			throw new IllegalArgumentException("A 'Deletion' request is already being processed");
    		}
    		if (retryInProgress) {
    			throw new IllegalArgumentException("A 'Retry' request is already being processed");
    		}
    		// From here on, every exit must clear retryInProgress. Once the sender thread starts,
    		// only that thread clears it.
    		retryInProgress = true;
		}
    	// Only Failed requests can be retried
    	if (failedRequest.getState() != CEMOfflineRequestState.Failed) {
    		// Cleared before throwing so later calls are not blocked.
    		retryInProgress = false;
    		throw new IllegalArgumentException("Only failed requests can be removed.");
    	}
		final PropertyDatabase database = PropertyDatabase.getInstance();
		final OfflineTransactionRecord record;
		try {
			if (!database.recordExists(failedRequest.getStorageId())) {
				// The record may have been deleted or already sent since the list was fetched. Clear
				// the flag before reporting that.
				retryInProgress = false;
				throw new IllegalArgumentException(
						"Request does not exist. It was removed by integrator or after being sent successfully to platform.");
			}
    	
			// The record is read on the caller's thread, so a StorageException reaches the caller
			// before any thread is started.
			record = database.getRecord(failedRequest.getStorageId());
		} catch (StorageException e) {
			retryInProgress = false;
			throw e;
		}
		// Sending runs on its own thread and this method returns at once; the outcome arrives only
		// through the listener. Until the thread clears retryInProgress, further retry and remove
		// calls throw.
		Thread requestSender = new Thread() {
			@Override
			public void run() {
				CardEaseXmlTransactionClient client = new CardEaseXmlTransactionClient();
				// Send request and wait for response
				TransactionResult2 result = client.sendOfflineRecord(record);
				// A cancelled outcome removes the record from storage.
				if (result.getResultStatus() == ProcessingOutcome.CANCELLED) {
					try {
						database.deleteRecord(record);
					} catch (StorageException e) {
						List<CardEaseMobileErrorCode> errorCodes = new ArrayList<CardEaseMobileErrorCode>();
						errorCodes.add(e.getStorageErrorCode());
						// Failed to delete record
						retryInProgress = false;
						notifyRequestResent(failedRequest, listener, false, errorCodes);
						return;
					}
					retryInProgress = false;
					//Deleted record successfully
					notifyRequestResent(failedRequest, listener, true, null);
				} else if (result.getResultStatus() == ProcessingOutcome.FAILED
						|| result.getResultStatus() == ProcessingOutcome.APPROVED
						|| result.getResultStatus() == ProcessingOutcome.DECLINED) {
					// For failed, approved or declined outcomes, the result's error codes replace
					// the record's codes before it is marked failed again.
					ArrayList<CardEaseMobileErrorCode> errors = new ArrayList<CardEaseMobileErrorCode>();
					for (CardEaseMobileErrorCode code : result.getTransactionErrors()) {
						errors.add((code));
					}
					record.setErrorCodes(errors);
					// Storage and state errors here are only logged, so the flag is still cleared
					// and the listener still hears back.
					try {
						database.markRecordFailed(record);
					} catch (StorageException e) {
						Log.e("OfflineProcessing", "storage exception :: ", e);
					} catch (IllegalStateException e) {
						Log.e("OfflineProcessing", "illegal state exception :: ", e);
					}
					// Cleared before notifying, so a listener may start another retry from inside
					// its callback.
					retryInProgress = false;
					// resend failed, notify application
					notifyRequestResent(failedRequest, listener, false, record.getErrorCodes());
				}				
			}
		};
		requestSender.start();				
    }

	/**
	 * Runs the listener callback in a separate thread.
	 */
	private static void notifyRequestResent(final OfflineRequest failedRequest,
			final IOfflineListener listener, final boolean success, final List<CardEaseMobileErrorCode> errors) {
		// Each callback runs on a fresh thread so a slow listener never holds up the sender
		// thread. Callbacks from separate calls may therefore arrive in any order.
		new Thread() {
			@Override
			public void run() {				
					listener.offlineRequestResent(failedRequest, success, errors);
		  }
		}.start();
	}
    
    /**
     * Re-keys a map from internal to public request types, carrying values unchanged. Never
     * returns null.
     */
    private HashMap<CEMOfflineRequestType, Integer> toPublicTypeMap(HashMap<CEMInternalOfflineRequestType, Integer> source) {
		HashMap<CEMOfflineRequestType, Integer> hashMap = new HashMap<CEMOfflineRequestType, Integer>();
		if (source == null || source.size() <= 0) {
			return hashMap;
		}
		for ( CEMInternalOfflineRequestType intType : source.keySet()){
			// fromInternalType throws RuntimeException for any internal type it has no public
			// equivalent for.
			hashMap.put(CEMOfflineRequestType.fromInternalType(intType), source.get(intType));
		}
		return hashMap;
	}
}
