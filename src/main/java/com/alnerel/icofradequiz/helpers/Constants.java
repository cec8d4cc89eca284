package com.alnerel.icofradequiz.helpers;

/**
 * App-wide values; a change here affects every screen that reads them.
 */
public class Constants {

    public static final String PROJECT = "icofrade";

    public static final long TIMER_COUNTER = 11000l;

    public static final int AMOUNT_QUESTIONS = 30;

    // minimum number of questions remaining before auto updating the questions again
    public static final int UPDATE_QUESTIONS_BEFORE = 5;

}
