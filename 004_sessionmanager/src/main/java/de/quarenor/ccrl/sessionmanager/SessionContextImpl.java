/*
 * Builds a session context, loads and starts the named Session subclass as its thread, and holds
 * the named SessionPort objects through which the session's parties exchange values. Ports are
 * created either up front from a set of names or later through setSessionPort. terminateContext
 * ends I/O on them and removes the context from the session list kept by SessionManagerImpl.
 */
package de.quarenor.ccrl.sessionmanager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class SessionContextImpl implements SessionContext {
   SessionId id;
   String classname;
   HashMap porttable;
   HashSet keys;

   public SessionContextImpl(String sessionclassname, SessionId sid, 
			     HashSet portnames)
   throws SessionContextException {
      Class sessionclass;
      Session session;
      int portnumber=portnames.size();
      try {
	  // Any failure here, including a class that is not a Session subclass or has no public
	  // no-argument constructor, is reported as "Undefined Session Class".
	  sessionclass=Class.forName(sessionclassname);
	  session= (Session) sessionclass.newInstance();
      }
      catch (Exception e) {
	  throw new SessionContextException("Undefined Session Class");
      }

      this.classname = sessionclassname;
      this.id = sid;
      this.porttable = new HashMap(2*portnumber);
      // The caller's set object itself is kept, so names added later by setSessionPort also show
      // up in it.
      this.keys=portnames;

      Iterator portnameit=portnames.iterator();      
      while (portnameit.hasNext()) {
	 porttable.put(portnameit.next(),new SessionPort());
      }      
      
      // The context is attached before start() so that run() can reach its ports from its first
      // step.
      session.setContext(this);
      session.start();
      // here we have new Session finished with its set up 
   }

   public SessionContextImpl(String sessionclassname, SessionId sid) 
   throws SessionContextException {
      Class sessionclass;
      Session session;
      try {
	  sessionclass=Class.forName(sessionclassname);
	  session= (Session) sessionclass.newInstance();
      }
      catch (Exception e) {
	  throw new SessionContextException("Undefined Session Class");
      }

      this.classname = sessionclassname;
      this.id = sid;
      this.porttable = new HashMap(2);
      this.keys=new HashSet(2);
      session.setContext(this);
      session.start();
      // here we have new Session finished with its set up 
   }

   public SessionId getSessionId(){
      return id;
   }
   
   public String getSessionClassName(){
      return classname;
   }

   public HashSet getPortNames(){
      return keys;
   }
   
   synchronized public SessionPort getSessionPort(String portname) 
   throws SessionContextException {
      SessionPort p=(SessionPort) porttable.get(portname);
      if (p==null) throw new SessionContextException(new StringBuffer("There is no ")
				.append(portname).append(" port").toString());
      return p;
   }

   synchronized public SessionPort setSessionPort(String portname) 
   throws SessionContextException {

      if (porttable.containsKey(portname)) 
	  throw new SessionContextException(new StringBuffer("The port ")
		  .append(portname).append(" already exists").toString());

      // Adding the name to keys is what lets terminateContext find and terminate this port too.
      keys.add(portname);
      SessionPort p=new SessionPort();
      porttable.put(portname,p);
      return p;
   }

   synchronized public void terminateContext(int timeout)
   throws SessionContextException {
      SessionPort p;
      String portname;

      Iterator nameit=keys.iterator(); 
      while (nameit.hasNext()){
	 portname=(String) nameit.next();
	 p=(SessionPort) porttable.get(portname);
	 if (p!=null) p.setTerminate();
      }
      try {
	 // Gives readers and writers woken by setTerminate up to timeout milliseconds to finish before
	 // the context is dropped.
	 Thread.sleep(timeout);
      } catch (Exception e) {}

      // A fresh manager works here because the session list is static and shared by every
      // SessionManagerImpl instance.
      SessionManager sm=new SessionManagerImpl();
      sm.removeContext(this.id);
   }
}
