/*
 * Holds one queued object, which the render loop repaints as a monitor.
 */
package com.quarania.and;

class QueueEntry {
   Object value;
}
