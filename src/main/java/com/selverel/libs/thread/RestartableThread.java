/*
 * Runs an overridable doInThread on a new thread started by start(); calling start() again while
 * it runs cancels the current pass and loops for another. mLock guards isRunning, restart and
 * mCanceled. start blocks until the new thread signals waiting, and waitTillFinished blocks on
 * finished. curThread lets code on the thread find its runner.
 */
package com.selverel.libs.thread;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RestartableThread implements Runnable
{
	/**
	 * Set for the life of run and cleared after; waitTillFinished uses it to refuse waiting on
	 * itself.
	 */
	static ThreadLocal<RestartableThread> curThread = new ThreadLocal<RestartableThread>();
	
    Thread thread = null;
    ReentrantLock mLock = new ReentrantLock();
    boolean isRunning = false;
    Condition waiting = null;
    Condition finished = null;
    boolean restart = false;
    boolean mCanceled = false;

    public RestartableThread()
    {
    }

    public void lock()
    {
    	mLock.lock();
    }
    public void unlock()
    {
    	mLock.unlock();
    }
    
    public static RestartableThread getCurrent()
    {
    	return curThread.get();
    }

    /**
     * run relies on waiting and finished, which are created only in start.
     */
    public void run()
    {
		lock();
	    isRunning = true;
	    curThread.set(this);
	    waiting.signal();
	    try
	    {
		    while( !this.isCanceled())
		    {
		    	this.restart = false;
		    	// doInThread runs unlocked so other threads can call cancel or start meanwhile.
		    	unlock();	    
		    	try
		    	{
			    	doInThread();
			    	onComplete();
		    	}
		    	finally
		    	{
					lock();
		    	}
				// Restart trace: start while running calls cancel, setting mCanceled, then sets
				// restart; after doInThread returns, mCanceled is cleared and the loop runs again.
				if( !restart) break;	    	
				mCanceled = false;
		    }
	    }
	    finally
	    {
		    this.isRunning = false;
		    curThread.set(null);
		    // Wakes every thread blocked in waitTillFinished.
		    finished.signalAll();
		    unlock();
	    }
    }

    public boolean isCanceled()
    {
    	lock();
		boolean ret = mCanceled;
		unlock();
    	return ret;
    }
    
    public void doInThread()
    {
    }
    public void onComplete()
    {
    }
    public void onCanceled()
    {
    }
    public void cancel()
    {
    	lock();
		this.restart = false;
		this.mCanceled = true;
		if( this.thread != null ) thread.interrupt();
		this.onCanceled();
		this.unlock();
    }

    public void waitTillFinished()
    {
    	lock();
		// Waiting from inside the runner's own thread would never end.
		if( getCurrent() == this )
		{
			unlock();
			throw new RuntimeException("doing a waitTillFinished in own thread");
		}
		while( this.isRunning)
		{
		    finished.awaitUninterruptibly();
		}
		unlock();
    }

    public boolean isRunning()
    {
    	lock();
    	boolean ret = this.isRunning;
	    unlock();
	    return ret;
    }

    public void start()
    {
		lock();
		if( waiting == null) waiting = mLock.newCondition();
		if( finished == null) finished = mLock.newCondition();

		if( this.isRunning)
		{
		    this.cancel();
		    this.restart = true;
		    this.thread.interrupt(); //interrupt so the running thread checks cancel again
		}
	    else
	    {
	    	this.mCanceled = false;
		    this.thread = new Thread(this);
		    this.thread.start();
		    this.waiting.awaitUninterruptibly();
	    }

		unlock();
    }
}
