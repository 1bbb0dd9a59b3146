/*
 * Holds one payment transaction's data and flags, and moves it between Android components as a
 * Parcelable and into storage as a Serializable. Most members are plain getters and setters, while
 * amount display, PAN masking and merchant lookup delegate to CardDataUtils and to the merchant
 * accounts in CardEaseMobileProperties. The parcel form is written by writeToParcel and read back
 * by the private Parcel constructor in exactly the same order. Java serialisation writes every
 * non-transient field and carries the transient Location as marshalled parcel bytes.
 */
package com.tellalix.cardeasemobile;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

class Transaction2 implements Parcelable, Serializable {

	private static final long serialVersionUID = -2410800851723200770L;

    /**
     * Android looks up this public static field to rebuild instances; createFromParcel and
     * newArray route through the two helper methods below.
     */
    public static final Parcelable.Creator<Transaction2> CREATOR = new Parcelable.Creator<Transaction2>() {
        @Override
        public Transaction2 createFromParcel(Parcel in) {
            return readTransaction(in);
        }
        
        @Override
        public Transaction2[] newArray(int size) {
            return createArray(size);
        }
        
        public Transaction2 readTransaction(Parcel in) {
            return new Transaction2(in);
        }

        public Transaction2[] createArray(int size) {
            return new Transaction2[size];
        }
    };

	/**
	 * amountText, invoiceNumber and otherAmountText are final and set only by the two
	 * constructors.
	 */
	private final String amountText;
	private String transactionId;
	private String authCode;
	private String referenceNumber;
	private Currency currency;
	private String pan;
	private String panSecondary;
	private String emvPan;
	private String receiptNumber;
	private TransactionResultEnum result;
	private TransactionStateEnum state;
	private CardEntryType paymentMethod;
	private TransactionTypeEnum type;
	private boolean completed;
	private boolean voided;
	private boolean reversed;
	private boolean pinEntered;
	private final String invoiceNumber;
	/**
	 * Starts empty in the main constructor, while the Parcel constructor takes whatever vector was
	 * written.
	 */
	private Vector<ICCTag> iccTags;
	private String referenceId;
	private String extraData;
	private String receiptText;
	/**
	 * Transient because Location is not Serializable; writeObject and readObject carry it
	 * separately.
	 */
	private transient Location location;
	private boolean offline;
	private boolean online;
	private long amountMinor;
	private Signature signature;
	private final String otherAmountText;
	private String cashbackAmount;
	private String cardholderName;
	private String receiptHeader;
	private String originalReference;
	private boolean flagged;
	
	/**
	 * Flags such as completed, voided and pinEntered start false, and the secondary PAN, EMV PAN
	 * and cashback start null until their setters are called.
	 */
	Transaction2(String amountText, long amountMinor, Currency currency, String invoiceNumber, String authCode,
            String pan, String receiptNumber, String referenceNumber, Location transactionLocation,
            TransactionResultEnum result, TransactionStateEnum state, CardEntryType paymentMethod, TransactionTypeEnum type, String otherAmountText) {
		this.amountText = amountText;
		this.currency = currency;
		this.online = online;
		this.result = result;
		this.state = state;
		this.paymentMethod = paymentMethod;
        this.type = type;

		this.iccTags = new Vector<ICCTag>();
		
		this.invoiceNumber = invoiceNumber;
        this.authCode = authCode;
        this.pan = pan;
        this.receiptNumber = receiptNumber;
        this.referenceNumber = referenceNumber;
        this.location = transactionLocation;
        this.amountMinor = amountMinor;
        
        this.otherAmountText = otherAmountText;
    }

    TransactionResultEnum getResult() {
        return this.result;  
    }

    void setResult(TransactionResultEnum result) {
        this.result = result;  
    }

	String getInvoiceNumber() {
		return invoiceNumber;
	}
	
	String getAuthCode() {
		return this.authCode;
	}

	void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	void setPan(String pan) {
		this.pan = pan;
	}

	void setPanSecondary(String panSecondary) {
		this.panSecondary = panSecondary;
	}
	
	String getReferenceNumber() {
		return this.referenceNumber;
	}

