/*
 * Builds CardEase XML requests for sales, refunds, confirmations, voids, voice referrals, offline
 * and cash or cheque payments, and connection tests. It serializes them and either returns the XML
 * or sends it through a new Client, then turns the Response or the thrown exception into a
 * ResponseDetails. Request builders share setCommonFields for terminal identity and credentials,
 * and addExtendedProperties for the mpos flags. Most sending paths end in sendXmlRequestTo, which
 * enforces a minimum timeout and maps failures to deferred reasons. When a communication failure
 * asks for a Void, it also stores a rewritten void request in PropertyDatabase as a pending
 * offline record.
 */
package com.tellalix.cardeasemobile;

import android.util.Log;

import com.tellalix.AmountType;
import com.tellalix.AmountUnit;
import com.tellalix.CardEaseXMLCommunicationException;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.CardEaseXMLResponseException;
import com.tellalix.Client;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.RecoveryAction;
import com.tellalix.Request;
import com.tellalix.RequestType;
import com.tellalix.Response;
import com.tellalix.ResultCode;
import com.tellalix.VoiceReferralResult;
import com.tellalix.VoidReason;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The only instance state is the properties field; every send creates its own Client, so calls on
 * one instance share nothing else.
 */
class CardEaseXmlTransactionClient {
    private static final String LOG_TAG = "CardEaseXML";
    /**
     * Source of terminal ID, transaction key, serial number, currency, server URL and timeout, and
     * feature flags. setCommonFields dereferences it unconditionally, so every builder needs it
     * non-null.
     */
    private CardEaseMobileProperties properties;

    /**
     * Leaves properties null; the builders and sendXmlRequest all read properties, so only paths
     * that avoid them, such as sendOfflineRecord, work on an instance made this way.
     */
    CardEaseXmlTransactionClient() {
    }

    CardEaseXmlTransactionClient(CardEaseMobileProperties properties) {
        this.properties = properties;
    }

    /**
     * Sends a sale (Auth) or refund request built from the given online request.
     */
    ResponseDetails sendTransaction(OnlineRequest request) {
        String requestXml;
        Request built;
        // SALE maps to an Auth request; every other transaction type, not only REFUND, maps to
        // Refund. Both branches pass the same fields.
        if (request.getTransactionType() == TransactionTypeEnum.SALE) {
            built = buildRequest(RequestType.Auth, // RequestType
                    request.getAmount(), // Amount
                    request.getAmountType(), // AmountType
                    request.getTipAmount(), // TipAmount
                    request.getUserReference(), // UserReference
                    request.getTrack2(), // Track2
                    request.getCardData(), // CardData
                    request.getAuthCode(), // AuthCode
                    request.getInterfaceType(), // InterfaceType
                    request.getIccTags(), // ICCTags
                    request.getExtendedProperties(), // ExtendedProperties
                    request.isIccFallback() // ICCFallback
            );
        } else {
            built = buildRequest(RequestType.Refund, // RequestType
                    request.getAmount(), // Amount
                    request.getAmountType(), // AmountType
                    request.getTipAmount(), // TipAmount
                    request.getUserReference(), // UserReference
                    request.getTrack2(), // Track2
                    request.getCardData(), // CardData
                    request.getAuthCode(), // AuthCode
                    request.getInterfaceType(), // InterfaceType
                    request.getIccTags(), // ICCTags
                    request.getExtendedProperties(), // ExtendedProperties
                    request.isIccFallback() // ICCFallback
            );
        }

        // buildRequest returns null only when the card data marks an ATM or cash-only card, so
        // this result is returned without contacting the server.
        if (built == null) {
            ResponseDetails atmResult = new ResponseDetails();
            atmResult.setResultStatus(ProcessingOutcome.APPROVED);
            atmResult.addTransactionError(TransactionErrorCode.AtmCashOnlyCard);
            return atmResult;
        }
        // toXml yields an empty string if serialization fails, and sendXmlRequestTo turns that
        // into a ServerRequestError without a network call.
        requestXml = toXml(built);

        return sendXmlRequest(requestXml);
    }

