/*
 * Serializable record that Gson fills from the categories response; both fields start as empty
 * strings.
 */
package com.alnerel.icofradequiz.gson;

import java.io.Serializable;

/**
 * A quiz category: its title, and the alias the server and the menu know it by
 */
public class Category implements Serializable {

    public String title = "";
    public String alias = "";

}
