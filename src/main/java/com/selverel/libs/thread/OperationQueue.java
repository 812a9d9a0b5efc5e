/*
 * Runs a list of weighted Runnables, either on a background RestartableThread through
 * runInBackground or on the calling thread through runNow, and reports start, progress and finish
 * to status listeners on the given looper's thread. QueueRunner.doInThread normalizes the weights
 * and runs the start listeners, waiting for the looper thread when it is elsewhere. It then
 * removes operations one at a time from the head of the list, runs each, and adds its normalized
 * weight to progress. Progress is guarded by the completedChangedRunner monitor and the listener
 * list by its own monitor. Because operations are polled off, the list is empty after every run.
 */
package com.selverel.libs.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

//run a list of operations in separate thread
public class OperationQueue
{

    /**
     * Callbacks for a run; when the queue runs off the looper thread, each call is posted to that
     * thread through mainHandler.
     */
    public interface OperationStatus
    {
		void onStartedRunning(OperationQueue q);
		void onProgressChanged(OperationQueue q, double progress);
		void onFinishedRunning(OperationQueue q, boolean canceled);
    }

    static class Operation
    {
		Runnable runnable;
		boolean mustRun = false; //must be run even if queue is cancelled
		boolean hasRun = false;
		double weight;
		/**
		 * Example: weights 1 and 3 give normalWeight 0.25 and 0.75.
		 */
		double normalWeight;//normalized - weight will equal 1.0 when all weight is added together

		public Operation(Runnable run, double w)
		{
			runnable = run;
			weight = w;
		}
		public void run()
		{
			runnable.run();
			// Only set when the runnable returns without throwing.
			hasRun = true;
		}
		public void reset()
		{
			runnable = null;
			weight = 0.0;
			normalWeight = 0.0;
			mustRun = false;
			hasRun = false;
		}
    }

    LinkedList<Operation> operations = new LinkedList<Operation>();
    double totalWeight = 0.0;
    double progress = 0.0; //0 to 1
    /**
     * True only while start listeners are being called, so they may add operations during a run.
     */
    boolean allowAddOverride = false;

    Thread mainThread = null;
    Handler mainHandler = null;
    ArrayList<OperationStatus> listeners = new ArrayList<OperationStatus>();

	public OperationQueue( Looper theLooper)
	{
		mainThread = theLooper.getThread();
		mainHandler = new Handler(theLooper);
	}
    public OperationQueue()
    {
    	//by default use the main looper
		this(Looper.getMainLooper());
    }
    
    public void addStatusListener(OperationStatus listen)
    {
    	synchronized(listeners)
    	{
	    	if( !listeners.contains(listen))
	    	{
	    		listeners.add(listen);
	    	}
    	}
    }
    public void removeStatusListener(OperationStatus listen)
    {
    	synchronized(listeners)
    	{
    		listeners.remove(listen);
    	}
    }

    public void addOperation(Runnable run, double weight)
    {
    	addOperation(run, weight, false);
    }
    public void addOperation(Runnable run, double weight, boolean mustRun)
    {
    	// Adds are refused during a run except in the start-listener window, whose additions are
    	// counted by the second calcWeights in doInThread.
    	if( isRunning() && !getAllowAddOverride() )
    	{
    		throw new RuntimeException("Cannot add operation while queue is running");
    	}
    	
    	if( weight < 0.0 )
    	{
    		throw new IllegalArgumentException("weight must be >= 0 but given "+weight);
    	}
    	Operation op = new Operation(run,weight);
        op.mustRun = mustRun;
        synchronized(operations)
        {
            operations.add(op);
        }
    }

    synchronized boolean getAllowAddOverride()
    {
    	return allowAddOverride;
    }
    synchronized void setAllowAddOverride( boolean yes)
    {
    	allowAddOverride = yes;
    }  
    
    public boolean isRunning()
    {
    	// The thread's own flag covers the background thread's lifetime, and the runner's
    	// isRunning field covers doInThread, including a runNow call on the current thread.
    	return queueRunner.isRunning() || queueRunner.isRunning;
    }