    /**
     * Sends a confirmation for an earlier transaction, identified by the CardEase reference taken
     * from its response. ICC tags and track 2 are attached only when non-empty.
     */
    TransactionResult2 confirmTransaction(ResponseDetails response, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties,
                                          String track2, boolean isConfirmWithOverTip, TransactionTypeEnum transactionType) {
        Request request = new Request();
        setCommonFields(request);
        // An over-tip confirmation becomes PartialConfirm only if end-of-day tipping is enabled;
        // otherwise it falls back to a plain Conf.
        if (isConfirmWithOverTip && properties.isEndOfDayTippingSupported()) {
            request.setRequestType(RequestType.PartialConfirm);
        } else {
            request.setRequestType(RequestType.Conf);
            // Refund confirmations leave ConfirmAllowMultiple at the library default; all other
            // types explicitly forbid multiple confirmations.
            if (transactionType != TransactionTypeEnum.REFUND) {
                request.setConfirmAllowMultiple(false);
            }
        }
        request.setCardEaseReference(response.getCardEaseReference());

        if (iccTags != null && iccTags.size() > 0) {
            request.setICCTags(iccTags);
        }

        // Also adds the mpos extended property when the caller's list lacks one.
        request = addExtendedProperties(request, properties, extendedProperties);

        if (track2 != null && track2.length() > 0) {
            request.setTrack2(track2);
        }

        return sendXmlRequest(toXml(request));
    }

    /**
     * Sends offline transaction request details to CardEase XML.
     *
     * @return ResponseDetails containing the result of this transaction
     */
    ResponseDetails sendOfflineTransaction(String amount,
                                           CardEaseMobileAmountTypeEnum amountType, String tipAmountStr,
                                           String userReference, PinPad.InterfaceType interfaceType, List<ICCTag> iccTags,
                                           List<ExtendedProperty> extendedProperties, boolean iccFallback) {
        // Offline requests carry no track 2, card data or auth code; buildRequest stamps them with
        // the current local time. Since card data is null the ATM check cannot return null here.
        return sendXmlRequest(toXml(buildRequest(RequestType.Offline, amount,
                amountType, tipAmountStr, userReference, null, // Track2
                null, // CardData,
                null, // AuthCode
                interfaceType, iccTags, extendedProperties, iccFallback)));
    }

    /**
     * Sends void request details to CardEase XML.
     *
     * @return ResponseDetails containing the result of this void transaction
     */
    ResponseDetails voidTransaction(String cardEaseRef, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties, String track2) {
        Request request = new Request();
        setCommonFields(request);

        request.setCardEaseReference(cardEaseRef);
        request.setRequestType(RequestType.Void);
        // Every void built here or in buildVoidXml gives TransactionFailure as its reason.
        request.setVoidReason(VoidReason.TransactionFailure);

        if (iccTags != null && iccTags.size() > 0) {
            request.setICCTags(iccTags);
        }

        request = addExtendedProperties(request, properties, extendedProperties);

        if (track2 != null && track2.length() > 0) {
            request.setTrack2(track2);
        }

        return sendXmlRequest(toXml(request));
    }

    /**
     * Sends refund request details to CardEase XML.
     *
     * @return ResponseDetails containing the result of this refund transaction
     */
    ResponseDetails refundTransaction(String cardEaseRef, String refundAmountStr, String userReference) {
        Request request = new Request();
        setCommonFields(request);
        request.setRequestType(RequestType.Refund);
        // The amount string is in minor units, for example "1050" for 10.50 in a currency with
        // exponent 2.
        request.setAmount(refundAmountStr);
        request.setAmountUnit(AmountUnit.Minor);
        request.setCardEaseReference(cardEaseRef);
        // userReference must not be null, because length() is called on it; an empty one is simply
        // left out.
        if (userReference.length() > 0) request.setUserReference(userReference);

        request = addExtendedProperties(request, properties, null);
        return sendXmlRequest(toXml(request));
    }

    ResponseDetails sendVoiceReferral(ResponseDetails response, VoiceReferralResult result,
                                         List<ExtendedProperty> extendedProperties) {
        // The referral message is built and serialized by buildVoiceReferralXml and then sent like
        // any other request.
        String requestXml = buildVoiceReferralXml(response, result, extendedProperties);
        return sendXmlRequest(requestXml);
    }

