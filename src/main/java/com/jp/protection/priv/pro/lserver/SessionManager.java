/*
 * Keeps one kind of session in a list whose add and remove notify listeners, and leaves session
 * creation to subclasses. Session methods are synchronized on the manager, so listener callbacks
 * run while that lock is held. Listeners sit in a copy-on-write list, so a callback may add or
 * remove listeners without breaking the loop.
 */
package com.jp.protection.priv.pro.lserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SessionManager {
  protected LicensingServer licensingServer;
  protected List<SessionManagerListener> listeners = new CopyOnWriteArrayList<SessionManagerListener>();

  protected List sessions = new ArrayList() {
    public boolean add(Object session) {
      // The session is added before listeners are told, so a listener can already find it through
      // getSession.
      super.add(session);
      for(SessionManagerListener listener : SessionManager.this.listeners) {
        listener.sessionAdded(SessionManager.this, (SessionManager$Session)session);
      }
      return true;
    }

    public boolean remove(Object session) {
      boolean removed = super.remove(session);
      // Only an actual removal notifies listeners; removing null or an absent session stays
      // silent.
      if(removed) {
        for(SessionManagerListener listener : SessionManager.this.listeners) {
          listener.sessionRemoved(SessionManager.this, (SessionManager$Session)session);
        }
      }
      return removed;
    }
  };

  public SessionManager(LicensingServer licensingServer) {
    this.licensingServer = licensingServer;
  }

  protected abstract SessionManager$Session newSession(Map attributes);

  protected void fireSessionUpdated(SessionManager$Session session, int updateType) {
    for(SessionManagerListener listener : this.listeners) {
      listener.sessionUpdated(this, session, updateType);
    }
  }

  protected String newSessionID() {
    return UUID.randomUUID().toString();
  }

  public synchronized SessionManager$Session createSession(Map attributes) {
    SessionManager$Session session = this.newSession(attributes);
    this.sessions.add(session);
    return session;
  }

  public synchronized SessionManager$Session getSession(String id) {
    // Linear search by exact id; an unknown or null id returns null.
    for(Object session : this.sessions) {
      if(((SessionManager$Session)session).getSessionID().equals(id)) {
        return (SessionManager$Session)session;
      }
    }
    return null;
  }

  public synchronized List getSessions() {
    return new ArrayList(this.sessions);
  }

  public synchronized void removeSession(String id) {
    // An unknown id passes null to remove, which removes nothing and notifies no one.
    this.sessions.remove(this.getSession(id));
  }

  public void addSessionManagerListener(SessionManagerListener listener) {
    this.listeners.add(listener);
  }

  public void removeSessionManagerListener(SessionManagerListener listener) {
    this.listeners.remove(listener);
  }

  public LicensingServer getLicensingServer() {
    return this.licensingServer;
  }

  public synchronized void release() {
    // Iterates a copy and removes through the list directly, so every listener hears each removal,
    // but subclass overrides of removeSession do not run.
    for(Object session : this.getSessions()) {
      this.sessions.remove(session);
    }
  }
}
