package com.tellalix.cardeasemobile;

/**
 * A receipt format that ReceiptData.createForTransaction picks by the acquirer and provider names
 * of the transaction's merchant account (the identifiers below). It prints the default fields.
 */
class DeviceInfo extends ReceiptData {

    static String productId = "52F622A2-7F43-46F3-B156-899704AF2CE5";
    static String productIdAlias = "E04A0C12-2C01-4D5C-8598-0D926ADB7E7E";

    static String otherProductId = "52F622A2-7F43-46F3-B156-899704AF2CE5";
    static String otherProductIdAlias = "E04A0C12-2C01-4D5C-8598-0D926ADB7E7E";

    DeviceInfo(Transaction2 transaction) {
        super(transaction);
    }
}