    /**
     * Sends a connection test to CardEase XML.
     *
     * @return ResponseDetails containing the result of this connection test
     */
    TransactionResult2 testConnection() {
        Request request = new Request();
        setCommonFields(request);
        request.setRequestType(RequestType.Test);

        request = addExtendedProperties(request, properties, null);

        ResponseDetails result = new ResponseDetails();
        Client client = new Client();
        client.setRequest(request);

        try {
            // Uses a fixed live or test endpoint chosen by isLiveMode, not
            // properties.getServerUrl, so a test can target a different server from real
            // transactions.
            String url = properties.isLiveMode() ? "https://live.gateway.example/generic.cex"
                    : "https://test.gateway.example/generic.cex";
            // The timeout here is already in milliseconds (45 seconds) and skips the 30-second
            // minimum applied in sendXmlRequestTo.
            client.addServerURL(url, 45000);
            client.processRequest();
        } catch (CardEaseXMLCommunicationException e) {
            result.addTransactionError(TransactionErrorCode.ServerCommunicationError);
            return result;
        } catch (CardEaseXMLRequestException e) {
            result.addTransactionError(TransactionErrorCode.ServerRequestError);
            return result;
        } catch (CardEaseXMLResponseException e) {
            result.addTransactionError(TransactionErrorCode.ServerResponseError);
            return result;
        }

        Response response = client.getResponse();
        if (response == null) {
            result.addTransactionError(TransactionErrorCode.NoResponseFromServer);
            return result;
        }

        // No currency is passed, since a test response carries no amount worth formatting.
        result.populateFrom(response, null);

        if (response.getResultCode() == ResultCode.TestOK) {
            result.setResultStatus(ProcessingOutcome.CANCELLED);
        } else {
            // When the result is not TestOK, each server error is translated to a
            // TransactionErrorCode; TestCheckError is recorded only when the server gave none.
            List<com.tellalix.Error> errors = response.getErrors();

            if (errors.size() > 0) {
                for (com.tellalix.Error error : errors) {
                    result.addTransactionError(CardEaseMobile.toTransactionErrorCode(error.getCode()));
                }
            } else {
                result.addTransactionError(TransactionErrorCode.TestCheckError);
            }
            result.setResultStatus(ProcessingOutcome.APPROVED);
        }

        return result;
    }


    /**
     * Sends a stored request to the server and timeout stored with it.
     */
    TransactionResult2 sendOfflineRecord(OfflineTransactionRecord record) {
        // Reuses the URL and timeout saved with the record rather than the current properties, so
        // a queued request goes where it was first aimed.
        return sendXmlRequestTo(record.getRequestXml(), record.getServerUrl(), record.getServerTimeout());
    }

    /**
     * Sends the given XML request to CardEase XML.
     *
     * @param xml : XML String.
     * @return ResponseDetails containing the result of this xml request
     */
    ResponseDetails sendXmlRequest(String xml) {
        // Reads the current server settings; sendXmlRequest therefore needs properties, unlike
        // sendOfflineRecord.
        String serverUrl = this.properties.getServerUrl();
        int serverTimeout = this.properties.getServerTimeout();
        return sendXmlRequestTo(xml, serverUrl, serverTimeout);
    }

