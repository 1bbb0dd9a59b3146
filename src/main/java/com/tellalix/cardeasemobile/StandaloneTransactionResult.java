package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the result of a completed transaction (successful or otherwise).
 * <p>
 * Persistable as per Android framework recommendations, using the Parcelable class.
 *
 */
public class StandaloneTransactionResult extends TransactionResult implements Parcelable
{
    private String authCode;
    
    private String amountAuthorisedOnline;
    
    private TransactionStateEnum state;
    
    private TransactionTypeEnum transactionType;
    
    private String maskedPan;
    
    private CardHash cardHash;
    
    private String cardReference;

    /**
     * Amounts and dates are kept as the strings passed in, and nothing here parses them.
     */
    StandaloneTransactionResult(TransactionResultEnum transactionResult, TransactionStateEnum state, String authCode, TransactionTypeEnum transactionType, String cardEaseReference, String maskedPan, String amount, String amountAuthorisedOnline, String transactionDateTime, String transactionDateTimeUtc, ReceiptData receiptData, CardHash cardHash, String cardReference, Currency applicationDefaultCurrency)
    {
        super(transactionResult, cardEaseReference, amount, transactionDateTime, transactionDateTimeUtc, receiptData, applicationDefaultCurrency);

        this.state = state;

        this.transactionType = transactionType;

        this.maskedPan = maskedPan;

        this.authCode = authCode;

        this.amountAuthorisedOnline = amountAuthorisedOnline;

        this.cardHash = cardHash;

        this.cardReference = cardReference;
    }

    /**
    * An authorisation code from the acquirer.
    * @return A string authorisation code
    */
    public String authCode()
    {
        return authCode;
    }
    
    /**
    * The amount authorised online.
    */
    public String amountAuthorisedOnline()
    {
        return amountAuthorisedOnline;
    }
    
    /**
    * The state of the transaction.
    * @return The transaction state
    */
    public TransactionStateEnum state()
    {
        return state;
    }
    
    /**
    * The transaction type
    * @return The transaction type
    */
    public TransactionTypeEnum transactionType()
    {
        return transactionType;
    }
    
    /**
    * The masked PAN as supplied by the acquirer
    * @return A string containing a masked PAN
    */
    public String maskPan()
    {
        return maskedPan;
    }
    
    /**
    * Obtain the hash of the card's PAN
    * @return A {@link CardHash} object
    */
    public CardHash getCardHash()
    {
        return cardHash;
    }
    
    /**
    * Card Reference number provided by acquirer
    * @return a String card reference number
    */
    public String getCardReference()
    {
        return cardReference;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Parcel data has no field names, so every write must match the read order in the private
        // Parcel constructor exactly. Superclass fields go first on both sides.
        super.writeToParcel(out, flags);

        // The enums travel via writeSerializable, so a null state or type is read back as null.
        out.writeSerializable(state);

        out.writeString(authCode);

        out.writeSerializable(transactionType);

        out.writeString(maskedPan);

        // writeParcelable records the class, and the read side supplies CardHash's class loader to
        // rebuild it.
        out.writeParcelable(cardHash, flags);

        out.writeString(cardReference);

        // amountAuthorisedOnline is written last, after cardReference, and is read last too. The
        // parcel order follows these writes, not the field or constructor order.
        out.writeString(amountAuthorisedOnline);

    }

    /**
     * Android finds this through a public static field that must be named CREATOR, and uses it to
     * rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<StandaloneTransactionResult> CREATOR = new Parcelable.Creator<StandaloneTransactionResult>()
    {
        @Override
        public StandaloneTransactionResult createFromParcel(Parcel src)
        {
            return new StandaloneTransactionResult(src);
        }

        @Override
        public StandaloneTransactionResult[] newArray(int size)
        {
            return new StandaloneTransactionResult[size];
        }
    };

    private StandaloneTransactionResult(Parcel src)
    {
        super(src);

        state = (TransactionStateEnum) src.readSerializable();

        authCode = src.readString();

        transactionType = (TransactionTypeEnum) src.readSerializable();

        maskedPan = src.readString();

        cardHash = (CardHash) src.readParcelable(CardHash.class.getClassLoader());

        cardReference = src.readString();

        amountAuthorisedOnline = src.readString();

    }
}
