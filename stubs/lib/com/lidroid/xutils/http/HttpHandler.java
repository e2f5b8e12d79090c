// Stand-in for xUtils 2's HttpHandler: the handle of one running request or download; cancel() stops it and its callbacks.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
