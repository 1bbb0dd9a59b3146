package com.tellalix.cardeasemobile;

/**
 * The card entry type
 * 
 */
enum CardEntryType {
    /**
     * Declaration order fixes ordinal() and values(), so reordering changes both.
     */
    ICC, MAG, CONTACTLESS, CONTACTLESS_VISA, CASH, CHEQUE, UNKNOWN
}
