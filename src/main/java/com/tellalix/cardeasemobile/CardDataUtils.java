package com.tellalix.cardeasemobile;

import com.tellalix.ICCTag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Card utility functions
 */
class CardDataUtils {

    /**
     * Masks the middle digits of a PAN by replacing them with '*' characters.
     * @param pan The PAN to mask.
     * @param initialVisibleDigits The number of digits to leave visible at the start of the PAN.
     * @return The masked PAN.
     */
    static String maskPan(String pan, int initialVisibleDigits) {
        // Null and empty input both give null, not an empty string.
        if (pan == null || (pan != null && pan.length() == 0)) return null;

        //First remove trailing F
        int panCharCount = pan.length();

        // Strips trailing 'F'/'f' padding but never below 4 characters, so the last four digits
        // survive. Example: "123456789012345F" with 6 visible gives "123456*****2345".
        Pattern p = Pattern.compile("[fF]");
        while(panCharCount > 4
                && p.matcher(pan.subSequence(panCharCount-1, panCharCount)).matches())
        {
            panCharCount--;
        }

        //Then apply regular masking
        StringBuffer maskedPan = new StringBuffer(pan.substring(0, panCharCount));

        // Mask all but the last 4 digits
        final int lastVisibleDigits=4;
        // Keeps the first initialVisibleDigits and the last 4 characters. If they overlap, as with
        // 10 or fewer characters and 6 visible, nothing is masked. Example: 16 digits with 6
        // visible gives 6 digits, 6 stars and 4 digits.
        for (int i=initialVisibleDigits;i < maskedPan.length()-lastVisibleDigits;i++) {
            maskedPan.setCharAt(i,'*');
        }
        return maskedPan.toString();
        
    }
    
    /**
     * Masks track2 data so the PAN keeps 6 leading and 4 trailing digits and the 4 characters
     * after the separator stay visible. Everything after those becomes '*'. The output separator
     * is always '=', even when the input used 'd', and letters come out lower-case.
     */
    static String maskTrack2Expiry(String track2Data){
        
        if (track2Data == null) return null; // No track2 data.

        // Work on a lower-case copy
        track2Data = track2Data.toLowerCase(Locale.ENGLISH);
        
        // '=' takes priority, and 'd' is searched for only when there is no '='. The search runs
        // on the lower-cased copy, so 'D' is found too.
        int startOfRemainderIdx = track2Data.indexOf('=');
        if (startOfRemainderIdx == -1) 
        {
            //Check for 'd' divider too
            startOfRemainderIdx = track2Data.indexOf('d');    
        }
        
        // This is the index of the first digit, used as the PAN start so that a leading sentinel
        // such as ';' is dropped.
        int endOfPanIdx = CardDataUtils.indexOfAnyOf(track2Data,"0123456789");
       
        //Ok, now build the masked result.
        StringBuilder maskedTrack2 = new StringBuilder ();
       
        //Add the masked pan
        if(startOfRemainderIdx > 11){
            // Reached only when the separator lies past index 11. The PAN runs from the first
            // digit up to the separator.
            String panStr = CardDataUtils.maskPan(track2Data.substring(endOfPanIdx, startOfRemainderIdx), 6);
            maskedTrack2.append(panStr);

            // More than 4 characters from the separator means the separator and a full 4-character
            // expiry are present.
            if((track2Data.length() - startOfRemainderIdx) > 4){
                int expiryIdx = startOfRemainderIdx + 5;

                maskedTrack2.append("="+track2Data.substring(startOfRemainderIdx + 1, expiryIdx));

                // Stars are added only when at least 8 characters remain from the separator on.
                // With 5 to 7, whatever follows the expiry is dropped.
                if((track2Data.length() - startOfRemainderIdx) > 7){
                    for(int i = 0; i < (track2Data.length() - expiryIdx); i++)
                        maskedTrack2.append("*");
                }

            } else {
                // Too short to hold an expiry, so the separator and remainder all become stars.
                for(int i = 0; i < (track2Data.length() - startOfRemainderIdx); i++)
                    maskedTrack2.append("*");
            }
        } else {
            for(int i = 0; i < (track2Data.length() - Math.max(startOfRemainderIdx, 0)); i++)
                maskedTrack2.append("*");
        }

        return  maskedTrack2.toString();
        
    }
    
    /**
     * Returns the index of the first character in source that appears anywhere in chars, or -1 for
     * null, empty or no match.
     */
    static int indexOfAnyOf(String source,String chars){
        int idx = -1;
        
        if((source == null) || (chars == null))
            return idx;
        else if (source.isEmpty() || chars.isEmpty())
            return idx;
        else {
            int lenS = source.length(), lenC = chars.length();
            for (int i = 0; i < lenS; i++){
                char c = source.charAt(i);
                for (int j = 0; j < lenC; j++){
                    if (chars.charAt(j) == c){
                        idx = i;
                        return idx;
                    }
                }
            }
        }
        return idx;
    }

