/*
 * Builds the receipt for chip and contactless transactions on top of ReceiptBase.
 * populateReceiptData first lets the base class fill its fields, then drops, adds or rewrites
 * entries according to the transaction state and the EMV tags. Finally collectReceiptFields moves
 * a fixed set of fields into one block, positioned through the cem.receipt.nameandaddress key. The
 * label, value, text and signature-line overrides shape how those fields print, and the agreement
 * text is gated by the same rule when fields are built and when text is rendered. Instances come
 * from a Transaction2 or are restored from a Parcel through CREATOR.
 */
package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Receipt model for contact/contactless modes.
 */
class ChipReceipt extends ReceiptBase {

    /**
     * These ids are static and not final, so any code in the package can reassign them; each id
     * and its alias hold the same string here.
     */
    static String productId = "02CBE75F-59D1-DB11-9EDF-0014222200E5";
    static String productIdAlias = "02CBE75F-59D1-DB11-9EDF-0014222200E5";

    static String otherProductId = "51525CD1-7E16-E511-A400-00221969ED48";
    static String otherProductIdAlias = "51525CD1-7E16-E511-A400-00221969ED48";

    /**
     * UID for version compatibility/safety.
     */
    private static final long serialVersionUID = -5820105341040741635L;
    /**
     * Serves as a valuesByKey key and as the field's initial raw value. collectReceiptFields
     * looks it up as "CALL_ISSUER", so the two strings must match.
     */
    private final String callIssuerText="CALL_ISSUER";

    /**
     * Restores a receipt from a Parcel; it is reached only through CREATOR.
     */
    private ChipReceipt(Parcel in) {
        super(in);
    }

    /**
     * Passes false as the base constructor's second argument, whereas SwipeReceipt uses the
     * single-argument base constructor.
     */
    ChipReceipt(Transaction2 transaction) {
        super(transaction, false);
    }

    @Override
    protected void populateReceiptData(Transaction2 transaction) {
        // The base fields must exist first, since every later step removes, replaces or positions
        // entries relative to them.
        super.populateReceiptData(transaction);

        removeField("cem.receipt.authmode");
        removeField("cem.receipt.retention");

        // A voided transaction that never completed prints no cardholder verification line.
        if (transaction.isVoided() && !transaction.isCompleted())
            removeField("cem.receipt.cvm");

        // Offline magnetic-stripe entry is shown as fallback swipe; put overwrites any transaction
        // source the base class set.
        if (transaction.getPaymentMethod() == CardEntryType.MAG && transaction.isOffline()) {
            fields.put("cem.receipt.transactionsource",
                    new ReceiptField(null, valuesByKey.get("FSWIPE"), ReceiptFieldInclusion.Mandatory));
        }

        // Stores the raw CALL_ISSUER key as the value; collectReceiptFields later rebuilds this
        // field with the display text from valuesByKey.
        if (transaction.isFlagged()) {
            addField("cem.receipt.voice.referral",
                    new ReceiptField(null, callIssuerText, ReceiptFieldInclusion.Mandatory),
                    "cem.receipt.applicationid");
        }

        // Application cryptogram
        removeField("cem.receipt.ac");
        ICCTag tag = emvTags.get("0X9F27"); //cryptogram info data
        if (tag != null && tag.getValue() != null && tag.getValue().length() > 0) {
            // Both default to empty, so a missing 9F26 or an unrecognised 9F27 value still yields
            // a field instead of null text.
            String appCryptogram = "";
            String cryptogramInfoData = "";
            ICCTag cryptogramTag = emvTags.get("0X9F26"); // application cryptogram

            if (cryptogramTag != null && cryptogramTag.getValue() != null)
                appCryptogram = cryptogramTag.getValue();

            // Maps the cryptogram information value to its type. For example, 40 gives the label
            // TC with 9F26's value beside it; any other value leaves the label empty but still
            // adds the field.
            if (tag.getValue().equalsIgnoreCase("00")) {
                cryptogramInfoData = "AAC";
            } else if (tag.getValue().equalsIgnoreCase("40")) {
                cryptogramInfoData = "TC";
            } else if (tag.getValue().equalsIgnoreCase("80")) {
                cryptogramInfoData = "ARQC";
            }
            addField("cem.receipt.ac", new ReceiptField(cryptogramInfoData, appCryptogram, ReceiptFieldInclusion.Mandatory),
                    "cem.receipt.applicationid");
        }

        // The same condition in getPreformattedReceiptText decides whether the agreement text is
        // cut out again, so the two checks must change together.
        if ((IsNoCvmTransaction() || transaction.isVoided()) && transaction.getResult() != TransactionResultEnum.Declined) {
            addField("cem.receipt.agreement",
                    new ReceiptField(null, valuesByKey.get("AGREEMENT"), ReceiptFieldInclusion.Mandatory),
                    "cem.receipt.datetime");
        }

        // A declined transaction with a PIN entered prints none of the three terminal action code
        // lines.
        if (transaction.isPinEntered()) {
            if (transaction.getResult() == TransactionResultEnum.Declined) {
                removeField("cem.receipt.tac.default");
                removeField("cem.receipt.tac.denial");
                removeField("cem.receipt.tac.online");
            }
        }

        // Must run last, because it regroups whatever fields the steps above have left.
        collectReceiptFields();
    }

