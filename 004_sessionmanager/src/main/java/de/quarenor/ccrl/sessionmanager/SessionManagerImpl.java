/*
 * Keeps one process-wide list of live session contexts. accessSession returns an existing context
 * whose id and session class both match, or else creates, starts and registers a new one.
 */
package de.quarenor.ccrl.sessionmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * The implementation of the SessionManager.
 */
public class SessionManagerImpl extends SessionManager {
   /**
    * Static, so every SessionManagerImpl instance sees the same contexts.
    */
   static List sessionList=Collections.synchronizedList(new ArrayList());

   public SessionManagerImpl() {}	 

   public SessionContext accessSession(String sessionclass, SessionId id, HashSet portnames)
   throws SessionContextException {
      SessionContextImpl sessioncxt=null;
      boolean registered=false;

      // Holding the list lock across both the search and the add stops two callers from starting
      // the same session twice.
      synchronized (sessionList) {
	 Iterator i=sessionList.iterator();
	 while (i.hasNext() && !registered) {
	    sessioncxt=(SessionContextImpl) i.next();
	    if (id.equals(sessioncxt.getSessionId()) &&
	    sessionclass.equals(sessioncxt.getSessionClassName())) {
	       registered=true;
	    }
	 }
	 if (!registered){
	    sessioncxt=new SessionContextImpl(sessionclass,id,portnames);
	    sessionList.add(sessioncxt);
	 }
      }
      return sessioncxt;
   }

   /**
    * Matches on id alone, ignoring the class name, and removes only the first matching context.
    */
   protected boolean removeContext(SessionId id) {
      boolean registered=false;

      synchronized (sessionList) {
	 Iterator i=sessionList.iterator();
	 while (i.hasNext() && !registered) {
	    SessionContext sessioncxt=(SessionContext) i.next();
	    if (id.equals(sessioncxt.getSessionId())) {
	       registered=true;
	       i.remove();
	    }
	 }
      }
      return registered;
   }
}
