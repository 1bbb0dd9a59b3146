/*
 * Parses the login reply into outlet, terminal, charge and receipt settings. The Reply constructor
 * calls Parse, which first lets Reply read the status and errors. Only when the status is true
 * does it copy each known top-level key into a string field, and the receipt labels and images
 * from the nested receipt_defaults object. Every value is kept as the text JSONObject.getString
 * returns, even numeric-looking ones such as rate or transaction_charge.
 */
package com.ralmerel.pdqute.models;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Login extends Reply {
    /**
     * These fields have no initializers, so the values Parse assigns while the Reply constructor
     * runs stay in place afterwards.
     */
    public String outlet_id;
    public String outlet_name;
    public String terminal_id;
    public String transaction_key;
    public String mis_username;
    public String rate;
    public String retailer_mid;
    public String merchant_transaction_percentage;
    public String transaction_charge_display;
    public String transaction_charge;
    public String device_type;
    public String uses_taximeter;
    // privacy policy
    public String data_agreement_privacy_policy_agree;
    public String privacy_policy_link;
    // fields for printing
    public String receipt_template_receipt_header;
    public String receipt_template_receipt_header_image;
    public String receipt_template_receipt_company_name;
    public String receipt_template_label_badge_number;
    public String receipt_template_receipt_badge_number;
    public String receipt_template_label_date;
    public String receipt_template_label_time;
    public String receipt_template_label_sale;
    public String receipt_template_label_tip;
    public String receipt_template_label_total;
    public String receipt_template_label_card_number;
    public String receipt_template_label_expiry;
    public String receipt_template_receipt_footer;
    public String receipt_template_receipt_footer_image;

    public Login(JSONObject json) throws Exception {
        super(json);
    }

    @Override
    public void Parse() throws Exception {
        super.Parse();
        // With a false status no field is set, so all stay null, including the two charge fields
        // that otherwise default to "0".
        if (getStatus()) {
            JSONObject json = getJson();
            if (json != null) {
                if (json.has("outlet_id"))
                    outlet_id = json.getString("outlet_id");
                if (json.has("outlet_name"))
                    outlet_name = json.getString("outlet_name");
                if (json.has("terminal_id"))
                    terminal_id = json.getString("terminal_id");
                if (json.has("transaction_key"))
                    transaction_key = json.getString("transaction_key");
                if (json.has("mis_username"))
                    mis_username = json.getString("mis_username");
                if (json.has("rate"))
                    rate = json.getString("rate");
                if (json.has("retailer_mid"))
                    retailer_mid = json.getString("retailer_mid");
                // A missing key gives "0" rather than null, as with transaction_charge below; the
                // other top-level fields stay null when absent.
                if (json.has("merchant_transaction_percentage"))
                    merchant_transaction_percentage = json.getString("merchant_transaction_percentage");
                else
                    merchant_transaction_percentage = "0";
                if (json.has("transaction_charge_display"))
                    transaction_charge_display = json.getString("transaction_charge_display");
                if (json.has("transaction_charge"))
                    transaction_charge = json.getString("transaction_charge");
                else
                    transaction_charge = "0";
                if (json.has("device_type"))
                    device_type = json.getString("device_type");
                if (json.has("uses_taximeter"))
                    uses_taximeter = json.getString("uses_taximeter");
                if (json.has("data_agreement_privacy_policy_agree"))
                    data_agreement_privacy_policy_agree = json.getString("data_agreement_privacy_policy_agree");
                if (json.has("privacy_policy_link"))
                    privacy_policy_link = json.getString("privacy_policy_link");
                // getJSONObject throws if receipt_defaults is not an object, and the exception
                // leaves Parse and the constructor; the fields read above are already set by then.
                if (json.has("receipt_defaults")) {
                    JSONObject receipt_defaults = json.getJSONObject("receipt_defaults");
                    if (receipt_defaults.has("receipt_template_receipt_header"))
                        receipt_template_receipt_header = receipt_defaults.getString("receipt_template_receipt_header");
                    if (receipt_defaults.has("receipt_template_receipt_header_image"))
                        receipt_template_receipt_header_image = receipt_defaults.getString("receipt_template_receipt_header_image");
                    if (receipt_defaults.has("receipt_template_receipt_company_name"))
                        receipt_template_receipt_company_name = receipt_defaults.getString("receipt_template_receipt_company_name");
                    if (receipt_defaults.has("receipt_template_label_badge_number"))
                        receipt_template_label_badge_number = receipt_defaults.getString("receipt_template_label_badge_number");
                    if (receipt_defaults.has("receipt_template_receipt_badge_number"))
                        receipt_template_receipt_badge_number = receipt_defaults.getString("receipt_template_receipt_badge_number");
                    if (receipt_defaults.has("receipt_template_label_date"))
                        receipt_template_label_date = receipt_defaults.getString("receipt_template_label_date");
                    if (receipt_defaults.has("receipt_template_label_time"))
                        receipt_template_label_time = receipt_defaults.getString("receipt_template_label_time");
                    if (receipt_defaults.has("receipt_template_label_sale"))
                        receipt_template_label_sale = receipt_defaults.getString("receipt_template_label_sale");
                    if (receipt_defaults.has("receipt_template_label_tip"))
                        receipt_template_label_tip = receipt_defaults.getString("receipt_template_label_tip");
                    if (receipt_defaults.has("receipt_template_label_total"))
                        receipt_template_label_total = receipt_defaults.getString("receipt_template_label_total");
                    if (receipt_defaults.has("receipt_template_label_card_number"))
                        receipt_template_label_card_number = receipt_defaults.getString("receipt_template_label_card_number");
                    if (receipt_defaults.has("receipt_template_label_expiry"))
                        receipt_template_label_expiry = receipt_defaults.getString("receipt_template_label_expiry");
                    if (receipt_defaults.has("receipt_template_receipt_footer"))
                        receipt_template_receipt_footer = receipt_defaults.getString("receipt_template_receipt_footer");
                    if (receipt_defaults.has("receipt_template_receipt_footer_image"))
                        receipt_template_receipt_footer_image = receipt_defaults.getString("receipt_template_receipt_footer_image");
                }
            }
        }
    }


}
