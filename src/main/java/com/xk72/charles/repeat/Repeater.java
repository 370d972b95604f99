package com.xk72.charles.repeat;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;

import java.util.Arrays;

/**
 * Advanced repeat: sends each of the transactions iterations * concurrency times, with up to
 * concurrency requests in flight at once.
 */
public class Repeater {
   private final Transaction[] transactions;
   private int iterations = 1;
   private int concurrency = 1;
   private Session session;

   public Repeater(Transaction[] transactions) {
      this.transactions = transactions;
   }

   public void setIterations(int iterations) {
      this.iterations = iterations;
   }

   public void setConcurrency(int concurrency) {
      this.concurrency = concurrency;
   }

   /**
    * The session that receives the results; without one they go to the current session.
    */
   public void setSession(Session session) {
      this.session = session;
   }

   /**
    * Starts the repeat on its own thread and returns at once.
    */
   public void start() {
      RepeatSession repeatSession = new RepeatSession(Arrays.asList(this.transactions), this.iterations * this.concurrency, this.concurrency, this.session);
      new RepeatThread(repeatSession, "Advanced Repeat").start();
   }
}
