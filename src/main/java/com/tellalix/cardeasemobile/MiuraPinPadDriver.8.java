package com.tellalix.cardeasemobile;
import android.util.Log;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ICCTag;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

class MiuraPinPadDriver extends PinPad {
	//// <editor-fold defaultstate="collapsed" desc="Private Classes">
	private class Message {
		private MessageType messageType;
		private ArrayList<Integer> data;
		
		Message(ArrayList<Integer> data, MessageType messageType) {
			this.data = data;
			this.messageType = messageType;
		}
	}

	enum MessageType {
		MessageTypeEmpty,
		MessageTypeResponse,
		MessageTypeUnsolicited
	}

	private class MessageExchange {
		private Message message;
		private boolean empty = true;

		/**
		 * Takes the message from a single-slot handoff. Clearing the slot and calling notifyAll()
		 * releases any putMessage() blocked on the previous message.
		 */
		Message takeMessage() {
			synchronized (this) {
				// Sleeps only while no message is pending, the driver is ready, and there is
				// either no queued action or the device link is down. The loop re-checks these
				// conditions only when woken, so code that changes actionQueue, deviceCommsReady
				// or the ready state must call stopWait() afterwards.
				while (empty && isReady() && (actionQueue.size() == 0 || !deviceCommsReady)) {
					try {
						this.wait();
					} catch (InterruptedException ignored) {
					}
				}
				// Reached without a message when waking for a queued action, on loss of readiness,
				// or after stopWait(). Callers must treat null as "no message", not as an error.
				if (empty) {
					return null;
				}
				empty = true;
				this.notifyAll();
				return message;
			}
		}

		/**
		 * Blocks until the slot is free, so one producer can never overwrite a message that has
		 * not been taken yet.
		 */
		void putMessage(Message message) {
			synchronized (this) {
				while (!empty) {
					try {
						this.wait();
					} catch (InterruptedException ignored) {
					}
				}
				empty = false;
				this.message = message;
				Log.d("MiuraPinPad", "Message:setMessage");
				this.notifyAll();
			}
		}

		/**
		 * Wakes every waiter so it re-checks its loop condition. It leaves the slot as it is.
		 */
		synchronized void stopWait() {
			Log.d("MiuraPinPad", "Message:stopWait");
			this.notifyAll();
		}
	}
	//// </editor-fold>
	
	//// <editor-fold defaultstate="collapsed" desc="Constants">
	private static final String MSG_TRY_ANOTHER_CARD = "Please Try Another\nCard";
	private static final String MSG_PROCESSING = "Processing\ntransaction.\n\nPlease wait...";
	private static final String MSG_TRANSACTION_TERMINATED = "Transaction\nTerminated";
	private static final String DECLINED_MESSAGE = "Transaction Declined";
	private static final String APPROVED_MESSAGE = "Transaction Approved";
	private static final String MSG_PARTIAL_APPROVAL = "Partial Approval";
	private static final String BALANCE_PREFIX = "Balance: ";
	private static final String ADD_GRATUITY_MESSAGE = "Add Gratuity?\n\n\nX for no.";
	private static final int INS_MASK_F8 = 0xF8;
	private static final int INS_MASK_FC = 0xFC;
	private static final int MAX_DATA_LENGTH = 0x100000;
	private static final int DISPLAY_LINE_WIDTH = 21;
	private static final int MAX_DISPLAY_LINES = 3;
	//// </editor-fold>
	
	//// <editor-fold defaultstate="collapsed" desc="Fields">
	private ArrayList<ICCTag> iccTags;
	private String cardholderName;
	private CardEaseMobileErrorCode errorCode;
	private volatile ProcessState currentState;
	private volatile Vector<Object> actionQueue;
	private String dukptKsn;
	private FileResults callback;
	private String transactionReference;
	private long gratuityAmount;
	private Hashtable<String, ArrayList<Integer>> ctlvData;
	private BaseChannel pinPadConnection;
	private String currentDisplayText;
	private String deviceAddress;
	private volatile boolean deviceCommsReady;
	//// </editor-fold>
	
