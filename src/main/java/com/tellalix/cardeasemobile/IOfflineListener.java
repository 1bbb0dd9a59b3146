package com.tellalix.cardeasemobile;

import java.util.List;

/**
 * Told how resending a stored offline request went.
 */
public interface IOfflineListener {

	void offlineRequestResent(OfflineRequest request, boolean success, List<CardEaseMobileErrorCode> errors);
}
