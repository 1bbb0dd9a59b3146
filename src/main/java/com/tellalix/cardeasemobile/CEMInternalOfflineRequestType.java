package com.tellalix.cardeasemobile;

/**
 * The kind of a request kept in the offline queue (stored by name).
 */
public enum CEMInternalOfflineRequestType {
	Sale, SaleConf, SaleVoid, Refund, RefundConf, RefundVoid, RecoveryVoid
}
