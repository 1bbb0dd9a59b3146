package com.tellalix.cardeasemobile;

/**
 * A receipt format that ReceiptData.createForTransaction picks by the acquirer and provider names
 * of the transaction's merchant account (the identifiers below). It prints the default fields.
 */
class MastercardReceiptData extends ReceiptData {

    static String productId = "C7A3DAEA-8077-496F-ACE8-705F9B156363";
    static String productIdAlias = "C7A3DAEA-8077-496F-ACE8-705F9B156363";

    static String otherProductId = "7B8AA36D-B7DF-4A0D-8184-E8D09BAA065D";
    static String otherProductIdAlias = "7B8AA36D-B7DF-4A0D-8184-E8D09BAA065D";

    MastercardReceiptData(Transaction2 transaction) {
        super(transaction);
    }
}
