/*
 * Wraps a ByteBuffer with flags for whether it has been flipped for reading, ended and active,
 * plus a counter; reset clears all of them and the buffer, and flip2 flips at most once until the
 * next reset.
 */
package com.quarania.and;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferHolder {
   public ByteBuffer buffer;
   public boolean flipped;
   public boolean ended;
   public boolean active;
   public int counter;

   public ByteBufferHolder(ByteBuffer buffer) {
      this.buffer = buffer;
      this.flipped = false;
      this.ended = false;
      this.active = false;
      this.counter = 0;
   }

   public void reset() {
      this.flipped = false;
      this.ended = false;
      this.active = false;
      this.counter = 0;
      ((Buffer) this.buffer).clear();
   }

   public void flip2() {
      if(!this.flipped) {
         this.flipped = true;
         ((Buffer) this.buffer).flip();
      }

   }

   public boolean hasRemaining() {
      return this.buffer.hasRemaining();
   }
}
