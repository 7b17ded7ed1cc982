package com.quarania.and;

import java.io.InputStream;

/**
 * These are the host operations the shared code calls. Every method is abstract, so an implementer
 * must supply each one, even as a no-op.
 */
public interface HostBridge {
	
	int measure(boolean width);
	
	void setVisible(boolean b);

	/** Ends the app: the settings are written and the process stops. */
	void exit(boolean b);
	
	void setPath(String path);
	
	void setName(String username);
	
	HttpLink getPage(int id);
	
	String readText(String name);
	
	String[][] getTable();
	
	boolean checkLimit(String category, int consumed);
	
	boolean isAllowed(String name);
	
	String resolve(String name);
	
	Display find(String name);

	InputStream openStream(String path);
	
	void send(TextBuilder textBuilder, String url, int method);

	boolean isReady();
	
	void reset();

	void setProperty(String key, String value);
	
	void setMode(int mode);

	void attach(Monitor decorator);
	
	/**
	 * QuaraNia accepts a null decorator here and then skips rebinding the panel.
	 */
	void detach(Monitor decorator);

	void refresh();
	
	void pause();
	
	void stop();
	
	void close();
	
	void flush();
	
	void store(Object target, String name);
	
	void put(String name, String data);
	
	void remove(String name);
	
	String formatFlag(boolean flag);
	
	
}
