/*
 * Interface whose thirty-two getters each return one replacement string for receipt wording.
 * ReceiptBase.getValueForField passes no text manager at all for values its format prints as they
 * stand, so those values keep their default wording whatever is returned here.
 */
package com.tellalix.cardeasemobile;

/**
 * Supplies the application's own (for example translated) texts for the labels and values of a
 * receipt. A null text keeps the receipt's default.
 */
public interface IReceiptTextManager {
    /**
     * Each getter takes no arguments, so a returned text cannot depend on the transaction or on
     * which copy of the receipt is being printed.
     */
    String getApprovedText();
    String getAuthCodeText();
    String getAvailableOfflineSpendingAmountText();
    String getCardText();
    String getCashText();
    String getChequeText();
    String getConsumerDeviceVerificationText();
    String getContactlessText();
    String getCustomerCopyText();
    String getDeclinedText();
    String getGratuityText();
    String getMerchantCopyText();
    String getMerchantText();
    String getNoCardholderVerificationText();
    String getPINAndSignatureVerifiedText();
    String getPINVerifiedText();
    String getPanSequenceNoText();
    String getPartialAmountAuthorisedText();
    String getPartialApprovalText();
    String getPleaseSignBelowText();
    String getReceiptFromText();
    String getReferenceText();
    String getRefundPolicy();
    String getRefundText();
    String getRetentionReminderString();
    String getSaleText();
    String getSignatureVerifiedText();
    String getTacDefaultText();
    String getTacDenialText();
    String getTacOnlineText();
    String getTotalText();
    String getTrailerLines();
}
