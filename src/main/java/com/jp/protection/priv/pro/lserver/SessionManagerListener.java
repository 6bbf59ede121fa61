/*
 * Callbacks a SessionManager's listeners receive when a session is added, removed, updated with an
 * int type, or expired.
 */
package com.jp.protection.priv.pro.lserver;

public interface SessionManagerListener {
  void sessionAdded(SessionManager sm, SessionManager$Session session);

  void sessionRemoved(SessionManager sm, SessionManager$Session session);

  void sessionUpdated(SessionManager sm, SessionManager$Session session, int updateType);

  void sessionExpired(SessionManager sm, SessionManager$Session session);
}