    /**
     * Sends the given XML request to the specified URL using the specified
     * timeout.
     *
     * @param xml           : XML String.
     * @param serverUrl     : server URL.
     * @param serverTimeout in seconds (min 30)
     * @return ResponseDetails containing the result of this xml request
     */
    private ResponseDetails sendXmlRequestTo(String xml, String serverUrl, int serverTimeout) {
        ResponseDetails result = new ResponseDetails();

        // A null or empty XML string, such as the one toXml returns on failure, is reported as a
        // request error without contacting the server.
        if (xml == null || xml.equals("")) {
            result.addTransactionError(TransactionErrorCode.ServerRequestError);
            result.setResultStatus(ProcessingOutcome.APPROVED);
            return result;
        }

        Client client = new Client();

        // Validate timeout
        if (serverTimeout < 30) {
            Log.d(LOG_TAG, String.format(Locale.US, "Invalid timeout: %d seconds. Default to 30.", serverTimeout));
            serverTimeout = 30;
        }
        // The timeout is in seconds and raised to at least 30, so a stored 10 becomes 30 and then
        // 30000 ms, while 60 becomes 60000 ms.
        int serverTimeoutInMillis = serverTimeout * 1000;
        try {
            client.addServerURL(serverUrl, serverTimeoutInMillis);
            client.processRequest(xml);
        } catch (CardEaseXMLCommunicationException e) {
            result.addTransactionError(TransactionErrorCode.ServerCommunicationError);
            // The exception's recovery action and message decide the deferred reason; see
            // toDeferredReason.
            DeferredAuthorizationReason reason = toDeferredReason(e, e.recoveryAction);
            result.setDeferredReason(reason);
            // The void reuses the failed request's XML with the operation reference from the
            // exception swapped in, so it can later reverse whatever the server may have
            // processed.
            if (e.recoveryAction == RecoveryAction.Void) {
                // Store a void for the failed request so it can be sent later
                RecoveryRequest recoveryRequest = createRecoveryRequest(e.operationReference, xml);
                PropertyDatabase db = PropertyDatabase.getInstance();
                // The record is timestamped now, has zero amounts and an empty field, keeps the
                // same URL and clamped timeout, and is stored as a pending RecoveryVoid with
                // private scope. It also keeps the CardEase reference that was in the failed
                // request.
                OfflineTransactionRecord record = new OfflineTransactionRecord(
                        TransactionUtils.formatIsoDate(new Date()),
                        "0",
                        "0",
                        "",
                        serverUrl,
                        serverTimeout,
                        CEMInternalOfflineRequestType.RecoveryVoid,
                        OfflineRequest.CEMOfflineRequestState.Pending,
                        recoveryRequest.xml,
                        OfflineTransactionRecord.AuthType.EMPTY,
                        OfflineTransactionRecord.Scope.PRIVATE,
                        recoveryRequest.cardEaseReference
                );
                // A storage failure is only logged; the caller still receives the communication
                // error result.
                try {
                    db.insertRecord(record);
                } catch (StorageException e1) {
                    e1.printStackTrace();
                    Log.d("CardEaseXml", "Unable to write request");
                }
                // properties is checked for null because sendOfflineRecord can reach this method
                // without it; the status is set only when offline processing is off.
                if (properties != null && !properties.isOfflineProcessingSupported()) {
                    result.setResultStatus(ProcessingOutcome.APPROVED);
                }
            }
            return result;
        } catch (CardEaseXMLRequestException e) {
            result.addTransactionError(TransactionErrorCode.ServerRequestError);
            // Request and response exceptions carry no recovery action, so None is passed and only
            // the message decides between CommunicationFailed and ConnectionFailed.
            DeferredAuthorizationReason reason = toDeferredReason(e, RecoveryAction.None);
            result.setDeferredReason(reason);
            return result;
        } catch (CardEaseXMLResponseException e) {
            result.addTransactionError(TransactionErrorCode.ServerResponseError);
            DeferredAuthorizationReason reason = toDeferredReason(e, RecoveryAction.None);
            result.setDeferredReason(reason);
            return result;
        }

        // A missing response after a normal return is reported without a status or deferred
        // reason.
        Response response = client.getResponse();
        if (response == null) {
            result.addTransactionError(TransactionErrorCode.NoResponseFromServer);
            return result;
        }

        List<com.tellalix.Error> errors = response.getErrors();
        // Any error in the response ends processing here: each is translated and the response's
        // other fields are not copied into the result.
        if (errors.size() > 0) {
            for (com.tellalix.Error error : errors) {
                result.addTransactionError(CardEaseMobile.toTransactionErrorCode(error.getCode()));
            }
            result.setResultStatus(ProcessingOutcome.APPROVED);
            return result;
        }

        // The response's own currency takes priority. The configured currency is the fallback when
        // properties exist; with neither, populateFrom gets null.
        Currency currency = null;
        if (response.getCurrencyData() != null) {
            currency = new Currency(response.getCurrencyData().getNumericCode(),
                    response.getCurrencyData().getSymbol(), response.getCurrencyData().getCharCode(),
                    response.getCurrencyData().getExponent());
        } else if (properties != null) {
            currency = properties.getCurrency();
        }
        result.populateFrom(response, currency);

        // Each result code leads to one outcome: Approved, VoiceReferralRequired, PartialApproval
        // (split by device), a retryable Declined, and everything else.
        ResultCode rc = response.getResultCode();
        if (rc == ResultCode.Approved) {
            result.setResultStatus(ProcessingOutcome.CANCELLED);
        } else if (rc == ResultCode.VoiceReferralRequired) {
            result.setResultStatus(ProcessingOutcome.DECLINED);
        } else {
            if (rc == ResultCode.PartialApproval) {
                // A partial approval keeps its own outcome unless the configured pin pad name
                // matches a PayCell device, in which case it falls through to the general handling
                // below.
                if (properties == null || !DeviceNameMatcher.isPayCellDevice(properties.getPinPadName())) {
                    result.setResultStatus(ProcessingOutcome.VOIDED);
                    return result;
                }
            }
            // A decline whose payment-provider error code ErrorCode2 deems retryable gets the
            // ProcessingFailed deferred reason, so callers can tell it from a final decline.
            if (rc == ResultCode.Declined && ErrorCode2.isRetryable(result.getPaymentProviderErrorCode())) {
                result.setResultStatus(ProcessingOutcome.FAILED);
                result.setDeferredReason(DeferredAuthorizationReason.ProcessingFailed);
            } else {
                result.setResultStatus(ProcessingOutcome.APPROVED);
            }
        }

        return result;
    }

