package de.quarenor.ccrl.sessionmanager;

/**
 * The SessionContextException is thrown if the session is used in a wrong sequence.
 * Examples of wrong usage are accessing a port after the session was terminated,
 * or accessing a session port that does not exist.
 */

public class SessionContextException extends Throwable {
   /**
    * Kept in its own field and not passed to Throwable, so getMessage() returns null. Read it with
    * getExceptionMsg().
    */
   String message;

   /**
    * Constructor for the exception object.
    * @param msg the error message of the exception
    */
    public SessionContextException(String msg) {
	this.message = msg;
    }

   /**
    * returns the description of the occurred exception.
    * @return the exception message
    */
   public String getExceptionMsg() {
      return message;
   }
}
