/*
 * These tests check the receipt text ReceiptData builds for chip sales, covering gratuity,
 * cashback balance, customer and merchant copies, signed receipts, and declines by card or by
 * issuer. cardSale builds a GBP sale of 1000 minor units with four chip tags. receipt saves a
 * receipt format override before creating the ReceiptData, so the format chosen is the one the
 * text follows. texts builds a text manager from getter-name and text pairs for tests that replace
 * the default wording.
 */
package com.tellalix.cardeasemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellalix.ICCTag;
import com.tellalix.ICCTagValueType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The receipt rules: gratuity, the customer and merchant copies, and declined receipts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiptRulesTest {
    /**
     * Exponent 2: amounts in minor units print with two decimals, so 1000 is GBP10.00.
     */
    static final Currency GBP = new Currency("826", "£", "GBP", 2);

    private CardEaseMobileProperties properties;

    @Before
    public void setUp() throws Exception {
        GatewaySdk.start("10,50000");
        properties = CardEaseMobileProperties.fetch();
        properties.setMerchantAccounts(ReceiptJobsTest.ACCOUNTS);
        properties.setReceiptHeader("Example Merchant Ltd");
        properties.setMerchantNameAddress("Example Shop, High St");
        properties.saveSettings(true);
    }

    @After
    public void tearDown() throws Exception {
        GatewaySdk.stop();
    }

    /**
     * A chip sale as the PIN pad driver records it.
     */
    static Transaction2 cardSale(TransactionResultEnum result, long gratuity) {
        // The amount is 1000 minor units and the gratuity is added on top of it.
        Transaction2 t = new Transaction2("1000", gratuity, GBP, "A1B2C3", "0123456789ABCDEF", null,
                "VISA CREDIT", "01/02/2024 10:00:00", null, result, TransactionStateEnum.Committed,
                CardEntryType.ICC, TransactionTypeEnum.SALE, null);
        t.setPan("4761730000000011");
        t.setEmvPan("A0000000031010");
        t.addIccTag(new ICCTag("0x9F26", ICCTagValueType.AsciiHex, "1122334455667788"));
        t.addIccTag(new ICCTag("0x9F27", ICCTagValueType.AsciiHex, "80"));
        t.addIccTag(new ICCTag("0x9F36", ICCTagValueType.AsciiHex, "0012"));
        t.addIccTag(new ICCTag("0x8A", ICCTagValueType.AsciiHex, "3030"));
        return t;
    }

    private ReceiptData receipt(String format, Transaction2 t) throws Exception {
        // The override is saved before createForTransaction, which reads it when choosing the
        // customer and merchant formats.
        properties.setTestReceiptSelectorOverride(format);
        properties.saveSettings(true);
        return ReceiptData.createForTransaction(t);
    }

    /**
     * A text manager answering the given getters, and null for the others.
     */
    static IReceiptTextManager texts(String... getterAndText) {
        final Map<String, String> texts = new HashMap<>();
        // Arguments are read in pairs, so an odd count throws on the last getter name.
        for (int i = 0; i < getterAndText.length; i += 2) {
            texts.put(getterAndText[i], getterAndText[i + 1]);
        }
        // Every call on the proxy looks up the method name, so a getter not listed returns null.
        return (IReceiptTextManager) Proxy.newProxyInstance(IReceiptTextManager.class.getClassLoader(),
                new Class<?>[]{IReceiptTextManager.class}, (proxy, method, args) -> texts.get(method.getName()));
    }

    @Test
    public void aGratuityIsPrintedAndAddedToTheTotal() throws Exception {
        String withTip = receipt("plain,plain", cardSale(TransactionResultEnum.Approved, 150)).getPreformattedReceiptText(false);
        String without = receipt("plain,plain", cardSale(TransactionResultEnum.Approved, 0)).getPreformattedReceiptText(false);

        // The gratuity is added to the sale: 1000 + 150 = 1150, which prints as GBP11.50.
        assertTrue(withTip, withTip.contains("SALE\nGratuity: GBP1.50\nTotal: GBP11.50\n"));
        assertFalse(without, without.contains("Gratuity"));
        assertTrue(without, without.contains("SALE\nTotal: GBP10.00\n"));
    }

    @Test
    public void onlyTheCustomerCopyShowsTheBalance() throws Exception {
        Transaction2 t = cardSale(TransactionResultEnum.Approved, 0);
        t.setCashbackAmount("500");
        ReceiptData receipt = receipt("plain,plain", t);

        String customer = receipt.getPreformattedReceiptText(false);
        String merchant = receipt.getPreformattedReceiptText(true);

        // A cashback of 500 minor units shows as a balance of GBP5.00 on the customer copy only.
        assertTrue(customer, customer.contains("Balance: GBP5.00\n"));
        assertTrue(customer, customer.endsWith("Customer Copy\n\n"));
        assertFalse(merchant, merchant.contains("Balance"));
        assertTrue(merchant, merchant.endsWith("Merchant Copy\n\n"));
    }

    @Test
    public void theMerchantCopyOfASignedReceiptIsSignedInTheFormatsOwnWords() throws Exception {
        Transaction2 t = cardSale(TransactionResultEnum.Approved, 0);
        t.markVoided();
        ReceiptData receipt = receipt(MerchantReceipt.signatureGuid + "," + MerchantReceipt.secondaryGuid, t);
        IReceiptTextManager french = texts("getPleaseSignBelowText", "Signez ici", "getSaleText", "VENTE", "getApprovedText", "ACCEPTEE");

        // The same French texts are given to both copies, but only the merchant copy of this
        // format gets the signature line.
        String merchant = receipt.getPreformattedReceiptText(french, true);
        String customer = receipt.getPreformattedReceiptText(french, false);

        // The merchant copy keeps its own words, PURCHASE and CARDHOLDER SIGNATURE, where the text
        // manager's approved text ACCEPTEE still appears.
        assertTrue(merchant, merchant.contains("\n.............................\nCARDHOLDER SIGNATURE\nMerchant Copy\n\n"));
        assertTrue(merchant, merchant.contains("PURCHASE\n"));
        assertTrue(merchant, merchant.contains("ACCEPTEE\n"));
        assertFalse(customer, customer.contains("CARDHOLDER SIGNATURE"));
        assertTrue(customer, customer.endsWith("Customer Copy\n\n"));
    }

    @Test
    public void aReceiptDeclinedByTheCardLeavesOutTheAgreementAndTheCryptogram() throws Exception {
        String customerFormat = CustomerReceipt.signatureGuid + "," + CustomerReceipt.secondaryGuid;
        Transaction2 byCard = cardSale(TransactionResultEnum.Declined, 0);
        // A completed transaction with PIN entered is read as declined by the card; byIssuer has
        // neither set and reads as declined by the issuer.
        byCard.markCompleted();
        byCard.setPinEntered(true);
        Transaction2 byIssuer = cardSale(TransactionResultEnum.Declined, 0);

        String card = receipt(customerFormat, byCard).getPreformattedReceiptText(false);
        String issuer = receipt(customerFormat, byIssuer).getPreformattedReceiptText(false);

        assertTrue(card, card.contains("DECLINED BY CARD\n"));
        assertFalse(card, card.contains("I AGREE"));
        // The card decline drops the cryptogram tags 9F26 and 9F27 but keeps 9F36.
        assertFalse(card, card.contains("9F26: "));
        assertFalse(card, card.contains("9F27: "));
        assertTrue(card, card.contains("9F36: 0012\n"));
        assertTrue(issuer, issuer.contains("DECLINED BY ISSUER\n"));
        assertTrue(issuer, issuer.contains("9F26: 1122334455667788\n"));
    }
}
