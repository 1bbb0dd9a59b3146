/*
 * Builds the merchant copy of a receipt by adjusting the fields and display strings that
 * ReceiptBase produces for a transaction. populateReceiptData adds merchant-only content: FSWIPE
 * for offline swipes, the agreement for no-CVM or voided sales that were not declined, and a
 * default TSI for contactless reads without tag 9B. populateMid stores the authorised code as the
 * merchant number. createValues switches to merchant wording, and the tag-id and visible-key lists
 * choose what is printed. getPreformattedSignatureLine builds the dotted signature area.
 */
package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class MerchantReceipt extends ReceiptBase{

	@Override
	protected void populateReceiptData(Transaction2 data){
		// Fields from the base must exist first, because the steps below overwrite or position
		// fields relative to base keys.
		super.populateReceiptData(data);
        
		// Apply transaction specific changes to the field collection
		// that should not be done to the default receipt.
    
		// set the transaction source
		if(data.getPaymentMethod() == CardEntryType.MAG && data.isOffline()){
			ReceiptField field = new ReceiptField(null, valuesByKey.get("FSWIPE"), ReceiptFieldInclusion.Mandatory);
			this.fields.put("cem.receipt.transactionsource", field);
		}

		// The agreement is added for no-CVM or voided transactions unless declined, placed
		// relative to the date/time field.
		if (IsNoCvmTransaction() || data.isVoided()){
			if( data.getResult() != TransactionResultEnum.Declined){
				addField("cem.receipt.agreement", new ReceiptField(null, valuesByKey.get("AGREEMENT"), ReceiptFieldInclusion.Mandatory), "cem.receipt.datetime");
			}
		}

		// For contactless only!
        if(( (data.getPaymentMethod() == CardEntryType.CONTACTLESS) ||
            (data.getPaymentMethod() == CardEntryType.CONTACTLESS_VISA))
            && (this.emvTags.get("0X9B") == null)){

            ICCTag tvrTag = this.emvTags.get("0X95");
            ICCTag iadTag = this.emvTags.get("0X9F10");

            String insertAfter = "cem.receipt.authmode";

            if(iadTag != null){
                insertAfter = "cem.receipt.iad";
            } else if(tvrTag != null){
                insertAfter = "cem.receipt.tvr";
            }

        	// Add a default TSI.
			addField("cem.receipt.tsn",
					new ReceiptField("TSI", "N/A", ReceiptFieldInclusion.Mandatory), insertAfter);
        }

	}
    
	@Override
    protected void populateMid(Transaction2 data){
    	
    	// Does not call super; a null or empty authorised code leaves no merchant number field,
    	// while a present one is stored and appended to recommendedOrder.
    	if(data.getAuthorisedCode() != null
    			&& !data.getAuthorisedCode().isEmpty()){
    		
    		StringBuffer en = new StringBuffer(data.getAuthorisedCode());
    		final ReceiptField field = new ReceiptField("Merchant", en.toString(), ReceiptFieldInclusion.Mandatory);
    		this.fields.put("cem.receipt.merchantnumber", field);
        	this.recommendedOrder.add("cem.receipt.merchantnumber");
    	}
    }

	@Override
	protected HashMap<String, String> createValues() {
		// Starts from the base values and overwrites only the keys that need merchant wording.
		HashMap<String, String> v = super.createValues();

		// verification type values
		v.put("PIN VERIFIED", "VERIFIED BY PIN");
		v.put("PIN & SIGNATURE VERIFIED", "VERIFIED BY PIN AND SIGNATURE");

		v.put("ICC", "CHIP READ");
		v.put("SWIPE", "SWIPED");
		v.put("FSWIPE", "FSWIPE");

		// no cvm
		v.put("NO CARDHOLDER VERIFICATION", "NO CVM");

		// sale text
		v.put("SALE", "PURCHASE");

		// agreement
		v.put("AGREEMENT", "I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT (MERCHANT AGREEMENT IF CREDIT VOUCHER)");

		// sig line
		v.put("Please sign below", "CARDHOLDER SIGNATURE");

		return v;
	}

	/**
	 * Each Copy field starts out with the same value as its partner; the values are used as given.
	 */
	static String signatureGuid = "6687C6A7-28C7-DB11-8109-0014222200E5";
	static String signatureGuidCopy = "6687C6A7-28C7-DB11-8109-0014222200E5";
	static String secondaryGuid = "1AF484AB-C489-4989-B3E2-593813EAC63E";
	static String secondaryGuidCopy = "1AF484AB-C489-4989-B3E2-593813EAC63E";

	@Override
	protected ArrayList<String> getVisibleKeys() {

		ArrayList<String> list = super.getVisibleKeys();

		list.add(valuesByKey.get("PIN VERIFIED"));
		list.add(valuesByKey.get("PIN & SIGNATURE VERIFIED"));
		list.add(valuesByKey.get("ICC"));
		list.add(valuesByKey.get("SWIPE"));
		list.add(valuesByKey.get("FSWIPE"));
		list.add(valuesByKey.get("NO CARDHOLDER VERIFICATION"));
		list.add(valuesByKey.get("SALE"));
		list.add(valuesByKey.get("Please sign below"));
		list.add(valuesByKey.get("AGREEMENT"));

		return list;
	}

    @Override
    protected String getPreformattedSignatureLine(IReceiptTextManager receiptTextManager, boolean showLegends){

    	// Use the printed value if present, otherwise the receipt text manager's text
    	String pleaseSign;
    	// Uses the merchant value when it is among printedKeys, then the manager's text; a null
    	// result falls back to valuesByKey.
    	if(printedKeys.contains(valuesByKey.get("Please sign below"))){
    		pleaseSign = valuesByKey.get("Please sign below");
    	} else if(receiptTextManager != null){

    		pleaseSign = receiptTextManager.getPleaseSignBelowText();
    	} else {
    		pleaseSign = null;
    	}

    	// Five blank lines and a dotted line come before the text, which is upper-cased in the
    	// device locale; for example, "Sign here" becomes "SIGN HERE".
    	return String.format("\n\n\n\n\n.............................\n%s",
                ( pleaseSign == null ? valuesByKey.get("Please sign below") : pleaseSign).toUpperCase(Locale.getDefault())) ;
    }
    
	@Override
	protected ArrayList<String> getTagIds() {

		// A new list that does not call super, so the merchant receipt uses exactly these
		// twenty-one tag ids.
		ArrayList<String> tagIds =  new ArrayList<String>();

		tagIds.add("0X50");
		tagIds.add("0X5F2A");
		tagIds.add("0X5F34");
		tagIds.add("0X82");
		tagIds.add("0X95");
		tagIds.add("0X9A");
		tagIds.add("0X9C");
		tagIds.add("0X9F21");
		tagIds.add("0X9F02");
		tagIds.add("0X9F03");
		tagIds.add("0X9F07");
		tagIds.add("0X9F0D");
		tagIds.add("0X9F0E");
		tagIds.add("0X9F0F");
		tagIds.add("0X9F12");
		tagIds.add("0X9F1A");
		tagIds.add("0X9F26");
		tagIds.add("0X9F27");
		tagIds.add("0X9F34");
		tagIds.add("0X9F36");
		tagIds.add("0X9F37");

		return tagIds;
	}
	
	static final Parcelable.Creator<MerchantReceipt> CREATOR = new Parcelable.Creator<MerchantReceipt>() {
		public MerchantReceipt createFromParcel(final Parcel in) {
			// Rebuilds the receipt through the private Parcel constructor.
			return new MerchantReceipt(in);
		}
		public MerchantReceipt[] newArray(final int size) {
			return new MerchantReceipt[size];
		}
	};

	private MerchantReceipt(Parcel in) {
		super(in);
	}


	MerchantReceipt(Transaction2 txn){
		super(txn);
	}

	private static final long serialVersionUID = -3882330160986365417L;
}