    /**
     * Sends an already serialized queued request to its stored URL. Unlike sendXmlRequestTo it
     * sets no deferred reason, stores no recovery void and does not populate response details;
     * only the result code affects the status.
     */
    TransactionResult2 sendPreparedRequest(QueuedRequest qRequest) {
        ResponseDetails result = new ResponseDetails();
        Client client = new Client();
        try {
            // The queued timeout is taken as seconds and multiplied directly, so 45 becomes 45000
            // ms, with no minimum applied.
            client.addServerURL(qRequest.getServerUrl(), qRequest.getServerTimeout() * 1000);
            client.processRequest(qRequest.getRequestXml());
        } catch (CardEaseXMLCommunicationException e) {
            result.addTransactionError(TransactionErrorCode.ServerCommunicationError);
            return result;
        } catch (CardEaseXMLRequestException e) {
            result.addTransactionError(TransactionErrorCode.ServerRequestError);
            return result;
        } catch (CardEaseXMLResponseException e) {
            result.addTransactionError(TransactionErrorCode.ServerResponseError);
            return result;
        }

        Response response = client.getResponse();
        if (response == null) {
            result.addTransactionError(TransactionErrorCode.NoResponseFromServer);
            result.setResultStatus(ProcessingOutcome.FAILED);
            return result;
        }

        // Only ResultCode.Approved is told apart; every other code, including partial approvals
        // and referrals, gets the same status.
        if (response.getResultCode() == ResultCode.Approved) {
            result.setResultStatus(ProcessingOutcome.CANCELLED);
        } else {
            result.setResultStatus(ProcessingOutcome.APPROVED);
        }

        return result;
    }

    /**
     * Confirms a transaction with a final amount and tip, both in minor units; multiple
     * confirmations are forbidden whatever the transaction type.
     */
    TransactionResult2 confirmTransactionWithTip(String cardReference, String amount, String tipAmount, String userRef) {
        Request request = new Request();
        setCommonFields(request);
        request.setRequestType(RequestType.Conf);
        request.setAmount(amount);
        request.setAmountTip(tipAmount);
        request.setAmountUnit(AmountUnit.Minor);
        request.setConfirmAllowMultiple(false);
        request.setCardEaseReference(cardReference);
        if (userRef != null)
            request.setUserReference(userRef);
        request = addExtendedProperties(request, properties, null);
        return sendXmlRequest(toXml(request));
    }

    /**
     * Build a request that can be used to set the request object for the
     * CardEase Client.
     *
     * @return The Request object, or null for an ATM cash only card
     */
    Request buildRequest(RequestType requestType, String amount,
                         CardEaseMobileAmountTypeEnum amountType, String amountTipStr,
                         String userReference, String track2, String cardData, String authCode,
                         PinPad.InterfaceType interfaceType, List<ICCTag> iccTags,
                         List<ExtendedProperty> extendedProperties, boolean iccFallback) {
        // Creates a transaction request
        Request result = new Request();
        // Common fields are set before the card check, so even a request that is discarded as
        // ATM-only has already read the properties.
        setCommonFields(result);

        // Reject cards whose card data marks them as ATM cash only
        if (cardData != null && cardData.length() > 0) {
            int len = cardData.length();
            int startOfExpiry = cardData.indexOf("=");
            if (startOfExpiry > -1) {
                // The check looks seven characters past the '=' separator. In the track 2 layout
                // of four expiry digits and three service-code digits, that is the last
                // service-code digit. For "1234=2512123", '=' is at 4, position 11 holds '3', so
                // null is returned.
                startOfExpiry = startOfExpiry + 7;
                if (startOfExpiry < len) {
                    if ((cardData.charAt(startOfExpiry) == '3') || (cardData.charAt(startOfExpiry) == '4')) {
                        // sendTransaction answers the null with the AtmCashOnlyCard result.
                        return null;
                    }
                }
            }
        }

        result.setRequestType(requestType);

        // Request types not listed, such as Conf or Void, leave AutoConfirm at the library
        // default.
        switch (requestType) {
            case Auth:
                result.setAutoConfirm(false);
                break;

            case DeferredAuth:
            case Offline:
                // Offline and deferred requests carry the device's local time in the same 14-digit
                // pattern that is declared in OfflineDateTimeFormat, so the server can parse it.
                java.text.SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyyMMddHHmmss", Locale.US);
                result.setOfflineDateTimeFormat("yyyyMMddHHmmss");
                result.setOfflineDateTime(sdf.format(new Date()));
                // Whether the server confirms these automatically follows the global
                // manual-confirmation setting.
                if (ConfigurationManager.INSTANCE.isManualConfirmation()) {
                    result.setAutoConfirm(false);
                } else {
                    result.setAutoConfirm(true);
                }
                break;

            case Refund:
                result.setAutoConfirm(true);
                break;
        }

        // Amounts are always sent in minor units; toAmountType maps any unrecognised amount type
        // to Actual.
        result.setAmount(amount);
        result.setAmountType(toAmountType(amountType));
        result.setAmountUnit(AmountUnit.Minor);
        result.setICCFallback(iccFallback);

        if (amountTipStr != null)
            result.setAmountTip(amountTipStr);
        if (authCode != null && authCode.length() > 0)
            result.setAuthCode(authCode);

        // Only the two contactless interface types set the contactless flag: EMV is sent as ICC
        // type "EMV" and magnetic-stripe contactless as "MSD". Contact and swiped cards send
        // neither.
        if (interfaceType == PinPad.InterfaceType.ContactlessEMV || interfaceType == PinPad.InterfaceType.ContactlessMag) {
            result.setContactless(true);
            if (interfaceType == PinPad.InterfaceType.ContactlessEMV)
                result.setICCType("EMV");
            else if (interfaceType == PinPad.InterfaceType.ContactlessMag)
                result.setICCType("MSD");
        }

        // properties must be non-null here; a null currency just omits the currency code.
        Currency currency = properties.getCurrency();
        if (currency != null)
            result.setCurrencyCode(currency.getNumericCode());

        if (userReference != null && userReference.length() > 0) {
            result.setUserReference(userReference);
        }

        if (iccTags != null && iccTags.size() > 0) {
            result.setICCTags(iccTags);
        }

        // Extended properties go on before track 2; neither depends on the other, so the order is
        // not significant.
        result = addExtendedProperties(result, properties, extendedProperties);

        if (track2 != null && track2.length() > 0) {
            result.setTrack2(track2);
        }

        return result;
    }

