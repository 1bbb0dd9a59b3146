/*
 * Builds the customer copy of a receipt by reshaping the field collection and display strings that
 * ReceiptBase produces for a transaction. createValues supplies the customer wording that
 * populateReceiptData and the text methods later look up through valuesByKey. populateReceiptData
 * removes, adds and reorders fields under cem.receipt keys, placing each one relative to another
 * key or to index zero. getTagIds and getExtraTagIds choose the EMV tag ids, and getVisibleKeys
 * lists the display strings to show. getPreformattedReceiptText works on the rendered text: it
 * drops the signature line for no-CVM transactions and adds a refund policy and a trailer ahead of
 * the legend.
 */
package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class CustomerReceipt extends ReceiptBase {

	/**
	 * Each Copy field starts out with the same value as its partner; the values are used as given.
	 */
	static String signatureGuid = "6D87C6A7-28C7-DB11-8109-0014222200E5";
	static String signatureGuidCopy = "6D87C6A7-28C7-DB11-8109-0014222200E5";
	static String secondaryGuid = "F7E8FB11-FDCD-4681-A6FF-91117562692E";
	static String secondaryGuidCopy = "F7E8FB11-FDCD-4681-A6FF-91117562692E";

	// Key of this value in valuesByKey
	private final String contactlessSwipeText = "CONTACTLESS\nSWIPE";

	// Key of this value in valuesByKey
	private final String lineBreaks = "\n\n";

	// These are appended after the base receipt text but before the legend.
    // Key of this value in valuesByKey
	private final String refundPolicyText = "\nNo Refunds\nStore Credit Only\n";

	/**
	 * Key of this value in valuesByKey; it maps to itself and is the default trailer when the text
	 * manager gives none.
	 */
	private final String thankYouText = "\nThank You\nPlease Come Again\n";

	@Override
	protected void populateReceiptData(Transaction2 data){
		
		// The base fields must exist first, because every step below removes, replaces or
		// positions fields relative to keys the base added.
		super.populateReceiptData(data);
		
		// Apply transaction specific changes to the field collection
		// that should not be done to the default receipt.
		
    // Remove the fields we're not interested in.
    this.removeField("cem.receipt.authmode");
    this.removeField("cem.receipt.merchantnumber");
    
    /**
     * The actual entry type
     */
    String entryType = null;

    // Maps the payment method to the customer wording; any method not listed leaves entryType
    // null, and then no transaction source is written here.
    if(data.getPaymentMethod() == CardEntryType.ICC){
    	entryType = valuesByKey.get("ICC"); 
    } else if (data.getPaymentMethod() == CardEntryType.MAG){
    	entryType = valuesByKey.get("SWIPE");
    } else if (data.getPaymentMethod() == CardEntryType.CONTACTLESS){
		// A contactless read whose 9F39 tag is not 7 is shown with the contactless swipe wording
		// instead of chip read.
		if(hasNonStandardPosEntry()){
			entryType = valuesByKey.get(contactlessSwipeText);
		}else{
			entryType = valuesByKey.get("CONTACTLESS");
		}
    } else if (data.getPaymentMethod() == CardEntryType.CONTACTLESS_VISA){
    	entryType = valuesByKey.get("VISA CONTACTLESS");
    } else if (data.getPaymentMethod() == CardEntryType.CASH){
      entryType = valuesByKey.get("CASH");
    } else if (data.getPaymentMethod() == CardEntryType.CHEQUE){
      entryType = valuesByKey.get("CHEQUE"); 
    }

    // Add the transaction source if we found one.
		if(entryType != null){
	    ReceiptField field = new ReceiptField(null, entryType, ReceiptFieldInclusion.Mandatory);
	    // put overwrites any transaction source already stored under this key.
	    this.fields.put("cem.receipt.transactionsource", field);
		}

		// ATC and AC are shown only for chip and contactless reads; upper-casing with Locale.US
		// keeps hex digits the same on every device locale, so "9f" prints as "9F".
		if(data.getPaymentMethod() == CardEntryType.ICC ||
				data.getPaymentMethod() == CardEntryType.CONTACTLESS ||
				data.getPaymentMethod() == CardEntryType.CONTACTLESS_VISA) {

			final ICCTag atcTag = emvTags.get("0X9F36");

			if (atcTag != null){
				final ReceiptField atcField =
						new ReceiptField("ATC", atcTag.getValue().toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory);
				addField("cem.receipt.atc", atcField, "cem.receipt.arc");
			}

			final ICCTag acTag = emvTags.get("0X9F26");

			if (acTag != null){
				final ReceiptField acField =
						new ReceiptField("AC", acTag.getValue().toUpperCase(Locale.US), ReceiptFieldInclusion.Mandatory);
				this.addField("cem.receipt.ac", acField, "cem.receipt.arc");
			}
		}

		// Each optional additional-data entry becomes a mandatory field placed relative to the
		// auth code; keys that are missing add nothing.
		if (additionalData != null){
			if (additionalData.containsKey("ItemNumber")){
				this.addField("cem.receipt.ac.itemnum",
						new ReceiptField("Item No",
								additionalData.get("ItemNumber"),
								ReceiptFieldInclusion.Mandatory),
						"cem.receipt.authcode");
			}

			if (additionalData.containsKey("BatchNumber")){
				this.addField("cem.receipt.ac.batchnum",
						new ReceiptField("Batch No",
								additionalData.get("BatchNumber"),
								ReceiptFieldInclusion.Mandatory),
						"cem.receipt.authcode");
			}

			if (additionalData.containsKey("TransReference")){
				this.addField("cem.receipt.ac.transaction.ref",
						new ReceiptField("TRN REF",
								additionalData.get("TransReference"),
								ReceiptFieldInclusion.Mandatory),
						"cem.receipt.authcode");
			}

			if (additionalData.containsKey("ValidationCode")){
				this.addField("cem.receipt.validation.code",
						new ReceiptField("VAL CODE",
								additionalData.get("ValidationCode"),
								ReceiptFieldInclusion.Mandatory),
						"cem.receipt.authcode");

			}
		}

        // The scheme is looked up from the PAN end; when no scheme matches, no scheme line is
        // added.
        final IdentifiedItem cardScheme = data.getAuthorisation().findCardScheme(CardSchemeID.fromPan(data.getPanEnd()));

        if(cardScheme != null){

            final ReceiptField field = new ReceiptField(null, cardScheme.getName(), ReceiptFieldInclusion.Mandatory);

            this.addField("cem.receipt.card.scheme", field, "cem.receipt.nameandaddress");
        }


    // Add the description entry.
    addField("cem.receipt.description",
    		new ReceiptField("DESCRIPTION", valuesByKey.get(lineBreaks), ReceiptFieldInclusion.Mandatory), "cem.receipt.cereference");
    
      // set the transaction source
  if(data.getPaymentMethod() == CardEntryType.MAG && data.isOffline()){
      final ReceiptField field = new ReceiptField(null, valuesByKey.get("FSWIPE"), ReceiptFieldInclusion.Mandatory);
      this.fields.put("cem.receipt.transactionsource", field);
  }
    
    // Remove some fields; they are added again below.
    this.removeField("cem.receipt.terminalid");
    this.removeField("cem.receipt.datetime");
    
    // Reorder.
    
    final ReceiptField totalField = this.fields.get("cem.receipt.transcationtotal");
    this.removeField("cem.receipt.transcationtotal");

    final ReceiptField cvmField = this.fields.get("cem.receipt.cvm");
    this.removeField("cem.receipt.cvm");
    
    final ReceiptField gratuityField = this.fields.get("cem.receipt.gratuity");
    this.removeField("cem.receipt.gratuity");

    // Mask all but the last three characters of the terminal ID
    if(data.getReceiptText() != null){

        final StringBuffer en = new StringBuffer(data.getReceiptText());

        // Keeps only the last three characters behind five asterisks, whatever the length; for
        // example "TERM12345" (9 chars) has range 0..6 replaced and becomes "*****345".
        en.replace(0, data.getReceiptText().length()-3, "*****");

        final ReceiptField en1 = new ReceiptField("TID", en.toString(), ReceiptFieldInclusion.Mandatory);
        addField("cem.receipt.terminalid", en1, "cem.receipt.nameandaddress");
    }
    final ReceiptField en1 = new ReceiptField(null, data.getReferenceNumber(), ReceiptFieldInclusion.Mandatory);
    // The date/time key now carries the reference number and is placed at index zero, the first
    // position.
    addField("cem.receipt.datetime", en1, 0);
    
    if(totalField != null){
    	addField("cem.receipt.transcationtotal", totalField, "cem.receipt.description");
    }
    
    if (gratuityField != null){
    	this.addField("cem.receipt.gratuity", gratuityField, "cem.receipt.description");
    }

    if(cvmField != null){


    	// On a voided receipt the agreement is placed against the description, otherwise against
    	// the total; the agreement must be added before the CVM field, because the CVM is then
    	// positioned against it.
    	final String nextMetadata = data.isVoided()
                ? "cem.receipt.description"
    			: "cem.receipt.transcationtotal";

      addField("cem.receipt.agreement", new ReceiptField(null, valuesByKey.get("AGREEMENT"), ReceiptFieldInclusion.Mandatory), nextMetadata);
      addField("cem.receipt.cvm", cvmField, "cem.receipt.agreement");
    }
    
    
    // Remove unwanted tags.
    if(data.isPinEntered() &&
    		data.getResult() == TransactionResultEnum.Declined){
    	
      for(ICCTag tag : data.getIccTags()){
    	  
        if(declinedTagIds.contains(tag.getID().toUpperCase(Locale.US))){
          
          // Field keys are tag ids with the lowercase "0x" removed and then upper-cased, so
          // "0x9f26" becomes "9F26".
          removeField(tag.getID().replace("0x", "").toUpperCase(Locale.US));
        }
      }
	    removeField("cem.receipt.tac.default");
	    removeField("cem.receipt.tac.denial");
	    removeField("cem.receipt.tac.online");

    	this.finishDeclinedReceipt();
    }
	}

    @Override
    protected HashMap<String, String> createValues() {
		HashMap<String, String> v = super.createValues();
		
		// Every method other than cash and cheque counts as a card sale or refund.
		if (transactionData.getPaymentMethod() != CardEntryType.CASH
              && transactionData.getPaymentMethod() != CardEntryType.CHEQUE){
			v.put("SALE", "CARD SALE");
			v.put("REFUND", "CARD REFUND");
		} else if (transactionData.getPaymentMethod() == CardEntryType.CASH){
      v.put("SALE", "CASH SALE");
      v.put("REFUND", "CASH REFUND");
    } else if (transactionData.getPaymentMethod() == CardEntryType.CHEQUE){
      v.put("SALE", "CHEQUE SALE");
      v.put("REFUND", "CHEQUE REFUND");
    }

		// entry methods

		v.put("ICC", "CONTACT\nCHIP READ");
		v.put("SWIPE", "CONTACT\nSWIPE");
		v.put("FSWIPE", "CONTACT\nFALLBACK SWIPE");
		v.put("CONTACTLESS", "CONTACTLESS\nCHIP READ");
		v.put("VISA CONTACTLESS", "CONTACTLESS\nCHIP READ");
		v.put(contactlessSwipeText, "CONTACTLESS\nSWIPE");

		// verification type values
		if(transactionData.getResult() != TransactionResultEnum.Declined){
            v.put("NO CARDHOLDER VERIFICATION", "NO SIGNATURE REQUIRED");
            v.put("PIN VERIFIED", "PIN VERIFIED\nNO SIGNATURE REQUIRED");
		} else {

            v.put("NO CARDHOLDER VERIFICATION", "NO SIGNATURE REQUIRED");
            v.put("PIN VERIFIED", "NO SIGNATURE REQUIRED");
		}

        v.put("PIN & SIGNATURE VERIFIED", "SIGNATURE");
		
		// agreement
		v.put("AGREEMENT", "I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT (MERCHANT AGREEMENT IF CREDIT VOUCHER)");

		// line breaks for description
		v.put(lineBreaks, lineBreaks);

		// Declined
		if(transactionData.getResult() == TransactionResultEnum.Declined){

      if(transactionData.isPinEntered()){
            v.put("DECLINED", "DECLINED BY CARD");
          } else {
            v.put("DECLINED", "DECLINED BY ISSUER");
          }
     }

		// Both map to themselves and serve as the fallback text in getPreformattedReceiptText.
		v.put(refundPolicyText, refundPolicyText);
		v.put(thankYouText, thankYouText);

		return v;
	}

    @Override
    protected ArrayList<String> getExtraTagIds(){

        // Adds the ATC and AC ids, the same ids that populateReceiptData looks up in emvTags.
        ArrayList<String> extraTags = super.getExtraTagIds();
        extraTags.add("0X9F36");
        extraTags.add("0X9F26");

        return extraTags;
    }

	 @Override
	  protected ArrayList<String> getVisibleKeys() {

        // Entries are the mapped display strings, not the lookup keys, so they follow whatever
        // createValues stored.
        ArrayList<String> list = super.getVisibleKeys();
        list.add(valuesByKey.get("ICC"));
        list.add(valuesByKey.get("FSWIPE"));
        list.add(valuesByKey.get("SALE"));
        list.add(valuesByKey.get("NO CARDHOLDER VERIFICATION"));
        list.add(valuesByKey.get("PIN VERIFIED"));
        list.add(valuesByKey.get("PIN & SIGNATURE VERIFIED"));
        list.add(valuesByKey.get("SWIPE"));
        list.add(valuesByKey.get("CONTACTLESS"));
        list.add(valuesByKey.get("VISA CONTACTLESS"));
        list.add(valuesByKey.get(contactlessSwipeText));
        list.add(valuesByKey.get(lineBreaks));
        list.add(valuesByKey.get("Please sign below"));
        list.add(valuesByKey.get("AGREEMENT"));
        list.add(valuesByKey.get("DECLINED"));
				list.add(valuesByKey.get("REFUND"));
        return list;
    }
    
	  @Override
  	protected ArrayList<String> getTagIds(){

        // A new list that does not call super, so the customer receipt uses exactly these nineteen
        // tag ids.
        ArrayList<String> tagIds = new ArrayList<String>();
        
        tagIds.add("0X5F2A");
        tagIds.add("0X82");
        tagIds.add("0X84");
        tagIds.add("0X9A");
        tagIds.add("0X9C");
        tagIds.add("0X9F1A");
        tagIds.add("0X9F1E");
        tagIds.add("0X9F02");
        tagIds.add("0X9F03");
        tagIds.add("0X9F09");
        tagIds.add("0X9F10");
        tagIds.add("0X9F26");
        tagIds.add("0X9F27");
        tagIds.add("0X9F33");
        tagIds.add("0X9F34");
        tagIds.add("0X9F35");
        tagIds.add("0X9F36");
        tagIds.add("0X9F37");
        tagIds.add("0X95");
        
        return tagIds;
    }
	
	@Override
	public String getPreformattedReceiptText(
			IReceiptTextManager receiptTextManager, 
			boolean showLegend){
		
		String v = super.getPreformattedReceiptText(receiptTextManager, showLegend);
		
		// Sub out the legend
		v = v.replace(this.getReceiptLegend(receiptTextManager, showLegend), "");
		
		//If no CVM/NOSIG then remove the signature line
		if(IsNoCvmTransaction()){

			final String signatureLine = this.getPreformattedSignatureLine(receiptTextManager, showLegend);

			// Removes the signature line together with the newline that follows it.
			v = v.replace(String.format("%s\n", signatureLine), "");
		}
		
		// A non-empty refund policy from the text manager replaces the default, which gets one
		// extra blank line.
		if (receiptTextManager != null
				&& receiptTextManager.getRefundPolicy() != null
				&& receiptTextManager.getRefundPolicy().length() > 0){
			v += receiptTextManager.getRefundPolicy() + "\n";
		} else {
			v += valuesByKey.get(refundPolicyText) + "\n\n";
		}
		
		// Same rule for the trailer: non-empty trailer lines from the manager take priority over
		// the thank-you text.
		if (receiptTextManager != null 
				&& receiptTextManager.getTrailerLines() != null
				&& receiptTextManager.getTrailerLines().length() > 0){
		
			v += receiptTextManager.getTrailerLines() + "\n";
		} else {
			
			v += valuesByKey.get(thankYouText) + "\n\n";
		}

		// append the legend.
		v += this.getReceiptLegend(receiptTextManager, showLegend);
		
		return v;
	}
  
  static final Parcelable.Creator<CustomerReceipt> CREATOR = new Parcelable.Creator<CustomerReceipt>() {
		public CustomerReceipt createFromParcel(final Parcel in) {
			// Rebuilds the receipt through the private Parcel constructor.
			return new CustomerReceipt(in);
		}
		public CustomerReceipt[] newArray(final int size) {
			return new CustomerReceipt[size];
		}
	};

	private CustomerReceipt(Parcel in) {
		super(in);
	}

	CustomerReceipt(Transaction2 txn){
		super(txn);

		// Customer copies are built with the legend turned off by default.
		this.showLegend = false;
	}

	/* True when the POS entry mode tag (9F39) holds a value other than 7. */
	private boolean hasNonStandardPosEntry(){

		boolean nonStandardPosEntryPresent = false;

		// Scans this receipt's transaction tags, matching the id without regard to case, and stops
		// at the first 9F39 whose decimal value is not 7; a value "07" parses to 7 and gives
		// false.
		for (final ICCTag tag: this.transactionData.getIccTags()){
			if (tag.getID().equalsIgnoreCase("0x9f39")){
				if (Long.parseLong(tag.getValue()) != 7){
					nonStandardPosEntryPresent = true;
					break;
				}
			}
		}

		return nonStandardPosEntryPresent;
	}


	private static final long serialVersionUID = -4545836299018218885L;
}
