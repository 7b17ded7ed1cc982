/*
 * Fixed-capacity FIFO queue over a circular array: offer writes at (head + count) mod capacity,
 * and poll reads at head and advances it, so the oldest item leaves first. E.g. with capacity 3,
 * head 2 and count 1, offer stores at index 0. The lock is static, so all instances share one
 * monitor.
 */
package com.quarania.and;

public class RingBuffer {
   private static Object lock = new Object();
   private Object[] items;
   private int head;
   private int count;

   public RingBuffer(int capacity) {
      this.items = new Object[capacity];
      this.head = 0;
      this.count = 0;
   }

   public boolean isFull() {
      return this.count == this.items.length;
   }

   public boolean offer(Object item) {
      synchronized(lock) {
         boolean added;
         // Null items and a full buffer are refused with false; nothing is overwritten.
         if(item != null && this.count != this.items.length) {
            this.items[(this.head + this.count) % this.items.length] = item;
            ++this.count;
            added = true;
         } else {
            added = false;
         }

         return added;
      }
   }

   public boolean isEmpty() {
      return this.count == 0;
   }

   public Object peek() {
      synchronized(lock) {
         Object first = this.count == 0?null:this.items[this.head];
         return first;
      }
   }

   public Object poll() {
      synchronized(lock) {
         if(this.count == 0) {
            // Unlike peek, which returns null, polling an empty buffer throws.
            throw new IllegalStateException("Empty");
         } else {
            Object first = this.items[this.head];
            --this.count;
            this.head = (this.head + 1) % this.items.length;
            return first;
         }
      }
   }
}
