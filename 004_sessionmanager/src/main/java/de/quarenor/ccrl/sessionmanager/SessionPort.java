package de.quarenor.ccrl.sessionmanager;

/**
 * SessionPort holds one value at a time; the isnew flag tells
 * whether the stored value has not been read yet.
 */
public class SessionPort {
    /**
     * A one-slot buffer: a writer waits until the previous value has been read.
     */
    Object value=null;
    boolean isnew=false;
    boolean isterm=false;

    /**
     * package constructor.
     */
    SessionPort() {}
    
    /**
     * sets the value in the session port.
     * @param newValue the value to put into the session port
     * @throws SessionContextException if the port was terminated
     */
    public synchronized void setValue(Object newValue)
    throws SessionContextException {
	// Interrupts are swallowed and the wait resumes. Only a read or termination releases the
	// writer.
	while (isnew && !isterm) 
	    try {
		wait();
	    } catch(Exception e) {}

	if (isterm) throw new SessionContextException("No more writes");

	value = newValue;
	isnew = true;
	// Readers and writers wait on the same monitor, so all of them are woken.
	notifyAll();
    }

    /**
     * sets the value in the session port.
     * @param newValue the value to put into the session port
     * @param timeout to specify a maximum waiting time in milliseconds
     * @throws SessionContextException if the port was terminated or the operation timed out
     */
    public synchronized void setValue(Object newValue,int timeout) 
    throws SessionContextException {
	Timer timer=new Timer(timeout);
	timer.start();

	while (isnew && !isterm && !timer.timedout()) {
	    try {
		// Each wait is capped at timeout ms. The loop ends once the Timer thread flags expiry.
		wait(timeout);
	    } catch(Exception e) {}
	}

	if (isterm) throw new SessionContextException("No more writes");
	// Termination is checked first, so a terminated port reports "No more writes" even after a
	// timeout.
	if (timer.timedout()) throw new SessionContextException("Operation timed out");

	value = newValue;
	isnew = true;
	notifyAll();
    }

    /**
     * gets the value from the session port.
     * @throws SessionContextException if the port was terminated and holds no unread value
     */
    public synchronized Object getValue() 
    throws SessionContextException {
	while (!isnew && !isterm)
	    try {
		wait();
	    } catch(Exception e) {}

	// An unread value can still be taken after termination. Only an empty terminated port fails.
	if (isterm && !isnew) throw new SessionContextException("No more reads");

	// Clearing the flag frees the slot. The old value stays stored.
	isnew=false;
	notifyAll();
	return value;
    }

    /**
     * gets the value from the session port.
     * @param timeout to specify a maximum waiting time in milliseconds
     * @throws SessionContextException if the port was terminated and holds no unread value,
     * or the operation timed out
     */
    public synchronized Object getValue(int timeout) 
    throws SessionContextException {
	Timer timer=new Timer(timeout);
	timer.start();

	while (!isnew && !isterm && !timer.timedout())
	    try {
		wait(timeout);
	    } catch(Exception e) {}

	if (isterm && !isnew) throw new SessionContextException("No more reads");
	// If time ran out, this fails even when a value has just arrived, leaving it unread.
	if (timer.timedout()) throw new SessionContextException("Operation timed out");

	isnew=false;
	notifyAll();
	return value;
    }

    /**
     * sets the terminated flag of the session port.
     */
    public synchronized void setTerminate(){
	// Wakes every waiter. Pending writes then fail, and reads fail once the slot is empty.
	isterm=true;
	notifyAll();
    }

}
