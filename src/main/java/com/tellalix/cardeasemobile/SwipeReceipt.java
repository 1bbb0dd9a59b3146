package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Receipt model for a Swipe transaction.
 */
class SwipeReceipt extends ReceiptBase {

    static String productId = "B8EF70D6-E2BE-421E-8B33-769FF742D5A2";
    static String productIdAlias = "B8EF70D6-E2BE-421E-8B33-769FF742D5A2";

    static String otherProductId = "5A0026D0-969F-418D-A7AF-0B6C71D84AEE";
    static String otherProductIdAlias = "5A0026D0-969F-418D-A7AF-0B6C71D84AEE";
    /**
     * UID for version compatibility/safety.
     */
    private static final long serialVersionUID = 7153097561048130352L;

    SwipeReceipt(Transaction2 transaction) {
        super(transaction);
    }

    @Override
    protected void populateReceiptData(Transaction2 transaction) {
        // Base population runs first so that the put below replaces any transaction source it set.
        super.populateReceiptData(transaction);

        // An offline magnetic-stripe payment is always shown as a mandatory fallback swipe entry.
        if (transaction.getPaymentMethod() == CardEntryType.MAG && transaction.isOffline()) {
            fields.put("cem.receipt.transactionsource",
                    new ReceiptField(null, valuesByKey.get("FSWIPE"), ReceiptFieldInclusion.Mandatory));
        }
    }

    @Override
    protected HashMap<String, String> createValues() {
        // Entries put here replace the base text for shared keys with swipe wording.
        HashMap<String, String> result = super.createValues();
        result.put("SWIPE", "SWIPED");
        result.put("FSWIPE", "FALLBACK SWIPE");
        result.put("SIGNATURE VERIFIED", "SIGN");
        result.put("ICC", "CHIP");
        result.put("NO CARDHOLDER VERIFICATION", "NONE");
        result.put("SALE", "PURCHASE");
        return result;
    }

    @Override
    protected ArrayList<String> getVisibleKeys() {
        // Looks up text by the same keys put in createValues, so the two lists must stay in step.
        ArrayList<String> result = super.getVisibleKeys();
        result.add(valuesByKey.get("SWIPE"));
        result.add(valuesByKey.get("FSWIPE"));
        result.add(valuesByKey.get("SIGNATURE VERIFIED"));
        result.add(valuesByKey.get("NO CARDHOLDER VERIFICATION"));
        result.add(valuesByKey.get("SALE"));
        result.add(valuesByKey.get("ICC"));
        return result;
    }

    @Override
    protected ArrayList<String> getTagIds() {
        // Keys use the upper-case "0X" prefix, matching the form used for tag lookups in these
        // receipts. Entries are added in this order.
        ArrayList<String> result = new ArrayList<>();

        result.add("0X50");    // 50 - Application Label
        result.add("0X5A");    // 5A - PAN
        result.add("0X5F2A");    // 5F2A - Transaction Currency Code
        result.add("0X5F34");    // 5F34 - PAN Sequence Number
        result.add("0X82");    // 82 - Application Interchange Profile
        result.add("0X95");    // 95 - Terminal Verification Results
        result.add("0X9A");    // 9A - Transaction Date
        result.add("0X9C");    // 9C - Transaction Type
        result.add("0X9F21");    // 9F21 - Transaction Time
        result.add("0X9F02");    // 9F02 - Amount, Authorised
        result.add("0X9F03");    // 9F03 - Other Amount
        result.add("0X9F07");    // 9F07 - Application Usage Control
        result.add("0X9F0D");    // 9F0D - IAC Default
        result.add("0X9F0E");    // 9F0E - IAC Denial
        result.add("0X9F0F");    // 9F0F - IAC Online
        result.add("0X9F10");    // 9F10 - Issuer Application Data
        result.add("0X9F12");    // 9F12 - Application Preferred Name
        result.add("0X9F1A");    // 9F1A - Terminal Country Code
        result.add("0X9F26");    // 9F26 - Application Cryptogram
        result.add("0X9F27");    // 9F27 - Cryptogram Info Data
        result.add("0X9F34");    // 9F34 - CVM Results
        result.add("0X9F36");    // 9F36 - ATC
        result.add("0X9F37");    // 9F37 - Unpredictable Number
        return result;
    }

    private SwipeReceipt(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds through the Parcel constructor, which reads its state via the base class.
     */
    static final Parcelable.Creator<SwipeReceipt> CREATOR = new Parcelable.Creator<SwipeReceipt>() {
        public SwipeReceipt createFromParcel(Parcel in) {
            return new SwipeReceipt(in);
        }
        public SwipeReceipt[] newArray(int size) {
            return new SwipeReceipt[size];
        }
    };


}
