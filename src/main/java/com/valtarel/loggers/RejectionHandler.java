package com.valtarel.loggers;

import android.util.Log;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A file logger's queue is full: the write is dropped, with a log line, rather than blocking the
 * location thread.
 */
public class RejectionHandler implements RejectedExecutionHandler {

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		Log.w("RejectionHandler", "Too many file writes queued, dropped " + r);
	}
}