    /**
     * Build a transaction request as an xml string to send to CardEase XML.
     *
     * @return a request string
     * @throws TransactionException
     * @throws CardEaseXMLRequestException
     */
    String buildRequestXml(RequestType requestType, String amount, CardEaseMobileAmountTypeEnum amountType,
                           String amountTipStr, String userReference, String track2, String cardData, String authCode,
                           boolean iccFallback, List<ICCTag> iccTags, List<ExtendedProperty> extendedProperties,
                           PinPad.InterfaceType contactlessType) throws CardEaseXMLRequestException, TransactionException {

        // Same request as sendTransaction builds, but returned as XML for storage or later
        // sending. The ATM-only null becomes a TransactionException instead of a result.
        Request request = buildRequest(requestType,
                amount,
                amountType,
                amountTipStr,
                userReference,
                track2,
                cardData,
                authCode,
                contactlessType,
                iccTags,
                extendedProperties,
                iccFallback);
        // buildRequest gives null for an ATM cash only card.
        if (request == null) {
            throw new TransactionException(TransactionErrorCode.AtmCashOnlyCard);
        }

        // toXmlString repeats setCommonFields and the optional-field setters with the same values,
        // then serializes. Unlike toXml, a serialization error is thrown rather than turned into
        // an empty string.
        return toXmlString(request, iccTags, extendedProperties, track2);
    }

    /**
     * @param isConfirmWithOverTip : specify if the confirmation includes an over tip
     * @return String xml
     * @throws CardEaseXMLRequestException
     */
    String buildConfirmXml(ResponseDetails response, List<ICCTag> iccTags,
                           List<ExtendedProperty> extendedProperties, String track2, boolean isConfirmWithOverTip, TransactionTypeEnum transactionType) throws CardEaseXMLRequestException {
        // Applies the same PartialConfirm/Conf rules as confirmTransaction; common fields, ICC
        // tags, extended properties and track 2 are added by toXmlString.
        Request request = new Request();
        if (isConfirmWithOverTip && properties.isEndOfDayTippingSupported()) {
            request.setRequestType(RequestType.PartialConfirm);
        } else {
            request.setRequestType(RequestType.Conf);
            if (transactionType != TransactionTypeEnum.REFUND) {
                request.setConfirmAllowMultiple(false);
            }
        }
        request.setCardEaseReference(response.getCardEaseReference());
        return toXmlString(request, iccTags, extendedProperties, track2);
    }

    /**
     * @return String xml
     * @throws CardEaseXMLRequestException
     */
    String buildVoidXml(String cardEaseRef, List<ICCTag> iccTags,
                        List<ExtendedProperty> extendedProperties, String track2) throws CardEaseXMLRequestException {
        // Common fields are not set here because toXmlString adds them before serializing.
        Request request = new Request();

        request.setRequestType(RequestType.Void);
        request.setVoidReason(VoidReason.TransactionFailure);
        request.setCardEaseReference(cardEaseRef);
        return toXmlString(request, iccTags, extendedProperties, track2);
    }

    /**
     * The auth code and reference come from the earlier response, and the referral result says how
     * the voice call ended. Unlike the other build*Xml methods, a serialization failure yields an
     * empty string.
     */
    String buildVoiceReferralXml(ResponseDetails response, VoiceReferralResult result, List<ExtendedProperty> extendedProperties) {
        Request request = new Request();
        setCommonFields(request);

        request.setRequestType(RequestType.VoiceReferralNotification);
        request.setVoiceReferralResult(result);
        request.setAuthCode(response.getAuthCode());
        request.setCardEaseReference(response.getCardEaseReference());
        if (ConfigurationManager.INSTANCE.isManualConfirmation()) {
            request.setAutoConfirm(false);
        } else {
            request.setAutoConfirm(true);
        }

        request = addExtendedProperties(request, properties, extendedProperties);

        return toXml(request);
    }

