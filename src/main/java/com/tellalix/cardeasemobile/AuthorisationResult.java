package com.tellalix.cardeasemobile;

import java.util.ArrayList;

/**
 * One merchant account (see {@link MerchantAccounts}): for its payment method, the acquirer,
 * provider and merchant that authorise a transaction, the currencies taken and the card schemes
 * accepted (each named, with the scheme's code as its id).
 */
class AuthorisationResult {

    final PaymentMethod paymentMethod;
    IdentifiedItem acquirer;
    IdentifiedItem provider;
    IdentifiedItem merchant;
    final ArrayList<Currency> currencies = new ArrayList<Currency>();
    final ArrayList<IdentifiedItem> cardSchemes = new ArrayList<IdentifiedItem>();

    AuthorisationResult(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    IdentifiedItem getAcquirer() {
        return acquirer;
    }

    IdentifiedItem getProvider() {
        return provider;
    }

    IdentifiedItem getMerchant() {
        return merchant;
    }

    /**
     * Returns the accepted card scheme with the given scheme's code, or null.
     */
    IdentifiedItem findCardScheme(CardSchemeID scheme) {
        if (scheme != null) {
            for (IdentifiedItem cardScheme : cardSchemes) {
                if (String.valueOf(scheme.getCardSchemeID()).equals(cardScheme.getId())) {
                    return cardScheme;
                }
            }
        }
        return null;
    }
}
