/*
 * Constant string keys for receipt fields, in three groups: names under the "cem.receipt." prefix,
 * bare EMV tag identifiers, and acquirer references under "cem.receipt.ac.". The class declares no
 * methods or instance fields, so each key is read directly as ReceiptFieldKey.NAME.
 */
package com.tellalix.cardeasemobile;

/**
 * Defines a set of string keys that are used to map receipt data in a {@link ReceiptData} object.
 *
 */
public class ReceiptFieldKey
{
    
    
    /* Common receipt elements **/
    public static final String HEADER = "cem.receipt.header";
                                                                                                                                                                            
    public static final String FOOTER = "cem.receipt.footer";

    public static final String TRANSACTION_RESULT = "cem.receipt.result";
    
    /**
     * TRANSACTION_TYPE ("cem.receipt.transactiontype") and PAYMENT_TYPE
     * ("cem.receipt.transaction.type") differ only by one dot. Java string equality treats them as
     * two distinct keys, so using one constant in place of the other names a different field.
     */
    public static final String TRANSACTION_TYPE = "cem.receipt.transactiontype";

    public static final String RETENTION_REMINDER = "cem.receipt.retention";
    
    public static final String MASKED_CARD_NUMBER = "cem.receipt.maskedcardnumber";
    
    /**
     * Some values split words with dots, as here and in VALIDATION_CODE and VOICE_REFERRAL, while
     * others run the words together. The string value is the key, not the constant name, so its
     * exact spelling must be kept when either form is changed.
     */
    public static final String EXPIRY_DATE = "cem.receipt.expiry.date";

    public static final String AUTH_CODE = "cem.receipt.authcode";

    public static final String AUTH_MODE = "cem.receipt.authmode";

    public static final String MERCHANT_NUMBER = "cem.receipt.merchantnumber";

    public static final String TERMINAL_ID = "cem.receipt.terminalid";

    public static final String DATE_TIME = "cem.receipt.datetime";

    public static final String AGREEMENT = "cem.receipt.agreement";
    
    public static final String GRATUITY_AMOUNT = "cem.receipt.gratuity";
    
    public static final String DESCRIPTION = "cem.receipt.description";
    
    public static final String TRANSACTION_TOTAL = "cem.receipt.transcationtotal";
    
    public static final String CARD_EASE_REFERENCE = "cem.receipt.cereference";
    
    public static final String MERCHANT_NAME_AND_ADDRESS = "cem.receipt.nameandaddress";
    
    public static final String AUTHORISATION_RESPONSE_CODE = "cem.receipt.arc";
    
    public static final String VALIDATION_CODE = "cem.receipt.validation.code";

    public static final String PARTIAL_AMOUNT_AUTHORISED = "cem.receipt.partialamountauthorised";
    
    public static final String VOICE_REFERRAL = "cem.receipt.voice.referral";

    /* Common EMV Receipt Elements. */
    public static final String EMV_TAG_50 = "50"; 
    
    /**
     * Unlike the keys above, the EMV keys carry no prefix. Each value is the tag written in
     * upper-case hex: two characters for tags such as "5A" and four for tags such as "9F02". Since
     * none of them starts with "cem.", they cannot equal any of the prefixed keys.
     */
    public static final String EMV_TAG_5A = "5A"; 

    public static final String EMV_TAG_82 = "82"; 
    
    public static final String EMV_TAG_84 = "84"; 
    
    public static final String EMV_TAG_95 = "95"; 

    public static final String EMV_TAG_9A = "9A"; 
    
    public static final String EMV_TAG_9C = "9C"; 

    public static final String EMV_TAG_9F02 = "9F02"; 

    public static final String EMV_TAG_9F03 = "9F03";
    
    public static final String EMV_TAG_9F07 = "9F07";
    
    public static final String EMV_TAG_9F09 = "9F09";
    
    public static final String EMV_TAG_9F0F = "9F0F";
    
