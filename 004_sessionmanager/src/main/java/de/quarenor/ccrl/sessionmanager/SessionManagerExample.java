package de.quarenor.ccrl.sessionmanager;

import java.util.HashSet;

/**
 * Does what a caller of the session manager does: opens a session for a phone number, exchanges
 * two values with its thread through the session ports, asks for the same session again and
 * terminates it.
 */
public class SessionManagerExample {

    /**
     * A session that answers each value read on port "in" on port "out".
     */
    public static class EchoSession extends Session {
	public EchoSession() {}

	public void run() {
	    try {
		SessionPort in = getContext().getSessionPort("in");
		SessionPort out = getContext().getSessionPort("out");
		while (true) {
		    out.setValue("echo " + in.getValue());
		}
	    } catch (SessionContextException e) {
		System.out.println("session ends: " + e.getExceptionMsg());
	    }
	}
    }

    /**
     * Identifies a session by a phone number.
     */
    public static class PhoneNumber implements SessionId {
	String number;

	public PhoneNumber(String number) {
	    this.number = number;
	}

	public boolean equals(SessionId id) {
	    return id instanceof PhoneNumber && number.equals(((PhoneNumber) id).number);
	}
    }

    public static void main(String[] args) throws SessionContextException {
	SessionManager manager = new SessionManagerImpl();
	HashSet ports = new HashSet();
	ports.add("in");
	ports.add("out");
	SessionContext context = manager.accessSession(EchoSession.class.getName(),
						       new PhoneNumber("+43 1 5880"), ports);
	String[] values = {"hello", "world"};
	for (int i = 0; i < values.length; i++) {
	    context.getSessionPort("in").setValue(values[i]);
	    System.out.println("sent " + values[i] + ", received " + context.getSessionPort("out").getValue());
	}
	SessionContext again = manager.accessSession(EchoSession.class.getName(),
						     new PhoneNumber("+43 1 5880"), ports);
	System.out.println("same context for the same number: " + (again == context));
	context.terminateContext(100);
    }
}