    /**
     * Cash and cheque payments are sent as Auth, or as Refund for refunds, with no card data, ICC
     * tags or track 2, and are always auto-confirmed.
     */
    String buildCashChequeXml(String amount, String userReference, CardEntryType cardEntryType,
                              TransactionTypeEnum transactionType) throws CardEaseXMLRequestException {
        Request request = new Request();
        setCommonFields(request);
        if (transactionType == TransactionTypeEnum.REFUND) {
            request.setRequestType(RequestType.Refund);
        } else {
            request.setRequestType(RequestType.Auth);
        }

        // Other entry types leave SubType unset, producing an ordinary Auth or Refund.
        if (cardEntryType == CardEntryType.CASH) {
            request.setSubType("Cash");
        } else if (cardEntryType == CardEntryType.CHEQUE) {
            request.setSubType("Cheque");
        }

        request.setICCFallback(false);
        request.setAutoConfirm(true);

        request.setAmount(amount);
        request.setAmountUnit(AmountUnit.Minor);
        // Needs a configured currency, since getNumericCode is called on it without a null check.
        request.setCurrencyCode(this.properties.getCurrency().getNumericCode());
        request.setUserReference(userReference);

        return toXmlString(request, null, null, null);
    }

    /**
     * Finishes a partly built request by adding common fields, non-empty ICC tags, extended
     * properties and track 2, then serializes it through a throwaway Client.
     */
    private String toXmlString(Request request, List<ICCTag> iccTags,
                               List<ExtendedProperty> extendedProperties, String track2) throws CardEaseXMLRequestException {
        String result = "";
        setCommonFields(request);
        if (iccTags != null && iccTags.size() > 0) {
            request.setICCTags(iccTags);
        }
        request = addExtendedProperties(request, properties, extendedProperties);
        if (track2 != null && track2.length() > 0) {
            request.setTrack2(track2);
        }
        Client client = new Client();
        client.setRequest(request);
        result = client.getRequestAsString();
        return result;
    }

    /**
     * Every request builder calls this so each message carries the software identity, active
     * terminal ID and transaction key, and point of interaction.
     */
    private void setCommonFields(Request request) {
        request.setSoftwareName(CardEaseMobileProperties.getSoftwareName());
        request.setSoftwareVersion(CardEaseMobileProperties.getSoftwareVersion());
        request.setTerminalID(this.properties.getActiveTerminalId());
        request.setTransactionKey(this.properties.getActiveTransactionKey());
        // The terminal's serial number is the machine reference. An empty one is left out; the
        // value must not be null.
        if (this.properties.getTerminalSerialNumber().length() > 0) {
            request.setMachineReference(this.properties.getTerminalSerialNumber());
        }
        request.setPointOfInteraction(this.properties.getPointOfInteraction());
    }

    /**
     * Converts the given Request to an XML string
     */
    String toXml(Request request) {
        // Failures are swallowed and reported as an empty string, which sendXmlRequestTo treats as
        // a request error.
        String result = "";
        Client client = new Client();
        client.setRequest(request);
        try {
            result = client.getRequestAsString();
        } catch (CardEaseXMLRequestException e) {
            result = "";
        }
        return result;
    }

    /**
     * Converts the given CardEaseMobileAmountTypeEnum to the
     * com.tellalix.AmountType enum.
     */
    private AmountType toAmountType(CardEaseMobileAmountTypeEnum value) {
        // Unknown, Actual and Estimate map to the library values of the same name; any other value
        // becomes Actual.
        switch (value) {
            case Unknown:
                return AmountType.Unknown;

            case Actual:
                return AmountType.Actual;

            case Estimate:
                return AmountType.Estimate;

            default:
                return AmountType.Actual;
        }
    }

    /**
     * The caller's list is attached only when non-empty; the mpos flags are then added in either
     * case.
     */
    private static Request addExtendedProperties(Request request, CardEaseMobileProperties properties, List<ExtendedProperty> extendedProperties) {
        if (extendedProperties != null && extendedProperties.size() > 0) {
            request.setExtendedProperties(extendedProperties);
        }
        request = addMposProperty(request,properties);
        return request;
    }

