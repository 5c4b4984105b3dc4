package it.qbit.televideo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen; Televideo reads the values when it returns. */
public class Preferences extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The keys defined here are the ones Televideo reads when this screen returns.
    addPreferencesFromResource(R.xml.preferences);
  }
}