    public int size()
    {
		synchronized(operations)
    	{
    		return operations.size();
    	}
    }

    /**
     * Example: weights 2, 0 and 6 give a total of 8 and normalized weights 0.25, 0 and 0.75; if
     * all weights are zero every normalWeight is 0 and progress stays at 0.
     */
    void calcWeights()
    {
    	//get total weight, and normalize the weight of each line
		totalWeight = 0.0;
		for( Operation op : operations)
		{
			totalWeight += op.weight;
		}

		//normalize the weights
		for( Operation op : operations)
		{
		    op.normalWeight = totalWeight > 0.0 ? op.weight / totalWeight : 0.0;
		}
    }

    public boolean isMainThread()
    {
    	return mainThread.equals(Thread.currentThread());
    }
    
    /**
     * If the runner is already running, RestartableThread.start cancels it and flags a restart
     * instead of starting a second thread.
     */
    public void runInBackground()
    {
		queueRunner.start();
    }
    /**
     * Blocks the caller until every operation has been taken; on the looper thread the listener
     * callbacks run inline.
     */
    public void runNow()
    {
    	//run in current thread
    	queueRunner.doInThread();
    }
    public void cancel()
    {
    	queueRunner.cancel();
    }
	public void clear()
	{
		synchronized(operations)
		{
			// Checked under the operations lock, so the list cannot be emptied in the middle of a
			// run.
			if( isRunning() )throw new RuntimeException("Cannot clear queue while running");
			operations.clear();
		}
	}
    
	QueueRunner queueRunner = new QueueRunner(this);
    static class QueueRunner extends RestartableThread
    {
    	OperationQueue queue;
    	ReentrantLock startLock = new ReentrantLock();
    	Condition startCond = null;
    	boolean isRunning = false; //true while doInThread is executing
    	
    	QueueRunner( OperationQueue q)
    	{
    		super();
    		queue = q;
    		startCond = startLock.newCondition();
    	}
    	/**
    	 * Taking startLock first makes this wait until the worker has released the lock inside
    	 * await, so the signal cannot arrive before the worker is waiting.
    	 */
    	Runnable callStarted = new Runnable() {
			public void run() {
				startLock.lock();
				synchronized(queue.listeners)
				{ //run synchronized on ui thread
					// Iterates a copy so a listener that adds or removes listeners does not
					// disturb the loop.
					for( OperationStatus listen : new ArrayList<OperationStatus>(queue.listeners))
					{
						listen.onStartedRunning(queue);
					}
				}
				startCond.signal();
				startLock.unlock();								
			}
    	};

    	public void runStartListeners()
    	{
			queue.setAllowAddOverride(true);
			if( queue.isMainThread())
    		{
    			callStarted.run();
    		}
    		else
			{
    			// With no listeners the post and wait are skipped, avoiding a blocking round trip
    			// to the looper thread.
    			boolean hasSome = false;
    			synchronized(queue.listeners)
    			{
    				if( !queue.listeners.isEmpty()) hasSome = true;
    			}
    			if( hasSome)
    			{
        			startLock.lock();
        			queue.mainHandler.post(callStarted);
        			// Uninterruptible, so a cancel that interrupts the thread does not end the
        			// wait early.
        			startCond.awaitUninterruptibly();
        			startLock.unlock();
    			}
			}
			queue.setAllowAddOverride(false);
    	}
    	
    	@Override public void doInThread()
		{
    		// Set first so that addOperation from other threads is refused from this point on.
    		isRunning = true; //set before anyone knows
			queue.calcWeights();
			
    		//remember operations can be added in Started from another thread
			runStartListeners();

			// Recomputed because start listeners may have added operations.
			queue.calcWeights();
			
			queue.setProgress(0.0);
			queue.completedChanged();

			Operation op;
			while(true)
			{

				op = null;
				synchronized(queue.operations)
				{
					op = queue.operations.poll();
				}
				if( op == null ) break; //finished
				
				// After a cancel, operations not marked mustRun are dropped; mustRun ones still
				// run, but progress is not advanced for them.
				if( isCanceled() && !op.mustRun) continue;
				
				op.run();
				// Example: with weights 1 and 3, progress goes 0.25 then 1.0.
				if( !this.isCanceled())
				{ 
					queue.incProgress(op.normalWeight);
					queue.completedChanged();
				}
			}
			// Called while isRunning is still true; off the looper thread it blocks until the
			// finish listeners have run.
			queue.finishedRunning(isCanceled()); //do last, before isRunning is false
			isRunning = false; //set last
		}
    }

