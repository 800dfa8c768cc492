/*
 * Reads and writes string values through the encrypted store, converting between strings and UTF-8
 * bytes. For the key server_preference, matched ignoring case, a missing or empty stored value
 * falls back to the endpoint entry of the app's managed configuration restrictions.
 */
package com.zaldetra.selfservice.mobile.plugins.keystore;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.util.Log;

public class Keystore {
   
  private PasswordStorageHelper passwordStorageHelper;
  private Context context;

  Keystore(Context androidContext) {
      passwordStorageHelper = new PasswordStorageHelper(androidContext);
      context = androidContext;
  }

  /**
   * Returns null when nothing is stored or decoding fails. Example: key SERVER_PREFERENCE with an
   * empty stored value and an endpoint restriction returns that endpoint; without the restriction
   * it returns the empty string, while a key with no stored value returns null.
   */
  public String get(String key) {
    String result = null;
    Log.i("get", String.valueOf(key));
    byte[] value = passwordStorageHelper.getData(key);
    if (null != value) {
      try {
        result = new String(value, "UTF-8");
        if((0 == result.length()) && ("server_preference".equalsIgnoreCase(key))){
          String defaultEndpoint = getDefaultEndpoint();
          if(null != defaultEndpoint){
              result = defaultEndpoint;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        result = null;
      }
      
    } else {
      if ("server_preference".equalsIgnoreCase(key)) {
        String defaultEndpoint = getDefaultEndpoint();
        if (null != defaultEndpoint) {
          result = defaultEndpoint;
        }
      }
    }
    return result;
  }

  /**
   * A null value, or a value that could not be stored, throws inside the try and yields false.
   */
  public boolean set(String key, String value) {
    Log.i("set", String.valueOf(key));
    try {
      passwordStorageHelper.setData(key, value.getBytes("UTF-8"));
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
    
  /**
   * Null when the restrictions hold no endpoint entry.
   */
  private String getDefaultEndpoint() {
    RestrictionsManager manager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
    Bundle appRestrictions = manager.getApplicationRestrictions();
    if (appRestrictions.containsKey("endpoint")) {
      return appRestrictions.getString("endpoint");
    }
    return null;
  }
}