    /**
     * Copies up to nine fields, in this fixed order, into a new map and order list, skipping any
     * that are absent. It then removes the originals and hands the group to insertFields, anchored
     * at cem.receipt.nameandaddress.
     */
    private void collectReceiptFields() {
        HashMap<String, ReceiptField> customReceiptFields = new HashMap<String, ReceiptField>();
        ArrayList<String> customKeyFieldOrder = new ArrayList<String>();

        ReceiptField field = fields.get("cem.receipt.datetime");
        if (field != null) {
            customReceiptFields.put("cem.receipt.datetime", field);
            customKeyFieldOrder.add("cem.receipt.datetime");
        }

        field = fields.get("cem.receipt.transactiontype");
        if (field != null) {
            customReceiptFields.put("cem.receipt.transactiontype", field);
            customKeyFieldOrder.add("cem.receipt.transactiontype");
        }

        field = fields.get("cem.receipt.maskedcardnumber");
        if (field != null) {
            customReceiptFields.put("cem.receipt.maskedcardnumber", field);
            customKeyFieldOrder.add("cem.receipt.maskedcardnumber");
        }

        field = fields.get("cem.receipt.app.preferred.name");
        if (field != null) {
            customReceiptFields.put("cem.receipt.app.preferred.name", field);
            customKeyFieldOrder.add("cem.receipt.app.preferred.name");
        }

        field = fields.get("cem.receipt.applicationid");
        if (field != null) {
            customReceiptFields.put("cem.receipt.applicationid", field);
            customKeyFieldOrder.add("cem.receipt.applicationid");
        }

        field = fields.get("cem.receipt.ac");
        if (field != null) {
            customReceiptFields.put("cem.receipt.ac", field);
            customKeyFieldOrder.add("cem.receipt.ac");
        }

        field = fields.get("cem.receipt.transactionsource");
        if (field != null) {
            customReceiptFields.put("cem.receipt.transactionsource", field);
            customKeyFieldOrder.add("cem.receipt.transactionsource");
        }

        // The referral field is rebuilt from valuesByKey rather than copied, so it shows display
        // text instead of the raw key.
        if (transactionData.isFlagged()) {
            removeField("cem.receipt.voice.referral");
            customReceiptFields.put("cem.receipt.voice.referral",
                    new ReceiptField(null, valuesByKey.get("CALL_ISSUER"), ReceiptFieldInclusion.Mandatory));
            customKeyFieldOrder.add("cem.receipt.voice.referral");
        }

        field = fields.get("cem.receipt.authcode");
        if (field != null) {
            customReceiptFields.put("cem.receipt.authcode", field);
            customKeyFieldOrder.add("cem.receipt.authcode");
        }
        // The referral key is not in this list because the flagged branch above already removed
        // it.
        removeField("cem.receipt.datetime");
        removeField("cem.receipt.transactiontype");
        removeField("cem.receipt.maskedcardnumber");
        removeField("cem.receipt.app.preferred.name");
        removeField("cem.receipt.applicationid");
        removeField("cem.receipt.ac");
        removeField("cem.receipt.transactionsource");
        removeField("cem.receipt.authcode");

        insertFields(customReceiptFields, customKeyFieldOrder, "cem.receipt.nameandaddress");

    }

    /**
     * Returns a short fixed label for six keys; every other key falls back to the ReceiptBase
     * label.
     */
    protected String getLabelForField(ReceiptField field, String key, IReceiptTextManager receiptTextManager) {
        String label = null;
        if (key.equals("cem.receipt.maskedcardnumber"))
            label = "ACCT";
        else if (key.equals("cem.receipt.authcode"))
            label = "APPROVAL";
        else if (key.equals("cem.receipt.transactionsource"))
            label = "ENTRY";
        else if (key.equals("cem.receipt.app.preferred.name"))
            label = "APP NAME";
        else if (key.equals("cem.receipt.applicationid"))
            label = "AID";
        else if (key.equals("cem.receipt.transcationtotal"))
            label = "TOTAL";

        if (label != null)
            return label;
        else
            return super.getLabelForField(field, key, receiptTextManager);
    }

