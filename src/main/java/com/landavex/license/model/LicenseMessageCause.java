package com.landavex.license.model;

import com.landavex.foundation.utilities.OperationResult;
import com.landavex.foundation.utilities.StringUtility;

/**
 * Causes reported through OperationResult. Both display names come from the constant name, so
 * renaming a constant changes the text users see.
 */
public enum LicenseMessageCause implements OperationResult.IMessageCause {
  LICENSE_CORRUPTED_STRUCTURE_INCONSISTENT,// license structure inconsistent
  LICENSE_CORRUPTED_NO_SIGNATURE,// missing signature, license corrupted
  LICENSE_CORRUPTED_SIGNATURE_NOT_VALID,// license signature not valid
  UNABLE_TO_DETECT_MAC_ADDRESSES,// Unable to detect Mac addresses
  NO_MAC_ADDRESSES_FOUND,// no Mac addresses found,
  NO_MATCHING_MAC_ADDRESS,// no matching Mac address available in system
  NO_SERVER_REPLY,// no reply from license server
  INTERNAL_LICENSE_SERVER_ERROR,// internal license server error
  INTERNAL_LICENSE_CLIENT_ERROR,// internal license client error
  INVALID_ACTIVATION_CODE,// invalid activation code
  UNABLE_TO_CONTACT_LICENSE_SERVER,//unable to contact license server
  SYSTEM_DATE_MANIPULATED,//the system date has been manipulated
  VERSION_NOT_LICENSED,//not licensed
  INVALID_TICKET,//invalid license ticket
  LICENSE_EXPIRED,//license expired
  INVALID_LOGIN, //used invalid credentials
  INVALID_PRODUCT,//invalid product
  /**
   * No trailing comment here; the display text still comes from the name alone.
   */
  NO_LICENSE_TICKETS_AVAILABLE,
  INVALID_REQUEST,
  UNAUTHORIZED_LICENSE_SERVER, //the license server has not been authorized for the current application
  INACTIVE_ACTIVATION_CODE, // the activation code is not active
  LICENSE_SERVER_REQUIRED, // a license server is required to license the application
  UNABLE_TO_PERFORM_REQUEST;

  @Override
  public String getStandardName() {
    return StringUtility.convertConstantNameToStandardName(name());
  }

  @Override
  public String getPresentationName() {
    return StringUtility.convertConstantNameToPresentationName(name());
  }
  
}
