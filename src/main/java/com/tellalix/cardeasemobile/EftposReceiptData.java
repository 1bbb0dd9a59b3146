package com.tellalix.cardeasemobile;

/**
 * A receipt format that ReceiptData.createForTransaction picks by the acquirer and provider names
 * of the transaction's merchant account (the identifiers below). It prints the default fields.
 */
class EftposReceiptData extends ReceiptData {

    static String productId = "86711E79-C140-42E6-BEFA-51CFAE87A879";
    static String productIdAlias = "86711E79-C140-42E6-BEFA-51CFAE87A879";

    static String otherProductId = "5BA1AB36-3B5D-4878-83BF-D1B061BC7BE6";
    static String otherProductIdAlias = "5BA1AB36-3B5D-4878-83BF-D1B061BC7BE6";

    EftposReceiptData(Transaction2 transaction) {
        super(transaction);
    }
}
