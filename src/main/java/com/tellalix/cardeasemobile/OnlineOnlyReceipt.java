package com.tellalix.cardeasemobile;

/**
 * Marks a receipt format whose transactions are only ever authorised online.
 */
interface OnlineOnlyReceipt {
}
