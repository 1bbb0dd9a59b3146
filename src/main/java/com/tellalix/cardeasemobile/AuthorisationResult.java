package com.tellalix.cardeasemobile;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The merchant account that authorises a transaction: its acquirer, provider and merchant, and the
 * card schemes it accepts (each named, with the scheme's code as its id).
 */
class AuthorisationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IdentifiedItem acquirer;
    private final IdentifiedItem provider;
    private final IdentifiedItem merchant;
    private final ArrayList<IdentifiedItem> cardSchemes;

    AuthorisationResult(IdentifiedItem acquirer, IdentifiedItem provider, IdentifiedItem merchant, ArrayList<IdentifiedItem> cardSchemes) {
        this.acquirer = acquirer;
        this.provider = provider;
        this.merchant = merchant;
        this.cardSchemes = cardSchemes;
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
