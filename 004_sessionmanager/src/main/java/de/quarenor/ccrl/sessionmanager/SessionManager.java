package de.quarenor.ccrl.sessionmanager;

import java.util.HashSet;

/**
 * The SessionManager provides session contexts to session processes
 * that must logically communicate with each other.
 */

public abstract class SessionManager {

   /**
    * returns the instance of the context of the session described by id.
    * @param sessionclass the class name of the session control process
    * that will be instantiated if it not exists
    * @param sessionid contains the id for the session. It can be a phone number.
    * @param portnames the set of port names the session supports
    * @return the instance of the correct sessioncontext
    * @throw SessionContextException if the session does not already exist
    * and could not be established
    */
   public abstract SessionContext accessSession(String sessionclass, SessionId sessionid, HashSet portnames)
   throws SessionContextException;

   /**
    * Removes the context with the specified id.
    * @param id the session identifier
    * @return true if the context with the specified id was found,
    * otherwise false
    */
   protected abstract boolean removeContext(SessionId id);
}
