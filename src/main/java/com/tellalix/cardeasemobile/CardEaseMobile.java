/*
 * Serves as the single entry point of an Android payment SDK. A static singleton exists only after
 * initialise and setPassword unlock an encrypted property database, and every public operation
 * checks disposal, pin pad status, terminal state and configuration before handing work to a pin
 * pad driver, printer connection, transaction client or the HTTPS receipt service. Slow work such
 * as TMS updates, cash, cheque and refund requests, printing and server-sent receipts runs on new
 * threads and reports back through listener callbacks, not return values. Driver events go through
 * queueEvent into a list that one dispatcher thread per instance drains in order. Static fields
 * (instance, initialising, passwordAttemptsRemaining, applicationIdentifier) link the lifecycle
 * methods, so initialise must precede setPassword, and dispose or reset needs the pin pad status
 * to be Idle.
 */
package com.tellalix.cardeasemobile;

import static com.tellalix.cardeasemobile.CardEaseMobileErrorCode.DataOutputErrorCode.DeviceNotAbleToSendEmails;
import static com.tellalix.cardeasemobile.CardEaseMobileErrorCode.DataOutputErrorCode.DeviceNotCapableOfSendingSms;
import static com.tellalix.cardeasemobile.CardEaseMobileErrorCode.DataOutputErrorCode.PrintingNotAvailableInTheDevice;
import static com.tellalix.cardeasemobile.CardEaseMobileErrorCode.DataOutputErrorCode.ReceiptSourceEmailNotSupported;
import static com.tellalix.cardeasemobile.CardEaseMobileErrorCode.DataOutputErrorCode.ReceiptSourceSMSNotSupported;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.Client;
import com.tellalix.ErrorCode;
import com.tellalix.ICCTag;
import com.tellalix.TLSSocketFactory;
import com.tellalix.cardeasemobile.CardEaseEvent.CardDetailsEvent;
import com.tellalix.cardeasemobile.CardEaseEvent.DeferredAuthorizationEvent;
import com.tellalix.cardeasemobile.CardEaseEvent.ForcedAcceptanceEvent;
import com.tellalix.cardeasemobile.CardEaseEvent.IdVerificationEvent;
import com.tellalix.cardeasemobile.CardEaseEvent.PartialApprovalEvent;
import com.tellalix.cardeasemobile.CardEaseEvent.ProcessUpdateEvent;
import com.tellalix.cardeasemobile.CardEaseEvent.SignatureEvent;
import com.tellalix.cardeasemobile.CardEaseEvent.TransactionResultEvent;
import com.tellalix.cardeasemobile.CardEaseEvent.VoiceReferralEvent;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.BluetoothConnectionErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.BluetoothPairingErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.ConfigurationErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.PortCommsConnectionErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.StorageErrorCode;
import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.TransactionErrorCode;
import com.tellalix.cardeasemobile.IBluetoothStateUpdateListener.BluetoothState;
import com.tellalix.cardeasemobile.Transport.TransportType;
import com.tellalix.internal.XMLWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Provides all of the commands implemented by the CardEaseMobile SDK.
 *
 */
public class CardEaseMobile {
  /**
   * Passes 0.66 to the TMS state's isConfigUpdateDueWithin and returns its answer unchanged.
   * Unlike isUpdateRequired it ignores the status check and the terminal state, so it can be true
   * for a disabled terminal.
   */
  public boolean isForcedUpdateRecommended() {
    return TmsState.getInstance().isConfigUpdateDueWithin(0.66);
  }

  /**
   * An overdue status update is enough on its own. A due config update counts only while the
   * terminal state is enabled, so a disabled terminal with a due config and a current status
   * returns false.
   */
  public boolean isUpdateRequired() {
    TmsState tmsState = TmsState.getInstance();
    return tmsState.isStatusUpdateOverdue() ||
        (tmsState.isTerminalState() && tmsState.isConfigUpdateDue());
  }

  /**
   * The checks before the thread starts throw synchronously to the caller. The TMS work then runs
   * in two phases on one background thread: a status check and a config download. forceCheck makes
   * both phases run even when nothing is due, and forceDownload is passed on to the download call
   * only. The outcome reaches updateListener through exactly one of updateFailed or
   * updateFinished.
   */
  public void updateFromTms(final ITmsUpdateListener updateListener,
                            final boolean forceCheck, final boolean forceDownload) throws ConfigurationException, DeviceRootedException {
    // Only one pin-pad-status-guarded operation may run at a time. This method claims the slot
    // further down by setting UpdatingFromTMS.
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }

    // applicationIdentifier is the static value stored by the initialise thread, so this fails if
    // initialisation has not stored it yet.
    if (applicationIdentifier == null) {
      throw new IllegalArgumentException(
          "CardEaseMobile::updateFromTms applicationIdentifier may not be null.");
    }

    if (applicationIdentifier.length() == 0) {
      throw new IllegalArgumentException(
          "CardEaseMobile::updateFromTms applicationIdentifier may not be empty.");
    }

    // The rooted-device check runs before any properties are read or credentials chosen.
    if (Root.isDeviceRooted(context)) {
      throw new DeviceRootedException();
    }

    // This one props object is captured by the worker thread and used for both phases and for
    // applying the downloaded configuration.
    final CardEaseMobileProperties props = CardEaseMobileProperties.fetch();

