/*
 * A transaction result that adds card and authorisation details copied from a Response.
 * populateFrom first lets TransactionResult2 fill its own fields, then copies the auth code, ICC
 * tags, scheme, PAN, issue number, authorisation entity, card hash, card reference and acquirer
 * response code. The voice referral number is kept only for a VoiceReferralRequired result. The
 * deferred reason and auth code can also be set afterwards.
 */
package com.tellalix.cardeasemobile;

import com.tellalix.AuthorisationEntity;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.Response;
import com.tellalix.ResultCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class ResponseDetails
    extends TransactionResult2
    implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String authCode;
    private List<ICCTag> iccTags;
    private String cardScheme;
    private String pan;
    private String issueNumber;
    private AuthorisationEntity authorisationEntity;
    private String voiceReferralNumber;
    private String acquirerResponseCode;
    /**
     * Stays None unless setDeferredReason is called; populateFrom never changes it.
     */
    private DeferredAuthorizationReason deferredReason = DeferredAuthorizationReason.None;
    
    @Override
    void populateFrom(Response response, Currency currency)
    {
    	// Must run first so that the base class has filled its share before the fields below are
    	// set.
    	super.populateFrom(response, currency);

        authCode = response.getAuthCode();
        iccTags = response.getICCTags();
        cardScheme = response.getCardScheme();
        pan = response.getPAN();
        issueNumber = response.getIssueNumber();
        authorisationEntity = response.getAuthorisationEntity();
        // cardHash and cardReference are not declared in this class, so these assignments set
        // fields of TransactionResult2.
        cardHash = response.getCardHash();
        cardReference = response.getCardReference();
        acquirerResponseCode = response.getAcquirerResponseCode();

        // For any other result code, voiceReferralNumber keeps its current value, which is null on
        // a new object.
        if (response.getResultCode() == ResultCode.VoiceReferralRequired) {
            voiceReferralNumber = response.getVoiceReferralTelephoneNumber();
        }
    }

    String getAuthCode()
    {
        return authCode;
    }

    /**
     * Replaces the auth code copied by populateFrom.
     */
    void setAuthCode(String newAuthCode)
    {
        this.authCode = newAuthCode;
    }

    List<ICCTag> getIccTags()
    {
        return iccTags;
    }

    String getCardScheme()
    {
        return cardScheme;
    }

    String getPan()
    {
        return pan;
    }

    String getIssueNumber()
    {
        return issueNumber;
    }

    AuthorisationEntity getAuthorisationEntity()
    {
        return authorisationEntity;
    }

    String getVoiceReferralNumber()
    {
        return voiceReferralNumber;
    }

    /**
     * Returns the value of the first extended property named exactly receipt-data
     * (case-sensitive), or null when there is no such property or the list is null.
     */
    String getReceiptData()
    {
        ArrayList<ExtendedProperty> list = super.getExtendedProperties();
        if (list != null) {
            for (ExtendedProperty p : list) {
                if (p.getName().equals("receipt-data")) {
                    return p.getValue();
                }
            }
        }
        return null;
    }

    String getAcquirerResponseCode()
    {
        return acquirerResponseCode;
    }

    void setDeferredReason(DeferredAuthorizationReason deferredReason)
    {
        this.deferredReason = deferredReason;
    }

    DeferredAuthorizationReason getDeferredReason()
    {
        return deferredReason;
    }
}
