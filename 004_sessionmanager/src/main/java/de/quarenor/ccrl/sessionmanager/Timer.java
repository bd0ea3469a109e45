package de.quarenor.ccrl.sessionmanager;

/**
 * The Timer task provides a simple support for timeout.
 */


public class Timer extends Thread {
    volatile boolean timedOut=false;
    int timeout;

    public Timer(int timeout) {
	this.timeout=timeout;
    }

    public void run() {
	try {
	    Thread.sleep(timeout);
	} catch (Exception e) {}
	// An interrupted sleep ends early and still marks the timer as expired.
	timedOut=true;
    }
    
    public boolean timedout(){
	return timedOut;
    }      
}