    if (isPinPadCheckRequired()) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadCheckRequired);
    }
    String pinPadModel = props.getPinPadModelName();

    String terminalIdToUse = null;
    String transactionKeyToUse = null;

    // Live mode picks the live terminal id and key; otherwise the test pair is used. Only the
    // chosen pair is checked for emptiness below.
    if (props.isLiveMode()) {
      terminalIdToUse = props.getLiveCardEaseTerminalId();
      transactionKeyToUse = props.getLiveTransactionKey();
    } else {
      terminalIdToUse = props.getTestCardEaseTerminalId();
      transactionKeyToUse = props.getTestTransactionKey();
    }

    // An empty terminal id, transaction key or pin pad model name means the update cannot be
    // addressed, so nothing is started and the status stays Idle.
    if (terminalIdToUse.length() == 0 || transactionKeyToUse.length() == 0 || pinPadModel.length() == 0) {
      throw new ConfigurationException(ConfigurationErrorCode.UpdateNotConfigured);
    }

    // The status is set before the thread starts, so a second call made right away is already
    // rejected. Every return path in the thread sets it back to Idle before calling the listener,
    // which leaves the listener free to start another operation.
    PinPadStatusReporter.setStatus(PinPadStatus.UpdatingFromTMS);


    new Thread() {
      public void run() {
        TmsState tmsState = TmsState.getInstance();
        Date utcDate = null;
        // Phase one runs when the status update is overdue or forceCheck is set. Otherwise utcDate
        // stays null unless phase two fills it in.
        if (tmsState.isStatusUpdateOverdue() || forceCheck) {
          // The attempt is recorded and saved before the network call. A failed or interrupted
          // fetch therefore still leaves the attempt stored.
          tmsState.recordStatusAttempt();

          try {
            tmsState.save();
          }
          catch (StorageException e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getStorageErrorCode());
            }
            return;
          }

          try {
            // Connection and TMS configuration failures each pass their own error code to
            // updateFailed, after the status has gone back to Idle.
            utcDate = tmsUpdater.fetchUtcDate(props, tmsState);
          }
          catch (ConnectionException2 e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getErrorCode());
            }
            return;
          }
          catch (TmsConfigurationException e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getErrorCode());
            }
            return;
          }

          // Success is recorded only after fetchUtcDate has returned, and it is then saved
          // separately. A failed save reports a storage error even though the fetch itself worked.
          tmsState.recordStatusSuccess();

          try {
            tmsState.save();
          }
          catch (StorageException e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getStorageErrorCode());
            }
            return;
          }
        }

        // This condition is read after phase one has finished, so anything phase one stored in
        // tmsState is already visible here. forceCheck forces the download only while the terminal
        // state is enabled.
        if (tmsState.isTerminalState() && (tmsState.isConfigUpdateDue() || forceCheck)) {
          final File cacheDir = context.getCacheDir();

          // Cached server responses are removed before downloading. A file named response_1.xml
          // matches because it contains both "response" and ".xml"; response.json does not.
          final File[] filesToDelete = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
              return filename.contains("response") && filename.contains(".xml");
            }
          });

          for (File fileToDelete : filesToDelete) {
            fileToDelete.delete();
          }

          try {
            // The download replaces any date from phase one. The terminal state is set to enabled
            // only after the download returns without an exception.
            utcDate = tmsUpdater.downloadUtcDate(props, tmsState, forceDownload);
            tmsState.setTerminalState(true);
          }
          catch (ConnectionException2 e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getErrorCode());
            }
            return;
          }
          catch (TmsConfigurationException e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getErrorCode());
            }
            return;
          }
          catch (StorageException e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getStorageErrorCode());
            }
            return;
          }

          try {
            // The downloaded configuration is applied before the applied flag is set, so a failure
            // in applyTmsConfiguration leaves the flag untouched and is reported by its own error
            // code.
            props.applyTmsConfiguration();
            props.setTmsConfigurationApplied(true);
          }
          catch (TmsConfigurationException e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getErrorCode());
            }
            return;
          }
          catch (StorageException e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getStorageErrorCode());
            }
            return;
          }

          // The successful config update is recorded and saved last. A storage failure here is
          // reported even though the new configuration has already been applied.
          tmsState.recordSuccessfulConfigUpdate();

          try {
            tmsState.save();
          }
          catch (StorageException e1) {
            PinPadStatusReporter.setStatus(PinPadStatus.Idle);
            if (updateListener != null) {
              updateListener.updateFailed(e1.getStorageErrorCode());
            }
            return;
          }

          // A live instance is replaced so that the new TMS settings are read by a fresh
          // constructor. The old object is marked disposed, so callers still holding it get
          // InvalidInstanceException. Its pin pad, printer and offline session monitor are closed.
          // The new instance starts with no pin pad or printer connection, so callers must connect
          // again.
          if (isInitialised()) {
            instance.disposed = true;

            if (instance.pinPad != null) {
              instance.pinPad.close();
            }

            if (instance.printer != null) {
              instance.printer.disconnect();
            }

            if (instance.sessionMonitor != null) {
              instance.sessionMonitor.stop();
            }

            stopEventDispatcher();
            // create a new instance so access can be made to the new TMS settings
            instance = new CardEaseMobile(context);
          }
        }

        // Both phases can be skipped, for example when forceCheck is false and nothing is due.
        // updateFinished then receives a null date.
        PinPadStatusReporter.setStatus(PinPadStatus.Idle);
        if (updateListener != null) {
          updateListener.updateFinished(utcDate);
        }
      }
    }.start();
  }

  /**
   * Writes one complete XML request to the given writer and closes it at the end. The request
   * holds the application and platform headers, the device, the terminal credentials, the pin pad
   * description, an optional reference, the email content, optional BCC copies and an optional
   * location fix. sendEmailData calls this on its HTTPS thread before reading the response code.
   */
  private void writeEmailRequest(XMLWriter xw, String terminalId, String transactionKey, String Identifier, String toEmailAddress, String subject, String body, String fromEmailAddress, String fromName, String reference, Context context, Location location) throws IOException {
    xw.writeStartDocument();
    xw.writeStartElement("CardEaseTms");
    xw.writeAttributeString("version", "1.0.0");
    xw.writeStartElement("Request");
    xw.writeAttributeString("type", "email");
    xw.writeStartElement("Application");
    xw.writeAttributeString("version", CardEaseMobileProperties.getSoftwareVersion());
    xw.writeAttributeString("revision", Identifier);
    xw.writeString(CardEaseMobileProperties.getSoftwareName());
    xw.writeEndElement();
    xw.writeStartElement("Platform");
    xw.writeAttributeString("version", Build.VERSION.RELEASE);
    xw.writeString("Android");
    xw.writeEndElement();
    xw.writeElementString("Manufacturer", Build.MANUFACTURER);
    xw.writeStartElement("Device");
    // The id attribute is added only on devices that have telephony and return a non-null id. A
    // SecurityException from missing permission is swallowed, and the Device element is then
    // written without the attribute.
    if (context.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
      try {
        TelephonyManager myTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imeiSIM1 = myTm.getDeviceId();
        if (imeiSIM1 != null)
          xw.writeAttributeString("id", imeiSIM1);
      } catch (SecurityException ex) {
        // No permission, do nothing
      }
    }
    xw.writeString(Build.MODEL);
    xw.writeEndElement();
    xw.writeStartElement("Terminal");
    xw.writeAttributeString("format", "cardease");
    xw.writeElementString("TerminalId", terminalId);
    xw.writeElementString("TransactionKey", transactionKey);
    xw.writeEndElement();
    xw.writeStartElement("PinPad");
    // The version attribute comes from the kernel version that the properties report for the pin
    // pad.
    xw.writeAttributeString("version", properties.getKernelVersionOnPinpad());
    // When the name matcher accepts the configured pin pad name, the text is a fixed model prefix
    // plus that name, and the prefix carries an extra contactless marker when contactless is
    // enabled. Any other pin pad is described by its configured model name.
    if (DeviceNameMatcher.isDbpDevice(properties.getPinPadName())) {
    if(ConfigurationManager.INSTANCE.isContactlessEnabled()){
      xw.writeString("Datecs-BluePad-50-Ctls-"+properties.getPinPadName());
    }
    else{
      xw.writeString("Datecs-BluePad-50-"+properties.getPinPadName());
    }}
    else{
      xw.writeString(properties.getPinPadModelName());
      }
    xw.writeEndElement();
    // The Response element tells the server which content type to use for its reply.
    xw.writeStartElement("Response");
    xw.writeAttributeString("type", "application/x-deflate");
    xw.writeEndElement();

    // A null reference leaves out the whole reference element, so callers that pass null, such as
    // the chip-tag email, send no reference.
    if (reference != null) {
      xw.writeStartElement("CardEaseReference");
      xw.writeString(reference);
      xw.writeEndElement();
    }

    // The Email element holds Body (with a format attribute listing three MIME types), From (Name
    // and Address), Subject and a Tos list that carries exactly one To address.
    xw.writeStartElement("Email");

    xw.writeStartElement("Body");
    xw.writeAttributeString("format", "text/plain,text/html,application/pdf");
    xw.writeString(body);
    xw.writeEndElement();

    xw.writeStartElement("From");
    xw.writeStartElement("Name");
    xw.writeString(fromName);
    xw.writeEndElement();
    xw.writeStartElement("Address");
    xw.writeString(fromEmailAddress);
    xw.writeEndElement();
    xw.writeEndElement();

    xw.writeStartElement("Subject");
    xw.writeString(subject);
    xw.writeEndElement();
    xw.writeStartElement("Tos");
    xw.writeStartElement("To");
    xw.writeString(toEmailAddress);
    xw.writeEndElement();
    xw.writeEndElement();

    // A BCCs element is written only for a non-null, non-empty copy list. An empty list writes
    // nothing, and the server gets no empty BCCs element.
    Vector<String> bcc = properties.getReceiptCopyEmails();
    if (bcc != null) {
      if (!bcc.isEmpty()) {
        xw.writeStartElement("BCCs");
        for (String addr : bcc) {
          xw.writeStartElement("BCC");
          xw.writeString(addr);
          xw.writeEndElement();
        }
        xw.writeEndElement();
      }
    }

    // The location block appears only for a non-null fix. The linked-refund and chip-tag emails
    // pass null, while receipt-string emails pass the current tracked fix, which is itself null
    // when tracking is off.
    if (location != null) {
      //get the provider
      String provider = "Unknown";
      // Provider names are matched without regard to case: "gps" becomes Gps, "network" becomes
      // Network, and any other provider, such as "fused", becomes Unknown.
      if (location.getProvider().equalsIgnoreCase("gps")) {
        provider = "Gps";
      } else if (location.getProvider().equalsIgnoreCase("network")) {
        provider = "Network";
      }
      //get the fix time
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(location.getTime());

      //get the location element
      xw.writeStartElement("Location");

      xw.writeStartElement("FixUtc");
      xw.writeAttributeString("format", "yyyyMMddHHmmss");
      // The fix time is formatted in UTC with Locale.US, so the 14 digits (year through second)
      // come out the same whatever the device's time zone or locale.
      SimpleDateFormat fixFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
      fixFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      String fixTime = fixFormat.format(c.getTime());
      xw.writeString(fixTime);
      xw.writeEndElement();

      xw.writeStartElement("Format");
      xw.writeString("DDD.DDDDDD");
      xw.writeEndElement();

      xw.writeStartElement("Latitude");
      // Locale.US keeps '.' as the decimal separator on every device locale. A latitude of 51.5 is
      // written as 51.500000 and a longitude of -0.1276 as -0.127600.
      xw.writeString(String.format(Locale.US, "%.6f", location.getLatitude()));
      xw.writeEndElement();

      xw.writeStartElement("Longitude");
      xw.writeString(String.format(Locale.US, "%.6f", location.getLongitude()));
      xw.writeEndElement();

      // Altitude is written only when the fix carries one, so the element is missing from network
      // fixes that have no altitude.
      if (location.hasAltitude()) {
        xw.writeStartElement("Altitude");
        xw.writeString(String.format(Locale.US, "%.6f", location.getAltitude()));
        xw.writeEndElement();
      }

      // The horizontal accuracy is rounded to one decimal and sent in the PDOP element; an
      // accuracy of 12.34 is written as 12.3.
      xw.writeStartElement("PDOP");
      xw.writeString(String.format(Locale.US, "%.1f", location.getAccuracy()));
      xw.writeEndElement();

      xw.writeStartElement("Source");
      xw.writeString(provider);
      xw.writeEndElement();

      xw.writeEndElement();
    }

    // These three calls close Email, Request and the root element, in that order. The writer is
    // then closed before the caller asks for the response code.
    xw.writeEndElement();
    xw.writeEndElement();
    xw.writeEndElement();
    xw.close();
  }

  /**
   * Builds the SMS request with the same header elements as the email request, then an Sms element
   * that holds Body, From and a PhoneNumbers list with a single number. The number is rewritten to
   * international form before it is written.
   */
  private void writeSmsRequest(XMLWriter xw, String terminalId, String transactionKey, String Identifier, String phoneNumber, String body, String fromName, String reference, Context context) throws IOException {
    xw.writeStartDocument();
    xw.writeStartElement("CardEaseTms");
    xw.writeAttributeString("version", "1.0.0");
    xw.writeStartElement("Request");
    xw.writeAttributeString("type", "sms");
    xw.writeStartElement("Application");
    xw.writeAttributeString("version", CardEaseMobileProperties.getSoftwareVersion());
    xw.writeAttributeString("revision", Identifier);
    xw.writeString(CardEaseMobileProperties.getSoftwareName());
    xw.writeEndElement();
    xw.writeStartElement("Platform");
    xw.writeAttributeString("version", Build.VERSION.RELEASE);
    xw.writeString("Android");
    xw.writeEndElement();
    xw.writeElementString("Manufacturer", Build.MANUFACTURER);
    xw.writeStartElement("Device");
    if (context.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
      try {
        TelephonyManager myTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imeiSIM1 = myTm.getDeviceId();
        if (imeiSIM1 != null)
          xw.writeAttributeString("id", imeiSIM1);
      } catch (SecurityException ex) {
        // No permission, do nothing
      }
    }
    xw.writeString(Build.MODEL);
    xw.writeEndElement();
    xw.writeStartElement("Terminal");
    xw.writeAttributeString("format", "cardease");
    xw.writeElementString("TerminalId", terminalId);
    xw.writeElementString("TransactionKey", transactionKey);
    xw.writeEndElement();
    xw.writeStartElement("PinPad");
    xw.writeAttributeString("version", properties.getKernelVersionOnPinpad());
    if (DeviceNameMatcher.isDbpDevice(properties.getPinPadName())) {
      if(ConfigurationManager.INSTANCE.isContactlessEnabled()) {
          xw.writeString("Datecs-BluePad-50-Ctls-" + properties.getPinPadName());
      }
      else {
        xw.writeString("Datecs-BluePad-50-" + properties.getPinPadName());
      }
    }
    else{
      xw.writeString(properties.getPinPadModelName());
     }
    xw.writeEndElement();
    xw.writeStartElement("Response");
    xw.writeAttributeString("type", "application/x-deflate");
    xw.writeEndElement();

    if (reference != null) {
      xw.writeStartElement("CardEaseReference");
      xw.writeString(reference);
      xw.writeEndElement();
    }

    xw.writeStartElement("Sms");
    xw.writeStartElement("Body");
    xw.writeString(body);
    xw.writeEndElement();
    xw.writeStartElement("From");
    xw.writeString(fromName);
    xw.writeEndElement();
    xw.writeStartElement("PhoneNumbers");
    xw.writeStartElement("PhoneNumber");

    // Convert the number to international format
    if (!phoneNumber.startsWith("+")) {
      if (phoneNumber.startsWith("00")) {
        phoneNumber = "+".concat(phoneNumber.substring(2));
      } else if (phoneNumber.startsWith(properties.getPhoneNumberTrunkPrefix()) || properties.getPhoneNumberTrunkPrefix().length() == 0) {
        phoneNumber = "+".concat(properties.getPhoneNumberInternationalCallingCode()).concat(phoneNumber.substring(properties.getPhoneNumberTrunkPrefix().length()));
      } else {
        phoneNumber = "+".concat(phoneNumber);
      }
    }


    // The five end calls close PhoneNumber, PhoneNumbers, Sms, Request and the root element.
    xw.writeString(phoneNumber);
    xw.writeEndElement();
    xw.writeEndElement();
    xw.writeEndElement();
    xw.writeEndElement();
    xw.writeEndElement();
    xw.close();
  }


  /**
   * Connects to the configured PIN Pad
   *
   * @param connectionListener
   * @throws ConnectionException
   * @throws ConfigurationException
   */
  public void connectToPinPad(IPinPadConnectionListener connectionListener) throws ConfigurationException, ConnectionException {
    // Checks run in a fixed order: busy status, application identifier, disposal, pending pin pad
    // check, terminal readiness, P2PE whitelist and home network identity. Only then is the
    // transport picked and the matching private connect method called. Any failed check throws
    // before a driver is created or cancelled.
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }

    if (applicationIdentifier == null) {
      throw new IllegalArgumentException(
          "CardEaseMobile::connectToPinPad applicationIdentifier may not be null.");
    }

    if (applicationIdentifier.length() == 0) {
      throw new IllegalArgumentException(
          "CardEaseMobile::connectToPinPad applicationIdentifier may not be empty.");
    }

    if (disposed == true) throw new InvalidInstanceException();

    if (ConfigurationManager.INSTANCE.isPinPadCheckRequired()) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadCheckRequired);
    }

    // ensureTerminalReady throws when an application update is required, a TMS update is due or
    // overdue, or the terminal is disabled.
    ensureTerminalReady();
    // With P2PE support on, the pin pad's serial number must appear in the allowed list for its
    // make and model. When either the serial or the list is null, the check is skipped.
    if (properties.isPciP2PESupported()) {
        String sn = properties.getPointOfInteraction().getSerialNumber();
        DeviceConfigParser config = properties.getPciP2peConfiguration();
        ArrayList<String> sns = config.getAllowedValues(properties.getPointOfInteraction().getMake(), properties.getPointOfInteraction().getModel());
        if (sns != null && sn != null) {
            if (!sns.contains(sn)) {
                // The rejected serial is reported before the exception, so the report is made even
                // though the connection is refused.
                P2peWhitelistReporter.getInstance().reportDeviceNotOnWhitelist(sn);
                throw new ConfigurationException(ConfigurationErrorCode.DeviceNotPresentOnWhitelist);
            }
        }
    }
    if (!properties.isValidHomeNetworkIdentity(context)) {
      throw new ConfigurationException(ConfigurationErrorCode.InvalidHomeNetworkIdentity);
    }

    // getPinPadConnectionType tests USB before Bluetooth and returns Unknown when the configured
    // name matches neither, which ends in the final else branch below.
    TransportType connectionType = getPinPadConnectionType();

    if (connectionType == null) {
      throw new BluetoothConnectionException(BluetoothConnectionErrorCode.NoDeviceSelected);
    }

    if (connectionType == TransportType.Bluetooth) {
      connectBluetoothPinPad(connectionListener);
    } else if (connectionType == TransportType.Usb) {
      connectUsbPinPad(connectionListener);
    } else {
      throw new ConnectionException(BluetoothConnectionErrorCode.NoDeviceSelected);
    }
  }

  /**
   * A driver that is ready on Bluetooth blocks a second connect. A driver on the other transport
   * is cancelled first, so only one driver owns the pin pad. A Bluetooth driver that is not ready
   * is simply replaced. The matcher checks run in a fixed order, and the first one that accepts
   * the configured name picks the driver class.
   */
  private void connectBluetoothPinPad(IPinPadConnectionListener connectionListener) throws ConfigurationException, ConnectionException {
    if ((isPinPadConnected() && Transport.activeType == TransportType.Bluetooth)) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadAlreadyConnected);
    } else if (pinPad != null && Transport.activeType != TransportType.Bluetooth) {
      pinPad.cancel();
    }
    String pinPadName = properties.getPinPadName();
    // The active transport is switched before the name is matched, so it already reads Bluetooth
    // when the final else throws.
    Transport.activeType = TransportType.Bluetooth;
    if ((DeviceNameMatcher.isPayCellDevice(pinPadName))) {
      // The connection listener and the SDK listener are both handed to the new driver, which is
      // where connection progress is reported.
      pinPad = new BluetoothPinPad(properties, connectionListener, listener, context);
    } else if ((DeviceNameMatcher.isMiuraDevice(pinPadName))) {
      pinPad = new MiuraPinPadDriver(properties, connectionListener, listener, applicationIdentifier, context);
    } else if (DeviceNameMatcher.isDbpDevice(pinPadName)) {
      pinPad = new Bluepad50PinPad(properties, connectionListener, listener, context);
    } else
      throw new BluetoothConnectionException(BluetoothConnectionErrorCode.NoDeviceSelected);
  }

  /**
   * For USB the configured pin pad name must equal a key of getUsbPinPads, which is the USB device
   * name, and that device must pass isUsbPosDevice. Every failure throws NoDeviceSelected.
   */
  private void connectUsbPinPad(IPinPadConnectionListener connectionListener) throws ConfigurationException, ConnectionException {
    if ((isPinPadConnected() && Transport.activeType == TransportType.Usb)) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadAlreadyConnected);
    } else if (pinPad != null && Transport.activeType != TransportType.Usb) {
      pinPad.cancel();
    }
    if (!(properties.getPinPadName() == null || properties.getPinPadName().length() == 0)) {
      Transport.activeType = TransportType.Usb;
      HashMap<String, UsbDevice> usbDevices = getUsbPinPads();
      UsbDevice usbDevice = usbDevices.get(properties.getPinPadName());
      if (usbDevice != null) {
        if (DeviceNameMatcher.isUsbPosDevice(usbDevice)) {
          pinPad = new MiuraPinPadDriver(usbDevice, properties, connectionListener, listener, applicationIdentifier, context);
        } else {
          throw new UsbConnectionException(PortCommsConnectionErrorCode.NoDeviceSelected);
        }
      } else {
        throw new UsbConnectionException(PortCommsConnectionErrorCode.NoDeviceSelected);
      }
    } else {
      throw new UsbConnectionException(PortCommsConnectionErrorCode.NoDeviceSelected);
    }

  }

  /**
   * Unlike connectToPinPad, this skips the application identifier, terminal readiness, whitelist
   * and home network checks. It can therefore run while isPinPadCheckRequired is true, which
   * connectToPinPad refuses.
   */
  public void pinPadCheck(IPinPadCheckListener pinPadCheckListener) throws ConnectionException, ConfigurationException {
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }

    if (disposed == true) throw new InvalidInstanceException();

    TransportType connectionType = getPinPadConnectionType();

    if (connectionType == TransportType.Bluetooth) {
      checkBluetoothPinPad(pinPadCheckListener);
    } else if (connectionType == TransportType.Usb) {
      checkUsbPinPad(pinPadCheckListener);
    } else {
      throw new ConnectionException(PortCommsConnectionErrorCode.NoDeviceSelected);
    }
  }

  /**
   * The existing driver is cancelled when it runs on the other transport or is already connected
   * over Bluetooth. The properties are fetched into a local variable, so the instance field is
   * left as it was. The drivers are built with their check-listener constructors.
   */
  private void checkBluetoothPinPad(IPinPadCheckListener pinPadCheckListener)
      throws ConnectionException, ConfigurationException {
    if ((pinPad != null && Transport.activeType != TransportType.Bluetooth) || (isPinPadConnected()
        && Transport.activeType == TransportType.Bluetooth)) {
      pinPad.cancel();
    }
    CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
    String pinPadName = properties.getPinPadName();
    Transport.activeType = TransportType.Bluetooth;
    if ((DeviceNameMatcher.isPayCellDevice(pinPadName))) {
      pinPad = new BluetoothPinPad(properties, pinPadCheckListener);
    } else if ((DeviceNameMatcher.isMiuraDevice(pinPadName))) {
      pinPad = new MiuraPinPadDriver(properties,pinPadCheckListener);
    } else if (DeviceNameMatcher.isDbpDevice(pinPadName)) {
      pinPad = new Bluepad50PinPad(properties, pinPadCheckListener);
    } else
      throw new BluetoothConnectionException(PortCommsConnectionErrorCode.NoDeviceSelected);
  }

  /**
   * This is the same cancel rule as the Bluetooth check, and the USB device is looked up by name
   * the same way connectUsbPinPad does it.
   */
  private void checkUsbPinPad(IPinPadCheckListener pinPadCheckListener) throws ConnectionException, ConfigurationException {
    if ((pinPad != null && Transport.activeType != TransportType.Usb) || (isPinPadConnected()
        && Transport.activeType == TransportType.Usb)) {
      pinPad.cancel();
    }
    Transport.activeType = TransportType.Usb;
    CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
    if (!(properties.getPinPadName() == null || properties.getPinPadName().length() == 0)) {
      HashMap<String, UsbDevice> usbDevices = getUsbPinPads();
      UsbDevice usbDevice = usbDevices.get(properties.getPinPadName());
      if (usbDevice != null) {
        if (DeviceNameMatcher.isUsbPosDevice(usbDevice)) {
          pinPad = new MiuraPinPadDriver(usbDevice, properties,
              context, pinPadCheckListener);
        } else {
          throw new UsbConnectionException(PortCommsConnectionErrorCode.NoDeviceSelected);
        }
      } else {
        throw new UsbConnectionException(PortCommsConnectionErrorCode.NoDeviceSelected);
      }
    } else {
      throw new UsbConnectionException(PortCommsConnectionErrorCode.NoDeviceSelected);
    }
  }

  /**
   * Reads the pin pad check flag straight from ConfigurationManager. connectToPinPad and
   * updateFromTms both refuse to run while it is true.
   */
  public boolean isPinPadCheckRequired() {
    return ConfigurationManager.INSTANCE.isPinPadCheckRequired();
  }


  /**
   * Guarded by ConnectionStateHolder instead of the pin pad status. An unknown printer name does
   * not throw: the listener gets connectionFailed with NoDeviceSelected, and no printer object is
   * created.
   */
  public void connectToPrinter(IPrinterConnectionListener connectionListener) throws ConfigurationException {

    if (ConnectionStateHolder.getState() != ConnectionState.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }

    if (disposed == true) throw new InvalidInstanceException();

    ensureTerminalReady();
    if (isPrinterConnected()) {
      throw new ConfigurationException(ConfigurationErrorCode.PrinterAlreadyConnected);
    }

    // An existing printer object that is not connected is disconnected before it is replaced, so
    // the old link is released.
    if (printer != null) {
      printer.disconnect();
    }
    String printerName = properties.getPrinterName();
    try {
      // Names are compared exactly and are case-sensitive. Two model names map to one connection
      // class and two others to the wrapped class.
      if ((printerName.compareTo("DPP-250") == 0) || (printerName.compareTo("DPP-250C") == 0)) {

        printer = new BluetoothPrinterConnection(connectionListener, printerName);
      } else if ((printerName.compareTo("SPP-R200") == 0) || (printerName.compareTo("SPP-R200II") == 0)) {

        printer = new WrappedPrinterConnection(connectionListener, printerName);
      } else if (connectionListener != null) {

        connectionListener.connectionFailed(BluetoothConnectionErrorCode.NoDeviceSelected);
      }

    } catch (BluetoothConnectionException e) {

      if (connectionListener != null) {
        connectionListener.connectionFailed(e.getBluetoothConnectionErrorCode());
      }
    }
  }

  /**
   * Returns the names of bonded Bluetooth devices that any of the three pin pad name matchers
   * accepts. It returns an empty array when the device has no Bluetooth adapter or nothing is
   * bonded.
   */
  public String[] getPairedPinPads() {
    Vector<String> nameVector = new Vector<String>();
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    if (bt != null) {
      Set<BluetoothDevice> pairedDevices = bt.getBondedDevices();
      if (pairedDevices.size() > 0) {
        for (BluetoothDevice device : pairedDevices) {
          String name = device.getName();
          if ((DeviceNameMatcher.isPayCellDevice(name)) || (DeviceNameMatcher.isMiuraDevice(name)) || DeviceNameMatcher.isDbpDevice(name)) {
            nameVector.addElement(name);
          }
        }
      }
    }

    String[] names = new String[nameVector.size()];
    nameVector.copyInto(names);
    return names;
  }

  /**
   * Keys the map by USB device name, not by product name, and keeps only devices whose vendor id
   * equals 0x0525. When the USB service is missing the map is empty, and getPinPadConnectionType
   * then falls back to Bluetooth.
   */
  public HashMap<String, UsbDevice> getUsbPinPads() {
    HashMap<String, UsbDevice> usbDevices = new HashMap<String, UsbDevice>();
    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    if (usbManager != null) {
      HashMap<String, UsbDevice> connectedUsbDevices = usbManager.getDeviceList();
      for (UsbDevice usbDevice : connectedUsbDevices.values()) {
        if (usbDevice.getVendorId() == 0x0525)
          usbDevices.put(usbDevice.getDeviceName(), usbDevice);
      }
    }
    return usbDevices;
  }

  /**
   * Keeps bonded devices whose name exactly equals one of four printer model names.
   * isPrinterPaired and searchForBluetoothPrinters use this list.
   */
  public String[] getPairedPrinters() {
    Vector<String> nameVector = new Vector<String>();
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    if (bt != null) {
      Set<BluetoothDevice> pairedDevices = bt.getBondedDevices();
      if (pairedDevices.size() > 0) {
        for (BluetoothDevice device : pairedDevices) {
          String name = device.getName();
          if (name.compareTo("DPP-250") == 0) {
            nameVector.addElement(name);
          } else if (name.compareTo("DPP-250C") == 0) {
            nameVector.addElement(name);
          } else if (name.compareTo("SPP-R200") == 0) {
            nameVector.addElement(name);
          } else if (name.compareTo("SPP-R200II") == 0) {
            nameVector.addElement(name);
          }
        }
      }
    }

    String[] names = new String[nameVector.size()];
    nameVector.copyInto(names);
    return names;
  }

  /**
   * Throws on a disposed instance. It returns the driver's isReady, and false when no driver has
   * been created.
   */
  public boolean isPinPadConnected() {
    if (disposed == true) throw new InvalidInstanceException();
    if (pinPad != null) {
      return pinPad.isReady();
    } else {
      return false;
    }
  }

  /**
   * Throws on a disposed instance. It returns the printer's isConnected, and false before any
   * connectToPrinter call.
   */
  public boolean isPrinterConnected() {
    if (disposed == true) throw new InvalidInstanceException();
    if (printer != null) {
      return printer.isConnected();
    } else {
      return false;
    }
  }

  /**
   * Performs a sale using a card with magnetic stripe or Integrated Circuit card (ICC)
   *
   * @param amount
   * @param reference
   * @throws ConfigurationException
   * @throws TransactionException
   */
  public void processSaleTransaction(String amount, CardEaseMobileAmountTypeEnum amountType, String reference) throws ConfigurationException, TransactionException {
    // The busy check comes before the disposal check, so a disposed instance whose pin pad is busy
    // reports AnotherOperationBeingProcessed.
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }
    if (disposed == true) throw new InvalidInstanceException();
    // The properties field is refetched so that the checks below and the driver's transaction use
    // the current configuration.
    properties = CardEaseMobileProperties.fetch();
    ensureTerminalReady();

    // The card payment method must have the configured currency among its available currencies.
    checkCurrencyAvailable(PaymentMethod.Card);

    if (!properties.isValidHomeNetworkIdentity(context)) {
      throw new ConfigurationException(ConfigurationErrorCode.InvalidHomeNetworkIdentity);
    }

    if (pinPad == null || !pinPad.isReady()) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
    }

    // A null reference becomes an empty string before validation, so validateReference never sees
    // null.
    if (reference == null) {
      reference = "";
    }

    CardEaseMobileUtils.validateAmount(amount);
    CardEaseMobileUtils.validateReference(reference, "processSaleTransaction");

    // The driver runs the card transaction. Its progress and result come back as events through
    // queueEvent and the dispatcher, not through this call.
    pinPad.startTransaction(amount, amountType, reference, TransactionTypeEnum.SALE, properties);
  }

  /**
   * Performs a refund using a card with magnetic stripe or Integrated Circuit card (ICC)
   *
   * @param amount
   * @param reference
   * @param operatorId
   * @throws ConfigurationException
   * @throws TransactionException
   */
  public void processRefundTransaction(String amount, String reference,
                                       CardEaseMobileAmountTypeEnum amountType, String operatorId) throws ConfigurationException,
      TransactionException {

    // Same path as a sale, with two more gates: standalone refunds must be enabled, and an
    // operator PIN may be required.
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }

    if (disposed == true) throw new InvalidInstanceException();

    properties = CardEaseMobileProperties.fetch();
    ensureTerminalReady();
    checkCurrencyAvailable(PaymentMethod.Card);
    if (!properties.isValidHomeNetworkIdentity(context)) {
      throw new ConfigurationException(ConfigurationErrorCode.InvalidHomeNetworkIdentity);
    }

    if (properties.areStandaloneRefundsSupported() == false) {
      throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundNotSupported);
    }

    if (pinPad == null || !pinPad.isReady()) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
    }

    // When operator PINs are required for refunds, the operator id is first checked for form and
    // then matched against the configured PIN.
    if (properties.isOperatorPinRequiredForRefunds()) {
      CardEaseMobileUtils.validateOperatorId(operatorId, "processRefundTransaction");
      CardEaseMobileUtils.verifyOperatorPin(operatorId, properties.getOperatorPin());
    }

    if (reference == null) {
      reference = "";
    }

    CardEaseMobileUtils.validateAmount(amount);
    CardEaseMobileUtils.validateReference(reference, "processRefundTransaction");

    pinPad.startTransaction(amount, amountType, reference, TransactionTypeEnum.REFUND, properties);
  }

  /**
   * Processes a cash transaction
   *
   * @param amount
   * @param reference
   */
  public void processCashTransaction(String amount, String reference) throws ConfigurationException, TransactionException {
    // Cash and cheque calls never check the pin pad status or connection, because they never use
    // the pin pad. They go straight to the server through startTransaction.
    if(reference==null){
      reference="";
    }
    // Refetching properties here matters because checkTransactionPreconditions and the worker
    // thread both read the field.
    properties = CardEaseMobileProperties.fetch();
    if (!properties.areCashTransactionsSupported()) {
      throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
    }
    checkCurrencyAvailable(PaymentMethod.Cash);

    checkTransactionPreconditions(amount, reference, "processCashTransaction");

    startTransaction(amount, reference, CardEntryType.CASH, TransactionTypeEnum.SALE);
  }

  /**
   * Processes a cheque transaction
   *
   * @param amount
   * @param reference
   */
  public void processChequeTransaction(String amount, String reference) throws ConfigurationException, TransactionException {
    if(reference==null){
      reference="";
    }
    properties = CardEaseMobileProperties.fetch();
    if (!properties.areChequeTransactionsSupported()) {
      throw new ConfigurationException(ConfigurationErrorCode.ChequeTransactionsNotSupported);
    }
    checkCurrencyAvailable(PaymentMethod.Cheque);

    checkTransactionPreconditions(amount, reference, "processChequeTransaction");

    startTransaction(amount, reference, CardEntryType.CHEQUE, TransactionTypeEnum.SALE);
  }

  /**
   * Processes a cash refund
   *
   * @param amount
   * @param reference
   * @param operatorId
   */
  public void processCashRefundTransaction(String amount, String reference, String operatorId) throws ConfigurationException, TransactionException {
    // The operator PIN check runs before the null reference is replaced, unlike the cash sale.
    // Either order leaves validateReference seeing a non-null value.
    properties = CardEaseMobileProperties.fetch();
    if (!properties.areCashTransactionsSupported()) {
      throw new ConfigurationException(ConfigurationErrorCode.CashTransactionsNotSupported);
    }
    checkCurrencyAvailable(PaymentMethod.Cash);


    if (properties.isOperatorPinRequiredForRefunds()) {
      CardEaseMobileUtils.validateOperatorId(operatorId, "processCashRefundTransaction");
      CardEaseMobileUtils.verifyOperatorPin(operatorId, properties.getOperatorPin());
    }
    if(reference==null){
      reference="";
    }
    checkTransactionPreconditions(amount, reference, "processCashRefundTransaction");

    startTransaction(amount, reference, CardEntryType.CASH, TransactionTypeEnum.REFUND);
  }

  /**
   * Processes a cheque refund
   *
   * @param amount
   * @param reference
   * @param operatorId
   */
  public void processChequeRefundTransaction(String amount, String reference, String operatorId) throws ConfigurationException, TransactionException {
    properties = CardEaseMobileProperties.fetch();
    if (!properties.areChequeTransactionsSupported()) {
      throw new ConfigurationException(ConfigurationErrorCode.ChequeTransactionsNotSupported);
    }
   checkCurrencyAvailable(PaymentMethod.Cheque);


    if (properties.isOperatorPinRequiredForRefunds()) {
      CardEaseMobileUtils.validateOperatorId(operatorId, "processChequeRefundTransaction");
      CardEaseMobileUtils.verifyOperatorPin(operatorId, properties.getOperatorPin());
    }
    if(reference==null){
      reference="";
    }
    checkTransactionPreconditions(amount, reference, "processChequeRefundTransaction");

    startTransaction(amount, reference, CardEntryType.CHEQUE, TransactionTypeEnum.REFUND);
  }

  /**
   * Callers must refresh the properties field first, because the home network check reads it.
   * Throws on a disposed instance, an unready terminal, an invalid network identity, or an invalid
   * amount or reference.
   */
  private void checkTransactionPreconditions(String amount, String reference, String methodName) throws ConfigurationException, TransactionException {
    if (disposed == true) throw new InvalidInstanceException();
    ensureTerminalReady();

    if (!properties.isValidHomeNetworkIdentity(context)) {
      throw new ConfigurationException(ConfigurationErrorCode.InvalidHomeNetworkIdentity);
    }

    CardEaseMobileUtils.validateAmount(amount);
    CardEaseMobileUtils.validateReference(reference, methodName);
  }

  /**
   * Runs a cash or cheque sale or refund on a new thread and reports only through
   * cashTransactionCompleted or chequeTransactionCompleted. A FAILED outcome with offline support
   * and room, or any CANCELLED outcome, is stored as an approved, committed transaction and
   * reported with a receipt. A FAILED outcome is also queued for resending. APPROVED is reported
   * as Declined without a receipt, and any other outcome as a list of errors.
   */
  private void startTransaction(final String amount, final String reference, final CardEntryType payMethod, final TransactionTypeEnum transactionTypeEnum) {
    new Thread() {
      public void run() {
        try {
          // The last transaction is cleared first, so no earlier receipt survives a failure. A
          // storage error here is ignored.
          properties.setLastTransactionDetails(null);
        }
        catch (StorageException e1) {
        }
        CardEaseXmlTransactionClient client = new CardEaseXmlTransactionClient(properties);
        String xmlRequest = null;
        try {
          // A failure to build the request is reported as ServerRequestError, and nothing is sent.
          xmlRequest = client.buildCashChequeXml(amount, reference, payMethod, transactionTypeEnum);
        } catch (CardEaseXMLRequestException e1) {
          List errors = new ArrayList();
          errors.add(TransactionErrorCode.ServerRequestError);
          notifyTransactionCompleted(null, errors,payMethod);
          return;
        }

        // The request is sent on this worker thread and blocks it until a result returns.
        TransactionResult2 result = client.sendXmlRequest(xmlRequest);
        boolean storeOffline = false;
        // A FAILED outcome is stored only when offline processing is on and there is room for this
        // amount. A storage error while checking room leaves storeOffline false, and the failure
        // is then reported as errors.
        if (result.getResultStatus() == ProcessingOutcome.FAILED
            && properties.isOfflineProcessingSupported()) {
          try {
            storeOffline = TransactionUtils.hasRoomForRecords(amount);
          }
          catch (StorageException e) {
          }
        }

        // CANCELLED always takes the stored path, whatever the offline setting.
        if (result.getResultStatus() == ProcessingOutcome.CANCELLED) {
          storeOffline = true;
        }

        if (storeOffline) {
          // When the server returned no usable local time, the current time is formatted for the
          // receipt.
          String localDateTime = CardDataUtils.formatDateTime14(result.getLocalDateTime());
          if (localDateTime == null) {
            localDateTime = CardDataUtils.formatReceiptDate(new Date());
          }
          Transaction2 transaction = new Transaction2(amount, 0L,
              properties.getCurrency(),
              null, result.getCardEaseReference(), null,
              null, localDateTime,
              null, TransactionResultEnum.Approved,
              TransactionStateEnum.Committed, payMethod,
              transactionTypeEnum, null);

          // An empty string is passed as the pan end, since cash and cheque have no card number.
          transaction.setReceiptText(properties.findTerminalIdentifier(""));

          try {
            properties.setLastTransactionDetails(transaction);
          }
          catch (StorageException e1) {
          }

          ReceiptData receiptData = new ReceiptData(transaction);

          // Queue the request so that it is sent when the server is reachable again
          if (result.getResultStatus() == ProcessingOutcome.FAILED) {
            // The queued record keeps the exact request XML, the server URL and the timeout, so
            // the offline manager can resend the same request later. The local time is converted
            // to ISO form, and the type is Sale or Refund to match the transaction type.
            OfflineTransactionRecord record = new OfflineTransactionRecord(
                TransactionUtils.displayToIso(localDateTime),
                amount, "0", reference,
                properties.getServerUrl(),
                properties.getServerTimeout(),
                transactionTypeEnum == TransactionTypeEnum.SALE ? CEMInternalOfflineRequestType.Sale : CEMInternalOfflineRequestType.Refund,
                OfflineRequest.CEMOfflineRequestState.Pending, xmlRequest, OfflineTransactionRecord.AuthType.EMPTY, OfflineTransactionRecord.Scope.PUBLIC, null);

            try {
              // When the record cannot be queued, the stored transaction is cleared again so no
              // receipt exists for it, and the listener gets the server errors followed by the
              // storage error.
              PropertyDatabase.getInstance().insertRecord(record);
            }
            catch (StorageException e1) {
              try {
                properties.setLastTransactionDetails(null);
              }
              catch (StorageException e2) {
              }

              List errors = new ArrayList();
              for (TransactionErrorCode errorCode : result.getTransactionErrors()) {
                errors.add(errorCode);
              }
              errors.add(e1.getStorageErrorCode());

              notifyTransactionCompleted(null, errors,payMethod);
              return;
            }
          }


          // The stored path ends with an Approved result that carries the receipt data built from
          // the stored transaction.
          notifyTransactionCompleted(new TransactionResult(TransactionResultEnum.Approved,
              result.getCardEaseReference(), amount,
              CardDataUtils.getTransactionDateTime(result, new Date()),
              CardDataUtils.getTransactionDate(result), receiptData,
              properties.getCurrency()), null, payMethod);

        } else {
          // An APPROVED outcome is reported as a Declined result with no receipt data and no
          // errors.
          if (result.getResultStatus() == ProcessingOutcome.APPROVED) {
            notifyTransactionCompleted(new TransactionResult(TransactionResultEnum.Declined,
                result.getCardEaseReference(), amount,
                CardDataUtils.getTransactionDateTime(result, new Date()),
                CardDataUtils.getTransactionDate(result),
                null,
                properties.getCurrency()),
                null, payMethod);
          } else {
            // Every other outcome gives a null result and the server's transaction errors copied
            // into a list.
            List errors = new ArrayList();
            for (TransactionErrorCode errorCode : result.getTransactionErrors()) {
              errors.add(errorCode);
            }

            notifyTransactionCompleted(null, errors, payMethod);

          }

        }
      }
    }.start();
  }

  /**
   * Update cardholder display
   *
   * @param message
   * @param displayTime
   * @throws PinpadCommandException
   */
  public void displayText(String message, int displayTime) throws PinpadCommandException, ConfigurationException {
    // Throws on a disposed instance, on a busy pin pad, or when no ready driver exists. The
    // message and display time go to the driver unchanged.
    if (disposed == true) throw new InvalidInstanceException();
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }
    if (pinPad == null || !pinPad.isReady()) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
    }

    pinPad.displayMessage(message, displayTime);
  }

  /**
   * Clear cardholder display
   *
   * @throws PinpadCommandException
   */
  public void clearText() throws PinpadCommandException, ConfigurationException {
    // Uses the same guards as displayText, then calls the driver's startPinEntry.
    if (disposed == true) throw new InvalidInstanceException();
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }

    if (pinPad == null || !pinPad.isReady()) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
    }

    pinPad.startPinEntry();
  }

  /**
   * Terminates a transaction in progress
   *
   * @throws PinpadCommandException
   */
  public void terminateTransaction() throws PinpadCommandException, ConfigurationException {
    // There is no pin pad status check, so this can be called while a transaction is running. It
    // only needs a ready driver.
    if (disposed == true) throw new InvalidInstanceException();
    if (pinPad == null || !pinPad.isReady()) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
    }

    pinPad.finishTransaction();
  }

  /**
   * Allows changing the listener to receive messages from the device.
   *
   * @param listener
   */
  public void setListener(ICardEaseMobileListener listener) {
    // The dispatcher thread reads this field for each event, so the new listener gets the next
    // dispatched event. The driver is given the same listener, so both paths report to one object.
    if (disposed == true) throw new InvalidInstanceException();
    this.listener = listener;
    if (pinPad != null) {
      pinPad.setTransactionListener(listener);
    }
  }

  /**
   * A null listener drops the result silently. Both startRefund and voidLinkedTransactions report
   * through here.
   */
  private void notifyRefundCompleted(
      TransactionResult result, ArrayList<TransactionErrorCode> errors) {
    if (listener != null) {
      listener.refundCompleted(result, errors);
    }
  }

  /**
   * Only CASH and CHEQUE reach a callback. Any other entry type is dropped without notice.
   */
  private void notifyTransactionCompleted(
      TransactionResult result, List<CardEaseMobileErrorCode> errors, CardEntryType payMethod) {
    if (listener != null) {
      if (payMethod == CardEntryType.CASH) {
        listener.cashTransactionCompleted(result, errors);
      } else if (payMethod == CardEntryType.CHEQUE) {
        listener.chequeTransactionCompleted(result, errors);
      }
    }
  }

  /**
   * testCheck reports through this, and nothing is delivered when no listener is set.
   */
  private void notifyTestCheckComplete(boolean success, ArrayList<TransactionErrorCode> errors) {
    if (listener != null) {
      listener.testCheckComplete(success, errors);
    }
  }

  /**
   * Prints a signature receipt
   *
   * @param printerListener
   * @throws DataOutputException
   */
  public void printSignatureReceipt(IDataOutputListener printerListener, IReceiptTextManager receiptTextManager) throws DataOutputException {

    // Unlike the other print methods, this does not check disposal. It prints the pending
    // transaction, not the last completed one, always showing the split cash amount.
    CardEaseReceiptData receiptData;
    String text;
    Transaction2 transaction;

    transaction = properties.getPendingTransactionDetails();

    receiptData = new CardEaseReceiptData(transaction);
    text = receiptData.getPreformattedReceiptText(receiptTextManager, true);

    printText(text, printerListener);

  }

  /**
   * Print the transaction receipt of the last completed transaction.
   *
   * @param printerListener
   * @param receiptTextManager
   * @throws DataOutputException
   */
  public void printLastTransactionReceipt(IDataOutputListener printerListener, IReceiptTextManager receiptTextManager, boolean showSplitCashAmount) throws DataOutputException {
    // In debug-output mode the chip tag lines are appended after the receipt text.
    if (disposed == true) throw new InvalidInstanceException();
    String receiptText = ReceiptData.createForTransaction(properties.getLastTransactionDetails()).getPreformattedReceiptText(receiptTextManager, showSplitCashAmount);
    if (properties.isOutputDebugging() == true) {
      receiptText = receiptText + formatLastTransactionICCTags();
    }
    printText(receiptText, printerListener);
  }

  /**
   * Print Chip Tags on the last transaction on a Chip card
   *
   * @throws DataOutputException
   */
  public void printLastTransactionICCTags(IDataOutputListener printerListener) throws DataOutputException {
    if (disposed == true) throw new InvalidInstanceException();
    // With no stored tags the formatted text is an empty string, and an empty print job is still
    // sent.
    String lastTransactionTags = formatLastTransactionICCTags();
    printText(lastTransactionTags, printerListener);
  }

  /**
   * Send by SMS the Chip Tags on last transaction on a Chip card
   *
   * @throws DataOutputException
   */
  public void sendSmsLastTransactionICCTags(String phoneNumber, String fromName, IDataOutputListener smsListener) throws DataOutputException {

    if (disposed == true) throw new InvalidInstanceException();
    String lastTransactionChipTags = formatLastTransactionICCTags();
    // A null reference is passed, so the server request has no reference element.
    sendSmsData(lastTransactionChipTags, phoneNumber, fromName, null, smsListener, applicationIdentifier);
  }

  /**
   * Send by Email the Chip Tags on last transaction on a Chip Card
   *
   * @throws DataOutputException
   */
  public void sendEmailLastTransactionICCTags(String toEmailAddress, String fromEmail, String fromName, IDataOutputListener emailListener) throws DataOutputException {
    if (disposed == true) throw new InvalidInstanceException();
    String lastTransactionChipTags = formatLastTransactionICCTags();
    // The subject is fixed, and the location is null, so the request has no location block.
    sendEmailData("Last Transaction Chip Data", lastTransactionChipTags, toEmailAddress, fromEmail, fromName, null, emailListener, applicationIdentifier, null);
  }

  /**
   * Print a receipt string
   *
   * @param xmlString
   * @throws DataOutputException
   */
  public void printReceiptString(String xmlString, IDataOutputListener printerListener) throws DataOutputException {
    if (disposed == true) throw new InvalidInstanceException();
    // The text is printed as given; the parameter name says XML, but no parsing happens here.
    printText(xmlString, printerListener);
  }

  /**
   * The connection check throws synchronously. Printing then runs on a new thread, which reports
   * true or false to printDataCompleted. finishPrinting is called afterwards whether or not print
   * succeeded, and its failures are ignored.
   */
  private void printText(final String receiptText, final IDataOutputListener printerListener)
      throws DataOutputException {
    if (isPrinterConnected() == false) {
      throw new DataOutputException(PrintingNotAvailableInTheDevice);
    }

    new Thread() {
      public void run() {
        try {
          printer.print(receiptText);

          if (printerListener != null) {
            printerListener.printDataCompleted(true);
          }
        } catch (ChannelException e) {
          if (printerListener != null) {
            printerListener.printDataCompleted(false);
          }
        }

        try {
          printer.finishPrinting();
        } catch (ChannelException e) {

        }
      }
    }.start();
  }

  /**
   * Print the receipt of the last completed linked refund.
   *
   * @param printerListener
   * @param receiptTextManager
   * @throws DataOutputException
   */
  public void printLastLinkedRefundReceipt(IDataOutputListener printerListener, IReceiptTextManager receiptTextManager, boolean showSplitCashAmount) throws DataOutputException {
    if (disposed == true) throw new InvalidInstanceException();
    // The receipt is built from the last refund details, not the last transaction. Debug chip tags
    // are never appended.
    ReceiptData receiptData = new ReceiptData(properties.getLastRefundDetails());
    String transactionText = receiptData.getPreformattedReceiptText(receiptTextManager, showSplitCashAmount);

    printText(transactionText, printerListener);
  }

  /**
   * Send by SMS the transaction receipt of the last completed transaction.
   *
   * @param receiptTextManager
   * @throws DataOutputException
   */
  public void sendSmsLastTransactionReceipt(String phoneNumber, String fromName, IDataOutputListener smsListener,
      IReceiptTextManager receiptTextManager, boolean showSplitCashAmount) throws DataOutputException {
    // The receipt header from the text manager is followed by a space only when it is non-empty. A
    // header "Shop" gives "Shop <receipt>", while null or empty gives just the receipt. The
    // transaction's auth code becomes the request reference.
    if (disposed == true) throw new InvalidInstanceException();
    Transaction2 transaction = properties.getLastTransactionDetails();
    ReceiptData receiptData = ReceiptData.createForTransaction(transaction);
    String receiptHeader = receiptTextManager.getReceiptFromText();
    if (receiptHeader == null || receiptHeader.length() <= 0) {
      receiptHeader = "";
    } else {
      receiptHeader = receiptHeader + " ";
    }
    String transactionText = receiptHeader + receiptData.getPreformattedReceiptText(receiptTextManager, showSplitCashAmount);
    if (properties.isOutputDebugging() == true) {
      transactionText = transactionText + formatLastTransactionICCTags();
    }
    sendSmsData(transactionText, phoneNumber, fromName, transaction.getAuthCode(), smsListener, applicationIdentifier);
  }

  /**
   * Send by SMS a Receipt text specified by the application as string type
   *
   * @param receiptText
   * @throws DataOutputException
   */
  public void sendSmsReceiptString(String receiptText, String phoneNumber, String fromName, String reference, IDataOutputListener smsListener) throws DataOutputException {
    // The application's text is sent as is, with the caller's reference and no header.
    if (disposed == true) throw new InvalidInstanceException();
    sendSmsData(receiptText, phoneNumber, fromName, reference, smsListener, applicationIdentifier);
  }

  /**
   * Checks the arguments synchronously, then sends by the configured SMS receipt source. Central
   * sends an HTTPS request from a new thread, Device uses the phone's SMS service, and Both does
   * both, so the listener can be called twice. Neither throws ReceiptSourceSMSNotSupported.
   */
  private void sendSmsData(final String receiptText, final String phoneNumber, final String fromName,
      final String reference, final IDataOutputListener smsListener, final String Identifier)
      throws DataOutputException {
    if (Identifier == null) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendSmsData applicationIdentifier may not be null.");
    }

    if (Identifier.length() == 0) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendSmsData applicationIdentifier may not be empty.");
    }

    if (phoneNumber == null) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendSmsData phoneNumber may not be null.");
    }

    if (fromName == null) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendSmsData fromName may not be null.");
    }

    // The format check runs on the number as given, before writeSmsRequest rewrites it to
    // international form.
    if (!CardEaseMobileUtils.isValidPhoneNumber(phoneNumber)) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendSmsData phoneNumber has an invalid format.");
    }

    ReceiptSourceEnum requiredReceiptSource = properties.getReceiptSourceSms();

    if (requiredReceiptSource == ReceiptSourceEnum.Neither) {
      throw new DataOutputException(ReceiptSourceSMSNotSupported);
    }

    if (requiredReceiptSource == ReceiptSourceEnum.Central
        || requiredReceiptSource == ReceiptSourceEnum.Both) {
      // An empty sender name is refused only for the server path. A device-only send accepts it.
      if (fromName.length() == 0) {
        throw new IllegalArgumentException(
            "CardEaseMobile::sendSmsData fromName may not be empty.");
      }

      // Send via the TMS server

      new Thread() {
        public void run() {
          try {
            HttpsURLConnection client;

            // The mode decides which of two fixed hosts gets the request. The same choice is made
            // for email.
            if (properties.isLiveMode()) {
              URL url = new URL("https://tms.payments.example");
              client = (HttpsURLConnection) url.openConnection();
            } else {
              URL url = new URL("https://testtms.payments.example");
              client = (HttpsURLConnection) url.openConnection();
            }
            try
            {
              // A failure to install the TLS socket factory reports false to the listener.
              client.setSSLSocketFactory(new TLSSocketFactory());
            }
            catch (Exception e) {
              if (smsListener != null) {
                smsListener.smsDataCompleted(false);
              }
            }
            // The connection must open within 10 seconds, and the reply must start within 45
            // seconds.
            client.setConnectTimeout(10000);				//Timeout for request
            client.setReadTimeout(45000);					//Timeout for response
            client.setDoOutput(true);						//Mark connection as posting
            client.setRequestMethod("POST");				//Set request method to POST
            client.setRequestProperty("CONTENT-TYPE", "text/xml; charset=utf-8");		//Set content type to text/xml

            OutputStream out = client.getOutputStream();		//Send request
            // The body is written as UTF-8, which matches the charset in the content type header.
            XMLWriter xw = new XMLWriter(new OutputStreamWriter(out, "UTF-8"));
            String transactionKey = properties.getActiveTransactionKey();
            String terminalId = properties.getActiveTerminalId();

            writeSmsRequest(xw, terminalId, transactionKey, Identifier, phoneNumber, receiptText, fromName, reference, context);
            // getResponseCode waits for the server's reply. Only HTTP 200 counts as success, so
            // any other status reports false.
            int responseCode = client.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
              if (smsListener != null) {
                smsListener.smsDataCompleted(false);
              }
            } else {
              if (smsListener != null) {
                smsListener.smsDataCompleted(true);
              }
            }
          }
          catch (MalformedURLException e) {
            if (smsListener != null) {
              smsListener.smsDataCompleted(false);
            }
          }
          catch (IOException e) {
            if (smsListener != null) {
              smsListener.smsDataCompleted(false);
            }
          }
        }
      }.start();
    }

    if (requiredReceiptSource == ReceiptSourceEnum.Device
        || requiredReceiptSource == ReceiptSourceEnum.Both) {
      // Send via device
      if (context.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
        String SENT = "SMS_SENT";

        // One PendingIntent with action SMS_SENT and request code 0 is shared by every part of the
        // message.
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
            new Intent(SENT), 0);

        // Each part sends its own broadcast, so the completed flag makes sure the result of the
        // first part alone reaches the listener. The receiver then unregisters itself once. Later
        // broadcasts for the same send are ignored.
        class SmsSentReceiver extends BroadcastReceiver {
          private boolean completed = false;

          @Override
          public void onReceive(Context context, Intent intent) {
            if (!completed) {
              if (smsListener != null) {
                switch (getResultCode()) {
                  case Activity.RESULT_OK:
                    smsListener.smsDataCompleted(true);
                    break;
                  default:
                    smsListener.smsDataCompleted(false);
                    break;
                }
              }

              completed = true;
              CardEaseMobile.this.context.unregisterReceiver(this);
            }
          }
        }
        BroadcastReceiver sentReceiver = new SmsSentReceiver();

        context.registerReceiver(sentReceiver, new IntentFilter(SENT));

        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits long text into parts that fit one SMS each. The loop adds the same
        // sent intent once per part, because the two lists must be the same length.
        ArrayList<String> parts = smsManager.divideMessage(receiptText);
        ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();

        for (String part : parts) {
          sentPIs.add(sentPI);
        }

        // No delivery-report intents are passed, so success means the platform sent the message,
        // not that it was delivered.
        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentPIs, null);
      } else {
        // With source Both, the server thread has already started when this throws, so the caller
        // can get an exception and a listener callback.
        throw new DataOutputException(DeviceNotCapableOfSendingSms);
      }
    }
  }

  /**
   * Sends by SMS the receipt of the last completed linked refund.
   *
   * @param receiptTextManager
   * @throws DataOutputException
   */
  public void sendSmsLastLinkedRefundReceipt(String phoneNumber, String fromName, IDataOutputListener smsListener,
      IReceiptTextManager receiptTextManager, boolean showSplitCashAmount) throws DataOutputException {
    // Uses the same header rule as the last-transaction SMS, but the header is kept only when its
    // length is non-zero, and debug tags are never added.
    if (disposed == true) throw new InvalidInstanceException();
    Transaction2 transaction = properties.getLastRefundDetails();
    ReceiptData receiptData = new ReceiptData(transaction);
    String receiptHeader = receiptTextManager.getReceiptFromText();
    if (receiptHeader == null || receiptHeader.length() == 0) {
      receiptHeader = "";
    } else {
      receiptHeader = receiptHeader + " ";
    }

    String transactionText = receiptHeader + receiptData.getPreformattedReceiptText(receiptTextManager, showSplitCashAmount);

    sendSmsData(transactionText, phoneNumber, fromName, transaction.getAuthCode(), smsListener, applicationIdentifier);
  }

  /**
   * Send by Email the receipt of the last completed transaction.
   *
   * @param toEmailAddress
   * @param receiptTextManager
   * @param emailListener
   * @throws DataOutputException
   */
  public void sendEmailLastTransactionReceipt(String toEmailAddress, String fromEmailAddress, String fromName, IDataOutputListener emailListener, IReceiptTextManager receiptTextManager, boolean showSplitCashAmount) throws DataOutputException {
    // The subject is the merchant name and address, with the non-empty receipt header and a space
    // in front. The location stored with the transaction is sent, not the current fix.
    if (disposed == true) throw new InvalidInstanceException();

    Transaction2 transaction = properties.getLastTransactionDetails();
    ReceiptData receiptData = ReceiptData.createForTransaction(transaction);
    String receiptHeader = receiptTextManager.getReceiptFromText();
    String subject;

    if (receiptHeader == null || receiptHeader.length() <= 0) {
      subject = properties.getMerchantNameAddress();
    } else {
      subject = receiptHeader + " " + properties.getMerchantNameAddress();
    }

    String transactionText = receiptData.getPreformattedReceiptText(receiptTextManager, showSplitCashAmount);

    if (properties.isOutputDebugging() == true) {
      transactionText = transactionText + formatLastTransactionICCTags();
    }

    sendEmailData(subject, transactionText, toEmailAddress, fromEmailAddress, fromName, transaction.getAuthCode(), emailListener, applicationIdentifier, transaction.getLocation());
  }

  /**
   * Send by Email a Receipt text specified by the application as string type
   *
   * @param body
   * @throws DataOutputException
   */
  public void sendEmailReceiptString(String subject, String body, String toEmailAddress, String fromEmailAddress, String fromName, String reference, IDataOutputListener emailListener) throws DataOutputException {
    // The current tracked fix is attached, and it is null when location tracking is off.
    if (disposed == true) throw new InvalidInstanceException();
    sendEmailData(subject, body, toEmailAddress, fromEmailAddress, fromName, reference, emailListener, applicationIdentifier, getTransactionLocation());
  }

  /**
   * Follows the same structure as sendSmsData. The arguments are checked synchronously, Central
   * posts an XML request from a new thread, Device opens a share chooser, and Both does both.
   * Neither throws ReceiptSourceEmailNotSupported.
   */
  private void sendEmailData(final String subject, final String body,
                             final String toEmailAddress,
                             final String fromEmailAddress, final String fromName, final String reference,
                             final IDataOutputListener emailListener, final String Identifier,final Location location)
      throws DataOutputException {
    if (Identifier == null) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendEmailData applicationIdentifier may not be null.");
    }

    if (Identifier.length() == 0) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendEmailData applicationIdentifier may not be empty.");
    }

    if (toEmailAddress == null) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendEmailData toEmailAddress may not be null.");
    }

    if (fromEmailAddress == null) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendEmailData fromEmailAddress may not be null.");
    }

    if (fromName == null) {
      throw new IllegalArgumentException("CardEaseMobile::sendEmailData fromName may not be null.");
    }

    // Only the recipient's format is checked for every source. The sender's format is checked only
    // on the server path below.
    if (!CardEaseMobileUtils.isValidEmailAddress(toEmailAddress)) {
      throw new IllegalArgumentException(
          "CardEaseMobile::sendEmailData toEmailAddress has an invalid format.");
    }

    ReceiptSourceEnum requiredReceiptSource = properties.getReceiptSourceEmail();

    if (requiredReceiptSource == ReceiptSourceEnum.Neither) {
      throw new DataOutputException(ReceiptSourceEmailNotSupported);
    }

    if (requiredReceiptSource == ReceiptSourceEnum.Central
        || requiredReceiptSource == ReceiptSourceEnum.Both) {
      if (!CardEaseMobileUtils.isValidEmailAddress(fromEmailAddress)) {
        throw new IllegalArgumentException(
            "CardEaseMobile::sendEmailData fromEmailAddress may not have an invalid format.");
      }

      // Send via the TMS server

      new Thread() {
        public void run() {
          try {
            HttpsURLConnection client;

            if (properties.isLiveMode()) {
              URL url = new URL("https://tms.payments.example");
              client = (HttpsURLConnection) url.openConnection();
            } else {
              URL url = new URL("https://testtms.payments.example");
              client = (HttpsURLConnection) url.openConnection();
            }
            try
            {
              client.setSSLSocketFactory(new TLSSocketFactory());
            }
            catch (Exception e) {
              if (emailListener != null) {
                emailListener.emailDataCompleted(false);
              }
            }
            client.setConnectTimeout(10000);				//Timeout for request
            client.setReadTimeout(45000);					//Timeout for response
            client.setDoOutput(true);						//Mark connection as posting
            client.setRequestMethod("POST");				//Set request method to POST
            client.setRequestProperty("CONTENT-TYPE", "text/xml; charset=utf-8");		//Set content type to text/xml

            OutputStream out = client.getOutputStream();		//Send request
            XMLWriter xw = new XMLWriter(new OutputStreamWriter(out, "UTF-8"));
            String transactionKey = properties.getActiveTransactionKey();
            String terminalId = properties.getActiveTerminalId();

            writeEmailRequest(xw, terminalId, transactionKey, Identifier, toEmailAddress,
                subject, body, fromEmailAddress, fromName, reference, context,location);
            int responseCode = client.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
              if (emailListener != null) {
                emailListener.emailDataCompleted(false);
              }
            } else {
              if (emailListener != null) {
                emailListener.emailDataCompleted(true);
              }
            }
          }
          catch (MalformedURLException e) {
            if (emailListener != null) {
              emailListener.emailDataCompleted(false);
            }
          }
          catch (IOException e) {
            if (emailListener != null) {
              emailListener.emailDataCompleted(false);
            }
          }
        }
      }.start();
    }

    if (requiredReceiptSource == ReceiptSourceEnum.Device
        || requiredReceiptSource == ReceiptSourceEnum.Both) {

      Intent intent;

      // The device path builds a plain-text send intent; the recipient must go in as an array,
      // even for one address.
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");

      String[] to = new String[1];

      to[0] = toEmailAddress;
      intent.putExtra(Intent.EXTRA_EMAIL, to);

      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, body);

      // If properties supports BCCs then add these to the intent

      Vector<String> bcc = properties.getReceiptCopyEmails();

      // The BCC copies are copied from the Vector into an array, and the extra is left out when
      // the list is null or empty.
      if (bcc != null) {
        int bccCount = bcc.size();

        if (bccCount > 0) {
          String[] bccAddresses = new String[bccCount];

          for (int i = 0; i < bccCount; i++) {
            bccAddresses[i] = bcc.elementAt(i);
          }

          intent.putExtra(Intent.EXTRA_BCC, bccAddresses);
        }
      }

      Intent choiceIntent = Intent.createChooser(intent, "Send mail...");

      // NEW_TASK is set because the stored context may not be an Activity, and Android refuses to
      // start an activity from such a context without it.
      choiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(choiceIntent);
        // Success is reported as soon as the chooser opens, on a new thread, before the user has
        // picked an app or sent anything.
        new Thread() {
          public void run() {
            if (emailListener != null) {
              emailListener.emailDataCompleted(true);
            }
          }
        }.start();
      } catch (ActivityNotFoundException ex) {
        // A device with no activity able to handle the chooser gets DeviceNotAbleToSendEmails.
        throw new DataOutputException(DeviceNotAbleToSendEmails);
      }
    }
  }

  /**
   * Send by Email the receipt of the last completed linked refund.
   *
   * @param toEmailAddress
   * @param receiptTextManager
   * @param emailListener
   * @throws DataOutputException
   */
  public void sendEmailLastLinkedRefundReceipt(String toEmailAddress, String fromEmailAddress, String fromName, IDataOutputListener emailListener, IReceiptTextManager receiptTextManager, boolean showSplitCashAmount) throws DataOutputException {
    // The subject is built as the optional header plus a space, then the merchant name and
    // address. No location is attached.
    if (disposed == true) throw new InvalidInstanceException();
    Transaction2 transaction = properties.getLastRefundDetails();
    ReceiptData receiptData = new ReceiptData(transaction);
    String receiptHeader = receiptTextManager.getReceiptFromText();
    String subject;

    if (receiptHeader == null || receiptHeader.length() == 0) {
      subject = "";
    } else {
      subject = receiptHeader + " ";
    }

    subject = subject + properties.getMerchantNameAddress();

    String transactionText = receiptData.getPreformattedReceiptText(receiptTextManager, showSplitCashAmount);

    sendEmailData(subject, transactionText, toEmailAddress, fromEmailAddress, fromName, transaction.getAuthCode(), emailListener, applicationIdentifier, null);
  }

  /**
   * Wraps one error code in a new list, the form notifyRefundCompleted expects.
   */
  private ArrayList<TransactionErrorCode> toErrorList(TransactionErrorCode errorCode) {
    ArrayList<TransactionErrorCode> errors = new ArrayList<TransactionErrorCode>();

    errors.add(errorCode);

    return errors;
  }

  /**
   * Checks run from most to least severe: an application update required, then a TMS config
   * overdue or a status check due, then a disabled terminal. The first that holds decides the
   * error.
   */
  private void ensureTerminalReady() throws ConfigurationException {
    TmsState tmsState = TmsState.getInstance();

    if (tmsState.isApplicationUpdateRequired()) {
      throw new ConfigurationException(ConfigurationErrorCode.ApplicationUpdateRequired);
    }

    if (tmsState.isConfigUpdateOverdue() || tmsState.isStatusCheckDue()) {
      throw new ConfigurationException(ConfigurationErrorCode.TMSUpdateRequired);
    }

    if (tmsState.isTerminalState() == false) {
      throw new ConfigurationException(ConfigurationErrorCode.TerminalDisabled);
    }
  }

  /**
   * Needs a configured currency, a non-empty map of available currencies, and a non-empty list for
   * this payment method that contains the configured currency's character code. For example, cash
   * with currency code EUR and a cash list holding only GBP throws
   * CurrencyNotSupportedForPaymentMethod.
   */
  private void checkCurrencyAvailable(PaymentMethod paymentMethod) throws ConfigurationException {
    CardEaseMobileProperties props = CardEaseMobileProperties.fetch();
    if (props.getCurrency() == null) {
      throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotSet);
    }
    HashMap<PaymentMethod, ArrayList<Currency>> currencies = props.getAvailableCurrencies();
    if (currencies==null||currencies.size() < 1) {
      throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);
    }
    if (currencies.containsKey(paymentMethod) == false || currencies.get(paymentMethod) == null || currencies.get(paymentMethod).size() <= 0 || CardEaseMobileUtils.findCurrency(props.getCurrency().getCharCode(), currencies.get(paymentMethod)) == null) {
      throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotSupportedForPaymentMethod);
    }
  }

  /**
   * Checks run synchronously, in the caller's thread. The worker thread first retries stored
   * recovery voids linked to the reference and stops when one of them fails. When an original
   * transaction is given it must be approved or partly approved, and committed. The refund result
   * reaches the listener through refundCompleted.
   */
  private void startRefund(final String amount, String reference, final String cardEaseReference, final String panEnd, final Transaction2 originalTransaction)
      throws ConfigurationException, TransactionException {
    if (disposed == true) throw new InvalidInstanceException();
    ensureTerminalReady();

    CardEaseMobileUtils.validateAmount(amount);
    CardEaseMobileUtils.validateReference(reference, "refundTransaction");

    // Only null is refused here. An empty reference is passed on to the server.
    if (cardEaseReference == null) {
      throw new IllegalArgumentException(
          "CardEaseMobile::refundTransaction reference may not be null."
      );
    }

    if (!properties.isValidHomeNetworkIdentity(context)) {
      throw new ConfigurationException(ConfigurationErrorCode.InvalidHomeNetworkIdentity);
    }

    if (properties.areLinkedRefundsSupported() == false) {
      throw new ConfigurationException(ConfigurationErrorCode.LinkedRefundNotSupported);
    }

    final String finalReference = reference;
    new Thread() {
      public void run() {
        CardEaseXmlTransactionClient client = new CardEaseXmlTransactionClient(properties);

        // When a stored void fails, voidLinkedTransactions has already told the listener, so the
        // thread just ends.
        if (!voidLinkedTransactions(cardEaseReference, client)) {
          return;
        }

        try {
          // The last refund is cleared before the checks, so a rejected or failed refund leaves no
          // stale refund receipt.
          properties.setLastRefundDetails(null);
        }
        catch (StorageException e1) {
        }

        // These checks apply only when an original transaction is known.
        // refundTransactionWithReference passes null and goes straight to the server.
        if (originalTransaction != null
            && originalTransaction.getResult() != TransactionResultEnum.Approved
            && originalTransaction.getResult() != TransactionResultEnum.PartialApproval) {
          notifyRefundCompleted(
              null, toErrorList(TransactionErrorCode.TransactionOriginallyDeclined)
          );
        } else if (originalTransaction != null
            && originalTransaction.getState() != TransactionStateEnum.Committed) {
          // A non-committed original gives TransactionAlreadyVoided when its state is Void, and
          // TransactionNotCommitted for any other state.
          if (originalTransaction.getState() == TransactionStateEnum.Void) {
            notifyRefundCompleted(
                null, toErrorList(TransactionErrorCode.TransactionAlreadyVoided)
            );
          } else {
            notifyRefundCompleted(
                null, toErrorList(TransactionErrorCode.TransactionNotCommitted)
            );
          }
        } else {
          ResponseDetails response = client.refundTransaction(cardEaseReference, amount, finalReference);
          ProcessingOutcome outcome = response.getResultStatus();
          Currency currency = response.getCurrency();

          // Falls back to the configured currency when the response names none.
          if (currency == null) {
            currency = properties.getCurrency();
          }

          // A refund is stored only for CANCELLED or APPROVED outcomes that carry a server
          // reference. Any other outcome reports the server's errors with a null result.
          if ((outcome == ProcessingOutcome.CANCELLED || outcome == ProcessingOutcome.APPROVED)
              && response.getCardEaseReference() != null) {
            // CANCELLED is stored as Approved and Committed, and APPROVED as Declined and Void.
            // The payment method is copied from the original, or UNKNOWN when there is none.
            Transaction2 transaction = new Transaction2(amount,
                0L, currency, response.getCardScheme(), response.getCardEaseReference(),
                response.getAuthCode(), response.getCardHash(),
                CardDataUtils.formatDateTime14(response.getLocalDateTime()),
                null, outcome == ProcessingOutcome.CANCELLED ? TransactionResultEnum.Approved : TransactionResultEnum.Declined,
                outcome == ProcessingOutcome.CANCELLED ? TransactionStateEnum.Committed : TransactionStateEnum.Void,
                originalTransaction != null ? originalTransaction.getPaymentMethod() : CardEntryType.UNKNOWN,
                TransactionTypeEnum.REFUND,
                null);

            // The pan end passed by the caller picks the terminal identifier for the receipt and
            // is also saved on the refund record.
            transaction.setReceiptText(properties.findTerminalIdentifier(panEnd));
            transaction.setPanSecondaryAlt(panEnd);

            try {
              properties.setLastRefundDetails(transaction);
            }
            catch (StorageException e1) {
            }

            ReceiptData receiptData = new ReceiptData(transaction);

            TransactionResultEnum result = outcome == ProcessingOutcome.CANCELLED ? TransactionResultEnum.Approved : TransactionResultEnum.Declined;

            ArrayList<TransactionErrorCode> errors = response.getTransactionErrors();

            // An empty error list is turned into null, so a clean refund reports null errors, not
            // an empty list.
            if (errors == null || errors.size() <= 0) {

              errors = null;
            }

            notifyRefundCompleted(
                new TransactionResult(result, response.getCardEaseReference(), amount,
                    CardDataUtils.getTransactionDateTime(response, new Date()),
                    CardDataUtils.getTransactionDate(response),
                    receiptData,
                    currency),
                errors
            );
          } else {
            notifyRefundCompleted(null, response.getTransactionErrors());
          }
        }
      }
    }.start();
  }

  /**
   * Resends every stored RecoveryVoid record linked to the reference, in the order returned.
   * CANCELLED and already-voided replies delete the record. The first FAILED reply reports
   * ServerCommunicationError and returns false, and later records are left unsent. For example,
   * with three records where the second fails, the first is deleted and the third is not tried.
   * Any other reply keeps the record and moves on.
   */
  private boolean voidLinkedTransactions(String cardEaseReference, CardEaseXmlTransactionClient client) {
    PropertyDatabase database = PropertyDatabase.getInstance();

    List<OfflineTransactionRecord> records = null;
    try {
      records = database.getRecordsByLinkedRef(cardEaseReference, CEMInternalOfflineRequestType.RecoveryVoid);
    }
    catch (StorageException e1) {
      e1.printStackTrace();
      Log.d("CardEaseMobile", "Failed to retrieve linked transactions");
    }

    if (records != null && records.size() > 0) {
      for (OfflineTransactionRecord record : records) {
        // retry void
        TransactionResult2 response = client.sendXmlRequest(record.getRequestXml());
        if (response.getResultStatus() == ProcessingOutcome.CANCELLED ) {
          try {
            database.deleteRecord(record);
          }
          catch (StorageException e) {
          }
        } else if (response.getResultStatus() == ProcessingOutcome.FAILED ) {
            notifyRefundCompleted(null, toErrorList(TransactionErrorCode.ServerCommunicationError));

          return false;
        } else if (TransactionUtils.hasAlreadyVoidedError(response)) {
          try {
            database.deleteRecord(record);
          }
          catch (StorageException e) {
          }
        }
      }
    }

    return true;
  }

  /**
   * Refunds the last completed card transaction
   *
   * @param amount
   * @param reference
   * @throws ConfigurationException
   * @throws TransactionException
   */
  public void refundLastCompletedTransaction(String amount, String reference, String operatorId) throws ConfigurationException, TransactionException {
    // Uses the last transaction stored in properties. No transaction at all is an
    // IllegalStateException, while refunds and cash or cheque transactions are rejected as
    // IllegalArgumentException.
    Transaction2 lastCompletedTransaction = properties.getLastTransactionDetails();

    if (lastCompletedTransaction == null) {
      throw new IllegalStateException(
          "CardEaseMobile::refundTransaction needs a completed transaction."
      );
    }

    if (lastCompletedTransaction.getType() == TransactionTypeEnum.REFUND) {
      throw new IllegalArgumentException(
          "CardEaseMobile::refundTransaction TransactionType may not be REFUND."
      );
    }

    if (lastCompletedTransaction.getPaymentMethod() == CardEntryType.CASH
        || lastCompletedTransaction.getPaymentMethod() == CardEntryType.CHEQUE) {
      throw new IllegalArgumentException(
          "CardEaseMobile::refundTransaction transaction may not be CASH or CHEQUE."
      );
    }

    if (properties.isOperatorPinRequiredForRefunds()) {
      CardEaseMobileUtils.validateOperatorId(operatorId, "refundLastCompletedTransaction");
      CardEaseMobileUtils.verifyOperatorPin(operatorId, properties.getOperatorPin());
    }

    if (reference == null) reference = "";

    // The stored auth code is passed as the reference of the transaction to refund, and the stored
    // transaction is passed too, so startRefund checks its result and state.
    startRefund(amount, reference, lastCompletedTransaction.getAuthCode(), lastCompletedTransaction.getPanEnd(), lastCompletedTransaction);
  }

  /**
   * Refunds the transaction with the given CardEase reference
   *
   * @param amount
   * @param reference
   * @param cardEaseReference
   * @param operatorId
   * @throws ConfigurationException
   * @throws TransactionException
   */
  public void refundTransactionWithReference(
      final String amount, String reference, final String cardEaseReference, final String panEnd, String operatorId
  ) throws ConfigurationException, TransactionException {
    // The operator PIN is checked before startRefund runs its disposal and terminal checks. With
    // no original transaction, the refund is recorded with payment method UNKNOWN.
    if (properties.isOperatorPinRequiredForRefunds()) {
      CardEaseMobileUtils.validateOperatorId(operatorId, "refundTransactionWithReference");
      CardEaseMobileUtils.verifyOperatorPin(operatorId, properties.getOperatorPin());
    }

    if (reference == null) reference = "";

    startRefund(amount, reference, cardEaseReference, panEnd, null);
  }

  /**
   * Looks the code up in the static map. A code with no entry gives TransactionErrorCode.Empty
   * instead of null.
   */
  static TransactionErrorCode toTransactionErrorCode(ErrorCode errorCode) {
    TransactionErrorCode result = errorCodeMap.get(errorCode);

    if (result == null) {
      result = TransactionErrorCode.Empty;
    }

    return result;
  }

  /**
   * Returns true if a printer with the value configured in the library is paired with the device
   *
   * @return
   */
  public boolean isPrinterPaired() {
    // Scans the paired printer names for an exact match with the configured printer name. A
    // configured name of null never matches.
    if (disposed == true) throw new InvalidInstanceException();
    String[] pairedPrinters = getPairedPrinters();
    String configuredPrinter = properties.getPrinterName();
    boolean paired = false;
    for (int i = 0; i < pairedPrinters.length; i++) {
      if (pairedPrinters[i].equals(configuredPrinter)) {
        paired = true;
        break;
      }
    }
    return paired;
  }

  /**
   * Returns true if a PIN-Pad with the value configured in the library is paired with the device
   *
   * @return
   */
  public boolean isPinPadPaired() {
    // Uses the same exact-match scan over the paired pin pad names.
    if (disposed == true) throw new InvalidInstanceException();
    String[] pairedPrinters = getPairedPinPads();
    String configuredPrinter = properties.getPinPadName();
    boolean paired = false;
    for (int i = 0; i < pairedPrinters.length; i++) {
      if (pairedPrinters[i].equals(configuredPrinter)) {
        paired = true;
        break;
      }
    }
    return paired;
  }

  /**
   * Returns true if Chip tags of last card chip transaction are available
   *
   * @return
   */
  public boolean areLastTransactionICCTagsAvailable() {
    return properties.hasLastTransactionIccTags();
  }


  /**
   * Returns chip tags of last card chip transaction in an array of strings
   *
   * @return
   */
  public Vector<String> getLastTransactionICCTags() {
    // Each entry is one line of the form name, colon, value and newline. A tag id found in
    // iccTagNames uses its label, so id 0x9F36 with value 0012 gives "ATC: 0012". Unknown ids show
    // the raw id. It returns an empty Vector when nothing is stored.
    Vector<String> vctTagList = new Vector<String>();

    Vector<ICCTag> vctTags = properties.getLastTransactionIccTags();
    if (vctTags != null && !vctTags.isEmpty()) {
      Iterator<ICCTag> tag_iter = vctTags.iterator();
      while (tag_iter.hasNext()) {
        StringBuffer tag_text = new StringBuffer();
        ICCTag tag = tag_iter.next();
        String tag_name = iccTagNames.get(tag.getID());
        if (tag_name != null) {
          tag_text.append(tag_name + ": " + tag.getValue() + "\n");
        } else {
          tag_text.append(tag.getID() + ": " + tag.getValue() + "\n");
        }

        vctTagList.add(tag_text.toString());
      }
    }
    return vctTagList;
  }

  /**
   * Builds the same lines as getLastTransactionICCTags, joined into one string. It returns an
   * empty string when nothing is stored.
   */
  private String formatLastTransactionICCTags() {

    StringBuffer text = new StringBuffer();
    ICCTag tag;
    String tag_name;
    Vector<ICCTag> vctTags = properties.getLastTransactionIccTags();
    if (vctTags != null && !vctTags.isEmpty()) {
      Iterator<ICCTag> tag_iter = vctTags.iterator();
      while (tag_iter.hasNext()) {
        tag = tag_iter.next();
        tag_name = iccTagNames.get(tag.getID());
        if (tag_name != null) {
          text.append(tag_name + ": " + tag.getValue() + "\n");
        } else {
          text.append(tag.getID() + ": " + tag.getValue() + "\n");
        }
      }
    }
    return text.toString();
  }

  /**
   * Executes signature verification
   *
   * @param verified
   * @param reference
   * @throws TransactionException
   */
  public void signatureVerification(boolean verified, String reference) throws TransactionException {
    // The next six methods pass the caller's answer to the driver during a transaction. Each does
    // nothing when no driver exists.
    if (pinPad != null) {
      pinPad.completeTransaction(verified, reference);
    }
  }

  /**
   * Executes voice referral verification
   *
   * @param verified
   * @param reason
   * @param resolved
   * @throws TransactionException
   */
  public void voiceReferral(boolean verified, String reason, String resolved) throws TransactionException {
    // A null reason becomes empty, and the reason is upper-cased with Locale.US so device locale
    // rules do not change letters.
    if (reason == null) {
      reason = "";
    }
    if (pinPad != null) {
      pinPad.handleCardResponse(verified, reason.toUpperCase(Locale.US), resolved);
    }

  }

  /**
   * Forwards the verification answer to the driver's onAuthorisationResult.
   */
  public void idVerified(boolean verified, String reason) throws TransactionException {
    if (pinPad != null) {
      pinPad.onAuthorisationResult(verified, reason);
    }
  }

  /**
   * Forwards the acceptance answer to the driver's onVoidResult.
   */
  public void forceAcceptance(boolean accepted, String reason) throws TransactionException {
    if (pinPad != null) {
      pinPad.onVoidResult(accepted, reason);
    }
  }

  /**
   * Forwards the answer to the driver's onPinEntryResult.
   */
  public void continueDeferredAuthorization(boolean verified, String reason) throws TransactionException {
    if (pinPad != null) {
      pinPad.onPinEntryResult(verified, reason);
    }
  }

  /**
   * Forwards the acceptance answer to the driver's onRefundResult.
   */
  public void confirmPartialApproval(boolean accepted, String reason) throws TransactionException {
    if (pinPad != null) {
      pinPad.onRefundResult(accepted, reason);
    }
  }

  /**
   * Checks whether the device can send SMS receipts
   *
   * @return
   */
  public boolean canSendSms() {
    // Central and Both are always true because the server can send. Device alone needs the
    // telephony feature.
    if (properties.getReceiptSourceSms() != ReceiptSourceEnum.Neither
    ) {
      if (properties.getReceiptSourceSms() == ReceiptSourceEnum.Central) {
        return true;
      } else if (properties.getReceiptSourceSms() == ReceiptSourceEnum.Both) {
        return true;
      } else if (properties.getReceiptSourceSms() == ReceiptSourceEnum.Device) {
        if (context.getPackageManager().hasSystemFeature("android.hardware.telephony")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks whether the device can send Email receipts
   *
   * @return
   */
  public boolean canSendEmail() {
    // Any source other than Neither gives true. A device-only source is not checked for an email
    // app here; sendEmailData finds that out when the chooser fails.
    if (properties.getReceiptSourceEmail() != ReceiptSourceEnum.Neither
    ) {
      if (properties.getReceiptSourceEmail() == ReceiptSourceEnum.Central) {
        return true;
      } else if (properties.getReceiptSourceEmail() == ReceiptSourceEnum.Both) {
        return true;
      } else if (properties.getReceiptSourceEmail() == ReceiptSourceEnum.Device) {
        return true;
      }
    }
    return false;
  }

   /**
   * Check whether transaction Location tracking is enabled
   *
   * @return
   */
  boolean isTransactionLocationTrackingEnabled() {
    // Package-private; getTransactionLocation uses it to decide whether to return a fix.
    return locationTrackingEnabled;
  }

    /**
   * Enable/disable transaction location tracking
   *
   * @param enable
   */
  public void setTransactionLocationTrackingEnabled(boolean enable) {
    // Only the flag changes here. startUpdatingLocation must be called afterwards to register
    // listeners, and listeners already running keep running when this is set false.
    locationTrackingEnabled = enable;
  }

      /**
   * Start location tracking.
   * Note startUpdatingLocation will only gather location data if locationTrackingEnabled is set to true.
   * See setTransactionLocationTrackingEnabled
   */
  public void startUpdatingLocation(){
    // Listeners are registered only while the flag is set; otherwise the call just logs.
    if (locationTrackingEnabled){
      startLocationUpdates();
      Log.d("CardEaseMobile", "Transaction Location Enabled");
    }else{
      Log.d("CardEaseMobile", "Transaction Location Disabled");
    }
  }

  /**
   * Stop location tracking
   */
  public void stopUpdatingLocation(){
    // Listeners are removed from the location manager but the fields are kept.
    // getTransactionLocation therefore keeps returning the last fix received.
    if(gpsLocationListener!=null){
      ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
              .removeUpdates(this.gpsLocationListener);
      Log.d("CardEaseMobile", "GPS Location listener stopped");
    }
    if(networkLocationListener!=null){
      LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
      locationManager.removeUpdates(this.networkLocationListener);
      Log.d("CardEaseMobile", "Network Location listener stopped");
    }
  }

  /**
   * Returns the most accurate last known location for use in sending transactions
   * @return Transaction location. Will return null if isTransactionLocationTrackingEnabled is false
   */
  Location getTransactionLocation(){
    // Returns whichever provider's last fix exists. When both exist and both report accuracy, the
    // smaller accuracy radius wins. For example, GPS at 20 m against network at 50 m returns GPS,
    // and GPS at 80 m against network at 30 m returns network. If either fix has no accuracy, GPS
    // is returned.
    if(!isTransactionLocationTrackingEnabled()){
      return null;
    }
    Location gpsLocation = null;
    if(gpsLocationListener!=null){
      gpsLocation = gpsLocationListener.getLocation();
    }

    Location networkLocation = null;
    if(networkLocationListener!=null){
      networkLocation = networkLocationListener.getLocation();
    }

    if(gpsLocation==null){
      return networkLocation;
    }
    if(networkLocation==null){
      return gpsLocation;
    }
    if(gpsLocation.hasAccuracy() && networkLocation.hasAccuracy()){
      if((gpsLocation!=null) && (gpsLocation.getAccuracy() > networkLocation.getAccuracy())){
        return networkLocation;
      }
    }
    return gpsLocation;
  }

  /**
   * Registers listeners for the enabled GPS and network location providers.
   */
  private void startLocationUpdates() {
    // Old listener references are dropped first, so a provider that is now disabled no longer
    // supplies fixes.
    gpsLocationListener = null;
    networkLocationListener = null;
    LocationManager lm = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled = false;
    boolean network_enabled = false;

    // A provider whose status cannot be read is treated as disabled. The error is only logged.
    try {
      gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (Exception ex) {
      Log.d("CardEaseMobile", "Error getting GPS location provider",ex);
    }
    try {
      network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception ex) {
      Log.d("CardEaseMobile", "Error getting NETWORK  location provider",ex);
    }

    if (gps_enabled) {
      gpsLocationListener = new LastLocationListener();
      // Updates are asked for at least every 30,000 ms with no minimum distance, so every fix the
      // provider produces at that rate is kept.
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, gpsLocationListener);
    }

    if (network_enabled) {
      networkLocationListener = new LastLocationListener();
      lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 0, networkLocationListener);
    }
  }

  /**
   * Keeps only the most recent fix delivered by its provider; the status and enable/disable
   * callbacks are ignored.
   */
  private class LastLocationListener implements LocationListener{
      private Location location;

    Location getLocation(){
      return location;
    }

    @Override
    public void onLocationChanged(Location location) {
      this.location = location;
      Log.d("CardEaseMobile", String.format("Location Data:%s",location.toString()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
  }

    /**
     * Sets the Signature to be verified via code.
     *
     * @throws NullPointerException if sigObj is null
     */
    public boolean setSignature(Signature sigObj) {
        // A null signature is refused before reaching the driver. The driver's verification result
        // is returned unchanged.
        if(sigObj==null)
            throw new NullPointerException("Signature cannot be null");
        return pinPad.verifySignature(sigObj);
    }

    public Signature getSignature() {
        return pinPad.getSignature();
    }

  /**
   * Checks if the device can connect with CardEaseXML server
   */
  public void testCheck() throws ConfigurationException {
    // Only disposal and home network identity are checked. There is no pin pad status or terminal
    // readiness check. The server test runs on a new thread, and a CANCELLED outcome is reported
    // as success with null errors.
    if (disposed == true) throw new InvalidInstanceException();

    final CardEaseMobileProperties props = CardEaseMobileProperties.fetch();

    if (!props.isValidHomeNetworkIdentity(context)) {
      throw new ConfigurationException(ConfigurationErrorCode.InvalidHomeNetworkIdentity);
    }

    new Thread() {
      public void run() {
        CardEaseXmlTransactionClient client = new CardEaseXmlTransactionClient(props);
        TransactionResult2 result = client.testConnection();
        if (result.getResultStatus() == ProcessingOutcome.CANCELLED) {
          notifyTestCheckComplete(true, null);
        } else {
          notifyTestCheckComplete(false, result.getTransactionErrors());
        }
      }
    }.start();
  }

/**
   * Registers a broadcast receiver to listen for Bluetooth state updates.
   * If Bluetooth is currently Powered Off this will request that it be enabled.
   *
   * @param stateListener
   * @return The current Bluetooth state
   */
  public BluetoothState registerForBluetoothStatusUpdates(final IBluetoothStateUpdateListener stateListener) {
    // The receiver reports only STATE_OFF and STATE_ON. The turning-on and turning-off states are
    // ignored.
    IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    final BroadcastReceiver stateReceiver = new BroadcastReceiver(){
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
          if (stateListener != null) {
            stateListener.bluetoothStateUpdate(BluetoothState.PoweredOff);
          }
        } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
          if (stateListener != null) {
            stateListener.bluetoothStateUpdate(BluetoothState.PoweredOn);
          }
        }
      }
    };

    context.registerReceiver(stateReceiver, stateFilter);

    // Check if Bluetooth is enabled.  If not, display selector.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // When Bluetooth is off, a system request to enable it is started and PoweredOff is returned
    // at once. The later switch to on arrives through the receiver above.
    if (!adapter.isEnabled()) {
      Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      enableBluetooth.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(enableBluetooth);
      return BluetoothState.PoweredOff;
    }

    return BluetoothState.PoweredOn;

  }

  /**
   * Searches for Bluetooth PIN pads that are not yet paired with the device.
   *
   * @param searchListener
   * @return True if a discovery was started, false otherwise.
   */
  public boolean searchForBluetoothPinPads(final IBluetoothDeviceSearchListener searchListener) {
    // The list of paired pin pads is taken once at the start, so devices paired during the search
    // are still reported.
    final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    final String[] pairedDevices = getInstance().getPairedPinPads();

    final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        String deviceName = device.getName();
        boolean found = false;

        for (String pairedDevice : pairedDevices) {
          if (pairedDevice.equals(deviceName)) {
            // Found a paired device with this name
            found = true;
            break;
          }
        }

        // Devices that are already paired, nameless, or not matched by isKnownDevice are ignored.
        if (!found && deviceName != null
          && (DeviceNameMatcher.isKnownDevice(deviceName))) {
          // A device found again has its stored object refreshed without a second deviceFound
          // call, so the listener hears each name once per search.
          if (discoveredPinPads.containsKey(deviceName)) {
            discoveredPinPads.remove(deviceName);
            discoveredPinPads.put(deviceName, device);
          } else {
            discoveredPinPads.put(deviceName, device);
            if (searchListener != null) {
              searchListener.deviceFound(deviceName);
            }
          }
        }
      }
    };

    // On discovery end both receivers unregister themselves, and then discoveryFinished is called.
    final BroadcastReceiver endSearchReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        CardEaseMobile.this.context.unregisterReceiver(this);
        CardEaseMobile.this.context.unregisterReceiver(deviceReceiver);
        if (searchListener != null) {
          searchListener.discoveryFinished();
        }
      }
    };

    // Register the BroadcastReceiver for ACTION_FOUND
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    context.registerReceiver(deviceReceiver, filter);

    IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    context.registerReceiver(endSearchReceiver, filter2);

    // A discovery already running is cancelled before the new one starts.
    if (btAdapter.isDiscovering()) {
      btAdapter.cancelDiscovery();
    }

    // The map is replaced for every search, so pairWithPinPad only knows names from the latest
    // search.
    discoveredPinPads = new HashMap<String, BluetoothDevice>();

    boolean discoveryStarted = btAdapter.startDiscovery();

    if (discoveryStarted) {
      return true;
    } else {
      // When discovery could not start, both receivers are removed at once and false is returned;
      // the listener gets no callbacks.
      context.unregisterReceiver(endSearchReceiver);
      context.unregisterReceiver(deviceReceiver);

      return false;
    }
  }

  /**
   * Null until the first pin pad search. pairWithPinPad reads it to turn a found name back into
   * its Bluetooth device.
   */
  HashMap<String, BluetoothDevice> discoveredPinPads;

  /**
   * Calls the Bluetooth API to programmatically pair to the device specified.
   * This code must only be called with the name found from "deviceFound" on the listener passed
   * to searchForBluetoothPinPads above.
   *
   * @param name
   * @param pairingListener
   */
  public void pairWithPinPad(final String name, final IDevicePairingListener pairingListener) throws BluetoothPairingException {
    // Needs a finished or running search and a name that the search reported. A missing search and
    // an unknown name throw separate pairing error codes.
    if (name == null) {
      throw new IllegalArgumentException(
        "CardEaseMobile::pairWithPinPad deviceName may not be null."
      );
    }

    if (discoveredPinPads == null) {
      throw new BluetoothPairingException(BluetoothPairingErrorCode.NoSearchPerformedBefore);
    }

    BluetoothDevice selectedDevice = discoveredPinPads.get(name);
    if (selectedDevice == null) {
      throw new BluetoothPairingException(BluetoothPairingErrorCode.InvalidDeviceName);
    }
    final BluetoothDevice finalSelectedDevice = selectedDevice;

    // BOND_BONDING is ignored. BOND_NONE reports false and BOND_BONDED reports true, and either
    // one unregisters the receiver so the listener is called once.
    final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);

        if (bondState == BluetoothDevice.BOND_NONE) {
          CardEaseMobile.this.context.unregisterReceiver(this);

          if (pairingListener != null) {
            pairingListener.pairingCompleted(false);
          }
        }

        if (bondState == BluetoothDevice.BOND_BONDED) {
          CardEaseMobile.this.context.unregisterReceiver(this);

          if (pairingListener != null) {
            pairingListener.pairingCompleted(true);
          }
        }
      }
    };

    IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    context.registerReceiver(bondReceiver, bondFilter);

    try {

      // createBond is looked up and called by reflection. A false return or any reflection failure
      // unregisters the receiver before the pairing exception is thrown.
      Method createBondMethod = finalSelectedDevice.getClass().getMethod("createBond");
      Boolean success = (Boolean) createBondMethod.invoke(finalSelectedDevice);

      if (!success) {
        context.unregisterReceiver(bondReceiver);
        throw new BluetoothPairingException(BluetoothPairingErrorCode.PairingOperationCouldNotBeStarted);
      }
    } catch (SecurityException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.ProgramaticPairingNotAvailable);
    } catch (NoSuchMethodException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.ProgramaticPairingNotAvailable);
    } catch (IllegalArgumentException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.ProgramaticPairingNotAvailable);
    } catch (IllegalAccessException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.ProgramaticPairingNotAvailable);
    } catch (InvocationTargetException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.PairingOperationCouldNotBeStarted);
    }
  }



  /**
   * Searches for Bluetooth printers that are not yet paired with the device.
   *
   * @param searchListener
   * @return True if a discovery was started, false otherwise.
   */
  public boolean searchForBluetoothPrinters(final IBluetoothDeviceSearchListener searchListener) {
    // Works like the pin pad search, except the paired list comes from getPairedPrinters and found
    // names must pass PrinterModelMatcher.isKnownModel.
    final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    final String[] pairedDevices = getInstance().getPairedPrinters();

    final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        String deviceName = device.getName();
        boolean found = false;

        for (String pairedDevice : pairedDevices) {
          if (pairedDevice.equals(deviceName)) {
            // Found a paired device with this name
            found = true;
            break;
          }
        }

        if (!found && deviceName != null
          && (PrinterModelMatcher.isKnownModel(deviceName))) {
          // A printer found again only has its stored object refreshed; deviceFound fires once per
          // name and search.
          if (discoveredPrinters.containsKey(deviceName)) {
            discoveredPrinters.remove(deviceName);
            discoveredPrinters.put(deviceName, device);
          } else {

            discoveredPrinters.put(deviceName, device);
            if (searchListener != null) {
              searchListener.deviceFound(deviceName);
            }
          }

        }
      }
    };

    final BroadcastReceiver endSearchReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        CardEaseMobile.this.context.unregisterReceiver(this);
        CardEaseMobile.this.context.unregisterReceiver(deviceReceiver);
        if (searchListener != null) {
          searchListener.discoveryFinished();
        }
      }
    };

    // Register the BroadcastReceiver for ACTION_FOUND
    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    context.registerReceiver(deviceReceiver, filter);

    IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    context.registerReceiver(endSearchReceiver, filter2);

    if (btAdapter.isDiscovering()) {
      btAdapter.cancelDiscovery();
    }

    // The printer map is also replaced per search, separate from the pin pad map.
    discoveredPrinters = new HashMap<String, BluetoothDevice>();

    boolean discoveryStarted = btAdapter.startDiscovery();

    if (discoveryStarted) {

      return true;
    } else {
      context.unregisterReceiver(endSearchReceiver);
      context.unregisterReceiver(deviceReceiver);

      return false;
    }

  }

  /**
   * Null until the first printer search. pairWithPrinter requires it.
   */
  HashMap<String, BluetoothDevice> discoveredPrinters;

  /**
   * Calls the Bluetooth API to programmatically pair to the device specified.
   * This code must only be called with the name found from "deviceFound" on the listener passed
   * to searchForBluetoothPrinters above.
   *
   * @param name
   * @param pairingListener
   */
  public void pairWithPrinter(final String name, final IDevicePairingListener pairingListener) throws BluetoothPairingException {
    // Uses the same bond-state receiver and reflective createBond as pairWithPinPad, but looks
    // names up in the printer discovery map.
    if (name == null) {
      throw new IllegalArgumentException(
        "CardEaseMobile::pairWithPrinter deviceName may not be null."
      );
    }

    if (discoveredPrinters == null) {
      throw new BluetoothPairingException(BluetoothPairingErrorCode.NoSearchPerformedBefore);
    }

    BluetoothDevice selectedDevice = discoveredPrinters.get(name);
    if (selectedDevice == null) {
      throw new BluetoothPairingException(BluetoothPairingErrorCode.InvalidDeviceName);
    }

    final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);

        if (bondState == BluetoothDevice.BOND_NONE) {
          CardEaseMobile.this.context.unregisterReceiver(this);

          if (pairingListener != null) {
            pairingListener.pairingCompleted(false);
          }
        }

        if (bondState == BluetoothDevice.BOND_BONDED) {
          CardEaseMobile.this.context.unregisterReceiver(this);

          if (pairingListener != null) {
            pairingListener.pairingCompleted(true);
          }
        }
      }
    };

    IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    context.registerReceiver(bondReceiver, bondFilter);

    try {

      Method createBondMethod = selectedDevice.getClass().getMethod("createBond");
      Boolean success = (Boolean) createBondMethod.invoke(selectedDevice);

      if (!success) {
        context.unregisterReceiver(bondReceiver);
        throw new BluetoothPairingException(BluetoothPairingErrorCode.PairingOperationCouldNotBeStarted);
      }
    } catch (SecurityException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.ProgramaticPairingNotAvailable);
    } catch (NoSuchMethodException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.ProgramaticPairingNotAvailable);
    } catch (IllegalArgumentException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.ProgramaticPairingNotAvailable);
    } catch (IllegalAccessException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.ProgramaticPairingNotAvailable);
    } catch (InvocationTargetException e) {
      context.unregisterReceiver(bondReceiver);
      throw new BluetoothPairingException(BluetoothPairingErrorCode.PairingOperationCouldNotBeStarted);
    }
  }

  /**
   * Closes a transaction previously placed on hold.
   *
   * @param cardEaseReference
   * @param amount
   * @param additionalTip
   * @throws ConfigurationException
   * @throws TransactionException
   */
  public void closeTransaction(final String cardEaseReference, final String amount, final String additionalTip, String reference)
    throws ConfigurationException, TransactionException {
    // A null reference becomes empty. The busy, terminal and reference checks then run before the
    // amounts are parsed.
    if (disposed == true) throw new InvalidInstanceException();

    if (reference == null) {
      reference = "";
    }

    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }

    ensureTerminalReady();

    if (cardEaseReference == null || cardEaseReference.length() == 0) {
      throw new TransactionException(TransactionErrorCode.CardEaseReferenceMissing);
    }
    long transactionAmount = 0;
    long transactionTip = 0;
    try {
      // Both values must parse as long integers. A null or non-numeric tip throws AmountInvalid,
      // because Long.parseLong rejects null.
      transactionAmount = Long.parseLong(amount);
      transactionTip = Long.parseLong(additionalTip);
    } catch (NumberFormatException e) {
      throw new TransactionException(TransactionErrorCode.AmountInvalid);
    }
    // An amount and tip that add up to zero void the held transaction instead of confirming it.
    // For example "0" and "0" are voided, while "1000" and "150" are confirmed with a tip of 150.
    if (transactionAmount + transactionTip == 0) {
      closeTransactionWithoutAmount(cardEaseReference);
      return;
    }

    // Amount and tip are validated only on the confirm path, after the zero check.
    CardEaseMobileUtils.validateAmount(amount);
    if ((additionalTip != null) && (additionalTip.length() > 0)) {
      CardEaseMobileUtils.validateTipAmount(additionalTip, false);
    }
    CardEaseMobileUtils.validateReference(reference, "closeTransaction");
    final String finalReference = reference;

    new Thread() {
      public void run() {
        CardEaseXmlTransactionClient client = new CardEaseXmlTransactionClient(properties);

        String tip = "0";
        if ((additionalTip != null) && (additionalTip.length() > 0)) {
          tip = additionalTip;
        }
        TransactionResult2 result = client.confirmTransactionWithTip(cardEaseReference, amount, tip, finalReference);

        // A CANCELLED outcome is reported as success with null errors. Anything else gives the
        // server's errors.
        if (result.getResultStatus() == ProcessingOutcome.CANCELLED) {
          if (listener != null) {
            listener.closeTransactionCompleted(true, cardEaseReference, null);
          }
        } else {
          if (listener != null) {
            listener.closeTransactionCompleted(
              false, cardEaseReference, result.getTransactionErrors()
            );
          }
        }
      }
    }.start();
  }

  /**
   * Sends a void for the reference on a new thread, with no amount, reason or extra fields, and
   * reports through the same closeTransactionCompleted callback.
   */
  private void closeTransactionWithoutAmount(final String cardEaseReference) {
    new Thread() {
      public void run() {
        CardEaseXmlTransactionClient client = new CardEaseXmlTransactionClient(properties);

        TransactionResult2 result = client.voidTransaction(cardEaseReference, null, null, null);

        if (result.getResultStatus() == ProcessingOutcome.CANCELLED) {
          if (listener != null) {
            listener.closeTransactionCompleted(true, cardEaseReference, null);
          }
        } else {
          if (listener != null) {
            listener.closeTransactionCompleted(
              false, cardEaseReference, result.getTransactionErrors()
            );
          }
        }
      }
    }.start();
  }

  /**
   * Runs on the thread started by the constructor. It takes events from pendingEvents in first-in,
   * first-out order and ends once dispatching is false.
   */
  private class EventDispatcher implements Runnable {
    public void run() {
      while (dispatching) {
        CardEaseEvent evt;

        synchronized (eventLock) {
          // It waits on eventLock while the queue is empty, and queueEvent and stopEventDispatcher
          // wake it with notify. Interrupts are swallowed, and the loop checks the condition
          // again.
          while (dispatching && pendingEvents.isEmpty()) {
            try {
              eventLock.wait();
            } catch (InterruptedException e) {
            }
          }

          // A stop signal ends the loop even if events are still queued, so those events are never
          // delivered.
          if (!dispatching) {
            break;
          }

          evt = pendingEvents.remove(0);
        }

        // The event is delivered outside the lock, so a slow listener does not block queueEvent on
        // other threads.
        dispatchEvent(evt);
      }
    }

    /**
     * Each event type is cast to its matching subclass and passed to one listener callback. Events
     * that arrive while no listener is set are dropped, since they have already left the queue.
     */
    private void dispatchEvent(CardEaseEvent evt) {
      if (listener == null) {
        return;
      }

      if (evt == null) {
        return;
      }

      switch (evt.getType()) {
        case ProcessUpdate:
          ProcessUpdateEvent g1 = (ProcessUpdateEvent) evt;
          listener.progressUpdated(g1.getProcessUpdate());
          break;

        case VoiceReferral:
          VoiceReferralEvent j1 = (VoiceReferralEvent) evt;
          listener.voiceReferral(j1.isCallRequired(), j1.getReason(), j1.isResolved());
          break;

        case Signature:
          SignatureEvent h1 = (SignatureEvent) evt;
          listener.verifySignature(
            h1.isRequired(), h1.isCaptured(), h1.isVerified(), h1.getReceiptData()
          );
          break;

        case IdVerification:
          IdVerificationEvent e1 = (IdVerificationEvent) evt;
          listener.verifyID(e1.isVerified());
          break;

        case ForcedAcceptance:
          ForcedAcceptanceEvent d1 = (ForcedAcceptanceEvent) evt;
          listener.forceAcceptance(d1.isAccepted());
          break;

        case DeferredAuthorization:
          DeferredAuthorizationEvent c1 = (DeferredAuthorizationEvent) evt;
          listener.deferredAuthorization(c1.isOnline(), c1.isApproved(), c1.getReason());
          break;

        case PartialApproval:
          PartialApprovalEvent f1 = (PartialApprovalEvent) evt;
          listener.confirmPartialApproval(f1.getAmount(), f1.isPartial());
          break;

        case TransactionResult:
          TransactionResultEvent i1 = (TransactionResultEvent) evt;
          listener.standaloneTransactionCompleted(
            i1.getTransactionResult(), i1.getErrorCodes()
          );
          break;

        case CardDetails:
          CardDetailsEvent b1 = (CardDetailsEvent) evt;
          listener.cardDetails(
            b1.getCardNumber(), b1.getExpiryDate(), b1.getCardholderName(),
            b1.isManualEntry(), b1.getErrorCodes()
          );
          break;

        default:
          break;
      }
    }
  }

  /**
   * Throws once dispose has cleared the instance or before setPassword has built it.
   */
  public static synchronized CardEaseMobile getInstance() {
    if (!isInitialised()) {
      throw new CardEaseMobileInitialisationException("CardEaseMobile hasn't been initialised");
    }

    return instance;
  }

  /**
   * The initialising flag, held under initLock, turns away overlapping initialise and setPassword
   * calls with only a log line. Every path clears the flag again, including the null identifier
   * throw. The background thread stores the listener and identifier, loads the SQLCipher native
   * libraries, and asks for a new password when no database exists yet, or for the existing
   * password with the attempts left.
   */
  public static synchronized void initialise(final ICardEaseMobileInitialisationListener listener,
                                             final Context context,
                                             final String applicationIdentifier) {
    synchronized (initLock) {
      if (initialising) {
        Log.d("CardEaseMobile", "Initialisation busy: ignoring.");
        return;
      } else {
        initialising = true;
      }
    }

    // An instance that already exists makes this a no-op apart from clearing the flag, and the
    // listener is not called.
    if (!isInitialised()) {
      if (applicationIdentifier == null) {
        initialising = false;
        throw new IllegalArgumentException("CardEaseMobile::initialise appIdentifier may not be null.");
      }

      new Thread() {
        public void run() {
          CardEaseMobile.initialisationListener = listener;
          CardEaseMobile.applicationIdentifier = applicationIdentifier;

          SQLiteDatabase.loadLibs(context);

          if (PropertyDatabase.databaseNotCreated(context)) {
            // The flag is cleared before notifying, so the listener can call setPassword straight
            // from its callback.
            initialising = false;
            notifyNewPasswordRequired();
          } else {
            initialising = false;
            notifyPasswordRequired(passwordAttemptsRemaining);
          }
        }
      }.start();
    } else {
      initialising = false;
    }
  }

  /**
   * True exactly while the static instance is non-null, which is from a successful setPassword
   * until dispose.
   */
  public static synchronized boolean isInitialised() {
    if (instance != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * A correct password opens the database and loads properties and TMS state before the instance
   * is built, because the constructor reads properties. A wrong password takes one attempt away.
   * With attempts left, there is a three-second pause before passwordRequired is called again. The
   * attempt that reaches zero deletes the encrypted database and asks for a new password; starting
   * from five, that is the fifth wrong attempt.
   */
  public static synchronized void setPassword(final String password, final Context context) {
    synchronized (initLock) {
      if (initialising) {
        Log.d("CardEaseMobile", "Initialisation busy: ignoring.");
        return;
      } else {
        initialising = true;
      }
    }

    if (!isInitialised()) {
      new Thread() {
        public void run() {
          if (PropertyDatabase.initialiseWithPassword(password, context) == true) {
            try {
              PropertyDatabase.initialise(password, context);
            }
            catch (StorageException e1) {
              // A storage failure while opening clears the flag and reports failure with its
              // storage code. The attempt counter is not changed.
              initialising = false;
              notifyInitialisationCompleted(false, e1.getStorageErrorCode());
              return;
            }

            CardEaseMobileProperties.initialise();
            TmsState.initialise();
            instance = new CardEaseMobile(context);

            initialising = false;
            notifyInitialisationCompleted(true, null);
          } else {
            passwordAttemptsRemaining--;

            if (passwordAttemptsRemaining > 0) {
              try {
                TimeUnit.SECONDS.sleep(3);
              }
              catch (InterruptedException e1) {
              }

              initialising = false;
              notifyPasswordRequired(passwordAttemptsRemaining);
            } else {
              initialising = false;
              PropertyDatabase.deleteEncryptedDatabase(context);
              notifyNewPasswordRequired();
            }
          }
        }
      }.start();
    } else {
      initialising = false;
    }
  }

  /**
   * Refuses while the pin pad is busy. Otherwise it disposes the instance, deletes every database,
   * and starts initialisation again, so the listener will be asked for a new password.
   */
  public static synchronized void reset(ICardEaseMobileInitialisationListener listener,
                                        String applicationIdentifier,
                                        Context context) throws ConfigurationException {
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }

    if (applicationIdentifier == null) {
      throw new IllegalArgumentException(
        "CardEaseMobile::reset appIdentifier may not be null.");
    }

    dispose();

    PropertyDatabase.deleteAllDatabases(context);

    initialise(listener, context, applicationIdentifier);
  }

  /**
   * Refuses while the pin pad is busy. Otherwise it closes the pin pad, printer and offline
   * monitor, stops the dispatcher, and releases properties, TMS state, transaction history and the
   * database. Clearing the instance makes isInitialised false, and the password attempts go back
   * to five.
   */
  public static synchronized void dispose() throws ConfigurationException {
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }

    if (isInitialised()) {
      if (instance.pinPad != null) {
        instance.pinPad.close();
      }

      if (instance.printer != null) {
        instance.printer.disconnect();
      }

      if (instance.sessionMonitor != null) {
        instance.sessionMonitor.stop();
      }

      instance.stopEventDispatcher();

      CardEaseMobileProperties.dispose();
      TmsState.reset();
      SOAPTransactionHistory.dispose();
      PropertyDatabase.closeInstance();

      instance = null;
      passwordAttemptsRemaining = 5;
    }
  }

  /**
   * Rekeys the open encrypted database with the new password and returns the database's result.
   */
  public boolean changePassword(String newPassword)
  {
    return PropertyDatabase.getInstance().rekey(newPassword);
  }

  /**
   * The three notify helpers each call the initialisation listener on a new thread, so the
   * callback never runs on the thread that holds the class lock.
   */
  private static void notifyNewPasswordRequired() {
    if (initialisationListener != null) {
      new Thread() {
        public void run() {
          initialisationListener.newPasswordRequired();
        }
      }.start();
    }
  }

  private static void notifyPasswordRequired(final int attemptsRemaining) {
    if (initialisationListener != null) {
      new Thread() {
        public void run() {
          initialisationListener.passwordRequired(attemptsRemaining);
        }
      }.start();
    }
  }

  private static void notifyInitialisationCompleted(final boolean initialised,
                                                    final StorageErrorCode errorCode) {
    if (initialisationListener != null) {
      new Thread() {
        public void run() {
          initialisationListener.cemInitialisationCompleted(initialised, errorCode);
        }
      }.start();
    }
  }

  /**
   * A null event is ignored. Otherwise the event is appended and the dispatcher is woken under the
   * same lock it waits on.
   */
  void queueEvent(CardEaseEvent event) {
    if (event == null) {
      return;
    }

    synchronized (eventLock) {
      pendingEvents.add(event);
      eventLock.notify();
    }
  }

  /**
   * Clears the flag under the lock and wakes the dispatcher so it can see the change and leave its
   * loop.
   */
  private void stopEventDispatcher() {
    synchronized (eventLock) {
      dispatching = false;
      eventLock.notify();
    }
  }

  /**
   * The properties field is already set by its initialiser when this body runs, so the transport
   * timeouts below come from stored configuration. The TMS client uses the static application
   * identifier, which initialise has already stored. Each instance starts its own dispatcher
   * thread and offline monitor, and the whitelist reporter only when P2PE is supported.
   */
  private CardEaseMobile(Context context) {

    this.context = context;
    ContextHolder.setContext(this.context);

    Client.setConfigOption("TransferMode", 1);
    Client.setConfigOption("ReliabilityMode", 1);
    Client.setConfigOption("OperationHeadTimeout", properties.getOperationHeadTimeout());
    Client.setConfigOption("OperationPostTimeout", properties.getOperationPostTimeout());
    Client.setConfigOption("TransferModePullIntervalTimeout", properties.getTransferModePullIntervalTimeout());

    tmsUpdater = new TmsClient(applicationIdentifier, context);

    pendingEvents = new ArrayList<CardEaseEvent>();
    eventLock = new Object();
    dispatching = true;

    new Thread(new EventDispatcher()).start();

    sessionMonitor = new OfflineManager(
      properties.getRequestQueueMinimumTimeInterval(),
      properties.getRequestQueueMaximumTimeInterval(),
      properties.getRequestQueueRandomTimeInterval()
    );

    if (properties.isPciP2PESupported() == true) {
      P2peWhitelistReporter.initialise(properties);
    }

  }

  /**
   * USB wins when the configured name is both a USB device name and a paired Bluetooth name. No
   * match gives Unknown, never null.
   */
  TransportType getPinPadConnectionType() {
    CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();
    String[] pairedPinPads = getPairedPinPads();
    HashMap<String, UsbDevice> usbPinPads = getUsbPinPads();
    if (usbPinPads.containsKey(properties.getPinPadName())) {
      return TransportType.Usb;
    } else {
      for (String pinPad : pairedPinPads) {
        if (pinPad.equals(properties.getPinPadName())) {
          return TransportType.Bluetooth;
        }
      }
      return TransportType.Unknown;
    }
  }

  /**
   * <p>Determines the tipping enabled in the library configuration.</p>
   *
   * @return TippingOptions
   */
  public CardEaseMobileTippingEnum isGratuityEnabled() {
    // Returns the stored gratuity option, which may differ from what the configuration supports
    // when Both was available at the time it was set.
    if (disposed == true) throw new InvalidInstanceException();
    return ConfigurationManager.INSTANCE.getGratuityOption();
  }

  /**
   * <p>Sets the gratuity option in the library configuration.</p>
   */
  public void setGratuityEnabled(CardEaseMobileTippingEnum tippingOption) throws ConfigurationException {
    // A request equal to the supported option, or None, is stored as is. A different request is
    // stored only when Both is supported. Otherwise it throws for the request: with OnDevice
    // supported, EndOfDay gives EndOfDayTippingNotSupported and Both gives GratuityNotSupported.
    if (disposed == true) throw new InvalidInstanceException();
    CardEaseMobileTippingEnum tippingSupportAvailable = properties.isGratuitySupportAvailable();
    if (tippingOption != tippingSupportAvailable && tippingOption != CardEaseMobileTippingEnum.None) {
      if (tippingSupportAvailable == CardEaseMobileTippingEnum.Both) {
        ConfigurationManager.INSTANCE.setGratuityOption(tippingOption);
      } else {
        switch (tippingOption) {
          case OnDevice:
            throw new ConfigurationException(ConfigurationErrorCode.OnDeviceTippingNotSupported);
          case EndOfDay:
            throw new ConfigurationException(ConfigurationErrorCode.EndOfDayTippingNotSupported);
          case Both:
            throw new ConfigurationException(ConfigurationErrorCode.GratuityNotSupported);
          case None:
            break;
          default:
            break;
        }
      }
    } else {
      ConfigurationManager.INSTANCE.setGratuityOption(tippingOption);
    }
  }

  public void getCardDetails() throws ConfigurationException, PinpadCommandException {
    // Uses the same guards as a card sale, without the currency check. The freshly fetched
    // properties are passed to the driver's initialise call.
    if (PinPadStatusReporter.getStatus() != PinPadStatus.Idle) {
      throw new ConfigurationException(ConfigurationErrorCode.AnotherOperationBeingProcessed);
    }
    if (disposed == true) throw new InvalidInstanceException();
    properties = CardEaseMobileProperties.fetch();
    ensureTerminalReady();

    if (!properties.isValidHomeNetworkIdentity(context)) {
      throw new ConfigurationException(ConfigurationErrorCode.InvalidHomeNetworkIdentity);
    }

    if (pinPad == null || !pinPad.isReady()) {
      throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
    }
    pinPad.initialise(properties);
  }

  /**
   * Guards reading and setting initialising, separate from the class lock that the static methods
   * hold.
   */
  private static Object initLock = new Object();

  /**
   * Read by the dispatcher thread and by the worker threads when they report results. setListener
   * replaces it.
   */
  private ICardEaseMobileListener listener;

  private Context context;

  /**
   * True while initialise or setPassword work is in progress. Every exit path clears it.
   */
  private static boolean initialising;
  /**
   * Set only by updateFromTms when it replaces this instance; from then on most public methods
   * throw InvalidInstanceException.
   */
  private boolean disposed;

  private static ICardEaseMobileInitialisationListener initialisationListener;

  /**
   * Counts down on wrong passwords in setPassword and is reset to five by dispose.
   */
  private static int passwordAttemptsRemaining = 5;

  /**
   * Stored by the initialise thread and shared by every instance, including the one updateFromTms
   * builds.
   */
  private static String applicationIdentifier;

  private static CardEaseMobile instance;

  /**
   * The field initialiser runs before the constructor body, so the constructor can read timeouts
   * from it. Several methods refetch it before use.
   */
  private CardEaseMobileProperties properties = CardEaseMobileProperties.fetch();

  private TmsClient tmsUpdater;

  /**
   * Maps chip tag ids, written as hex strings, to the labels used when listing or printing the
   * last transaction's tags.
   */
  private static Hashtable<String, String> iccTagNames = new Hashtable<String, String>();

  static {
    iccTagNames.put("0x9F26", "Application Cryptogram");
    iccTagNames.put("0x9F02", "Amount, Authorised(Numeric)");
    iccTagNames.put("0x9F03", "Amount, Other (Numeric)");
    iccTagNames.put("0x82", "Application Interchange Profile");
    iccTagNames.put("0x9F36", "ATC");
    iccTagNames.put("0x9F37", "Unpredictable Number");
    iccTagNames.put("0x95", "TVR");
    iccTagNames.put("0x9C", "Transaction Type");
    iccTagNames.put("0x9F10", "Issuer Application Data");
    iccTagNames.put("0x9F27", "Cryptogram Information Data");
    iccTagNames.put("0x9F34", "CVM Results");
    iccTagNames.put("0x9B", "Transaction Status Information");
    iccTagNames.put("0x9F0D", "IAC - Default");
    iccTagNames.put("0x9F0E", "IAC - Denial");
    iccTagNames.put("0x9F0F", "IAC - Online");
    iccTagNames.put("0x9A", "Transaction Date");
    iccTagNames.put("0x5F2A", "Transaction Currency Code");
    iccTagNames.put("0x9F1A", "Terminal Country Code");
    iccTagNames.put("0x8A", "Authorisation Response Code");
    iccTagNames.put("0x5A", "PAN (truncated)");
    iccTagNames.put("0x5F34", "PAN Sequence Number");
  }

  /**
   * Null until a connect or check call creates a driver. Transport.activeType records which
   * transport it uses.
   */
  private PinPad pinPad;

  /**
   * Guarded by eventLock. queueEvent appends and the dispatcher removes from the front.
   */
  private volatile List<CardEaseEvent> pendingEvents;
  private final Object eventLock;
  /**
   * Volatile so the dispatcher sees the stop without holding the lock. It is also read inside the
   * lock.
   */
  private volatile boolean dispatching;

  private boolean locationTrackingEnabled = false;
  /**
   * Set by startLocationUpdates only for providers that were enabled at that moment.
   */
  private LastLocationListener gpsLocationListener;
  private LastLocationListener networkLocationListener;


  private PrinterConnection printer;

  /**
   * Created in the constructor and stopped by dispose or when updateFromTms replaces the instance.
   */
  private OfflineManager sessionMonitor;

  /**
   * Translates transport-library error codes into the SDK's transaction error codes one to one.
   * toTransactionErrorCode falls back to Empty for codes that are not in the map.
   */
  private static Hashtable<ErrorCode, TransactionErrorCode> errorCodeMap;

  static {
    errorCodeMap = new Hashtable<ErrorCode, TransactionErrorCode>();

    errorCodeMap.put(ErrorCode.AmountInvalid, TransactionErrorCode.AmountInvalid);
    errorCodeMap.put(ErrorCode.AmountMissing, TransactionErrorCode.AmountMissing);
    errorCodeMap.put(ErrorCode.AmountTooLarge, TransactionErrorCode.AmountTooLarge);
    errorCodeMap.put(ErrorCode.AmountTooSmall, TransactionErrorCode.AmountTooSmall);
    errorCodeMap.put(ErrorCode.CardBanned, TransactionErrorCode.CardBanned);
    errorCodeMap.put(ErrorCode.CardDetailsNotFound, TransactionErrorCode.CardDetailsNotFound);
    errorCodeMap.put(ErrorCode.CardDetailsUnavailable, TransactionErrorCode.CardDetailsUnavailable);
    errorCodeMap.put(ErrorCode.CardEaseReferenceInvalid, TransactionErrorCode.CardEaseReferenceInvalid);
    errorCodeMap.put(ErrorCode.CardEaseReferenceMissing, TransactionErrorCode.CardEaseReferenceMissing);
    errorCodeMap.put(ErrorCode.CardHashInvalid, TransactionErrorCode.CardHashInvalid);
    errorCodeMap.put(ErrorCode.CardReferenceInvalid, TransactionErrorCode.CardReferenceInvalid);
    errorCodeMap.put(ErrorCode.CardSchemeNotSupported, TransactionErrorCode.CardSchemeNotSupported);
    errorCodeMap.put(ErrorCode.CardUsageExceeded, TransactionErrorCode.CardUsageExceeded);
    errorCodeMap.put(ErrorCode.Empty, TransactionErrorCode.Empty);
    errorCodeMap.put(ErrorCode.ExpiredCard, TransactionErrorCode.ExpiredCard);
    errorCodeMap.put(ErrorCode.ExpiryDateInvalid, TransactionErrorCode.ExpiryDateInvalid);
    errorCodeMap.put(ErrorCode.ExpiryDateMissing, TransactionErrorCode.ExpiryDateMissing);
    errorCodeMap.put(ErrorCode.InvalidData, TransactionErrorCode.InvalidData);
    errorCodeMap.put(ErrorCode.InvalidMessageType, TransactionErrorCode.InvalidMessageType);
    errorCodeMap.put(ErrorCode.InvalidXMLRequest, TransactionErrorCode.InvalidXMLRequest);
    errorCodeMap.put(ErrorCode.IssueNoInvalid, TransactionErrorCode.IssueNoInvalid);
    errorCodeMap.put(ErrorCode.IssueNoMissing, TransactionErrorCode.IssueNoMissing);
    errorCodeMap.put(ErrorCode.MessageTypeInvalid, TransactionErrorCode.MessageTypeInvalid);
    errorCodeMap.put(ErrorCode.MessageTypeMissing, TransactionErrorCode.MessageTypeMissing);
    errorCodeMap.put(ErrorCode.NotAllowed, TransactionErrorCode.NotAllowed);
    errorCodeMap.put(ErrorCode.PANFailsLuhnCheck, TransactionErrorCode.PANFailsLuhnCheck);
    errorCodeMap.put(ErrorCode.PANInvalid, TransactionErrorCode.PANInvalid);
    errorCodeMap.put(ErrorCode.PANMissing, TransactionErrorCode.PANMissing);
    errorCodeMap.put(ErrorCode.PANTooLong, TransactionErrorCode.PANTooLong);
    errorCodeMap.put(ErrorCode.PANTooShort, TransactionErrorCode.PANTooShort);
    errorCodeMap.put(ErrorCode.PreValidCard, TransactionErrorCode.PreValidCard);
    errorCodeMap.put(ErrorCode.StartDateInvalid, TransactionErrorCode.StartDateInvalid);
    errorCodeMap.put(ErrorCode.StartDateMissing, TransactionErrorCode.StartDateMissing);
    errorCodeMap.put(ErrorCode.TemporarilyUnavailable, TransactionErrorCode.TemporarilyUnavailable);
    errorCodeMap.put(ErrorCode.TerminalIDDisabled, TransactionErrorCode.TerminalIDDisabled);
    errorCodeMap.put(ErrorCode.TerminalIDInvalid, TransactionErrorCode.TerminalIDInvalid);
    errorCodeMap.put(ErrorCode.TerminalIDMissing, TransactionErrorCode.TerminalIDMissing);
    errorCodeMap.put(ErrorCode.TerminalIDUnknown, TransactionErrorCode.TerminalIDUnknown);
    errorCodeMap.put(ErrorCode.TerminalUsageExceeded, TransactionErrorCode.TerminalUsageExceeded);
    errorCodeMap.put(ErrorCode.TransactionAlreadyRefunded, TransactionErrorCode.TransactionAlreadyRefunded);
    errorCodeMap.put(ErrorCode.TransactionAlreadySettled, TransactionErrorCode.TransactionAlreadySettled);
    errorCodeMap.put(ErrorCode.TransactionAlreadyVoided, TransactionErrorCode.TransactionAlreadyVoided);
    errorCodeMap.put(ErrorCode.TransactionKeyIncorrect, TransactionErrorCode.TransactionKeyIncorrect);
    errorCodeMap.put(ErrorCode.TransactionKeyInvalid, TransactionErrorCode.TransactionKeyInvalid);
    errorCodeMap.put(ErrorCode.TransactionKeyMissing, TransactionErrorCode.TransactionKeyMissing);
    errorCodeMap.put(ErrorCode.TransactionNotFound, TransactionErrorCode.TransactionNotFound);
    errorCodeMap.put(ErrorCode.TransactionOriginallyDeclined, TransactionErrorCode.TransactionOriginallyDeclined);
    errorCodeMap.put(ErrorCode.XMLDecryptionError, TransactionErrorCode.XMLDecryptionError);
    errorCodeMap.put(ErrorCode.XMLElementMissing, TransactionErrorCode.XMLElementMissing);
  }
}
