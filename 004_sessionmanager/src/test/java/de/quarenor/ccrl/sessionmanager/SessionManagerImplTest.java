/*
 * Exercises the session manager through an echo session whose thread answers each value on port
 * "in" with "echo " plus that value on port "out". The helper access asks for that session class
 * with an id and the ports in, out and data, so a first call starts a session and a later call
 * with an equal id must return the same context. The tests cover reuse, refusal of an unknown
 * class, ordered and timed port reads, adding and finding ports, and what termination does to a
 * blocked reader, later writes, queued values and later access with the same id.
 */
package de.quarenor.ccrl.sessionmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.HashSet;

import org.junit.Test;

public class SessionManagerImplTest {

    /** Answers each value of port "in" on port "out"; the other ports are left to the test. */
    public static class EchoSession extends Session {
	/**
	 * The loop has no exit of its own: it ends only when a port call throws
	 * SessionContextException, as reads do once the context is terminated.
	 */
	public void run() {
	    try {
		while (true) {
		    Object value = getContext().getSessionPort("in").getValue();
		    getContext().getSessionPort("out").setValue("echo " + value);
		}
	    } catch (SessionContextException e) {
	    }
	}
    }

    /**
     * Two ids are equal when their names are equal, which is what lets a repeated access find the
     * running context.
     */
    static class Id implements SessionId {
	String name;
	Id(String name) { this.name = name; }
	public boolean equals(SessionId id) { return ((Id) id).name.equals(name); }
    }

    /**
     * JUnit 4 creates a new test object for each test method, so each test gets its own manager;
     * each test also uses its own id.
     */
    private final SessionManager manager = new SessionManagerImpl();

    /**
     * Every session gets the same three ports: "in" and "out" for the echo, and "data", which the
     * session never touches and the tests use on their own.
     */
    private SessionContext access(String id) throws SessionContextException {
	HashSet ports = new HashSet();
	ports.add("in");
	ports.add("out");
	ports.add("data");
	return manager.accessSession(EchoSession.class.getName(), new Id(id), ports);
    }

    interface Action { void run() throws SessionContextException; }

    /**
     * fail throws an AssertionError, which this catch lets through, so an action that succeeds
     * fails the test, and one that throws must carry exactly the given message.
     */
    private static void assertFails(String message, Action action) {
	try {
	    action.run();
	    fail("expected: " + message);
	} catch (SessionContextException e) {
	    assertEquals(message, e.getExceptionMsg());
	}
    }

    @Test
    public void accessStartsTheSessionThreadWithItsContextAndPorts() throws Throwable {
	SessionContext context = access("0043 1 100");
	// The echo only arrives if accessSession started the session's thread and gave it the same
	// port objects the caller sees.
	context.getSessionPort("in").setValue("ping");
	assertEquals("echo ping", context.getSessionPort("out").getValue());
	// An equal id returns the identical context object, and a different id gets a new one.
	assertSame(context, access("0043 1 100"));
	assertNotSame(context, access("0043 1 101"));
	context.terminateContext(10);
    }

    @Test
    public void unknownSessionClassIsRefused() {
	assertFails("Undefined Session Class", new Action() {
	    public void run() throws SessionContextException {
		// A class name that cannot be loaded must be refused with "Undefined Session Class", even
		// with an empty port set.
		manager.accessSession("no.such.Session", new Id("0043 1 200"), new HashSet());
	    }
	});
    }

    @Test
    public void portsPassValuesInOrderAndTimeOut() throws Throwable {
	// The echo session never uses "data", so the writer thread and this test are its only users.
	final SessionPort port = access("0043 1 300").getSessionPort("data");
	Thread writer = new Thread() {
	    public void run() {
		try {
		    for (int i = 1; i <= 3; i++) port.setValue(Integer.valueOf(i));
		} catch (SessionContextException e) {
		}
	    }
	};
	writer.start();
	// Values written by another thread must arrive one per read in the order written: 1, 2, then
	// 3.
	for (int i = 1; i <= 3; i++) assertEquals(Integer.valueOf(i), port.getValue());
	writer.join();
	// With the writer done and all three values taken, the port is empty, so a read bounded by 50
	// fails with "Operation timed out" instead of blocking.
	assertFails("Operation timed out", new Action() {
	    public void run() throws SessionContextException { port.getValue(50); }
	});
    }

    @Test
    public void portsAreAddedOnceAndFoundByName() throws Throwable {
	final SessionContext context = access("0043 1 400");
	// setSessionPort returns the new port, and getSessionPort finds that same port by name
	// afterwards.
	context.setSessionPort("extra").setValue("x");
	assertEquals("x", context.getSessionPort("extra").getValue());
	assertFails("The port extra already exists", new Action() {
	    public void run() throws SessionContextException { context.setSessionPort("extra"); }
	});
	// The message embeds the name asked for: "missing" gives "There is no missing port".
	assertFails("There is no missing port", new Action() {
	    public void run() throws SessionContextException { context.getSessionPort("missing"); }
	});
    }

    @Test
    public void terminationEndsPortIoAndRemovesTheContext() throws Throwable {
	final SessionContext context = access("0043 1 500");
	final SessionPort out = context.getSessionPort("out");
	final SessionPort data = context.getSessionPort("data");
	// This value is left unread; the last checks show termination does not discard it.
	data.setValue("unread");
	final String[] readerResult = new String[1];
	// This reader blocks on "out": the echo session writes there only after a value on "in", and
	// none is sent, so only termination can end the read, with "No more reads".
	Thread reader = new Thread(new Runnable() {
	    public void run() {
		try { out.getValue(); } catch (SessionContextException e) { readerResult[0] = e.getExceptionMsg(); }
	    }
	});
	reader.start();
	context.terminateContext(50);
	// Waiting at most one second keeps the test from hanging; if the reader never returned,
	// readerResult stays null and the next assertion fails.
	reader.join(1000);
	assertEquals("No more reads", readerResult[0]);
	assertFails("No more writes", new Action() {
	    public void run() throws SessionContextException { out.setValue("late"); }
	});
	assertEquals("unread", data.getValue());
	// A new context for the same id shows termination also stopped the manager from handing out
	// the old one.
	assertNotSame(context, access("0043 1 500"));
    }
}