    @Override
    protected HashMap<String, String> createValues() {
        // Adds chip display texts to the base map. For example, both PIN VERIFIED and PIN &
        // SIGNATURE VERIFIED print as PIN VERIFIED, and the CALL_ISSUER key maps to CALL ISSUER.
        HashMap<String, String> result = super.createValues();
        result.put("ICC", "INSERT");
        result.put("SWIPE", "SWIPE");
        result.put("FSWIPE", "FALLBACK SWIPE");
        result.put("CONTACTLESS", "TAP");
        result.put("VISA CONTACTLESS", "TAP");
        result.put("PIN VERIFIED", "PIN VERIFIED");
        result.put("PIN & SIGNATURE VERIFIED", "PIN VERIFIED");
        result.put("NO CARDHOLDER VERIFICATION", "NO CVM REQUIRED");
        result.put("SALE", "SALE");
        result.put("AGREEMENT", "I AGREE TO PAY ABOVE TOTAL AMOUNT ACCORDING TO CARD ISSUER AGREEMENT.");
        result.put(callIssuerText, "CALL ISSUER");

        return result;
    }

    @Override
    protected ArrayList<String> getVisibleKeys() {
        // Adds the display strings looked up in valuesByKey, not the keys themselves, so a key
        // missing from valuesByKey adds null to the list.
        ArrayList<String> result = super.getVisibleKeys();
        result.add(valuesByKey.get("ICC"));
        result.add(valuesByKey.get("SWIPE"));
        result.add(valuesByKey.get("FSWIPE"));
        result.add(valuesByKey.get("CONTACTLESS"));
        result.add(valuesByKey.get("VISA CONTACTLESS"));
        result.add(valuesByKey.get("PIN VERIFIED"));
        result.add(valuesByKey.get("PIN & SIGNATURE VERIFIED"));
        result.add(valuesByKey.get("NO CARDHOLDER VERIFICATION"));
        result.add(valuesByKey.get("SALE"));
        result.add(valuesByKey.get("AGREEMENT"));
        result.add(valuesByKey.get(callIssuerText));
        return result;
    }

    @Override
    protected ArrayList<String> getCryptogramTags() {
        ArrayList<String> result = new ArrayList<>();
        result.add("0X9F26");    // 9F26 - Application Cryptogram
        result.add("0X9F27");    // 9F27 - Cryptogram Info Data
        return result;
    }

    @Override
    public String getPreformattedReceiptText(IReceiptTextManager receiptTextManager, boolean isEmv4) {
        String base = super.getPreformattedReceiptText(receiptTextManager, isEmv4);
        // For non-EMV4 output that meets the agreement condition, this cuts the exact string that
        // getValueForField returns for the agreement field out of the base text; EMV4 output keeps
        // that string.
        if ((IsNoCvmTransaction() || transactionData.isVoided()) && transactionData.getResult() != TransactionResultEnum.Declined && !isEmv4)
            return base.replace(getAgreementText(), "");
        else
            return base;
    }

    private String getAgreementText() {
        // The text is a tab, the agreement wording, three line breaks and a dotted line. It must
        // match the text that appears in the base output, or the replace in
        // getPreformattedReceiptText removes nothing.
        return String.format("\t%s\n\n\n.............................\n", valuesByKey.get("AGREEMENT"));
    }

    @Override
    protected String getValueForField(ReceiptField field, String key, IReceiptTextManager receiptTextManager) {
        if (key.equals("cem.receipt.agreement"))
            return getAgreementText();
        else
            return super.getValueForField(field, key, receiptTextManager);
    }

    @Override
    protected String getPreformattedSignatureLine(IReceiptTextManager receiptTextManager, boolean isDuplicate) {
        // Chip receipts print no signature line, whether or not the receipt is a duplicate.
        return "";
    }

    @Override
    protected ArrayList<String> getTagIds() {
        // Lists four tags, a much shorter set than the one SwipeReceipt returns.
        ArrayList<String> result = new ArrayList<>();
        result.add("0X95");    // 95 - Terminal Verification Results
        result.add("0X9F34");    // 9F34 - CVM Results
        result.add("0X9F0E");    // 9F0E - IAC Denial
        result.add("0X9F10");    // 9F10 - Issuer Application Data
        return result;

    }

    /**
     * Android restores receipts through this creator, which calls the private Parcel constructor;
     * newArray only allocates an empty array.
     */
    static final Parcelable.Creator<ChipReceipt> CREATOR = new Parcelable.Creator<ChipReceipt>() {
        public ChipReceipt createFromParcel(Parcel in) {
            return new ChipReceipt(in);
        }

        public ChipReceipt[] newArray(int size) {
            return new ChipReceipt[size];
        }
    };


}