	/// <editor-fold defaultstate="collapsed" desc="Response methods">
	private ArrayList<ICCTag> parseTags(ArrayList<Integer> responseData) {
		// Skips byte 0. The length starts at index 1 and the values begin right after its length
		// bytes, for example at index 2 when the length is one byte.
		TlvUtils.LengthValue lengthValue = TlvUtils.readLength(responseData, 1);
		return TlvUtils.parseIccTags(responseData, lengthValue.getByteCount() + 1, lengthValue.getIntValue());
	}

	private ArrayList<ICCTag> parseTagsWithLookup(ArrayList<Integer> responseData,
	   Hashtable<String, ArrayList<Integer>> lookupData) {
		TlvUtils.LengthValue lengthValue = TlvUtils.readLength(responseData, 1);
		return TlvUtils.parseIccTagsInto(responseData, lengthValue.getByteCount() + 1, lengthValue.getIntValue(), lookupData);
	}

	/**
	 * Keeps only the low 8 bits of each value and decodes with the platform default charset.
	 */
	private String bytesToString(ArrayList<Integer> bytes) {
		byte[] str = new byte[bytes.size()];
		int i = 0;
		for (int b : bytes) {
			str[i++] = (byte) b;
		}
		return new String(str);
	}
	//// </editor-fold>
	