    public static final String EMV_TAG_9F10 = "9F10";
    
    public static final String EMV_TAG_9F0D = "9F0D";
    
    public static final String EMV_TAG_9F0E = "9F0E";

    public static final String EMV_TAG_9F12 = "9F12";
    
    public static final String EMV_TAG_9F1A = "9F1A";
    
    public static final String EMV_TAG_9F1E = "9F1E";
    
    public static final String EMV_TAG_9F21 = "9F21";
    
    public static final String EMV_TAG_9F26 = "9F26";
    
    public static final String EMV_TAG_9F27 = "9F27";
    
    public static final String EMV_TAG_9F33 = "9F33";
    
    public static final String EMV_TAG_9F34 = "9F34";
    
    public static final String EMV_TAG_9F35 = "9F35";
    
    public static final String EMV_TAG_9F36 = "9F36";
    
    public static final String EMV_TAG_9F37 = "9F37";
    
    public static final String EMV_TAG_5F34 = "5F34";
    
    public static final String EMV_TAG_5F2A = "5F2A";
    
    //emv
    public static final String TERMINAL_VERIFICATION_RESULT = "cem.receipt.tvr";
    
    /**
     * These EMV-related values use the "cem.receipt." prefix rather than tag numbers. They form a
     * key space separate from the EMV_TAG_ constants above, so a value stored under one form is
     * not found under the other.
     */
    public static final String TERMINAL_ACTION_CODE_DEFAULT = "cem.receipt.tac.default";
    
    public static final String TERMINAL_ACTION_CODE_DENIAL = "cem.receipt.tac.denial";
    
    public static final String TERMINAL_ACTION_CODE_ONLINE = "cem.receipt.tac.online";
    
    public static final String PAN_SEQUENCE_NUMBER = "cem.receipt.pansequencenumber";
    
    public static final String TRANSACTION_SEQUENCE_COUNTER = "cem.receipt.tsc";
    
    public static final String APPLICATION_ID = "cem.receipt.applicationid";          
    
    public static final String APPLICATION_PREFERRED_NAME = "cem.receipt.app.preferred.name";    
    
    public static final String ISSUER_APPLICATION_DATA = "cem.receipt.iad";
    
    public static final String APPLICATION_TRANSACTION_COUNTER = "cem.receipt.atc";

    public static final String TRANSACTION_STATUS_INFORMATION = "cem.receipt.tsn";
    
    public static final String TRANSACTION_CURRENCY = "cem.receipt.transactioncurrency";
    
    public static final String TRANSACTION_AVAILABLE_OFFLINE_SPENDING_AMOUNT = "cem.receipt.transcationavailableofflinespendingamount";
    
    /**
     * The value "cem.receipt.ac" is a prefix of the three acquirer keys below, which all begin
     * "cem.receipt.ac.". Exact equality keeps the four apart, but a startsWith("cem.receipt.ac")
     * test would match every one of them.
     */
    public static final String APPLICATION_CRYPTOGRAM = "cem.receipt.ac";
    
    public static final String PAYMENT_TYPE = "cem.receipt.transaction.type";
    
    public static final String CVM = "cem.receipt.cvm";
    
    public static final String CARD_SCHEME = "cem.receipt.card.scheme";
    
    public static final String TRANSACTION_SOURCE = "cem.receipt.transactionsource";
    
    
    // acquirer references
    public static final String ACQUIRER_TRANSACTION_REF = "cem.receipt.ac.transaction.ref";
    
    /**
     * The acquirer references differ from each other only after "cem.receipt.ac.", ending in
     * ".transaction.ref", ".batchnum" and ".itemnum". A new acquirer key needs a suffix distinct
     * from these three.
     */
    public static final String BATCH_NUMBER = "cem.receipt.ac.batchnum";
    
    public static final String ITEM_NUMBER = "cem.receipt.ac.itemnum";
    
}
