/*
 * Lazily created singleton that owns one single-thread executor, so queued tracking requests run
 * one at a time in submission order. init must be called before execute; otherwise execute throws
 * TrackingException.
 */
package com.app.tracking;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskExecutor {
	
    private volatile static TaskExecutor instance = null;

    private boolean started = false;
    private ExecutorService executor = null;
    private TaskExecutor() {}

    public static TaskExecutor getInstance() {
        // Double-checked locking on a volatile field, so only one instance is created even under
        // concurrent first calls.
        if (instance == null) {
            synchronized(TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }    
      return instance;
    }
    
    public void init(){
    	this.started = true;
    	// Every init call builds a fresh executor, and later tasks go to the newest one.
    	executor = Executors.newSingleThreadExecutor();
    }
    
    public void execute(Runnable r) throws TrackingException{
    	if(!this.started){
    		throw new TrackingException("PowerApp Log Tracking is not init");
    	}else{
			if(executor!=null) {
				executor.execute(r);
			}else {
				throw new TrackingException("ThreadPool is null");
			}
    	}
    }
}
