/*
 * Callback that hands back a chosen calendar date with a comment string.
 */
package com.ralmerel.pdqute;

import java.util.Calendar;

public interface OnSelectDate {

    public void selectDate(Calendar date, String comment);

}
