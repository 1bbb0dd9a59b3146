/*
 * Holds the outcome of a transaction (result, reference, amount, local and UTC times, receipt
 * data, currency) and makes it Parcelable so it can pass between Android components. The
 * package-private constructor sets most values. The card scheme, reference and acquirer response
 * code have package-private setters for later updates. writeToParcel and the Parcel constructor
 * work in lockstep, writing and reading the same fields in the same order.
 */
package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

/** This class holds data relating to the result of
 * a transaction.
 *
 */
public class TransactionResult implements Parcelable {

    private TransactionResultEnum transactionResult;
    private String cardEaseReference;
    private String amount;
    private String dateTime;
    private String dateTimeUtc;
    private ReceiptData receiptData;

    private CardSchemeIdEnum cardSchemeId;
    private String acquirerResponseCode;
    private Currency transactionCurrency;

    /**
     * The card scheme id and acquirer response code start null and are set only through their
     * setters.
     */
    TransactionResult(TransactionResultEnum transactionResult, String cardEaseReference, String amount, String dateTime, String dateTimeUtc, ReceiptData receiptData, Currency transactionCurrency) {
        this.transactionResult = transactionResult;
        this.cardEaseReference = cardEaseReference;
        this.amount = amount;
        this.dateTime = dateTime;
        this.dateTimeUtc = dateTimeUtc;
        this.receiptData = receiptData;
        this.transactionCurrency = transactionCurrency;
    }

    public Currency getTransactionCurrency() {
        return transactionCurrency;
    }

    public TransactionResultEnum transactionResult() {

        return this.transactionResult;
    }

    public String cardEaseReference() { return this.cardEaseReference; }

    public String amount() { return this.amount; }

    public String dateTime() { return this.dateTime; }

    public String dateTimeUTC() { return this.dateTimeUtc; }

    public ReceiptData getReceiptData() { return this.receiptData; }

    void setCardSchemeId(CardSchemeIdEnum cardSchemeId){
        this.cardSchemeId = cardSchemeId;
    }

    public CardSchemeIdEnum getCardSchemeId() { return this.cardSchemeId; }

    void setReference(String cardEaseReference) { this.cardEaseReference = cardEaseReference; }

    void setAcquirerResponseCode(String acquirerResponseCode){
        this.acquirerResponseCode = acquirerResponseCode;
    }

    public String getAcquirerResponseCode(){
        return acquirerResponseCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum and currency go in as Serializable values; any change to this order must be
        // mirrored in the Parcel constructor.
        dest.writeSerializable(transactionResult);
        dest.writeSerializable(transactionCurrency);
        dest.writeString(cardEaseReference);
        dest.writeString(amount);
        dest.writeString(dateTime);
        dest.writeString(dateTimeUtc);
        // Written with the caller's flags and read back with ReceiptData's own class loader.
        dest.writeParcelable(receiptData, flags);
    }

    public static final Parcelable.Creator<TransactionResult> CREATOR =
        new Parcelable.Creator<TransactionResult>() {
            @Override
            public TransactionResult createFromParcel(Parcel source) {
                return new TransactionResult(source);
            }

            @Override
            public TransactionResult[] newArray(int size) {
                return new TransactionResult[size];
            }
        };

    /**
     * Reads in exactly the write order: result, currency, reference, amount, time, UTC time,
     * receipt data.
     */
    protected TransactionResult(Parcel source) {
        this.transactionResult = (TransactionResultEnum) source.readSerializable();
        this.transactionCurrency = (Currency) source.readSerializable();
        this.cardEaseReference = source.readString();
        this.amount = source.readString();
        this.dateTime = source.readString();
        this.dateTimeUtc = source.readString();
        this.receiptData = (ReceiptData) source.readParcelable(ReceiptData.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Zero marks the parcel as carrying no special objects such as file descriptors.
        return 0;
    }
}
