/*
 * Pins the numbers that transaction error and progress constants return from getCode(), and checks
 * that a queued request keeps them when its errors are stored. The first test compares sample
 * constants with fixed numbers, then walks every static field of the error type by reflection to
 * prove each code is in range and none repeats. The third test encodes one request's error list
 * and decodes it into a fresh request, so only the encoded form carries the codes across.
 */
package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The app tells errors and progress apart only by getCode(): transaction errors 5001-5120 and
 * progress updates 8001-8040, each number with its own message.
 */
public class ErrorCodeNumbersTest {

	@Test
	public void transactionErrorsCarryTheNumbersTheAppShows() throws Exception {
		assertEquals(5001, TransactionErrorCode.Empty.getCode());
		assertEquals(5010, TransactionErrorCode.CardBanned.getCode());
		assertEquals(5051, TransactionErrorCode.TransactionOriginallyDeclined.getCode());
		assertEquals(5079, TransactionErrorCode.ChipCardRemoved.getCode());
		assertEquals(5080, TransactionErrorCode.PinPadUserCancelled.getCode());
		assertEquals(5106, TransactionErrorCode.OperatorPinIncorrect.getCode());
		assertEquals(5120, TransactionErrorCode.MerchantTerminatedTransaction.getCode());

		Set<Integer> seen = new HashSet<Integer>();
		// getDeclaredFields returns every field of the type, so only static fields of the error
		// type itself are read; field.get(null) works because they are static.
		for (Field field : TransactionErrorCode.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == TransactionErrorCode.class) {
				int code = ((TransactionErrorCode) field.get(null)).getCode();
				assertTrue(field.getName() + " " + code, code >= 5001 && code <= 5120);
				// Set.add returns false on a repeat: if two constants both gave 5080, the second
				// add would fail and the message would name that field.
				assertTrue(field.getName() + " repeats " + code, seen.add(code));
			}
		}
	}

	@Test
	public void progressStepsCarryTheNumbersTheAppCounts() {
		assertEquals(8001, ProcessUpdate.StartingTransaction.getCode());
		assertEquals(8004, ProcessUpdate.SmartcardInserted.getCode());
		assertEquals(8015, ProcessUpdate.PinEntryCompleted.getCode());
		assertEquals(8022, ProcessUpdate.AmountConfirmationCompleted.getCode());
		assertEquals(8031, ProcessUpdate.GratuityCompleted.getCode());
		assertEquals(8040, ProcessUpdate.ProcessGetCardDetailsCompleted.getCode());
	}

	@Test
	public void queuedRequestErrorsKeepTheirNumbersThroughStorage() {
		QueuedRequest stored = new QueuedRequest("<Request/>", "20240101120000", "https://gateway", 45, OfflineRequest.CEMOfflineRequestState.Failed);
		stored.setErrorCodes(new ArrayList<CardEaseMobileErrorCode>(Arrays.<CardEaseMobileErrorCode>asList(
				TransactionErrorCode.ServerRequestError, TransactionErrorCode.OperatorPinIncorrect)));

		QueuedRequest read = new QueuedRequest("<Request/>", "20240101120000", "https://gateway", 45, OfflineRequest.CEMOfflineRequestState.Failed);
		// The read copy is built with the same arguments and no errors, so a pass shows the codes,
		// and their order, came through encode and decode.
		read.decodeErrorCodes(stored.encodeErrorCodes());

		List<CardEaseMobileErrorCode> codes = read.getErrorCodes();
		assertEquals(2, codes.size());
		assertEquals(TransactionErrorCode.ServerRequestError.getCode(), codes.get(0).getCode());
		assertEquals(5106, codes.get(1).getCode());
	}
}
