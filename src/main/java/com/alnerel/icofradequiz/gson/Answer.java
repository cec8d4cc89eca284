package com.alnerel.icofradequiz.gson;

/**
 * Answer has a title and whether it's correct
 */
public class Answer {

    /**
     * is_correct is a String rather than a boolean; both fields start as "".
     */
    public String is_correct = "";
    public String title = "";

}