    private static Request addMposProperty(Request request, CardEaseMobileProperties properties) {
        //Attach mpos extended property if it has not been already set.
        if (request == null || properties == null) {
            return request;
        }
        // The check ignores case, so a caller-supplied "MPOS" entry stops both flags from being
        // added. Null entries in the list are skipped.
        boolean present = false;
        for (ExtendedProperty property : request.getExtendedProperties()) {
            if (property == null) {
                continue;
            }
            if (property.getName().equalsIgnoreCase("mpos")) {
                present = true;
                break;
            }
        }
        if (!present) {
            // Always adds "mpos" as "true" or "false"; the separate-card-reader property is added
            // only for mobile POS.
            request.addExtendedProperty(new ExtendedProperty("mpos", properties.isMobilePos() ? "true" : "false"));
            if (properties.isMobilePos()) {
                request.addExtendedProperty(new ExtendedProperty("mpos-cardreader-type", "separate"));
            }
        }
        return request;
    }


    /**
     * A Void recovery action, or a message that isRecoverableError matches, gives
     * CommunicationFailed. Otherwise a None action gives ConnectionFailed, and any other action
     * gives None.
     */
    private DeferredAuthorizationReason toDeferredReason(Exception e, RecoveryAction recoveryAction) {
        if (recoveryAction == RecoveryAction.Void || isRecoverableError(e.getMessage())) {
            return DeferredAuthorizationReason.CommunicationFailed;
        } else if (recoveryAction == RecoveryAction.None) {
            return DeferredAuthorizationReason.ConnectionFailed;
        }
        return DeferredAuthorizationReason.None;
    }

    /**
     * Matching is case-sensitive substring search, so "Read timeout" and "HTTP 500" match, while
     * "Timeout" or "http error" do not. A null or empty message never matches.
     */
    private boolean isRecoverableError(String message) {
        if (message == null || message.length() == 0) { // no message
            return false;
        }
        for (String toFind : new String[]{"timeout", "HTTP", "response", "request"}) {
            if (message.contains(toFind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the rewritten void XML, or null if rewriting failed. It also holds the CardEase
     * reference found in the original request, or null when it had none.
     */
    class RecoveryRequest {
        String xml;
        String cardEaseReference;
    }

    /**
     * Turns a failed request's XML into a void by setting the first CardEaseReference to
     * cardEaseRef and the first MessageType to "Void". Each element is created under the first
     * TransactionDetails if missing.
     */
    RecoveryRequest createRecoveryRequest(String cardEaseRef, String originalXml) {
        RecoveryRequest recoveryRequest = new RecoveryRequest();
        String xml = null;
        try {
            // matches() tests the whole text, and only then is the declared encoding used to turn
            // the string into bytes; otherwise the platform default charset is used.
            Pattern pattern = Pattern.compile("<[?]xml version=\"1.0\" encoding=\"(.*?)\".*[?]>", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = pattern.matcher(originalXml);
            ByteArrayInputStream inStream = null;
            if (matcher.matches()) {
                String encoding = matcher.group(1);
                inStream = new ByteArrayInputStream(originalXml.getBytes(encoding));
            } else {
                inStream = new ByteArrayInputStream(originalXml.getBytes());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc = factory.newDocumentBuilder().parse(inStream);
            // Only needed when an element must be created; if the document has no
            // TransactionDetails, that append fails and is caught below.
            Node transactionDetailsNode = doc.getElementsByTagName("TransactionDetails").item(0);

            // The original reference is kept before being overwritten, so the stored record still
            // points to the transaction being reversed.
            NodeList refNodes = doc.getElementsByTagName("CardEaseReference");
            if (refNodes != null && refNodes.getLength() > 0) {
                Node refNode = refNodes.item(0);
                recoveryRequest.cardEaseReference = refNode.getTextContent();
                refNode.setTextContent(cardEaseRef);
            } else {
                Element refEl = doc.createElement("CardEaseReference");
                refEl.appendChild(doc.createTextNode(cardEaseRef));
                transactionDetailsNode.appendChild(refEl);
            }

            NodeList messageTypeNodes = doc.getElementsByTagName("MessageType");
            if (messageTypeNodes != null && messageTypeNodes.getLength() > 0) {
                Node messageTypeNode = messageTypeNodes.item(0);
                messageTypeNode.setTextContent("Void");
            } else {
                Element tpElement = doc.createElement("MessageType");
                tpElement.appendChild(doc.createTextNode("Void"));
                transactionDetailsNode.appendChild(tpElement);
            }

            // Default transformer settings are used, so the output's declaration and formatting
            // may differ from the input while the element content is preserved.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            DOMSource dom = new DOMSource(doc);
            transformer.transform(dom, sr);
            xml = sw.getBuffer().toString();
        } catch (Exception e) {
            // Any parse, charset or transform failure leaves xml null, and the caller stores that
            // null in the recovery record.
            e.printStackTrace();
            Log.d(LOG_TAG, "Failed to generate recovery request");
        }
        recoveryRequest.xml = xml;
        return recoveryRequest;
    }
}
