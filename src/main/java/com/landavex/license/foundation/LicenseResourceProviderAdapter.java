/*
 * Lazily builds a single shared resource provider bound to the "LicenseResourceBundle" bundle,
 * with no parent providers, and hands it out through getInstance.
 */
package com.landavex.license.foundation;

import com.landavex.foundation.utilities.ResourceProviderAdapter;

public class LicenseResourceProviderAdapter extends ResourceProviderAdapter {
  
  private static LicenseResourceProviderAdapter instance = null;

  
  private LicenseResourceProviderAdapter() {
    super(new String[] { "" }, "LicenseResourceBundle", new ResourceProviderAdapter[0]);
  }
  

  public static LicenseResourceProviderAdapter getInstance() {
    
    // The first call creates the instance; every later call returns that same object.
    if (instance == null) {
      instance = new LicenseResourceProviderAdapter();
    }

    return instance;
  }
}
