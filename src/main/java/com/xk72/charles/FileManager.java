package com.xk72.charles;

import com.xk72.charles.model.Session;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * The open sessions. There is always a current one, which live traffic is recorded in. Each new
 * session is announced as a "session" property change whose new value is the session.
 */
public class FileManager {
  private final List sessions = new ArrayList();
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private Session currentSession;

  public FileManager() {
    currentSession = createSession();
  }

  public Session createSession() {
    Session session;
    synchronized (this) {
      session = new Session("Session " + (sessions.size() + 1));
      sessions.add(session);
    }
    changes.firePropertyChange("session", null, session);
    return session;
  }

  public synchronized List getSessions() {
    return new ArrayList(sessions);
  }

  public synchronized Session getCurrentSession() {
    return currentSession;
  }

  public synchronized void setCurrentSession(Session session) {
    currentSession = session;
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changes.addPropertyChangeListener(listener);
  }
}
