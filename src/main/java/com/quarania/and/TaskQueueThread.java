package com.quarania.and;

/**
 * Thread holding a queue of request objects.
 */

abstract public  class TaskQueueThread extends Thread {

protected ObjectArrayList items;
protected volatile int errorCount;
public volatile boolean accepting, running;
public boolean stopped;


TaskQueueThread(String threadName) {
	super(threadName);
	items = new ObjectArrayList();
	accepting = true;
}


public int getCount() {
	return items.size();
}


public Request getItem(int i) {
	return (i< 0 || i>=items.size())? null:  (Request) items.get(i);
}


abstract public boolean tryProcess(Request request);

/**
 * Add new request to the queue or try to merge it with some similar request
 */
public void addTask(Request request) {
	// do nothing while the queue does not accept requests
	if(!accepting) return;
	request.splitKey();
	if(request.groupKey == null) {
		// try to merge in
		Request item;
		for(int i=0; i<items.size(); ++i) {
			item = (Request) getItem(i);
			if(item != null && item.mergeWith(request, item.getState() <= 1)) {
				return;
			}
		}
	}
	synchronized(this) {
		items.add(request);
		if(!tryProcess(request))  ++errorCount;
	}
	request.log("AD", false);
}
}
