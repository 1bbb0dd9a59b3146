/*
 * Turns a Transaction2 into receipt content. populateReceiptData fills the inherited fields map
 * with ReceiptField entries keyed by "cem.receipt.*" strings and appends each key to
 * recommendedOrder. getPreformattedReceiptText then walks recommendedOrder to print one line per
 * key, so append order is print order, and a key put into fields without being appended is stored
 * but never printed. Values come from the transaction, from the CardEaseMobileProperties.fetch()
 * settings and from the valuesByKey text table, which createValues extends with one entry.
 */
package com.tellalix.cardeasemobile;

import java.util.HashMap;

class CardEaseReceiptData extends ReceiptData {
    /**
     * Create a new object with receipt information taken from the passed in transaction
     *
     * @param transaction
     *         The transaction the receipt data should correlate to
     */
    public CardEaseReceiptData(Transaction2 transaction) {
        super(transaction);
    }

    @Override
    protected void populateReceiptData(Transaction2 transaction) {
        // Header, merchant name and address, and footer all come from this one settings object.
        CardEaseMobileProperties ceProps = CardEaseMobileProperties.fetch();

        // The header is skipped when unset; when present it is marked Optional, unlike the card
        // and amount fields, which are Mandatory.
        if (ceProps.getReceiptHeader() != null) {
            ReceiptField headerField = new ReceiptField(null, ceProps.getReceiptHeader(), ReceiptFieldInclusion.Optional);
            fields.put("cem.receipt.header", headerField);
            recommendedOrder.add("cem.receipt.header");
        }

        // Added without a null check, so this key is always put and ordered even when no name and
        // address is configured.
        ReceiptField nameAndAddressField = new ReceiptField(null, ceProps.getMerchantNameAddress(), ReceiptFieldInclusion.Mandatory);
        fields.put("cem.receipt.nameandaddress", nameAndAddressField);
        recommendedOrder.add("cem.receipt.nameandaddress");

        // Each of the next four blocks stores a transaction value under its key only when that
        // value is non-null; a null leaves out both the map entry and the order slot.
        if (transaction.getEmvPan() != null) {
            ReceiptField aidField = new ReceiptField("AID", transaction.getEmvPan(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.applicationid", aidField);
            recommendedOrder.add("cem.receipt.applicationid");
        }

        if (transaction.getReceiptNumber() != null) {
            ReceiptField appPreferredField = new ReceiptField(null, transaction.getReceiptNumber(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.app.preferred.name", appPreferredField);
            recommendedOrder.add("cem.receipt.app.preferred.name");
        }

        if (transaction.getPanStart() != null) {
            ReceiptField cardNoField = new ReceiptField("Card", transaction.getPanStart(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.maskedcardnumber", cardNoField);
            recommendedOrder.add("cem.receipt.maskedcardnumber");
        }

        if (transaction.getReferenceId() != null) {
            ReceiptField panSeqField = new ReceiptField("PAN Seq No", transaction.getReferenceId(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.pansequencenumber", panSeqField);
            recommendedOrder.add("cem.receipt.pansequencenumber");
        }

        String paymentMethod = null;
        // Maps the entry type to a text from valuesByKey; an entry type outside these six, or a
        // key missing from valuesByKey, leaves paymentMethod null, so no source line is added.
        if (transaction.getPaymentMethod() == CardEntryType.ICC) {
            paymentMethod = valuesByKey.get("ICC");
        } else if (transaction.getPaymentMethod() == CardEntryType.MAG) {
            paymentMethod = valuesByKey.get("SWIPE");
        } else if (transaction.getPaymentMethod() == CardEntryType.CONTACTLESS) {
            paymentMethod = valuesByKey.get("CONTACTLESS");
        } else if (transaction.getPaymentMethod() == CardEntryType.CONTACTLESS_VISA) {
            paymentMethod = valuesByKey.get("VISA CONTACTLESS");
        } else if (transaction.getPaymentMethod() == CardEntryType.CASH) {
            paymentMethod = valuesByKey.get("CASH");
        } else if (transaction.getPaymentMethod() == CardEntryType.CHEQUE) {
            paymentMethod = valuesByKey.get("CHEQUE");
        }
        if (paymentMethod != null) {
            ReceiptField pmField = new ReceiptField(null, paymentMethod, ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transactionsource", pmField);
            recommendedOrder.add("cem.receipt.transactionsource");
        }


        // A type other than SALE or REFUND leaves this null, yet the null is still put under the
        // key and the key is still ordered.
        ReceiptField transactionTypeField = null;
        if (transaction.getType() == TransactionTypeEnum.SALE) {
            transactionTypeField = new ReceiptField(null, valuesByKey.get("SALE"), ReceiptFieldInclusion.Mandatory);
        } else if (transaction.getType() == TransactionTypeEnum.REFUND) {
            transactionTypeField = new ReceiptField(null, valuesByKey.get("REFUND"), ReceiptFieldInclusion.Mandatory);
        }
        fields.put("cem.receipt.transactiontype", transactionTypeField);
        recommendedOrder.add("cem.receipt.transactiontype");

        // Optional Tip Amount
        if (transaction.getAmountMinor() > 0) {
            // Added only when getAmountMinor() is above zero; zero or a negative amount gives no
            // gratuity line.
            ReceiptField gratuityField = new ReceiptField("Gratuity", transaction.getAmountMinorText(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.gratuity", gratuityField);
            recommendedOrder.add("cem.receipt.gratuity");
        }

        ReceiptField currencyField = new ReceiptField(null, transaction.getCurrency().getCharCode(), ReceiptFieldInclusion.Mandatory);
        // Stored without being appended to recommendedOrder, so the currency code is reachable
        // through fields but getPreformattedReceiptText never prints it.
        fields.put("cem.receipt.transactioncurrency", currencyField);

        // Exactly one of two keys is used: a partial approval prints the other amount under its
        // own key, so the signature line, which is tied to the total key, is not printed for it.
        if (transaction.getResult() == TransactionResultEnum.PartialApproval) {
            ReceiptField totalField = new ReceiptField("Partial Amount Authorised", transaction.getOtherAmountDisplay(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.partialamountauthorised", totalField);
            recommendedOrder.add("cem.receipt.partialamountauthorised");
        } else {
            ReceiptField totalField = new ReceiptField("Total", transaction.getDisplayAmount(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transcationtotal", totalField);
            recommendedOrder.add("cem.receipt.transcationtotal");
        }

        // Checks getCashbackAmount() for null but prints getCashbackDisplay().
        if (transaction.getCashbackAmount() != null) {
            ReceiptField balanceField = new ReceiptField("Balance", transaction.getCashbackDisplay(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transcationavailableofflinespendingamount", balanceField);
            recommendedOrder.add("cem.receipt.transcationavailableofflinespendingamount");
        }

        if (transaction.getAuthorisedCode() != null && !transaction.getAuthorisedCode().isEmpty()) {
            final int numMaskedDigits = 5;
            StringBuffer maskedMerchant = new StringBuffer(transaction.getAuthorisedCode());
            // Longer than five characters keeps the last five and replaces everything before them
            // with exactly five asterisks, whatever their count: "1234567890" gives "*****67890",
            // and a seven-character code also grows to ten characters; five or fewer stay
            // unmasked.
            if (maskedMerchant.length() > numMaskedDigits) {
                maskedMerchant.replace(0, transaction.getAuthorisedCode().length() - numMaskedDigits, "*****");
            }
            String merchantCode = maskedMerchant.toString();

            ReceiptField merchantCodeField = new ReceiptField("Merchant", merchantCode, ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.merchantnumber", merchantCodeField);
            recommendedOrder.add("cem.receipt.merchantnumber");
        }

        if (transaction.getReceiptText() != null)
        {
            // Mask all but the last 4 characters
            StringBuffer maskedTid = new StringBuffer(transaction.getReceiptText());
            // replace(0, length - 4, "****") keeps the last four characters: "12345678" gives
            // "****5678", while a four-character value has a zero-length range replaced, giving
            // "****1234"; three or fewer characters stay unmasked.
            if (maskedTid.length() >= 4) {
                maskedTid.replace(0, transaction.getReceiptText().length() - 4, "****");
            }
            ReceiptField tidField = new ReceiptField("TID", maskedTid.toString(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.terminalid", tidField);
            recommendedOrder.add("cem.receipt.terminalid");
        }

        // Always added, with no null check on getReferenceNumber().
        ReceiptField dateTimeField = new ReceiptField(null, transaction.getReferenceNumber(), ReceiptFieldInclusion.Mandatory);
        fields.put("cem.receipt.datetime", dateTimeField);
        recommendedOrder.add("cem.receipt.datetime");

        // Always added and Optional; the text is whatever valuesByKey holds for this key.
        ReceiptField retentionField = new ReceiptField(null, valuesByKey.get("Please retain for your records"), ReceiptFieldInclusion.Optional);
        fields.put("cem.receipt.retention", retentionField);
        recommendedOrder.add("cem.receipt.retention");

        if (ceProps.getReceiptFooter() != null) {
            ReceiptField footerField = new ReceiptField(null, ceProps.getReceiptFooter(), ReceiptFieldInclusion.Optional);
            fields.put("cem.receipt.footer", footerField);
            recommendedOrder.add("cem.receipt.footer");
        }
    }

    /**
     * Format the receipt data as a multi-line string suitable for printing onto a paper receipt.
     * Recommended order is followed using the information in the fields
     *
     * @param textManager
     *         the text manager to use when creating language translations
     * @param cardIsLocal
     *         not used by this receipt format
     * @return String with formatted receipt data
     */
    @Override
    public String getPreformattedReceiptText(IReceiptTextManager textManager, boolean cardIsLocal) {
        // Each ordered key yields "label: value" when the label lookup returns non-null and just
        // the value otherwise, each ended by a newline; both lookups receive the field fetched
        // from fields.
        String receiptText = "";
        for (String paramName : recommendedOrder) {
            ReceiptField field = fields.get(paramName);
            String fieldValue = getValueForField(field, paramName, textManager);
            String fieldLabel = getLabelForField(field, paramName, textManager);
            if (fieldLabel != null) {
                receiptText += fieldLabel + ": " + fieldValue + "\n";
            } else {
                receiptText += fieldValue + "\n";
            }

            // The signature line goes right after the full total, so its position follows that
            // key's place in recommendedOrder; receipts without that key get none.
            if (paramName.equals("cem.receipt.transcationtotal")) {
                receiptText += getPreformattedSignatureLine(textManager, true);
            }
        }

        return receiptText;
    }

    @Override
    protected HashMap<String, String> createValues() {
        // Starts from the inherited table and adds one entry mapping the phrase to itself; put
        // replaces any value the parent already stored under it.
        HashMap<String, String> valuesList = super.createValues();
        valuesList.put("Please sign below", "Please sign below");

        return valuesList;
    }
}