	void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	void setReceiptNumber(String receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	String getAmountText() {
	    return this.amountText;
	}

	/**
	 * Combines the amount text with amountMinor through CardDataUtils; the display methods below
	 * also read currency.getExponent(), so they need currency to be set.
	 */
	String getFormattedAmount() {
	    return CardDataUtils.addToNumericString(this.amountText, this.amountMinor);
    }

	String getDisplayAmount() {
	    return CardDataUtils.formatScaledAmount(this.amountText, currency.getExponent(), this.amountMinor);
	}
	
	String getOtherAmountDisplay() {
	    // The other-amount and cashback displays pass 0 as the minor part, so only the text is
	    // formatted.
	    return CardDataUtils.formatScaledAmount(this.otherAmountText, currency.getExponent(), 0L);
	}

	String getAmountMinorText(){
		return CardDataUtils.formatScaledLong(currency.getExponent(), amountMinor);
	}

	long getAmountMinor () {
		return amountMinor;
	}

    TransactionStateEnum getState() {
        return state;
    }
	
    void setState(TransactionStateEnum state) {
        this.state = state;
    }
    
    CardEntryType getPaymentMethod() {
        return paymentMethod;
    }

    void setPaymentMethod(CardEntryType paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    TransactionTypeEnum getType() {
        return type;
    }

	/**
	 * Both halves mask the same PAN: the start passes 0 visible digits and the end passes 6 to
	 * maskPan.
	 */
	String getPanStart() {
	    return this.getMaskedPanPart(0);
	}

	String getPanEnd() {
	    return this.getMaskedPanPart(6);
	}
	
	String getEmvPan() {
	    return emvPan;
	}
	
    void setEmvPan(String emvPan) {
        this.emvPan = emvPan;
    }
    
	String getReceiptNumber() {
		return this.receiptNumber;
	}

	void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    Vector<ICCTag> getIccTags() {
		return iccTags;
	}

	void addIccTag(ICCTag tag) {
		iccTags.addElement(tag);
	}
	
	void addAllIccTags(Vector<ICCTag> tags) {
	    iccTags.addAll(tags);
	}

	void markCompleted() {
		completed = true;
	}
	
	boolean isCompleted() {
		return completed;
	}
	
	void markVoided() {
		voided = true;
	}

	void setOnline(boolean online) {
		this.online = online;
	}
	
	/**
	 * True only when setOnline(true) was called and the transaction has not been voided.
	 */
	boolean canSendOnline() {
		return !voided && online;
	}

    boolean isVoided() {
	    return voided;
    }
    
    void markReversed() {
        reversed = true;
    }
    
	boolean isReversed() {
		return reversed;
	}

	void setPanSecondaryAlt(String panSecondary) {
	    this.panSecondary = panSecondary;
	}

	private String getMaskedPanPart(int numberOfVisibleDigits) {
	    // Uses the primary PAN and falls back to the secondary one; if both are null, null goes to
	    // maskPan.
	    String panToMask = pan;
	    if (panToMask == null) {
	        panToMask = panSecondary;
	        if (panToMask == null) {
	            panToMask = null;
	        }
	    }
	    return CardDataUtils.maskPan(panToMask, numberOfVisibleDigits);
	}

	void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}
	
	String getReferenceId() {
		return this.referenceId;
	}

	/**
	 * Looks up the merchant for this payment method and currency, mapping CASH to Cash, CHEQUE to
	 * Cheque and every other entry type to Card; the first two lookup arguments are null.
	 */
	AuthorisationResult getAuthorisation() {
		return CardEaseMobileProperties.fetch().getMerchantAccounts().lookup(null, null,
				paymentMethod == CardEntryType.CASH ? PaymentMethod.Cash : (paymentMethod == CardEntryType.CHEQUE ? PaymentMethod.Cheque : PaymentMethod.Card), currency);
	}
	
	/**
	 * Returns the merchant id from that lookup, or null when nothing matched or the result has no
	 * merchant.
	 */
	String getAuthorisedCode() {
		final AuthorisationResult authorisationResult = getAuthorisation();
		if(authorisationResult != null && authorisationResult.getMerchant() != null) {
			return authorisationResult.getMerchant().getId();
		} else {
			return null;
		}
	}
	
	void setReceiptText(String receiptText) {
		this.receiptText = receiptText;
	}

	String getReceiptText() {
		return receiptText;
	}

	Location getLocation() {
		return location;
	}

	/**
	 * A Location is not Serializable, so a stored transaction keeps it as its parcelled bytes.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Order matters: the default fields go first, then the location bytes, which readObject
		// reads back from the same place.
		out.defaultWriteObject();
		Parcel parcel = Parcel.obtain();
		// A null location is written as a parcel null marker, so readObject gets null back.
		parcel.writeParcelable(location, 0);
		out.writeObject(parcel.marshall());
		parcel.recycle();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] bytes = (byte[]) in.readObject();
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the read position at the end of the data, so it is reset to the start
		// before reading.
		parcel.setDataPosition(0);
		location = parcel.readParcelable(Location.class.getClassLoader());
		parcel.recycle();
	}

	void setSignature(Signature signature) {
		this.signature = signature;
	}

	Signature getSignature() {
		return this.signature;
	}

	void setOriginalReference(String originalReference) {
		this.originalReference = originalReference;
	}

	String getCashbackAmount() {
		return cashbackAmount;
	}
	
	String getCashbackDisplay() {
	    return CardDataUtils.formatScaledAmount(cashbackAmount, currency.getExponent(), 0L);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor field for field; transactionId, online
		// and flagged are not written, so a parcelled copy has them at their defaults.
		dest.writeString(amountText);
		dest.writeString(otherAmountText);
		dest.writeString(referenceNumber);
		dest.writeSerializable(type);
		dest.writeSerializable(paymentMethod);
		dest.writeSerializable(result);
		dest.writeSerializable(state);
		dest.writeLong(amountMinor);
		dest.writeString(emvPan);
		dest.writeString(receiptNumber);
		dest.writeSerializable(iccTags);
		// The five flags travel as one array in this order, and the reader expects exactly five
		// elements.
		dest.writeBooleanArray(new boolean[]{completed, voided, reversed, pinEntered, offline});
		dest.writeString(pan);
		dest.writeString(panSecondary);
		dest.writeString(referenceId);
		dest.writeString(extraData);
		dest.writeString(receiptText);
		dest.writeParcelable(location, flags);
		dest.writeString(authCode);
		dest.writeSerializable(signature);
		dest.writeString(invoiceNumber);
		dest.writeString(cashbackAmount);
		dest.writeString(receiptHeader);
		dest.writeString(cardholderName);
		dest.writeString(originalReference);
		dest.writeSerializable(currency);
	}
	
	/**
	 * Mirrors writeToParcel: a field added to one must be added to the other at the same position,
	 * or every later field is misread.
	 */
	private Transaction2(Parcel in) {
		this.amountText = in.readString();
		this.otherAmountText = in.readString();
		this.referenceNumber = in.readString();
		this.type = (TransactionTypeEnum) in.readSerializable();
		this.paymentMethod = (CardEntryType) in.readSerializable();
		this.result = (TransactionResultEnum) in.readSerializable();
		this.state = (TransactionStateEnum) in.readSerializable();
		this.amountMinor = in.readLong();
        this.emvPan = in.readString();
		this.receiptNumber = in.readString();
		this.iccTags = (Vector<ICCTag>) in.readSerializable();
		boolean[] booleans = new boolean[5];
		in.readBooleanArray(booleans);
		this.completed = booleans[0];
		this.voided = booleans[1];
		this.reversed = booleans[2];
		this.pinEntered = booleans[3];
        this.offline = booleans[4];
        this.pan = in.readString();
		this.panSecondary = in.readString();
		this.referenceId = in.readString();
		this.extraData = in.readString();
		this.receiptText = in.readString();
		this.location = (Location) in.readParcelable(Location.class.getClassLoader());
		this.authCode = in.readString();
		this.signature = (Signature) in.readSerializable();
		this.invoiceNumber = in.readString();
		this.cashbackAmount = in.readString();
		this.receiptHeader = in.readString();
		this.cardholderName = in.readString();
		this.originalReference = in.readString();
		this.currency = (Currency) in.readSerializable();
	}

	void setOffline(boolean offline) {
		this.offline = offline;
	}

	boolean isOffline() {
		return this.offline;
	}

	void setPinEntered(boolean pinEntered) {
		this.pinEntered = pinEntered;
	}

	boolean isPinEntered() {
		return this.pinEntered;
	}
	
	String getCardholderName() {
		return cardholderName;
	}

	String getReceiptHeader() {
		return receiptHeader;
	}

	void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}

	void setReceiptHeader(String receiptHeader) {
		this.receiptHeader = receiptHeader;
	}

	String getOriginalReference() {
		return originalReference;
	}

	String getTransactionId() {
        return transactionId;
    }

	void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public Currency getCurrency() {
		return currency;
	}

	void setCurrency(Currency currency) {
		this.currency = currency;
	}
	
}
