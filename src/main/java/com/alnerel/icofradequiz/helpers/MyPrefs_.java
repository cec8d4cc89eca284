/*
 * Gives typed access to the points preference declared by MyPrefs, backed by the private (mode 0)
 * preferences file named "MyPrefs". points() reads the value with 0 as the fallback, and edit()
 * returns an editor whose points() field sets it; changes are written when the editor's apply is
 * called.
 */
package com.alnerel.icofradequiz.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class MyPrefs_ extends SharedPreferencesHelper {

  public MyPrefs_(Context context) {
    super(context.getSharedPreferences("MyPrefs", 0));
  }
  
  public MyPrefsEditor_ edit() {
    return new MyPrefsEditor_(getSharedPreferences());
  }
  
  public IntPrefField points() {
    return intField("points", 0);
  }
  
  public static final class MyPrefsEditor_ extends EditorHelper<MyPrefsEditor_> {
    
    MyPrefsEditor_(SharedPreferences sharedPreferences) {
      super(sharedPreferences);
    }
    
    public IntPrefEditorField<MyPrefsEditor_> points() {
      return intField("points");
    }
    
  }
  
}
