package com.tellalix.cardeasemobile;

/**
 * Who sends SMS and e-mail receipts: nobody, the device, the central service, or both (stored as 0 to 3).
 */
public enum ReceiptSourceEnum {
	Neither, Device, Central, Both
}