    /**
     * Extracts the PAN from the track2 and masks the middle digits of a PAN by replacing them with '*' characters.
     * @param iso7813Track2Data The track2 to extract/mask.
     * @param initialVisibleDigits The number of digits to leave visible at the start of the PAN.
     * @return The masked PAN.
     */
    static String maskTrack2Pan(String iso7813Track2Data, int initialVisibleDigits) {
    	if(iso7813Track2Data == null)
    		return null;
        // extractTrack2Pan returns null when no separator is found, and maskPan passes that null
        // through.
        String pan = extractTrack2Pan(iso7813Track2Data);
        return maskPan(pan, initialVisibleDigits);
    }

    /**
     * Extracts a PAN from Track2 data.
     * @param iso7813Track2Data The track2 data.
     * @return The PAN
     */
    static String extractTrack2Pan(String iso7813Track2Data) {
        if (iso7813Track2Data == null || iso7813Track2Data.isEmpty()) return null;

        String pan = null;
        int startOfPanIdx = 0;
        int endOfPanIdx = -1;
        // With '=', the PAN starts after an optional ';'. indexOf gives -1, so the start stays 0
        // when there is no ';'. With only 'D', matched case-insensitively, the PAN starts at 0 and
        // no sentinel is skipped.
        if (iso7813Track2Data.contains("=")) {
             startOfPanIdx = iso7813Track2Data.indexOf(";") + 1;
             endOfPanIdx = iso7813Track2Data.indexOf("=");
        } else if (iso7813Track2Data.toUpperCase(Locale.getDefault()).contains("D")) {
             endOfPanIdx = iso7813Track2Data.toUpperCase(Locale.getDefault()).indexOf("D");
        }

        // Gives null when there is no separator or it sits at or before the PAN start. For
        // example, ";=..." gives null.
        if (endOfPanIdx != -1 && startOfPanIdx < endOfPanIdx) pan = iso7813Track2Data.substring(startOfPanIdx, endOfPanIdx);
        return pan;
    }


    static String longToString(long value) {
        return Long.toString(value);
    }

    /**
     * amountValue is in minor units, and the surcharge is added before scaling. Example: "1234" at
     * scale 2 with surcharge 50 gives "12.84". String.format uses the default locale, so the
     * decimal separator may be a comma. Non-numeric input throws NumberFormatException.
     */
    /**
     * The balance a contactless card reports (tag 9F5D, available offline spending amount) as
     * minor-unit digits, or null when the card gives none.
     */
    static String getAvailableBalance(ArrayList<ICCTag> tags) {
        if (tags != null) {
            for (ICCTag tag : tags) {
                if (tag.getID().equalsIgnoreCase("0x9F5D") && tag.getValue() != null && tag.getValue().length() > 0) {
                    return tag.getValue();
                }
            }
        }
        return null;
    }

    static String formatScaledAmount (String amountValue, int scale, long surcharge) {
        double value = Long.parseLong(amountValue) + surcharge;
        return String.format("%." + Integer.toString(scale) + "f", value/Math.pow(10, scale));
    }

    /**
     * Example: "100" plus 25 gives "125". Null or non-numeric input throws NumberFormatException.
     */
    static String addToNumericString(String value, long addition) {
        return Long.toString(Long.parseLong(value) + addition);
    }

    /**
     * Example: 12345 at scale 2 gives "123.45", and scale 0 gives no decimal point.
     */
    static String formatScaledLong(int scale, long l) {
        return String.format("%." + Integer.toString(scale) + "f", (double)l/Math.pow(10, scale));
    }

    /**
     * Formats a 14 character string (YYYYMMDDhhmmss) as a dd/mm/yyyy hh:mm:ss string.
     */
    static String formatDateTime14(String date) {
        if (date == null || date.length() <= 0) return null;
        char[] dateArray = date.toCharArray();

        // Any length other than 14 comes back unchanged rather than null, so callers use it as
        // already formatted.
        if (dateArray.length != 14) return date;

        char  first_slash = '/';
        char  second_slash = '/';
        char  space =' ';
        char  first_colon =':';
        char  second_colon =':';

        // YYYYMMDDhhmmss becomes DD/MM/YYYY hh:mm:ss. Characters are only moved, never validated.
        char[] rearrangeValue =
                {dateArray[6], dateArray[7], first_slash,
                        dateArray[4], dateArray[5], second_slash,
                        dateArray[0], dateArray[1], dateArray[2], dateArray[3], space,
                        dateArray[8], dateArray[9], first_colon,
                        dateArray[10], dateArray[11], second_colon,
                        dateArray[12], dateArray[13]
                };

        return new String(rearrangeValue);
    }

