/*
 * Queues GPX writes and annotations for Android locations onto one static single-thread executor
 * shared by every instance, so tasks run in submission order off the caller's thread. Each call
 * turns the fix time into an ISO string and passes it, with the file, location and settings, to a
 * task object that does the file work.
 */
package com.valtarel.loggers;

import android.location.Location;

import java.io.File;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Gpx10FileLogger implements IFileLogger {
	 protected final String name = "GPX";	 
	 protected static final Object lock = new Object();
	 /**
	  * One worker and a queue of 128 tasks; once the queue is full, further tasks go to
	  * RejectionHandler.
	  */
	 public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
			    1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128),
			    new RejectionHandler());

	 public File file;
	 public final int flags;
	 public final boolean append;
	 
	 public Gpx10FileLogger(File file, boolean append, int flags)
	 {
		 this.file = file;
		 this.append = append;
		 this.flags = flags;
	 }
	

	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void Write(Location loc) 
	{
		
		long time = loc.getTime();
		// A fix with no time (zero or negative) is stamped with the current system time instead.
		if (time <= 0)
			time = System.currentTimeMillis();
			
		String isoTime = Utilities.GetIsoDateTime(new Date(time));
		
		WriteGpxTask task = new WriteGpxTask(isoTime, file, loc, append, flags);
		executor.execute(task);
	}



	@Override
	public void Annotate(String message, Location loc) {
	    
		long time = loc.getTime();
		if (time <= 0)
			time = System.currentTimeMillis();
			
		String isoTime = Utilities.GetIsoDateTime(new Date(time));
		AnnotateGpxTask task = new AnnotateGpxTask(message, file, loc, isoTime);
		executor.execute(task);
	
	}

}
