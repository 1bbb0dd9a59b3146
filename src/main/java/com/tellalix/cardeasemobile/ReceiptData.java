package com.tellalix.cardeasemobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tellalix.ICCTag;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides receipt field data for the associated transaction in a standardised format.
 * Instances of this class provide a list of the receipt fields and their associated values
 * in a pre-defined {@link #getRecommendedOrder()}, as well as providing the enumeration of
 * the {@link #getAllFields() fields} themselves with references to the actual data.
 */
public class ReceiptData implements Parcelable {

    /**
     * These keys also serve as the lookup keys into valuesByKey. The printed text comes from
     * createValues, which subclasses may override.
     */
    final String saleKey = "SALE";
    final String refundKey = "REFUND";
    final String cashKey = "CASH";
    final String chequeKey = "CHEQUE";
    final String swipeKey = "SWIPE";
    final String contactlessKey = "CONTACTLESS";
    final String visaContactlessKey = "VISA CONTACTLESS";
    final String iccKey = "ICC";
    final String noCardholderVerificationKey = "NO CARDHOLDER VERIFICATION";
    final String pinAndSignatureVerifiedKey = "PIN & SIGNATURE VERIFIED";
    final String pinVerifiedKey = "PIN VERIFIED";
    final String signatureVerifiedKey = "SIGNATURE VERIFIED";
    final String consumerDeviceVerificationKey = "CONSUMER DEVICE VERIFICATION";
    final String approvedKey = "APPROVED";
    final String partialApprovalKey = "***PARTIAL APPROVAL***";
    final String declinedKey = "DECLINED";
    final String retentionKey = "Please retain for your records";
    final String pleaseSignBelowKey = "Please sign below";
    final String customerCopyKey = "Customer Copy";
    final String merchantCopyKey = "Merchant Copy";

    /**
     * Sentinel returned by indexOfReceiptFieldWithKey when a key is not in recommendedOrder.
     */
    final int noIndex = -1;

    CardEaseMobileProperties properties;
    AuthorisationResult cardProductInfo;
    Currency currency;
    Transaction2 transactionData;
    /**
     * Keys of fields in printing order. A key may be in fields without being listed here.
     */
    ArrayList<String> recommendedOrder;
    HashMap<String, String> mandatoryLabels;
    HashMap<String, String> valuesByKey;
    HashMap<String, ICCTag> emvTags;
    HashMap<String, String> additionalData;
    HashMap<String, ReceiptField> fields;
    private ArrayList<String> validValues;

    /**
     * Constructor used by the Parcelable creator. Restores the recommended order, the transaction and the
     * {@link #fields} collection; the {@link #valuesByKey} and {@link #validValues} properties are rebuilt afterwards.
     * @param p The parcel to read from.
     */
    protected ReceiptData(Parcel p){
        // These reads must stay in the same order and use the same types as the writes in
        // writeToParcel: the order list, then the transaction, then the field count followed by
        // key/field pairs.
        recommendedOrder = new ArrayList<>();
        p.readList(recommendedOrder, null);

        transactionData = p.readParcelable(Transaction2.class.getClassLoader());
        currency = transactionData.getCurrency();

        fields = new HashMap<>();
        for(int count = p.readInt(), i = 0; i < count; i++){
            fields.put(p.readString(), (ReceiptField)p.readParcelable(ReceiptField.class.getClassLoader()));
        }

        // The default values are rebuilt here rather than read from the parcel. buildValidValues
        // reads valuesByKey, so it must run second.
        valuesByKey = createValues();
        validValues = buildValidValues();
        mandatoryLabels = createMandatoryLabels();
    }

    /**
     * Initialises a new instance of this class for the specified {@link com.tellalix.cardeasemobile.Transaction2 Transaction}
     * which provides the detail to be used in populating the {@link #fields enumeration}.
     * @param t The transaction for which the receipt data is to be prepared.
     */
    ReceiptData(Transaction2 t) {
        currency = t.getCurrency();
        properties = CardEaseMobileProperties.fetch();
        fields = new HashMap<>();
        emvTags = new HashMap<>();
        // transactionData must be assigned before parseAdditionalReceiptData, which reads the
        // transaction ID from it.
        transactionData = t;

        // A parse failure is only logged and construction carries on. additionalData keeps any
        // items read before the failure, and stays null if parsing never started.
        try {
            parseAdditionalReceiptData();
        } catch (XmlPullParserException e) {
            Log.d("ReceiptData", "Failed to parse additional receipt data");
        } catch (IOException e){
            Log.d("ReceiptData", "Failed to parse additional receipt data");
        }

        // These calls run inside the base constructor, so an override of createMandatoryLabels or
        // createValues runs before the subclass's own field initialisers. updateReceiptFieldLabels
        // lets a subclass reapply labels afterwards.
        mandatoryLabels = createMandatoryLabels();
        // valuesByKey must exist before buildValidValues and populateReceiptData, which both look
        // values up by key.
        valuesByKey = createValues();
        validValues = buildValidValues();
        recommendedOrder = new ArrayList<>();
        populateReceiptData(t);
    }

    /**
     * Creation factory method for receipt data, which creates the most appropriate receipt subclass
     * for the acquirer and provider of the transaction (or of the test overrides, if both are set).
     * @param t The transaction for which the receipt data is to be prepared.
     * @return The receipt data for the transaction.
     */
    static ReceiptData createForTransaction(Transaction2 t) {

        String acquirer = null;
        String provider = null;
        CardEaseMobileProperties props = CardEaseMobileProperties.fetch();

        // The test overrides are used only when both are set. If only one is set, both names come
        // from the transaction's authorisation.
        if (props.getTestReceiptSelectorAcquirerOverride() != null && props.getTestReceiptSelectorProviderOverride() != null) {
            acquirer = props.getTestReceiptSelectorAcquirerOverride();
            provider = props.getTestReceiptSelectorProviderOverride();

        } else {
            AuthorisationResult auth = t.getAuthorisation();
            acquirer = auth.getAcquirer().getName();
            provider = auth.getProvider().getName();
        }

        // Each receipt type is matched by an acquirer/provider pair, case-insensitively, and
        // accepts either of two pairs. The first matching branch wins, so the order of these
        // checks matters if pairs overlap. With no match, the plain ReceiptData is used.
        if (acquirer.equalsIgnoreCase(MerchantReceipt.signatureGuidCopy) && provider.equalsIgnoreCase(MerchantReceipt.secondaryGuidCopy)
                || acquirer.equalsIgnoreCase(MerchantReceipt.signatureGuid) && provider.equalsIgnoreCase(MerchantReceipt.secondaryGuid)) {
            return new MerchantReceipt(t);
        } else if (acquirer.equalsIgnoreCase(MastercardReceiptData.productIdAlias) && provider.equalsIgnoreCase(MastercardReceiptData.otherProductIdAlias)
                || acquirer.equalsIgnoreCase(MastercardReceiptData.productId) && provider.equalsIgnoreCase(MastercardReceiptData.otherProductId)) {
            return new MastercardReceiptData(t);
        } else if (acquirer.equalsIgnoreCase(SwipeReceipt.productIdAlias) && provider.equalsIgnoreCase(SwipeReceipt.otherProductIdAlias)
                || acquirer.equalsIgnoreCase(SwipeReceipt.productId) && provider.equalsIgnoreCase(SwipeReceipt.otherProductId)) {
            return new SwipeReceipt(t);
        } else if (acquirer.equalsIgnoreCase(CustomerReceipt.signatureGuidCopy) && provider.equalsIgnoreCase(CustomerReceipt.secondaryGuidCopy)
                || acquirer.equalsIgnoreCase(CustomerReceipt.signatureGuid) && provider.equalsIgnoreCase(CustomerReceipt.secondaryGuid)) {
            return new CustomerReceipt(t);
        } else if (acquirer.equalsIgnoreCase(DeviceInfo.otherProductId) && provider.equalsIgnoreCase(DeviceInfo.otherProductIdAlias)
                || acquirer.equalsIgnoreCase(DeviceInfo.productId) && provider.equalsIgnoreCase(DeviceInfo.productIdAlias)){
                return new DeviceInfo(t);
        } else if (acquirer.equalsIgnoreCase(ChipReceipt.productIdAlias) && provider.equalsIgnoreCase(ChipReceipt.otherProductIdAlias)
                || acquirer.equalsIgnoreCase(ChipReceipt.productId) && provider.equalsIgnoreCase(ChipReceipt.otherProductId)) {
            return new ChipReceipt(t);
        } else if (acquirer.equalsIgnoreCase(EftposReceiptData.productIdAlias) && provider.equalsIgnoreCase(EftposReceiptData.otherProductIdAlias)
                || acquirer.equalsIgnoreCase(EftposReceiptData.productId) && provider.equalsIgnoreCase(EftposReceiptData.otherProductId)) {
            return new EftposReceiptData(t);
        } else {
            return new ReceiptData(t);
        }
    }

    /**
     * Populates {@link #fields} collection with all of the relevant {@link ReceiptField fields} for the
     * {@link #transactionData transaction} based on their properties.
     */
    protected void populateReceiptData(Transaction2 t) {
        if(properties.getReceiptHeader() != null){
            // Configured text may contain the two characters backslash and n. These become real
            // line breaks, so "Shop\nHigh St" prints on two lines.
            ReceiptField header = new ReceiptField(null, properties.getReceiptHeader().replace("\\n", "\n") , ReceiptFieldInclusion.Optional);
            fields.put("cem.receipt.header", header);
            recommendedOrder.add("cem.receipt.header");
        }

        ReceiptField merchantName = new ReceiptField(null, properties.getMerchantNameAddress(), ReceiptFieldInclusion.Mandatory);
        fields.put("cem.receipt.nameandaddress", merchantName);
        recommendedOrder.add("cem.receipt.nameandaddress");

        if(t.getEmvPan() != null) {
            ReceiptField AID = new ReceiptField("AID", t.getEmvPan(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.applicationid", AID);
            recommendedOrder.add("cem.receipt.applicationid");
        }

        if (t.getReceiptNumber() != null) {
            ReceiptField preferredName = new ReceiptField(null, t.getReceiptNumber(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.app.preferred.name", preferredName);
            recommendedOrder.add("cem.receipt.app.preferred.name");
        }

        if (t.getPanStart() != null) {
            ReceiptField card = new ReceiptField("Card", t.getPanStart(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.maskedcardnumber", card);
            recommendedOrder.add("cem.receipt.maskedcardnumber");
        }

        if (t.getReferenceId() != null) {
            ReceiptField panSequenceNumber = new ReceiptField("PAN Seq No", t.getReferenceId(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.pansequencenumber", panSequenceNumber);
            recommendedOrder.add("cem.receipt.pansequencenumber");
        }

        // The order of recommendedOrder.add calls in this method is the order in which lines are
        // printed by getPreformattedReceiptText.
        String transactionSource = null;
        // VISA CONTACTLESS has a display value but is missing from validValues and has no
        // text-manager mapping. It is always printed with its default text.
        if (t.getPaymentMethod() == CardEntryType.ICC) {
            transactionSource =  valuesByKey.get(iccKey);
        } else if (t.getPaymentMethod() == CardEntryType.MAG) {
            transactionSource = valuesByKey.get(swipeKey);
        } else if (t.getPaymentMethod() == CardEntryType.CONTACTLESS) {
            transactionSource = valuesByKey.get(contactlessKey);
        } else if (t.getPaymentMethod() == CardEntryType.CONTACTLESS_VISA) {
            transactionSource = valuesByKey.get(visaContactlessKey);
        } else if (t.getPaymentMethod() == CardEntryType.CASH) {
            transactionSource = valuesByKey.get(cashKey);
        } else if (t.getPaymentMethod() == CardEntryType.CHEQUE) {
            transactionSource = valuesByKey.get(chequeKey);
        }
        if (transactionSource != null) {
            ReceiptField transactionSourceField = new ReceiptField(null, transactionSource, ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transactionsource", transactionSourceField);
            recommendedOrder.add("cem.receipt.transactionsource");
        }

        ReceiptField type = null;
        if (t.getType() == TransactionTypeEnum.SALE) {
            type = new ReceiptField(null, valuesByKey.get(saleKey), ReceiptFieldInclusion.Mandatory);
        } else if (t.getType() == TransactionTypeEnum.REFUND) {
            type = new ReceiptField(null, valuesByKey.get(refundKey), ReceiptFieldInclusion.Mandatory);
        }
        // Unlike most fields, the transaction type is always added to the order, whatever the
        // transaction type.
        fields.put("cem.receipt.transactiontype", type);
        recommendedOrder.add("cem.receipt.transactiontype");

        // Gratuity appears only when getAmountMinor is positive. Zero or negative amounts leave it
        // out.
        if (t.getAmountMinor() > 0) {
            ReceiptField gratuity = new ReceiptField("Gratuity", t.getAmountMinorText(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.gratuity", gratuity);
            recommendedOrder.add("cem.receipt.gratuity");
        }

        // The currency is stored in fields but never added to recommendedOrder. It is available
        // from getAllFields but is not printed as its own line.
        ReceiptField cc = new ReceiptField(null, currency.getCharCode(), ReceiptFieldInclusion.Mandatory);
        fields.put("cem.receipt.transactioncurrency", cc);

        // Exactly one amount line is produced: a partial approval shows the partially authorised
        // amount instead of the total. The "transcation" spelling in these keys is matched
        // literally in getPreformattedReceiptText, getLabelForField and getValueForField, so all
        // of them must change together.
        if(t.getResult() == TransactionResultEnum.PartialApproval) {
            ReceiptField partialAmount = new ReceiptField("Partial Amount Authorised", t.getOtherAmountDisplay(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.partialamountauthorised", partialAmount);
            recommendedOrder.add("cem.receipt.partialamountauthorised");
        } else {
            ReceiptField total = new ReceiptField("Total", t.getDisplayAmount(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transcationtotal", total);
            recommendedOrder.add("cem.receipt.transcationtotal");
        }

        // The balance line is left out of the merchant copy in getPreformattedReceiptText.
        if (t.getCashbackAmount() != null) {
            ReceiptField balance = new ReceiptField("Balance", t.getCashbackDisplay(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.transcationavailableofflinespendingamount", balance);
            recommendedOrder.add("cem.receipt.transcationavailableofflinespendingamount");
        }

        ReceiptField cvm = null;
        // Card transactions without any cardholder verification are marked as such
        if (!((t.canSendOnline() && !(this instanceof OnlineOnlyReceipt)) || t.isCompleted() || t.isVoided() || t.isReversed())
                && (t.getPaymentMethod() == CardEntryType.ICC || t.getPaymentMethod() == CardEntryType.MAG || t.getPaymentMethod() == CardEntryType.CONTACTLESS || t.getPaymentMethod() == CardEntryType.CONTACTLESS_VISA)) {
            cvm = new ReceiptField(null, valuesByKey.get(noCardholderVerificationKey), ReceiptFieldInclusion.Mandatory);
        } else {
            // The combined check must come before the single checks, or "completed and voided"
            // would print PIN VERIFIED. Cash or cheque with no flags set gets no CVM line.
            if(t.isCompleted() && t.isVoided()) {
                cvm = new ReceiptField(null, valuesByKey.get(pinAndSignatureVerifiedKey), ReceiptFieldInclusion.Mandatory);
            } else if (t.isCompleted()) {
                cvm = new ReceiptField(null, valuesByKey.get(pinVerifiedKey), ReceiptFieldInclusion.Mandatory);
            } else if (t.isVoided()) {
                cvm = new ReceiptField(null, valuesByKey.get(signatureVerifiedKey), ReceiptFieldInclusion.Mandatory);
            } else if (t.isReversed()) {
                cvm = new ReceiptField(null, valuesByKey.get(consumerDeviceVerificationKey), ReceiptFieldInclusion.Mandatory);
            }
        }
        if (cvm != null) {
            fields.put("cem.receipt.cvm", cvm);
            recommendedOrder.add("cem.receipt.cvm");
        }

        ReceiptField result = null;
        if (t.getResult() == TransactionResultEnum.Approved) {
            result = new ReceiptField(null, valuesByKey.get(approvedKey), ReceiptFieldInclusion.Mandatory);
        } else if (t.getResult() == TransactionResultEnum.PartialApproval) {
            result = new ReceiptField(null, valuesByKey.get(partialApprovalKey), ReceiptFieldInclusion.Mandatory);
        } else if (t.getResult() == TransactionResultEnum.Declined) {
            result = new ReceiptField(null, valuesByKey.get(declinedKey), ReceiptFieldInclusion.Mandatory);
        }
        // The result line is always added to the order, like the transaction type.
        fields.put("cem.receipt.result", result);
        recommendedOrder.add("cem.receipt.result");

        if (t.getInvoiceNumber() != null) {
            ReceiptField authCode = new ReceiptField("Auth Code", t.getInvoiceNumber(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.authcode", authCode);
            recommendedOrder.add("cem.receipt.authcode");
        }

        if (t.getAuthCode() != null) {
            String authText = t.getAuthCode();
            // References longer than 12 characters keep only their first 12. A 15-character
            // reference keeps characters 0 to 11; 12 or fewer are kept whole.
            if (authText.length() >= 12) {
                authText = authText.substring(0, 12);
            }

            ReceiptField reference = new ReceiptField("Ref", authText, ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.cereference", reference);
            recommendedOrder.add("cem.receipt.cereference");
        }

        // The merchant number is placed here, between the reference and the TID. Subclasses can
        // override populateMid to change or drop it.
        populateMid(t);

        if (t.getReceiptText() != null) {
            StringBuffer cardNumber = new StringBuffer(t.getReceiptText());
            // Everything but the last four characters is replaced by exactly four asterisks,
            // whatever the length. "12345678" becomes "****5678", and "123456789012" becomes
            // "****9012".
            cardNumber.replace(0, t.getReceiptText().length() - 4, "****");
            ReceiptField tid = new ReceiptField("TID", cardNumber.toString(), ReceiptFieldInclusion.Mandatory);
            fields.put("cem.receipt.terminalid", tid);
            recommendedOrder.add("cem.receipt.terminalid");
        }

        ReceiptField datetime = new ReceiptField(null, t.getReferenceNumber(), ReceiptFieldInclusion.Mandatory);
        fields.put("cem.receipt.datetime", datetime);
        recommendedOrder.add("cem.receipt.datetime");

        ReceiptField retention = new ReceiptField(null, valuesByKey.get(retentionKey), ReceiptFieldInclusion.Optional);
        fields.put("cem.receipt.retention", retention);
        recommendedOrder.add("cem.receipt.retention");

        if(properties.getReceiptFooter() != null){
            ReceiptField footer = new ReceiptField(null, properties.getReceiptFooter().replace("\\n", "\n"), ReceiptFieldInclusion.Optional);
            fields.put("cem.receipt.footer", footer);
            recommendedOrder.add("cem.receipt.footer");
        }
    }

    /**
     * Adds the masked merchant number when a non-empty value exists.
     */
    protected void populateMid(Transaction2 t) {
        if (t.getAuthorisedCode() != null && !t.getAuthorisedCode().isEmpty()) {
            StringBuffer cardNumber = new StringBuffer(t.getAuthorisedCode());

            // Values of five characters or fewer are shown unmasked. Longer ones keep their last
            // five characters behind exactly five asterisks, so "1234567890" becomes "*****67890".
            if (cardNumber.length() > 5) {
                cardNumber.replace(0, t.getAuthorisedCode().length() - 5, "*****");
            }

            ReceiptField mid = new ReceiptField("Merchant", cardNumber.toString(), ReceiptFieldInclusion.Mandatory);

            fields.put("cem.receipt.merchantnumber", mid);
            recommendedOrder.add("cem.receipt.merchantnumber");
        }
    }

    /**
     * Returns all of the identified {@link ReceiptField fields} and their associated values
     * for the associated transaction.
     * @return An unordered {@link Map} containing all of the {@link ReceiptField fields} and their values.
     */
    public Map<String, ReceiptField> getAllFields() {
        // Returns the live map, not a copy, so changes made by callers affect this receipt's
        // output.
        return fields;
    }

    /**
     * Returns the receipt fields that are {@link ReceiptFieldInclusion MANDATORY}.
     * @return An unordered {@link Map} containing the {@link ReceiptField fields} specifically deemed mandatory for the implementation.
     */
    public Map<String, ReceiptField> getMandatoryFields() {
        // Builds a new map on each call. Fields with any other inclusion are left out.
        Map<String, ReceiptField> mandatory = new HashMap<>();
        Enumeration<String> keys =  Collections.enumeration(fields.keySet());
        while(keys.hasMoreElements()) {
            String current = keys.nextElement();
            ReceiptField currentField = fields.get(current);
            if (currentField.getInclusion() == ReceiptFieldInclusion.Mandatory) {
                mandatory.put(current, currentField);
            }
        }

        return mandatory;
    }

    /**
     * Returns the receipt fields that are {@link ReceiptFieldInclusion OPTIONAL}.
     * @return An unordered {@link Map} containing the {@link ReceiptField fields} specifically deemed optional for the implementation.
     */
    public Map<String, ReceiptField> getOptionalFields() {
        Map<String, ReceiptField> optional = new HashMap<>();
        Enumeration<String> keys =  Collections.enumeration(fields.keySet());

        while(keys.hasMoreElements()) {
            String current = keys.nextElement();
            ReceiptField currentField = fields.get(current);
            if (currentField.getInclusion() == ReceiptFieldInclusion.Optional) {
                optional.put(current, currentField);
            }
        }

        return optional;
    }

    /**
     * Returns the ordered set of field keys that are recommended for usage in the implementation.
     * @return An ordered set of {@link String string} keys that can be used to lookup the values within
     * {@link #fields} or {@link #getMandatoryFields()}
     */
    public ArrayList<String> getRecommendedOrder() {
        // Returns the live list, so callers that reorder or remove keys change what
        // getPreformattedReceiptText prints.
        return recommendedOrder;
    }

    /**
     * Returns an unordered set EMV {@link ICCTag tags} applicable to the transaction that are recommended for inclusion on the receipt.
     * @return An unordered {@link HashMap} of {@link ICCTag ICC tags} with their associated values.
     */
    @Deprecated
    public HashMap<String, String> getReceiptEmvTags() {
        HashMap<String, String> tags = new HashMap<>();

        // emvTags is not restored from a Parcel, so it is null on restored instances. An empty map
        // is returned then. Tags with the same ID overwrite each other.
        if (emvTags != null) {
            for (ICCTag tag : emvTags.values()) {
                tags.put(tag.getID(), tag.getValue());
            }
        }

        return tags;
    }

    /**
     * Returns a preformatted {@link String string} containing fields from the {@link #fields enumeration} in their
     * {@link #getRecommendedOrder() recommendedorder}.
     *
     * @param isMerchant Indicates if the output has to be tailored for the merchant copy or the customer copy of the receipt.
     * @return A {@link String} containing the fully formatted receipt text. This can then provided to a {@link android.widget.TextView} or similar for presentation.
     */
    public String getPreformattedReceiptText(boolean isMerchant) {
        return getPreformattedReceiptText(null, isMerchant);
    }

    /**
     * Returns a preformatted {@link String string} containing fields from the {@link #fields enumeration} in their
     * {@link #getRecommendedOrder() recommendedorder}.
     * <br><br>
     * This method provides an override mechanism to better support localisation of your application.
     * @param localizer An {@link IReceiptTextManager interface} which can be used to map different cultural texts for the different receipt data values.
     * @param isMerchant Indicates if the output has to be tailored for the merchant copy or the customer copy of the receipt.
     * @return A {@link String} containing the fully formatted receipt text. This can then provided to a {@link android.widget.TextView} or similar for presentation.
     */
    public String getPreformattedReceiptText(IReceiptTextManager localizer, boolean isMerchant) {
        // Each line is "label: value", or just the value when the label is null. The text ends
        // with the copy legend and a blank line.
        String preformatted = "";
        for (String key : recommendedOrder) {
            // The balance is printed only on the customer copy.
            if (key.equals("cem.receipt.transcationavailableofflinespendingamount") && isMerchant) {
                continue;
            }
            ReceiptField field =  fields.get(key);
            String value = getValueForField(field, key, localizer);
            String label = getLabelForField(field, key, localizer);

            if (label != null) {
                preformatted += label + ": " + value + "\n";
            } else {
                preformatted += value + "\n";
            }
        }

        preformatted += getReceiptLegend(localizer, isMerchant) + "\n\n";

        return preformatted;
    }

    protected String getReceiptLegend(IReceiptTextManager localizer, boolean isMerchant) {
        // Text-manager legends replace the defaults only when non-null and non-empty. Otherwise
        // "Merchant Copy" or "Customer Copy" is used.
        String legend = isMerchant ? valuesByKey.get(merchantCopyKey) : valuesByKey.get(customerCopyKey);
        if (localizer != null) {

            if (isMerchant && localizer.getMerchantCopyText() != null && !localizer.getMerchantCopyText().isEmpty()) {
                legend = localizer.getMerchantCopyText();
            } else if(!isMerchant && localizer.getCustomerCopyText() != null && !localizer.getCustomerCopyText().isEmpty()){
                legend = localizer.getCustomerCopyText();
            }
        }
        return legend;
    }

    /**
     * A convenience method for retrieving a label for a {@link ReceiptField field} that may be associated with a specified key.
     * Labels in {@link #mandatoryLabels} take precedence; without a text manager the field's own label is used.
     * @param field The {@link ReceiptField field} for which to get the label for.
     * @param key The {@link String key} associated with the {@link ReceiptField field} within the {@link #fields} collection.
     * @param localizer A {@link IReceiptTextManager text manager} override for deriving the label relevant to a native application
     * @return A {@link String string} containing the label for the particular {@link ReceiptField field}.
     */
    protected String getLabelForField(ReceiptField field, String key, IReceiptTextManager localizer) {
        // containsKey is used, so a mandatory label mapped to null still wins and prints the value
        // with no label.
        if (mandatoryLabels.containsKey(key)) {
            return mandatoryLabels.get(key);
        }

        if (localizer == null) {
            return field.getLabel();
        }

        if (key.equals("cem.receipt.maskedcardnumber")) {
            return localizer.getCardText();
        } else if (key.equals("cem.receipt.pansequencenumber")) {
            return localizer.getPanSequenceNoText();
        } else if (key.equals("cem.receipt.gratuity")) {
            return localizer.getGratuityText();
        } else if (key.equals("cem.receipt.transcationtotal")) {
            return localizer.getTotalText();
        } else if (key.equals("cem.receipt.transcationavailableofflinespendingamount")) {
            return localizer.getAvailableOfflineSpendingAmountText();
        } else if (key.equals("cem.receipt.partialamountauthorised")) {
            return localizer.getPartialAmountAuthorisedText();
        } else if (key.equals("cem.receipt.authcode")) {
            return localizer.getAuthCodeText();
        } else if (key.equals("cem.receipt.cereference")) {
            return localizer.getReferenceText();
        } else if (key.equals("cem.receipt.merchantnumber")) {
            return localizer.getMerchantText();
        } else if (key.equals("cem.receipt.tac.default")) {
            return localizer.getTacDefaultText();
        } else if (key.equals("cem.receipt.tac.denial")) {
            return localizer.getTacDenialText();
        } else if (key.equals("cem.receipt.tac.online")) {
            return localizer.getTacOnlineText();
        }

        // Keys with no text-manager mapping, such as the terminal ID, keep the field's own label.
        return field.getLabel();
    }

    /**
     * A convenience method for retrieving a value for a {@link ReceiptField field} that may be associated with a specified key.
     * This method provides an override mechanism to better support localisation of your application.
     *
     * @param field The {@link ReceiptField field} for which to get the value for.
     * @param key The {@link String key} associated with the {@link ReceiptField field} within the {@link #fields} collection.
     * @param localizer A {@link IReceiptTextManager text manager} override for deriving the value relevant to a native application.
     * @return A {@link String string} containing the value for the particular {@link ReceiptField field}.
     */
    protected String getValueForField(ReceiptField field, String key, IReceiptTextManager localizer) {
        String value = null;

        // Every value compared in the else branch is in validValues. So with no localizer, a value
        // that reaches that branch matches none of them, and no localizer method is called. The
        // raw value is then kept.
        if (localizer == null && validValues.contains(field.getValue())) {
            value = field.getValue();
        } else {
            // Matching uses display values, not keys. If an override of createValues gives two
            // keys the same text, the first comparison in this chain wins. SWIPE and ICC have no
            // mapping and stay unchanged.
            String fv = field.getValue();

            if(fv.equals(valuesByKey.get(cashKey))) {
                value = localizer.getCashText();
            } else if(fv.equals(valuesByKey.get(chequeKey))) {
                value = localizer.getChequeText();
            } else if(fv.equals(valuesByKey.get(contactlessKey))) {
                value = localizer.getContactlessText();
            } else if(fv.equals(valuesByKey.get(saleKey))) {
                value = localizer.getSaleText();
            } else if(fv.equals(valuesByKey.get(refundKey))) {
                value = localizer.getRefundText();
            } else if(fv.equals(valuesByKey.get(pinAndSignatureVerifiedKey))) {
                value = localizer.getPINAndSignatureVerifiedText();
            } else if(fv.equals(valuesByKey.get(pinVerifiedKey))) {
                value = localizer.getPINVerifiedText();
            } else if(fv.equals(valuesByKey.get(signatureVerifiedKey))) {
                value = localizer.getSignatureVerifiedText();
            } else if(fv.equals(valuesByKey.get(consumerDeviceVerificationKey))) {
                value = localizer.getConsumerDeviceVerificationText();
            } else if(fv.equals(valuesByKey.get(noCardholderVerificationKey))) {
                value = localizer.getNoCardholderVerificationText();
            } else if(fv.equals(valuesByKey.get(approvedKey))) {
                value = localizer.getApprovedText();
            } else if (fv.equals(valuesByKey.get(partialApprovalKey))) {
                value = localizer.getPartialApprovalText();
            } else if(fv.equals(valuesByKey.get(declinedKey))) {
                value = localizer.getDeclinedText();
            } else if(fv.equals(valuesByKey.get(retentionKey))) {
                value = localizer.getRetentionReminderString();
            }
        }

        // A text manager that returns null for a mapped value falls back to the default text.
        if (value == null) {
            value = field.getValue();
        }

        // The currency code is prefixed with no separator, after localisation. A char code "GBP"
        // and a value "10.00" give "GBP10.00".
        if(key.equals("cem.receipt.transcationtotal") || key.equals("cem.receipt.transcationavailableofflinespendingamount") || key.equals("cem.receipt.partialamountauthorised") || key.equals("cem.receipt.gratuity")) {
            value = currency.getCharCode() + value;
        }

        return value;
    }

    /**
     * Holds the display values, not the keys, that may be printed without a text manager. It must
     * be rebuilt whenever valuesByKey changes.
     */
    private ArrayList<String> buildValidValues() {
        ArrayList<String> valid = new ArrayList<>();
        valid.add(valuesByKey.get(cashKey));
        valid.add(valuesByKey.get(chequeKey));
        valid.add(valuesByKey.get(swipeKey));
        valid.add(valuesByKey.get(iccKey));
        valid.add(valuesByKey.get(contactlessKey));
        valid.add(valuesByKey.get(saleKey));
        valid.add(valuesByKey.get(refundKey));
        valid.add(valuesByKey.get(noCardholderVerificationKey));
        valid.add(valuesByKey.get(pinAndSignatureVerifiedKey));
        valid.add(valuesByKey.get(pinVerifiedKey));
        valid.add(valuesByKey.get(signatureVerifiedKey));
        valid.add(valuesByKey.get(consumerDeviceVerificationKey));
        valid.add(valuesByKey.get(approvedKey));
        valid.add(valuesByKey.get(partialApprovalKey));
        valid.add(valuesByKey.get(declinedKey));
        valid.add(valuesByKey.get(retentionKey));
        return valid;
    }

    /**
     * Creates the default display values, keyed by the {@link #saleKey base keys}.
     * @return A {@link HashMap} containing the ReceiptData-related values.
     */
    protected HashMap<String, String> createValues() {
        // Overrides change the printed text. The keys stay fixed because populateReceiptData and
        // getValueForField look values up by key.
        HashMap<String, String> values = new HashMap<>();
        values.put(saleKey, "SALE");
        values.put(refundKey, "REFUND");
        values.put(cashKey, "CASH");
        values.put(chequeKey, "CHEQUE");
        values.put(swipeKey, "SWIPE");
        values.put(contactlessKey, "CONTACTLESS");
        values.put(visaContactlessKey, "VISA CONTACTLESS");
        values.put(iccKey, "ICC");
        values.put(noCardholderVerificationKey, "NO CARDHOLDER VERIFICATION");
        values.put(pinAndSignatureVerifiedKey, "PIN & SIGNATURE VERIFIED");
        values.put(pinVerifiedKey, "PIN VERIFIED");
        values.put(signatureVerifiedKey, "SIGNATURE VERIFIED");
        values.put(consumerDeviceVerificationKey, "CONSUMER DEVICE VERIFICATION");
        values.put(approvedKey, "APPROVED");
        values.put(partialApprovalKey, "***PARTIAL APPROVAL***");
        values.put(declinedKey, "DECLINED");
        values.put(retentionKey, "Please retain for your records");
        values.put(pleaseSignBelowKey, "Please sign below");
        values.put(merchantCopyKey, "Merchant Copy");
        values.put(customerCopyKey, "Customer Copy");
        return values;
    }

    /**
     * Creates the labels that take precedence over any other label for the given receipt field keys
     * when using {@link #getPreformattedReceiptText(IReceiptTextManager, boolean) getPreformattedReceiptText}.
     * Empty by default.
     * @return A {@link HashMap} containing the ReceiptData-related labels.
     */
    protected HashMap<String, String> createMandatoryLabels(){
        // Called from the base constructor before subclass fields are initialised. Labels filled
        // in later need updateReceiptFieldLabels.
        return new HashMap<>();
    }

    /**
     * Updates the {@link ReceiptField receipt field} labels after having been initially created due to late or mixed population of the {@link #mandatoryLabels mandatory label properties}.
     */
    protected void updateReceiptFieldLabels(){
        // Only keys in recommendedOrder are checked, so fields outside the order, such as the
        // currency, are never relabelled.
        for(String key : recommendedOrder) {
            if(mandatoryLabels.containsKey(key)) {
                if(!fields.containsKey(key)){
                    continue;
                }
                String label = mandatoryLabels.get(key);
                ReceiptField preformatted = fields.get(key);
                // The comparison handles null on either side. A field is replaced only when its
                // label differs.
                if((label == null && preformatted.getLabel() != null) || (label != null && !label.equals(preformatted.getLabel()))) {
                    // A new ReceiptField replaces the old one, so references obtained earlier from
                    // getAllFields keep the old label.
                    ReceiptField updated = new ReceiptField(label, preformatted.getValue(), preformatted.getInclusion());
                    fields.put(key, updated);
                }
            }
        }
    }

    /**
     * Matches keys case-insensitively and returns noIndex (-1) when the key is not in the order.
     */
    protected int indexOfReceiptFieldWithKey(String key) {
        for (int i = 0; i < recommendedOrder.size(); i++) {
            if (recommendedOrder.get(i).equalsIgnoreCase(key)) {
                return i;
            }
        }
        return noIndex;

    }

    protected String getPreformattedSignatureLine(IReceiptTextManager textManager, boolean forMerchant) {
        String signatureMessage = null;

        if (textManager != null) {
            signatureMessage = textManager.getPleaseSignBelowText();
        }
        String defaultMessage = valuesByKey.get(pleaseSignBelowKey);

        // A null from the text manager falls back to "Please sign below".
        if (signatureMessage == null) {
            signatureMessage = defaultMessage;
        }

        // Upper-casing uses the device's default locale, so the result can differ between locales.
        // Four empty lines leave room to sign above the dotted line.
        String preformatted = signatureMessage.toUpperCase(Locale.getDefault()) + "\n";
        preformatted += "\n" + "\n" + "\n" + "\n";
        preformatted += ".............................\n";

        return preformatted;
    }

    protected void parseAdditionalReceiptData() throws XmlPullParserException, IOException  {
        if (transactionData.getTransactionId() == null) {
            return;
        }

        // The transaction ID is read as XML. The text of each item element is stored under its id
        // attribute. A later item with the same id overwrites an earlier one, and an item without
        // id is stored under a null key.
        String attributeXml = transactionData.getTransactionId();

        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();

        parser.setInput( new StringReader(attributeXml));

        int eventType = parser.getEventType();
        additionalData = new HashMap<>();

        do {
            // next() is called before the first check, so the initial START_DOCUMENT event is
            // skipped.
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                HashMap<String, String> attributes = readAttributes(parser);
                // nextText requires the item to contain only text. Nested elements make it throw,
                // which ends parsing with the items read so far kept.
                additionalData.put(attributes.get("id"), parser.nextText());
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);

        Log.d("Debug", "LOG");
    }

    protected boolean IsNoCvmTransaction() {
        return !transactionData.isCompleted() && !transactionData.isVoided() && !transactionData.isReversed()
                && (transactionData.getPaymentMethod() == CardEntryType.ICC || transactionData.getPaymentMethod() == CardEntryType.MAG || transactionData.getPaymentMethod() == CardEntryType.CONTACTLESS || transactionData.getPaymentMethod() == CardEntryType.CONTACTLESS_VISA);
    }

    /**
     * The parser is namespace-aware, so names are local names without prefixes. Attributes with
     * the same local name in different namespaces overwrite each other.
     */
    HashMap<String, String> readAttributes(XmlPullParser attributeSource) {
        HashMap<String, String> attrs = new HashMap<>();
        for (int i = 0; i < attributeSource.getAttributeCount(); i++) {
            attrs.put(attributeSource.getAttributeName(i), attributeSource.getAttributeValue(i));
        }

        return attrs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Only the order, the transaction and the fields are written. Everything else is rebuilt
        // or left unset by the Parcel constructor.
        out.writeList(recommendedOrder);
        out.writeParcelable(transactionData, i);
        // The count is written first because the reading loop needs it. HashMap order is
        // arbitrary, but print order comes from recommendedOrder.
        out.writeInt(fields.size());
        for(String key : fields.keySet()){
            out.writeString(key);
            out.writeParcelable(fields.get(key), i);
        }
    }

    public static final Creator<ReceiptData> CREATOR = new Creator<ReceiptData>() {
        @Override
        public ReceiptData createFromParcel(Parcel in) {
            return new ReceiptData(in);

        }

        @Override
        public ReceiptData[] newArray(int size) {
            return new ReceiptData[size];
        }
    };
}