	//// <editor-fold defaultstate="collapsed" desc="Command methods">
	private MiuraResponse getConfigurationCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.GetConfiguration);
		response.append(0xD0);
		response.append(0x01);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	/**
	 * A null usbMode throws NullPointerException on unboxing.
	 */
	private MiuraResponse resetDeviceCommand(Boolean usbMode) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.ResetDevice);
		response.append(0xD0);
		response.append(0x00);
		if (usbMode) {
			response.append(0x00);
		} else {
			response.append(0x01);
		}
		response.append(0x00);
		return response;
	}

	private MiuraResponse keyboardStatusCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.KeyboardStatus);
		response.append(0xD0);
		response.append(0x61);
		response.append(0x01);
		response.append(0x00);
		return response;
	}

	private MiuraResponse cardStatusCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.CardStatus);
		response.append(0xD0);
		response.append(0x60);
		response.append(0x09);
		response.append(0x00);
		return response;
	}

	private MiuraResponse displayTextCommand(String text, boolean wait, boolean animation) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.DisplayText);
		response.append(0xD2);
		response.append(0x01);
		if (animation) {
			response.append(0x01);
		} else {
			response.append(0x00);
		}
		if (wait) {
			response.append(0x01);
		} else {
			response.append(0x00);
		}
		response.append(text.length());
		response.appendText(text);
		return response;
	}

	private MiuraResponse displayThreeLinesCommand(String[] lines) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.DisplayText);
		response.append(0xD2);
		response.append(0x01);
		response.append(0x00);
		response.append(0x81);
		// The 3 and 4 are the separator byte runs written between the lines below (three bytes,
		// then four). Keep them in step if the separators change. Requires at least three non-null
		// lines.
		response.append(lines[0].length() + 3 + lines[1].length() + 4 + lines[2].length());
		response.appendText(lines[0]);
		response.append(0xE2);
		response.append(0x9C);
		response.append(0x93);
		response.appendText(lines[1]);
		response.append(0xC2);
		response.append(0x81);
		response.append(0xC2);
		response.append(0x82);
		response.appendText(lines[2]);
		return response;
	}

	private MiuraResponse startTransactionCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.StartTransaction);
		response.append(0xDE);
		response.append(0xD1);
		response.append(0x00);
		response.append(0x00);
		// 0x31 (49) is the whole payload: the 0xE0 tag and its length byte (2), plus 0x2F (47) of
		// inner TLVs (9+5+6+3+5+5+4+5+5). Adding or removing a tag means updating both lengths.
		response.append(0x31); //49

		response.append(0xE0);
		response.append(0x2F); //47
		response.append(0x9F);
		response.append(0x02);
		response.append(0x06); //6
		// The amount is zero-padded to 12 digits and packed two digits per byte into the 6
		// declared bytes. For example, 1334 becomes "000000001334", sent as 00 00 00 00 13 34. A
		// non-numeric result throws NumberFormatException, and more than 12 digits would overrun
		// the declared length.
		response.append(TlvUtils.hexToBytes(String.format("%012d", Long.parseLong(CardDataUtils.addToNumericString(transactionReference, gratuityAmount)))));

		response.append(0x9A);
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())));

		response.append(0x9F);
		response.append(0x21);
		response.append(0x03); //3
		// HHmmss is packed into 3 bytes, so 13:05:09 is sent as 13 05 09. The date above is packed
		// the same way.
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(new Date())));

		response.append(0x9C);
		response.append(0x01); //1
		if (transactionType == TransactionTypeEnum.REFUND) {
			response.append(0x20);
		} else {
			response.append(0x00);
		}
		response.append(0xDF);
		response.append(0xA2);
		response.append(0x03); //3
		response.append(0x01);
		response.append(0x01);
		response.append(0x5F);
		response.append(0x2A);
		response.append(0x02); //2
		// The numeric currency code is padded to four digits to fill 2 bytes. For example, 978
		// becomes "0978", sent as 09 78.
		response.append(TlvUtils.hexToBytes("0" + properties.getCurrency().getNumericCode()));
		response.append(0x5F);
		response.append(0x36);
		response.append(0x01); //1
		response.append((byte) properties.getCurrency().getExponent());

		response.append(0xDF);
		response.append(0xA2);
		response.append(0x04);
		response.append(0x01);

		response.append(0x01); //1

		response.append(0xDF);
		response.append(0xA2);
		response.append(0x0D); //13
		response.append(0x01); //1
		response.append(getAidSelectionCode());
		return response;
	}

	private int getAidSelectionCode() {
		switch (properties.getUsCommonDebitMode()) {
			case ApplicationSelection:
				return 0x00;
			case CommonAid:
				return 0x01;
			case GlobalAid:
				return 0x02;
			default:
				// Unknown modes fall back to the same code as ApplicationSelection.
				return 0x00;
		}
	}

	private MiuraResponse startContactlessTransactionCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.StartContactlessTransaction);
		response.append(0xDE);
		response.append(0xC1);
		response.append(0x07);
		response.append(0x00);
		// 0x22 (34) is 2 bytes of 0xE0 header plus 0x20 (32) of inner TLVs (9+5+6+3+5+4). Keep
		// both in step with the tags below.
		response.append(0x22); //34
		response.append(0xE0);
		response.append(0x20); //32
		response.append(0x9F);
		response.append(0x02);
		response.append(0x06); //6
		response.append(TlvUtils.hexToBytes(String.format("%012d", Long.parseLong(CardDataUtils.addToNumericString(transactionReference, gratuityAmount)))));
		response.append(0x9A);
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())));
		response.append(0x9F);
		response.append(0x21);
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(new Date())));
		response.append(0x9C);
		response.append(0x01); //1
		if (transactionType == TransactionTypeEnum.REFUND) {
			response.append(0x20);
		} else {
			response.append(0x00);
		}
		response.append(0x5F);
		response.append(0x2A);
		response.append(0x02); //2
		response.append(TlvUtils.hexToBytes("0" + properties.getCurrency().getNumericCode()));
		response.append(0x5F);
		response.append(0x36);
		response.append(0x01); //1
		response.append((byte) properties.getCurrency().getExponent());
		return response;
	}

	private MiuraResponse continueTransactionCommand() {
		ByteAccumulator newData = null;
		switch (currentState) {
			// Online response data is sent back only for a non-failed outcome whose authorisation
			// entity is neither Acquirer nor CardAcceptor. In every other case the command carries
			// the header only.
			case StateOnlineAuthComplete: {
				if (cardData.getResultStatus() != ProcessingOutcome.FAILED) {
					AuthorisationEntity entity = cardData.getAuthorisationEntity();
					if (entity != AuthorisationEntity.Acquirer
					   && entity != AuthorisationEntity.CardAcceptor) {
						newData = new ByteAccumulator();
						List<ICCTag> tags = cardData.getIccTags();
						ICCTag tag = null;
						if (tags != null && tags.size() > 0) {
							for (ICCTag tag1 : tags) {
								if ("0x91".compareToIgnoreCase(tag1.getID()) == 0) {
									byte[] bytes = TlvUtils.encodeTag(tag1);
									newData.write(bytes, 0, bytes.length);
								} else if ("IssuerScriptData".compareToIgnoreCase(tag1.getID()) == 0) {
									String tagData = tag1.getValue();
									int offset = 0;
									// Strips leading '0', 'F' and 'f' characters. A value made up
									// entirely of these writes nothing.
									for (int i = 0; i < tagData.length(); i++) {
										char c = tagData.charAt(i);
										if (c != '0' && c != 'F' && c != 'f') {
											break;
										}
										++offset;
									}
									if (offset < tagData.length()) {
										byte[] bytes = TlvUtils.hexToBytes(tagData.substring(offset));
										newData.write(bytes, 0, bytes.length);
									}
								} else if ("0x8a".compareToIgnoreCase(tag1.getID()) == 0) {
									tag = tag1;
								}
							}
						}
						// With no 0x8a tag in the response, a fixed code is substituted: "3030"
						// for CANCELLED, "3032" for DECLINED, otherwise "3531".
						if (tag == null) {
							String tagData;
							if (cardData.getResultStatus() == ProcessingOutcome.CANCELLED) {
								tagData = "3030";
							} else if (cardData.getResultStatus() == ProcessingOutcome.DECLINED) {
								tagData = "3032";
							} else {
								tagData = "3531";
							}
							tag = new ICCTag("0x8a", tagData);
						}
						byte[] bytes = TlvUtils.encodeTag(tag);
						newData.write(bytes, 0, bytes.length);
					}
				}
				break;
			}
		}
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.ContinueTransaction);
		response.append(0xDE);
		response.append(0xD2);
		response.append(0x00);
		response.append(0x00);
		// With no response data, no length byte or 0xE0 container is written. Otherwise the outer
		// length counts the encoded length bytes, the 0xE0 tag byte and the data.
		if (newData != null && newData.size() > 0) {
			byte[] length = TlvUtils.encodeLength(newData.size());
			response.append(length.length + 1 + newData.size());
			response.append(0xE0);
			response.append(length);
			response.append(newData.toByteArray());
		}
		return response;
	}

	private byte[] buildTrmData() {
		String capabilities = CardDataUtils.getTerminalCapabilities(iccTags, properties);
		if (capabilities != null) {
			return TlvUtils.hexToBytes(capabilities);
		}
		return null;
	}

	private MiuraResponse continueTransactionTrmCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.ContinueTransactionTRM);
		boolean useEmptyTrm = transactionType == TransactionTypeEnum.REFUND && properties.isNoCvmRefundsSupported();
		byte[] terminalCapabilities = buildTrmData();
		boolean useTrm = terminalCapabilities != null || useEmptyTrm;
		response.append(0xDE);
		response.append(0xD2);
		response.append(0x00);
		response.append(0x00);

		// 8 = 0xE0, 0x06, then 9F 33 03 and 3 capability bytes. 2 = 0xE0 followed by a zero
		// length. This relies on buildTrmData returning exactly 3 bytes.
		response.append(useTrm ? 8 : 2);

		response.append(0xE0);

		if (useTrm) {
			response.append(0x06);
			response.append(0x9F);
			response.append(0x33);
			response.append(0x03);
			// A refund with no-CVM refunds supported overrides the capabilities with fixed values,
			// even when buildTrmData returned some.
			if (useEmptyTrm) {
				response.append(0xE0);
				response.append(0x08);
				response.append(0xC8);
			} else {
				response.append(terminalCapabilities);
			}
		} else {
			response.append(0x00);
		}
		return response;
	}

	private MiuraResponse selectFileCommand(String fileIds) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.SelectFile);
		response.append(0x00);
		response.append(0xA4);
		if (currentState == ProcessState.StateConfigUpdateRequired || currentState == ProcessState.StateP2PEImport) {
			response.append(0x01);
		} else if (properties.isPciP2PESupported() && currentState == ProcessState.StateConfigValidationValidationGetFile) {
			response.append(0x80);
		} else {
			response.append(0x00);
		}
		response.append(0x00);
		response.append(fileIds.length());
		response.append(fileIds);
		return response;
	}

	private MiuraResponse setSystemClockCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.SetSystemClock);
		response.append(0xD0);
		response.append(0x10);
		response.append(0x00);
		response.append(0x00);
		response.append(0x0D); //13
		response.append(0xE0);
		response.append(0x0B); //11
		response.append(0x9A);
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())));
		response.append(0x9F);
		response.append(0x21); //33
		response.append(0x03); //3
		response.append(TlvUtils.hexToBytes(new SimpleDateFormat("HHmmss", Locale.US).format(new Date())));
		return response;
	}

	private MiuraResponse getSystemClockCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.GetSystemClock);
		response.append(0xD0);
		response.append(0x10);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse p2peStatusCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.P2PEStatus);
		response.append(0xEE);
		response.append(0xE0);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse p2peInitialiseCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.P2PEInitialise);
		response.append(0xEE);
		response.append(0xE1);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse p2peImportCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.P2PEImport);
		response.append(0xEE);
		response.append(0xE2);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse updateBinaryCommand(byte[] buffer, int fileOffset, int pieceLength) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.UpdateBinary);
		response.append(0x00);
		response.append(0xD6);
		//// (fileOffset & 0x7F0000) >> 16
		response.append(((fileOffset & 0x7F0000) >> 16) | 0x80);
		//// (fileOffset & 0xFF00) >> 8
		response.append((fileOffset & 0xFF00) >> 8);
		// The +1 accounts for the low offset byte, which is carried as the first data byte.
		response.append(pieceLength + 1);
		//// fileOffset & 0xFF
		response.append(fileOffset & 0xFF);
		// Copies buffer[fileOffset, fileOffset + pieceLength), so buffer must hold the whole file,
		// indexed by file offset.
		for (int i = fileOffset, l = fileOffset + pieceLength; i < l; i++) {
			response.append(buffer[i]);
		}
		return response;
	}

	private MiuraResponse readBinaryCommand(int offset, int pieceLength) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.ReadBinary);
		response.append(0x00);
		response.append(0xB0);
		//// (offset & 0x7F0000) >> 16
		response.append(((offset & 0x7F0000) >> 16) | 0x80);
		//// (offset & 0xFF00) >> 8
		response.append((offset & 0xFF00) >> 8);
		// The data length is fixed at 1 byte, which carries the low offset byte. pieceLength
		// follows as the number of bytes to read.
		response.append(0x01);
		//// offset & 0xFF
		response.append(offset & 0xFF);
		response.append(pieceLength);
		return response;
	}

	private MiuraResponse streamBinaryCommand(int startRecord, int endRecord) {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.StreamBinary);
		response.append(0x00);
		response.append(0xD7);
		response.append(0x00);
		response.append(0x00);
		// 0x15 (21) = 2 bytes of 0xE0 header + 0x13 (19) of inner TLVs (7+7+5). Record numbers are
		// sent as 24 bits, and higher bits are dropped.
		response.append(0x15); //21
		response.append(0xE0);
		response.append(0x13); //19

		response.append(0xDF);
		response.append(0xA3);

		response.append(0x01);
		response.append(0x03);
		//// (startRecord & 0xFF0000) >> 16
		response.append(((startRecord & 0xFF0000) >> 16) & 0xFF);
		//// (startRecord & 0xFF00) >> 8
		response.append(((startRecord & 0xFF00) >> 8) & 0xFF);
		//// startRecord & 0xFF
		response.append((startRecord) & 0xFF);

		response.append(0xDF);
		response.append(0xA3);
		response.append(0x02);

		response.append(0x03); //3
		//// (endRecord & 0xFF0000) >> 16
		response.append(((endRecord & 0xFF0000) >> 16) & 0xFF);
		//// (endRecord & 0xFF00) >> 8
		response.append(((endRecord & 0xFF00) >> 8) & 0xFF);
		response.append((endRecord & 0xFF) & 0xFF);

		response.append(0xDF);
		response.append(0xA3);

		response.append(0x03); //3
		response.append(0x01); //1
		response.append(0x64);
		return response;
	}

	private MiuraResponse getDeviceInfoCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.GetDeviceInfo);
		response.append(0xD0);
		response.append(0x02);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse onlinePinCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.OnlinePin);
		response.append(0xDE);
		response.append(0xD6);
		response.append(0x01);
		response.append(0x00);
		// ctlvData must already contain "dfae22", or this throws NullPointerException. The outer
		// length is inner + 2. The inner length is 25 fixed bytes (9+3+4+5+4) plus the dfae22
		// value size.
		response.append(ctlvData.get("dfae22").size() + 27);

		response.append(0xE0);

		response.append(ctlvData.get("dfae22").size() + 25);

		response.append(0x9F);
		response.append(0x02); //159 2
		response.append(0x06); //6
		response.append(TlvUtils.hexToBytes(String.format("%012d", Long.parseLong(CardDataUtils.addToNumericString(transactionReference, gratuityAmount)))));

		response.append(0x50);
		response.append(0x01); //1
		response.append(0x20);
		response.append(0xDF);
		response.append(0xAE);
		response.append(0x22); //34
		response.append(ctlvData.get("dfae22").size());
		response.append(ctlvData.get("dfae22"));
		response.append(0x5F);
		response.append(0x2A);
		response.append(0x02); //2
		response.append(TlvUtils.hexToBytes("0" + properties.getCurrency().getNumericCode()));
		response.append(0x5F);
		response.append(0x36);
		response.append(0x01); //1
		response.append((byte) properties.getCurrency().getExponent());
		return response;
	}

	private MiuraResponse usbDisconnectCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.UsbDisconnect);
		response.append(0xD0);
		response.append(0xC0);
		response.append(0x00);
		response.append(0x00);
		return response;
	}

	private MiuraResponse abortCommand() {
		MiuraResponse response = new MiuraResponse(MiuraResponse.CommandType.Abort);
		response.append(0xD0);
		response.append(0xFF);
		response.append(0x00);
		response.append(0x00);
		return response;
	}
	//// </editor-fold>
	
	//// <editor-fold defaultstate="collapsed" desc="Internal methods">
	private String wrapDisplayText(String text) {
		StringBuilder outputText = new StringBuilder();
		StringBuilder nextStringBuilder = new StringBuilder();

		int currentLineCount = 0;
		for (String word : text.split(" ")) {
			// The inner loop re-tries the same word after flushing a full line. Words longer than
			// a line are cut into 21-character chunks. Empty words from repeated spaces are
			// skipped. Text past the third line is dropped.
			for (StringBuilder nextWord = new StringBuilder(word); nextWord.length() > 0 && currentLineCount < MAX_DISPLAY_LINES; ) {
				if (nextStringBuilder.length() > 0) {
					if (nextStringBuilder.length() + 1 + nextWord.length() > DISPLAY_LINE_WIDTH) {
						//// Jump to next row
						if (nextStringBuilder.length() < DISPLAY_LINE_WIDTH) {
							//// centre the row
							int padLength = (DISPLAY_LINE_WIDTH - nextStringBuilder.length()) / 2;
							for (int i = 0; i < padLength; i++) {
								nextStringBuilder.insert(0, " ");
							}
						}
						outputText.append(nextStringBuilder);
						outputText.append("\n");
						nextStringBuilder = new StringBuilder();
						++currentLineCount;
					} else {
						nextStringBuilder.append(" ").append(nextWord);
						break;
					}
				} else if (nextWord.length() > DISPLAY_LINE_WIDTH) {
					nextStringBuilder.append(nextWord.substring(0, DISPLAY_LINE_WIDTH));
					nextWord.delete(0, DISPLAY_LINE_WIDTH);
				} else {
					nextStringBuilder.append(nextWord);
					break;
				}

				if (currentLineCount == MAX_DISPLAY_LINES) {
					//// Too long - need to truncate
					break;
				}
			}
		}

		if (currentLineCount < MAX_DISPLAY_LINES && nextStringBuilder.length() > 0) {
			if (nextStringBuilder.length() < DISPLAY_LINE_WIDTH) {
				//// centre the row
				int padLength = (DISPLAY_LINE_WIDTH - nextStringBuilder.length()) / 2;
				for (int i = 0; i < padLength; i++) {
					nextStringBuilder.insert(0, " ");
				}
			}
			outputText.append(nextStringBuilder);
			outputText.append("\n");
		}
		return outputText.toString();
	}

	private HashMap<String, Boolean> buildKeyLoadMap() {
		HashMap<String, Boolean> loadMap;
		// Returns null unless the callback has files and at least as many results as files. Each
		// key is marked loaded only when no errorCode was recorded.
		if (callback != null && callback.getResults() != null && callback.getFiles() != null && callback.getFiles().size() > 0 && callback.getResults().size() >= callback.getFiles().size()) {
			loadMap = new HashMap<>();
			String sred = null;
			String pin = null;

			for (String filename : callback.getFiles().keySet()) {
				if (!filename.endsWith(".tr31")) {
					continue;
				}

				// A later matching .tr31 name replaces an earlier one. The scan stops only at a
				// non-matching .tr31 file seen after both kinds have been found.
				if (filename.startsWith("dukpt-sred")) {
					sred = filename;
				} else if (filename.startsWith("dukpt-pin")) {
					pin = filename;
				} else if (pin != null && sred != null) {
					break;
				}
			}

			if (sred != null) {
				loadMap.put(sred, errorCode == null);
			}

			if (pin != null) {
				loadMap.put(pin, errorCode == null);
			}
		} else {
			loadMap = null;
		}
		return loadMap;
	}

	private String getResponseId() {
		if (cardData != null && cardData.getCardholderName() != null) {
			return cardData.getCardholderName();
		}

		return cardholderName;
	}

	private String getTerminalId() {
		if (cardData != null) {
			return cardData.getTerminalId();
		}

		return null;
	}

	private String getMerchantId() {
		if (cardData != null) {
			return cardData.getMerchantId();
		}

		return null;
	}

	/**
	 * Every failure is recorded in errorCodes before false is returned, so callers can report why
	 * validation failed.
	 */
	private boolean validateCardExpiry() {
		ArrayList<Integer> expiryDateData = ctlvData.get("dfae22");
		String expiryDate = CardEaseMobileUtils.extractExpiryDate(expiryDateData != null && expiryDateData.size() > 0 ? bytesToString(expiryDateData) : null);
		if (expiryDate == null) {
			errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.ExpiryDateMissing);
			return false;
		}

		try {
			CardEaseMobileUtils.checkCardDates(expiryDate, null);
			return true;
		} catch (TransactionException ex) {
			errorCodes.add(ex.getTransactionErrorCode());
			return false;
		}
	}

	/**
	 * The expiry date (5f24) is required here; the effective date (5f25) is optional. Throws
	 * NullPointerException if iccTags is null.
	 */
	private boolean validateEmvExpiry() {
		String expiryDate = null;
		String effectiveDate = null;

		for (ICCTag tag : iccTags) {
			if (tag.getID().equalsIgnoreCase("0x5f24")) {
				expiryDate = tag.getValue();
			} else if (tag.getID().equalsIgnoreCase("0x5f25")) {
				effectiveDate = tag.getValue();
			}

			if (effectiveDate != null && expiryDate != null) {
				break;
			}
		}

		if (expiryDate == null) {
			errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.ExpiryDateMissing);
			return false;
		}

		try {
			CardEaseMobileUtils.checkCardDates(expiryDate, effectiveDate);
			return true;
		} catch (TransactionException ex) {
			errorCodes.add(ex.getTransactionErrorCode());
			return false;
		}
	}
	//// </editor-fold>

	private boolean validateEmvDates() {
		String expiryDate = null;
		String effectiveDate = null;
		String revocationDate = null;

		for (ICCTag tag : iccTags) {
			if (tag.getID().equalsIgnoreCase("0x5f24")) {
				expiryDate = tag.getValue();
			} else if (tag.getID().equalsIgnoreCase("0x5f25")) {
				effectiveDate = tag.getValue();
			} else if (tag.getID().equalsIgnoreCase("0xdfae57") || tag.getID().equalsIgnoreCase("0xdfae6b")) {
				revocationDate = tag.getValue();
			}

			if (effectiveDate != null && expiryDate != null && revocationDate != null) {
				break;
			}
		}

		// Unlike validateEmvExpiry, having no dates at all passes.
		if (effectiveDate == null && expiryDate == null && revocationDate == null) {
			//// No dates to validate.
			return true;
		}

		if (expiryDate != null) {
			try {
				CardEaseMobileUtils.checkCardDates(expiryDate, effectiveDate);
			} catch (TransactionException ex) {
				errorCodes.add(ex.getTransactionErrorCode());
				return false;
			}
		}

		if (revocationDate != null) {
			String cardExpiryDate = CardEaseMobileUtils.extractExpiryDate(revocationDate);
			if (cardExpiryDate == null) {
				errorCodes.add(CardEaseMobileErrorCode.TransactionErrorCode.ExpiryDateMissing);
				return false;
			}

			try {
				CardEaseMobileUtils.checkCardDates(cardExpiryDate, null);
			} catch (TransactionException ex) {
				errorCodes.add(ex.getTransactionErrorCode());
				return false;
			}
		}

		return true;
	}
}
