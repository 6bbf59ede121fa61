/*
 * Session manager whose sessions are ServerSessions. Removing a session first releases every
 * license lock that session still holds.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.Map;

public class ServerSessionManager extends SessionManager {
  public ServerSessionManager(LicensingServer licensingServer) {
    super(licensingServer);
  }

  protected SessionManager$Session newSession(Map attributes) {
    return new ServerSessionManager$ServerSession(this, this.newSessionID(), attributes, null);
  }

  public synchronized void removeSession(String id) {
    ServerSessionManager$ServerSession session = (ServerSessionManager$ServerSession)this.getSession(id);
    if(session != null) {
      session.releaseLicenseLocks();
    }
    super.removeSession(id);
  }
}
