/*
 * Starts the Capacitor web app at index.html with an app-locale query from a string resource,
 * keeping the default background and logging, and registers AshNativePlugin before super.onCreate.
 */
package com.cyvania.offlinetoolbox;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    CapConfig defaultConfig = CapConfig.loadDefault(this);

    this.config = new CapConfig.Builder(this)
      .setStartPath("/index.html?app-locale=" + getString(R.string.web_locale) + startParameters())
      .setBackgroundColor(defaultConfig.getBackgroundColor())
      .setLoggingEnabled(defaultConfig.isLoggingEnabled())
      .create();

    registerPlugin(AshNativePlugin.class);
    super.onCreate(savedInstanceState);
  }

  /**
   * Appended directly after the locale value, so an override must begin with &.
   */
  protected String startParameters() {
    return "";
  }
}
