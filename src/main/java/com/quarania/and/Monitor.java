/*
 * Defines a host that can be started and stopped, placed, titled, labelled, shown, repainted in
 * whole or by area, waited on, and given TableView listeners.
 */
package com.quarania.and;

public interface Monitor {
  void start();
  
  void setPriority(int priority);
  
  void setBounds(int x, int y, int width, int height);
  
  void addListener(TableView listener);
  
  void waitFor(Object lock, long timeout, boolean first, boolean second) throws InterruptedException;
  
  void setTitle(String title);
  
  void setLabel(String label, int index);
  
  void setFlags(boolean first, boolean second, boolean third);
  
  void paintArea(int x, int y, int width, int height);
  
  void setVisible(boolean visible);
  
  void repaint();
  
  void stop();
}
