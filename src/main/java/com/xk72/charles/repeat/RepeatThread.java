/*
 * Runs a repeat session on its own thread, sending each transaction in rounds while keeping at
 * most batchSize requests pending. It reads the session's total, batchSize, transactions, lock and
 * pending fields, and waits on the lock before each send.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.Transaction;

import java.util.Iterator;

final class RepeatThread extends Thread {
   private RepeatSession owner;

   RepeatThread(RepeatSession session, String name) {
      super(name);
      this.owner = session;
   }

   public final void run() {
      // Integer division drops any remainder: total 10 with batchSize 3 gives 3 rounds, so each
      // transaction is sent 3 × 3 = 9 times.
      int rounds = this.owner.total / this.owner.batchSize;
      int batchSize = this.owner.batchSize;

      for(int i = 0; i < rounds; ++i) {
         Iterator iterator = this.owner.transactions.iterator();

         while(iterator.hasNext()) {
            Transaction transaction = (Transaction)iterator.next();

            for(int j = 0; j < batchSize; ++j) {
               // Wait until fewer than batchSize requests are in flight
               synchronized(this.owner.lock) {
                  while(this.owner.pending >= this.owner.batchSize) {
                     try {
                        // Woken by a notify on the lock; an interrupt is swallowed and the while
                        // condition is simply checked again.
                        this.owner.lock.wait();
                     } catch (InterruptedException ignored) {
                     }
                  }
               }

               this.owner.send(transaction, false);
            }
         }
      }

   }
}
