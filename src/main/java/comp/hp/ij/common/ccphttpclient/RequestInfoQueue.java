/*
 * Keeps pending RequestInfo objects in arrival order, and every method synchronizes on the queue.
 * addRequest wakes threads waiting on the queue's monitor. getExpiredList both moves expired
 * requests out and reports the shortest remaining time, so a worker knows how long to wait.
 */
package comp.hp.ij.common.ccphttpclient;

import java.util.ArrayList;
import java.util.ListIterator;

class RequestInfoQueue {
	
	private ArrayList<RequestInfo> mWaitingList = new ArrayList<RequestInfo>();
	
	/**
	 * Appends expired entries to the caller's list without clearing it. Example: timeout 5000 and
	 * entries with 0, 3000 and 8000 ms left move the first entry out and return 3000; an empty
	 * queue returns the timeout unchanged.
	 */
	synchronized long getExpiredList(ArrayList<RequestInfo> expiredList, long timeout) {
		long quickTimeout = timeout;
		ListIterator<RequestInfo> iter = mWaitingList.listIterator();
		while (iter.hasNext()) {
			RequestInfo info = iter.next();
			final long expiresMillis = info.expireMillis();
			if (expiresMillis <= 0) {
				iter.remove();
				expiredList.add(info);
			} else if (expiresMillis < quickTimeout) {
				quickTimeout = expiresMillis;
			}
		}
		
		return quickTimeout;
	}
	
	synchronized RequestInfo getRequest() {
		if (mWaitingList.isEmpty()) {
			return null;
		}
		
		return mWaitingList.remove(0);
	}
	
	synchronized void addRequest(RequestInfo request) {
		if (request == null)
			return;
		
		mWaitingList.add(request);
		// Wakes every thread waiting on this queue so it can take the new request.
		notifyAll();
	}
	
	/**
	 * Returns false when the request was already taken or never queued; because indexes are
	 * distinct, at most one entry matches.
	 */
	synchronized boolean removeMatched(long methodIndex) {
		ListIterator<RequestInfo> iter = mWaitingList.listIterator();
		while (iter.hasNext()) {
			RequestInfo info = iter.next();
			if (info.getMethodIndex() == methodIndex) {
				iter.remove();
				return true;
			}
		}
		
		return false;
	}
	
	synchronized void removeAll() {
		mWaitingList.clear();
	}
}
