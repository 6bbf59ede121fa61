/*
 * Base session holding a back-reference to its manager, an id and its own copy of the given
 * attributes, so later changes to the caller's map do not reach it. A null attributes map throws,
 * and a null date means now.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SessionManager$Session {
  protected SessionManager sessionManager;
  protected String oid;
  protected Map attributes;
  protected Date creationDate;

  public SessionManager$Session(SessionManager sessionManager, String oid, Map attributes, Date creationDate) {
    this.sessionManager = sessionManager;
    this.oid = oid;
    this.attributes = new HashMap(attributes);
    this.creationDate = creationDate != null ? creationDate : new Date();
  }

  public Map getAttributes() {
    return this.attributes;
  }

  public String getSessionID() {
    return this.oid;
  }

  public Date getCreationDate() {
    return this.creationDate;
  }
}
