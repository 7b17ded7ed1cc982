/*
 * Declares a single accessor that supplies a base Component.
 */
package com.quarania.and;

public interface BaseProvider {
   Component getBase();
}
