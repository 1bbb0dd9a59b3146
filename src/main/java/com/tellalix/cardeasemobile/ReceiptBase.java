package com.tellalix.cardeasemobile;

import android.os.Parcel;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The base of the receipt formats that an acquirer asks for. Beside the default fields it prints a
 * card's authorisation mode, chip results and the chip tags of {@link #getTagIds()}, keeps the
 * wording of {@link #getVisibleKeys()} whatever the text manager says, places fields after others,
 * and has the merchant copy signed under an agreement.
 */
abstract class ReceiptBase extends ReceiptData {

    /**
     * The values this format prints as they stand.
     */
    ArrayList<String> printedKeys;
    /**
     * The chip tags (as "0X9F26") whose fields a receipt declined by the card leaves out.
     */
    ArrayList<String> declinedTagIds;
    boolean showLegend = true;

    ReceiptBase(Transaction2 transaction) {
        this(transaction, true);
    }

    ReceiptBase(Transaction2 transaction, boolean showLegend) {
        super(transaction);
        this.showLegend = showLegend;
    }

    ReceiptBase(Parcel in) {
        super(in);
        printedKeys = getVisibleKeys();
    }

    /**
     * Runs inside ReceiptData's constructor, so this class's own fields are set here.
     */
    @Override
    protected void populateReceiptData(Transaction2 t) {
        printedKeys = getVisibleKeys();
        declinedTagIds = getCryptogramTags();

        ArrayList<String> wanted = getTagIds();
        wanted.addAll(getExtraTagIds());
        wanted.addAll(declinedTagIds);
        for (ICCTag tag : t.getIccTags()) {
            String id = tag.getID().toUpperCase(Locale.US);
            if (wanted.contains(id)) {
                emvTags.put(id, tag);
            }
        }

        super.populateReceiptData(t);

        // A card's authorisation mode and chip results follow the date and time, then each other
        // printed tag, keyed by its bare ID ("9F26").
        HashMap<String, ReceiptField> tagFields = new HashMap<>();
        ArrayList<String> tagOrder = new ArrayList<>();
        if (t.getPaymentMethod() != CardEntryType.CASH && t.getPaymentMethod() != CardEntryType.CHEQUE) {
            tagFields.put("cem.receipt.authmode", new ReceiptField(ReceiptLabels.MODE, t.isOffline() ? "OFFLINE" : "ONLINE", ReceiptFieldInclusion.Mandatory));
            tagOrder.add("cem.receipt.authmode");
        }
        String[][] results = {{"0X95", "cem.receipt.tvr", ReceiptLabels.TVR}, {"0X9F10", "cem.receipt.iad", ReceiptLabels.IAD},
                {"0X9B", "cem.receipt.tsn", ReceiptLabels.TSI}, {"0X8A", "cem.receipt.arc", ReceiptLabels.ARC}};
        ArrayList<String> tagIds = getTagIds();
        for (String[] result : results) {
            ICCTag tag = emvTags.get(result[0]);
            if (tag != null) {
                tagFields.put(result[1], new ReceiptField(result[2], tag.getValue(), ReceiptFieldInclusion.Mandatory));
                tagOrder.add(result[1]);
            }
            tagIds.remove(result[0]);
        }
        for (String id : tagIds) {
            ICCTag tag = emvTags.get(id);
            if (tag != null) {
                String key = id.replace("0X", "");
                tagFields.put(key, new ReceiptField(key, tag.getValue(), ReceiptFieldInclusion.Mandatory));
                tagOrder.add(key);
            }
        }
        insertFields(tagFields, tagOrder, "cem.receipt.datetime");
    }

    /**
     * The values, as createValues gives them, that this format prints as they stand.
     */
    protected ArrayList<String> getVisibleKeys() {
        return new ArrayList<>();
    }

    /**
     * The chip tags (as "0X95") printed on this format, in order.
     */
    protected ArrayList<String> getTagIds() {
        return new ArrayList<>();
    }

    /**
     * Chip tags read for fields of their own, beside the printed ones: the verification results,
     * issuer data, status information and response code.
     */
    protected ArrayList<String> getExtraTagIds() {
        ArrayList<String> tags = new ArrayList<>();
        tags.add("0X95");
        tags.add("0X9F10");
        tags.add("0X9B");
        tags.add("0X8A");
        return tags;
    }

    /**
     * The cryptogram tags, left out when the card declines.
     */
    protected ArrayList<String> getCryptogramTags() {
        ArrayList<String> tags = new ArrayList<>();
        tags.add("0X9F26");
        tags.add("0X9F27");
        return tags;
    }

    /**
     * Puts the field in the order after afterKey, or last when afterKey is not in the order.
     */
    protected void addField(String key, ReceiptField field, String afterKey) {
        recommendedOrder.remove(key);
        int index = indexOfReceiptFieldWithKey(afterKey);
        addField(key, field, index == noIndex ? recommendedOrder.size() : index + 1);
    }

    protected void addField(String key, ReceiptField field, int index) {
        recommendedOrder.remove(key);
        fields.put(key, field);
        recommendedOrder.add(index, key);
    }

    protected void removeField(String key) {
        fields.remove(key);
        recommendedOrder.remove(key);
    }

    /**
     * Puts the fields, in the given order, after afterKey.
     */
    protected void insertFields(HashMap<String, ReceiptField> newFields, ArrayList<String> order, String afterKey) {
        for (String key : order) {
            addField(key, newFields.get(key), afterKey);
            afterKey = key;
        }
    }

    /**
     * A declined transaction is not agreed to.
     */
    protected void finishDeclinedReceipt() {
        removeField("cem.receipt.agreement");
    }

    @Override
    protected String getValueForField(ReceiptField field, String key, IReceiptTextManager localizer) {
        if (printedKeys.contains(field.getValue())) {
            localizer = null;
        }
        return super.getValueForField(field, key, localizer);
    }

    @Override
    protected String getReceiptLegend(IReceiptTextManager localizer, boolean isMerchant) {
        return showLegend ? super.getReceiptLegend(localizer, isMerchant) : "";
    }

    /**
     * The merchant copy of a receipt with an agreement ends with the signature line, before the
     * legend.
     */
    @Override
    public String getPreformattedReceiptText(IReceiptTextManager localizer, boolean isMerchant) {
        String text = super.getPreformattedReceiptText(localizer, isMerchant);
        if (!isMerchant || !fields.containsKey("cem.receipt.agreement")) {
            return text;
        }
        String end = getReceiptLegend(localizer, isMerchant) + "\n\n";
        return text.substring(0, text.length() - end.length()) + getPreformattedSignatureLine(localizer, isMerchant) + "\n" + end;
    }
}