    static String formatReceiptDate(Date date) {
        // Locale.US keeps ASCII digits whatever the device locale. Building a formatter per call
        // avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", java.util.Locale.US);
        return fmt.format(date);
    }

    /**
     * Gets the date/time from a transaction result and formats it as a dd/mm/yyyy hh:mm:ss string,
     * falling back to the supplied date.
     */
    static String getTransactionDateTime(ITransactionResult result, Date now) {
        if (result != null) {
            //Prefer to get a date from the result (if available)
            String formattedDateTime = formatDateTime14(result.getLocalDateTime());
            // A local date time of the wrong length is returned as is, not replaced by now.
            if (formattedDateTime != null) return formattedDateTime;
        }
        //Format the supplied date
        return formatReceiptDate(now);
    }

    /**
     * Uses the UTC value from the result, with no fallback, so this returns null when there is
     * none.
     */
    static String getTransactionDate(ITransactionResult result) {
        if (result != null) {
            //Prefer to get a date from the result (if available)
            String formattedDateTime = formatDateTime14(result.getUtc());
            if (formattedDateTime != null) return formattedDateTime;
        }
        return null;
    }

    /**
     * With a PIN entry mode, only MasterCard counts; without one, Maestro counts too. tags must be
     * non-null, because hasPinEntryMode iterates it first.
     */
    static boolean isMasterCardScheme(ArrayList<ICCTag> tags) {
        if (hasPinEntryMode(tags)) {
            return (getCardScheme(tags, null) == CardSchemeID.MasterCard);
        } else {
            CardSchemeID id = getCardScheme(tags, null);
            return (id == CardSchemeID.MasterCard || id == CardSchemeID.Maestro);
        }
    }

    static CardSchemeID getCardScheme(ArrayList<ICCTag> tags, String level2Tag){
        CardSchemeID cardSchemeId = null;

        if(tags == null)
            return cardSchemeId;

        for(ICCTag tag : tags){
            // The first tag that yields a scheme wins, and a tag that maps to none does not stop
            // the search. AID tags go through fromAid on the upper-cased value.
            if(tag.getID().equalsIgnoreCase("0x9f06") || tag.getID().equalsIgnoreCase("0x4f") || tag.getID().equalsIgnoreCase("0x84")){
                cardSchemeId = CardSchemeID.fromAid(tag.getValue().toUpperCase(Locale.getDefault()));
            } else if (level2Tag != null && tag.getID().equalsIgnoreCase(level2Tag)){
                // Masking with 6 visible leaves the first six characters intact, so the BIN taken
                // below is the real prefix.
                String pan = maskPan(extractTrack2Pan(tag.getValue()), 6);
                if(pan != null && pan.length() > 5)
                    cardSchemeId = CardSchemeID.fromBin(pan.substring(0,6));
            }

            if(cardSchemeId != null)
                break;
        }

        return cardSchemeId;
    }

    static String getVisaIssuerDiscretionaryData(ArrayList<ICCTag> tags) {
        if(tags == null)
            return null;

        String data = null;
        CardSchemeID cardSchemeID = getCardScheme(tags, null);

        // Only Visa cards yield data: the value of the first 0x9f5d tag, or null.
        if(cardSchemeID == CardSchemeID.Visa) {
            for (ICCTag tag : tags) {
                if (tag.getID().equalsIgnoreCase("0x9f5d")) {
                    data = tag.getValue();
                    break;
                }
            }
        }
        return data;
    }

    static boolean hasPinEntryMode(ArrayList<ICCTag> tags){
        boolean pinMode = false;

        // tags must be non-null. Only the first byte of a non-empty 0x9f39 value is compared with
        // 0x81 and 0x91.
        for(ICCTag tag : tags){
            if(tag.getID().equalsIgnoreCase("0x9f39") && (tag.getValue() != null && tag.getValue().length() > 0)){
                byte[] response = TlvUtils.hexToBytes(tag.getValue());
                if(response[0]== (byte)0x81 || response[0] == (byte)0x91){
                    pinMode = true;
                    break;
                }
            }
        }

        return pinMode;
    }

    static String getTerminalCapabilities(ArrayList<ICCTag> tags, CardEaseMobileProperties configuration){

        String capabilities = null;

        if(configuration == null || configuration.getTerminalConfiguration() == null)
            return capabilities;

        // Uses the first AID tag only and stops there, even if the configuration has no 0x9f33
        // value for it. tags must be non-null once a configuration is present.
        for(ICCTag tag : tags){
            if(tag.getID().equalsIgnoreCase("0x9f06") || tag.getID().equalsIgnoreCase("0x84")
                    || tag.getID().equalsIgnoreCase("0x4f")){
                capabilities = configuration.getTerminalConfiguration().lookupTagValue(tag.getValue(), "0x9f33", false);
                break;
            }
        }

        return capabilities;
    }
}
