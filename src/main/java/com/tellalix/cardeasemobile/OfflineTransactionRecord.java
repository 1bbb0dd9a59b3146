/*
 * Holds one queued offline transaction as stored in the database, adding amounts, user reference,
 * internal request type, authorisation type, scope and a further string to what the parent request
 * keeps. Scope separates records that the public offline counts and lists query (the offline
 * manager always passes PUBLIC) from PRIVATE ones.
 */
package com.tellalix.cardeasemobile;

class OfflineTransactionRecord extends QueuedRequest {
    enum Scope{
        PUBLIC, PRIVATE;
    }
    private String amount2;
    private String secondaryAmount;
    private String userReference;
    private CEMInternalOfflineRequestType type;
    private AuthType authType;
    private Scope scope;
    private String otherData;
    private OfflineTransactionRecord()
    {                   
    }

    OfflineTransactionRecord(String transactionId,
                              String amount2,
                              String secondaryAmount,
                              String userReference,
                              String dateAndTime,
                              int attempts,
                              CEMInternalOfflineRequestType type,
                              OfflineRequest.CEMOfflineRequestState state,
                              String requestId,
                              AuthType authType,
                              Scope scope,
                              String otherData)
    {
        // Request id, transaction id, date and time, attempt count and state go to the parent,
        // which supplies the guid, date and state that the offline manager reads.
        super(requestId, transactionId, dateAndTime, attempts, state);
        this.amount2 = amount2;
        this.secondaryAmount = secondaryAmount;
        this.userReference = userReference;
        this.type = type;
        this.authType = authType;
        this.scope = scope;
        this.otherData = otherData;
    }

    /**
     * Returns amount2, which the offline manager shows as the amount of an OfflineRequest.
     */
    String getAmount()
    {
        return amount2;
    }

    /**
     * Returns secondaryAmount under the gratuity getter name.
     */
    String getGratuity()
    {
        return secondaryAmount;
    }

    String getReference()
    {
        return userReference;
    }

    CEMInternalOfflineRequestType getRequestType()
    {
        return type;
    }

    Scope getScope() {
        return scope;
    }

    AuthType getAuthType()
    {
        return authType;
    }

    /**
     * Returns otherData under the linked-reference getter name.
     */
    String getLinkedCardEaseRef()
    {
        return otherData;
    }

    enum AuthType {
        EMPTY, OFFLINE, VOICE_REFERRAL, DEFERRED_AUTH
    }
}
