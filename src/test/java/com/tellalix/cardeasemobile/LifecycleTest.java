/*
 * Walks the SDK through initialise, password prompts, dispose and reset. Each callback of the
 * initialisation listener is recorded as a string in a queue, so a test can assert the exact order
 * of prompts. open answers with a password and expects completion, while next waits for the
 * following prompt. The tests show three things: settings saved under one password come back after
 * a new initialise with the changed password, the attempt count drops by one per wrong password
 * until the store is deleted, and reset asks for a new password.
 */
package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's life as the app drives it: initialise asks for a password, setPassword opens the
 * encrypted store, and what the properties saved is there after the next initialise.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** What the SDK asked the app, in order: "new", "password 5", "done true", ... */
	private final LinkedBlockingQueue<String> asked = new LinkedBlockingQueue<String>();

	private final ICardEaseMobileInitialisationListener listener = new ICardEaseMobileInitialisationListener() {
		public void newPasswordRequired() {
			asked.add("new");
		}

		public void passwordRequired(int attemptsLeft) {
			asked.add("password " + attemptsLeft);
		}

		public void cemInitialisationCompleted(boolean success, StorageErrorCode errorCode) {
			asked.add("done " + success);
		}
	};

	private String next() throws InterruptedException {
		// Waits up to 20 seconds for the next callback and fails if none came.
		String question = asked.poll(20, TimeUnit.SECONDS);
		assertNotNull("the SDK asked nothing", question);
		return question;
	}

	private void open(String password) throws Exception {
		CardEaseMobile.setPassword(password, context);
		assertEquals("done true", next());
	}

	@After
	public void tearDown() throws Exception {
		// Disposing after each test leaves the next one with an uninitialised SDK, which the first
		// test asserts before it starts.
		CardEaseMobile.dispose();
	}

	@Test
	public void savedPropertiesSurviveANewInitialiseAndChangePasswordRekeys() throws Exception {
		assertFalse(CardEaseMobile.isInitialised());
		CardEaseMobile.initialise(listener, context, "FAREPAY");
		assertEquals("new", next());
		open("pass");
		assertTrue(CardEaseMobile.isInitialised());
		assertNotNull(CardEaseMobile.getInstance());

		CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
		properties.setLiveMode(false);
		properties.setTestCardEaseTerminalId("20000101");
		properties.setTestTransactionKey("TK1Q2W3E4R5T6Y7U");
		properties.save();

		CardEaseMobile.getInstance().changePassword("other");
		CardEaseMobile.dispose();
		assertFalse(CardEaseMobile.isInitialised());

		CardEaseMobile.initialise(listener, context, "FAREPAY");
		// After changePassword the old password counts as a wrong attempt, so the prompt goes from
		// 5 to 4 before the new password opens the store.
		assertEquals("password 5", next());
		CardEaseMobile.setPassword("pass", context);
		assertEquals("password 4", next());
		open("other");

		properties = CardEaseMobileProperties.fetch();
		assertFalse(properties.isLiveMode());
		assertEquals("20000101", properties.getTestCardEaseTerminalId());
		assertEquals("TK1Q2W3E4R5T6Y7U", properties.getTestTransactionKey());
	}

	@Test
	public void fiveWrongPasswordsDeleteTheStore() throws Exception {
		CardEaseMobile.initialise(listener, context, "FAREPAY");
		assertEquals("new", next());
		open("pass");
		CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
		properties.setLiveMode(false);
		properties.setTestCardEaseTerminalId("20000101");
		properties.save();
		CardEaseMobile.dispose();

		CardEaseMobile.initialise(listener, context, "FAREPAY");
		assertEquals("password 5", next());
		// Four wrong passwords take the count from 5 down to 1, and the fifth, below, deletes the
		// store and asks for a new password.
		for (int left = 4; left > 0; left--) {
			CardEaseMobile.setPassword("wrong", context);
			assertEquals("password " + left, next());
		}
		CardEaseMobile.setPassword("wrong", context);
		assertEquals("new", next());
		assertFalse(CardEaseMobile.isInitialised());

		// The new store knows nothing of the old one.
		open("fresh");
		assertEquals("", CardEaseMobileProperties.fetch().getTestCardEaseTerminalId());
		// Nothing further was asked once the fresh store opened.
		assertNull(asked.poll());
	}

	@Test
	public void resetDeletesTheStoreAndAsksForANewPassword() throws Exception {
		CardEaseMobile.initialise(listener, context, "FAREPAY");
		assertEquals("new", next());
		open("pass");

		// reset needs no wrong attempts: the next prompt is for a new password, and the SDK is
		// left uninitialised.
		CardEaseMobile.reset(listener, "FAREPAY", context);
		assertEquals("new", next());
		assertFalse(CardEaseMobile.isInitialised());
	}
}
