package com.xk72.charles.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * The transactions recorded into one tab of the window, in the order they were recorded. Each one
 * added is announced as a "transaction" property change whose new value is the transaction, on the
 * thread that added it.
 */
public class Session {
  private final String name;
  private final List transactions = new ArrayList();
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

  public Session(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public synchronized List getTransactions() {
    return new ArrayList(transactions);
  }

  public void addTransaction(Transaction transaction) {
    synchronized (this) {
      transactions.add(transaction);
    }
    changes.firePropertyChange("transaction", null, transaction);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changes.addPropertyChangeListener(listener);
  }

  public String toString() {
    return name;
  }
}
