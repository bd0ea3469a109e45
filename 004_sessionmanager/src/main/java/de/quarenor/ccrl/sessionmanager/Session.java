package de.quarenor.ccrl.sessionmanager;

/**
 * This class is the base class for session processes.
 * It provides some utility variables and methods.
 * Every session encapsulates its own execution context which obviously is a Thread.
 */
public abstract class Session extends Thread {
    /**
     * Null until setContext runs. SessionContextImpl sets it before start(), so run() always sees
     * its context.
     */
    SessionContext context=null;

    /**
     * sets the session context
     * @param context the current execution context of this session
     */
    protected void setContext(SessionContext context) {
	this.context = context;
    }

    /**
     * returns the session context
     * @return the current execution context of this session
     */
    public SessionContext getContext() {
	return context;
    }
    
    /**
     * This run() function has to be provided in each subclass
     * The run() method is overriden in subsequences.
     * The only thing to do here is to create session processes,
     * CCRL process and to execute them.
     */
    @Override
    public abstract void run();

}