    CompletedChangedRunner completedChangedRunner = new CompletedChangedRunner(this);
    /**
     * Coalesces progress notifications: willRun allows at most one pending post, and the post
     * reads progress when it runs, so intermediate values may never be reported.
     */
    static class CompletedChangedRunner
    implements Runnable
    {
    	boolean willRun = false;
    	OperationQueue queue;
    	CompletedChangedRunner( OperationQueue q)
    	{
    		queue = q;
    	}
		public void fire()	
		{
			synchronized(this)
			{
    			if( !willRun)
    			{
    				if( !queue.isMainThread())
    				{
	        			willRun = true;
	        			queue.mainHandler.post(this); //cause its on a thread, else fire it off
    				}
    				else
    				{
	        			willRun = true;
        				run();
    				}
    			}
	        }
	    }

		@Override
		public void run() 
		{
			// Same monitor as the progress field, so the reported value cannot change
			// mid-delivery.
			synchronized(this)
			{
				if( willRun )
				{
					synchronized(queue.listeners)
					{
						for( OperationStatus listen : new ArrayList<OperationStatus>(queue.listeners))
						{
							listen.onProgressChanged(queue,queue.getProgress());
						}
					}
					
					willRun = false;	
				}
	        }
		}
    }
    void completedChanged()
    {
    	completedChangedRunner.fire();
    }
    
    FinishedRunner finishedRunner = new FinishedRunner(this);
    /**
     * Posts the finish callbacks to the looper thread and holds the worker until they are done.
     */
    static class FinishedRunner
    implements Runnable
    {
    	boolean canceled = false;
    	ReentrantLock finishedLock = new ReentrantLock();
    	OperationQueue queue;
    	Condition finishedCond = null;
    	
    	FinishedRunner(OperationQueue q)
    	{
    		queue = q;
    		finishedCond = finishedLock.newCondition();
    	}

    	public void start()
    	{
    		// Locked before posting so the signal in run cannot happen before the await.
    		finishedLock.lock();
			queue.mainHandler.post(this);
			finishedCond.awaitUninterruptibly();
			finishedLock.unlock(); //only free main thread when its done
    	}

    	public void run()
    	{
    		finishedLock.lock();
			// Running on the looper thread, this call takes the branch that delivers the callbacks
			// directly.
			queue.finishedRunning(canceled);
			finishedCond.signal();
			finishedLock.unlock();
    	}
    }

    void finishedRunning(boolean canceled)
    {
		//make sure to do this in main thread. put locks on listeners
    	
    	synchronized(listeners)
    	{
	    	// Without listeners nothing is posted, so the worker never blocks here.
	    	if( listeners.isEmpty()) { return; }
    	}
    	
    	if( !mainThread.equals(Thread.currentThread()))
    	{
			// Stored in a shared field that FinishedRunner.run reads when the post executes.
			finishedRunner.canceled = canceled;
			finishedRunner.start();
    	}
    	else
    	{
    		synchronized(listeners)
        	{
		    	for( OperationStatus listen : new ArrayList<OperationStatus>(listeners))
				{
					listen.onFinishedRunning(this,canceled);
				}
        	}
    	}
    }
    
    void setProgress(double progressValue)
    {
    	synchronized(completedChangedRunner)
    	{
    		progress = progressValue;
    	}
    }
    void incProgress(double amount)
    {
    	synchronized(completedChangedRunner)
    	{
    		progress += amount;
    	}
    }
    public double getProgress()
    {
    	synchronized(completedChangedRunner)
    	{
    		return progress;
    	}
    }
}
