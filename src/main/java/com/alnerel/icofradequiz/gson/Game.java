package com.alnerel.icofradequiz.gson;

/**
 * Game with its ID
 */
public class Game {

    /**
     * Starts as "", so a missing id is empty, not null.
     */
    public String id = "";

}
