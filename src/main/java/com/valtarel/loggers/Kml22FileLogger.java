/*
 * Queues KML writes and annotations for Android locations onto a static single-thread executor
 * separate from the GPX one, so KML tasks run in submission order. Unlike the GPX logger, it
 * passes the location itself and leaves time handling to the task.
 */
package com.valtarel.loggers;

import android.location.Location;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Kml22FileLogger implements IFileLogger {

	protected final String name = "KML";	 
	protected static final Object lock = new Object();
	/**
	 * Holds at most 128 waiting tasks; RejectionHandler receives the overflow.
	 */
	public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
			    1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128),
			    new RejectionHandler());

	public final File file;
	public final boolean append;

	public Kml22FileLogger(File file, boolean append)
    {
		this.file = file;
		this.append = append;
						        
    }
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void Write(Location loc) {
		// write an individual record
		
		WriteKmlTask task = new WriteKmlTask(loc, file, append);
		executor.execute(task);
	}

	@Override
	public void Annotate(String message, Location loc) {
		
		AnnotateKmlTask task = new AnnotateKmlTask(file, message,loc);
		executor.execute(task);
		
	}

}
