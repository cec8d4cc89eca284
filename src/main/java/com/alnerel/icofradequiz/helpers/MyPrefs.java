/*
 * Declares a single integer preference, points, defaulting to 0, in its own preferences file.
 */
package com.alnerel.icofradequiz.helpers;

import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface MyPrefs {

    @DefaultInt(0)
    int points();

}
