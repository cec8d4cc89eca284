/*
 * Holds one quiz question's title, image URL, id, error-reported value and list of Answer objects.
 */
package com.alnerel.icofradequiz.gson;

import java.util.ArrayList;

/*
 * A Question with its Answers
 */
public class Question {

    public String title = "";
    public String image_url = "";
    public String id = "";
    public String error_reported = "";

    public ArrayList<Answer> answers;
}
