package de.quarenor.ccrl.sessionmanager;

/**
 * This interface is attached to the identifier class that identifies each session
 * by its name, e.g. a phone number.
 */
public interface SessionId {

   /**
    * Returns true if this Id is equal with id,
    * otherwise false.
    */
    public boolean equals(SessionId id);
}
