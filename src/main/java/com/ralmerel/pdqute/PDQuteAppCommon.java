/*
 * Base Application that lets the app's components reach the application object, its API client and
 * its database handles through one typed entry point. Every getter here returns a neutral default
 * (NONE or null), so a subclass must override them to supply real values. isMobile reads a stored
 * "device_type" setting through DaoConfig against getDb(), with 2 as the default.
 */
package com.ralmerel.pdqute;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralmerel.pdqute.db.DaoConfig;
import com.ralmerel.pdqute.db.DatabaseHelper;

public class PDQuteAppCommon extends Application {

    /**
     * Throws ClassCastException if the process's application object is not this class or a
     * subclass.
     */
    public static PDQuteAppCommon getApplication(Context context) {
        return (PDQuteAppCommon) context.getApplicationContext();
    }

    /**
     * NONE is what getType reports unless a subclass overrides it.
     */
    public enum APP_TYPE {
        NONE,
        FAREPAY,
        PDQUTE,

        PCI_Specialist,
        CIP,
        PAYTAP,
        CARDPAY365,
        WISE,
        CARDPAYMENT,
        PLUSPAYMENT,
        CARDCONNECT,
        SHEPPAY,
        STAYLOW,
        ZER04,
        VOIXPAY,
        VITALPAY,
        EMS,
        BLUEHARBOUR,
        EPAYMERCHANT,
        SERVICECENTRAL,
        JEALCONSULTANTS,
        PAYMENTWORLD,
        GBSOLUTIONS,
        REALAGENT,
        SAVERMERCHANT,
        MYMERCHANTSERVICES,
        MARHABA,
        PAYMENTSMATTER,
        EASYCARDSERVICES,
        EASTANGLIAN,
        INTEGRITYPAYMENTS,
        BUSINESSCARE,
        DIGIPAY,
        BIRKDALEPAYMENTS,
        PUREPAY,
        MILLSMOORE,
        UKCARDLINE,
        PROMPTPAYMENT,
        SWIFTPAY,
        OPENUTILITIES,
        CLEARPAY,
        EASYSWITCH
    }

    public APP_TYPE getType() {
        return APP_TYPE.NONE;
    }

    public PDQuteApi getApi() {
        return null;
    }

    /**
     * Only a stored value of 1 counts as mobile, so a missing setting falls back to 2 and gives
     * false.
     */
    public boolean isMobile() {
        return new DaoConfig().getValIntDefaultValue("device_type", getDb(), 2).intValue() == 1;
    }

    public SQLiteDatabase getDb() {
        return null;
    }

    public DatabaseHelper getCtx() {
        return null;
    }

    public SQLiteDatabase getDb1() {
        return null;
    }

}
