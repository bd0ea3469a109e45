package de.quarenor.ccrl.sessionmanager;

import java.util.HashSet;

/**
 * Each session implements the session context interface.
 * It provides the method to access the session ports.
 */
public interface SessionContext {
    
   /**
    * Returns the id of the session context.
    * @return the SessionId instance of the context
    */
    public SessionId getSessionId();

    /**
     * returns the hash set of the port names of the session facet.
     * @return the set of port names of the session
     */
     public HashSet getPortNames();

    /**
     * creates a new port with the specified name.
     * @param portname the name of the port to be created
     * @return an instance of the new created port
     * @throw SessionContextException if there is already a port with this name
     */
    public SessionPort setSessionPort(String portname) throws SessionContextException;

   /**
    * gets the port with the specified name.
    * @param portname the name of the port
    * @return the instance of the specified port
    * @throw SessionContextException if there is no port with this name
    */
    public SessionPort getSessionPort(String portname) throws SessionContextException;

   /**
    * terminates the all I/O on the ports of the session context.
    * @param timeout the maximum time in milli seconds to wait
    * for a read/write operation to a port
    * @throws SessionContextException if there was an illegal port access
    */
    public void terminateContext(int timeout) throws SessionContextException;

}
