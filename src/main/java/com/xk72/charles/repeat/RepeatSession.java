package com.xk72.charles.repeat;

import com.xk72.charles.model.EventAttributes;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Repeats transactions, each send on its own thread, and records the results in the given session
 * or, without one, in the current session. RepeatThread runs the rounds of an advanced repeat.
 */
public class RepeatSession extends RepeatSender {
   /**
    * The transactions to repeat, each batchSize times per round
    */
   final List transactions;

   /**
    * The number of requests per transaction; total / batchSize rounds are run
    */
   final int total;

   /**
    * The most requests in flight at once
    */
   final int batchSize;

   /**
    * Guards pending, and is notified each time a send ends
    */
   final Object lock = new Object();

   /**
    * The sends in flight
    */
   int pending;

   private final Session session;

   RepeatSession(List transactions, int total, int batchSize, Session session) {
      this.transactions = transactions;
      this.total = total;
      this.batchSize = batchSize;
      this.session = session;
   }

   /**
    * Repeats the one transaction once, into the current session
    */
   public RepeatSession(Transaction transaction) {
      this(Collections.singletonList(transaction), 1, 1, null);
   }

   protected void configureEvent(Transaction transaction, ProxyListener proxyListener, ProxyEvent event) {
      if(this.session != null) {
         event.setAttribute(EventAttributes.SESSION, this.session);
      }
   }

   /**
    * Sends the transaction again on a new thread. It counts as pending from now until it ends,
    * however it ends. With select, the result carries the Select hint.
    */
   public void send(final Transaction transaction, final boolean select) {
      synchronized(this.lock) {
         ++this.pending;
      }

      new Thread("Repeat " + transaction) {
         public void run() {
            try {
               if("https".equalsIgnoreCase(transaction.getProtocol())) {
                  RepeatSession.this.sendHttps(transaction, select);
               } else {
                  RepeatSession.this.sendHttp(transaction, select);
               }
            } catch (ProxyException | IOException ignored) {
               // reported to the listener, which records the failed transaction
            } finally {
               synchronized(RepeatSession.this.lock) {
                  --RepeatSession.this.pending;
                  RepeatSession.this.lock.notifyAll();
               }
            }
         }
      }.start();
   }
}
