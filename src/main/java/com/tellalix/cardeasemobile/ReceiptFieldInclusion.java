package com.tellalix.cardeasemobile;

/**
 * Whether a {@link ReceiptField receipt field} must be printed or may be left out.
 */
public enum ReceiptFieldInclusion {
    Mandatory,
    Optional
}
