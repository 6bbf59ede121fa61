/*
 * Checks logins against a properties file that maps each login to its password; init loads the
 * file once.
 */
package com.jp.protection.priv.pro.lserver;

import com.sun.security.auth.UserPrincipal;

import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;

public class LicensingServerAuthenticator extends BasicLicensingServerModule {
  protected String fileName;
  protected Properties users;

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public boolean init(LicensingServer licensingServer, Map params) {
    boolean result = super.init(licensingServer, params);
    this.users = loadProperties(this.fileName);
    return result;
  }

  public Subject authenticate(String login, String password) throws SecurityException {
    // An unknown login gives null from getProperty, which never equals a non-null password, so
    // both cases fail with the same message naming the login.
    if(password == null || !password.equals(this.users.getProperty(login))) {
      throw new SecurityException("Wrong login or password: " + login);
    }
    Subject subject = new Subject();
    subject.getPrincipals().add(new UserPrincipal(login));
    return subject;
  }
}
