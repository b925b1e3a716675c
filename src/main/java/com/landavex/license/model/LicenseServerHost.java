/*
 * Holds a license server URL and an active flag, with value equality over both fields and a copy
 * method that returns an independent duplicate.
 */
package com.landavex.license.model;

public final class LicenseServerHost {
  public LicenseServerHost(String url, boolean active) {
    // A null URL becomes the empty string and any other is trimmed, so m_url is never null and " a
    // " equals "a".
    m_url = url == null?"":url.trim();
    m_isActive = active;
  }

  public String getUrl() {
    return m_url;
  }

  public void setUrl(String url) {
    m_url = url!=null?url.trim():"";
  }

  public boolean isActive() {
    return m_isActive;
  }

  public void setActive(boolean isActive) {
    m_isActive = isActive;
  }

  public LicenseServerHost copy() {
    return new LicenseServerHost(m_url, m_isActive);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Both fields are mutable and feed the hash, so a host kept in a hash-based collection must
    // not change while stored.
    result = prime * result + m_url.hashCode();
    result = prime * result + (m_isActive ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final LicenseServerHost other = (LicenseServerHost) obj;
    if (!m_url.equals(other.m_url)) {
      return false;
    }
    if (m_isActive != other.m_isActive) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "LicenseServerHost [m_url=" + m_url + ", m_isActive=" + m_isActive + "]";
  }

  private String m_url;
  private boolean m_isActive;
}
