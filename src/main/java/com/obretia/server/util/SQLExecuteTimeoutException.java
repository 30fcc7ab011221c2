package com.obretia.server.util;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * <P>
 * An exception that provides information on a database access error or other
 * errors.
 * </P>
 * <P>
 * Each <code>SQLExecuteTimeoutException</code> provides several kinds of information:
 * </P>
 * <UL>
 * <LI> a string describing the error. This is used as the Java Exception
 * message, available via the method <code>getMessage</code>.
 * <LI> a "SQLstate" string, which follows the X/Open SQLstate conventions.
 * The values of the SQLstate string are described in the X/Open
 * SQL Reference. 
 * <LI> an integer error code that is specific to each vendor. Normally
 * this will be the actual error code returned by the underlying
 * database.
 * <LI> a chain to a next Exception. This can be used to provide additional
 * error information. An example might be a stack dump.
 * </UL>
 * <P>
 * As the supplier of the <code>SQLExecuteTimeoutException</code>, you have the
 * option of specifying either the SQLState or the vendor code or
 * both.
 */

public class SQLExecuteTimeoutException extends SQLException implements Iterable<Throwable> {
	private String SQLState;
	private int vendorCode;
	/**
	 * Only ever linked through nextUpdater's compare-and-set, so concurrent setNextException calls
	 * append without overwriting each other's links.
	 */
	private volatile SQLExecuteTimeoutException next;

	/**
	 * Constructs a fully-specified <code>SQLExecuteTimeoutException</code>
	 * object, including reason, SQLState, and error code.
	 * @param reason a description of the error
	 * @param SQLState a string representing the X/Open SQLState for the error
	 * @param vendorCode an integer error code for the error; the code 0 means "no error".
	 */
	public SQLExecuteTimeoutException(String reason, String SQLState, int vendorCode) {
		super(reason);
		this.SQLState = SQLState;
		this.vendorCode = vendorCode;

		// Each constructor echoes to the DriverManager log writer only when one is set. The order
		// of the state line and the stack trace differs between constructors.
		if (DriverManager.getLogWriter() != null) {
			DriverManager.println("SQLState(" + SQLState + ") vendor code(" + vendorCode + ")");
			printStackTrace(DriverManager.getLogWriter());
		}
	}

	/**
	 * Constructs an <code>SQLExecuteTimeoutException</code> object
	 * with a given
	 * <code>reason</code>, and <code>SQLState</code>.
	 * The vendor code is set to 0.
	 * @param reason a description of the exception
	 * @param SQLState an X/OPEN code identifying the exception
	 */
	public SQLExecuteTimeoutException(String reason, String SQLState) {
		super(reason);
		this.SQLState = SQLState;
		this.vendorCode = 0;

		if (DriverManager.getLogWriter() != null) {
			printStackTrace(DriverManager.getLogWriter());
			DriverManager.println("SQLExecuteTimeoutExeception: SQLState(" + SQLState + ")");
		}
	}

	/**
	 * Constructs a <code>SQLExecuteTimeoutException</code> object
	 * with a given
	 * <code>reason</code>. The <code>SQLState</code> is
	 * set to <code>null</code>, and the vendor code is 0.
	 * @param reason a description of the exception
	 */
	public SQLExecuteTimeoutException(String reason) {
		super(reason);
		this.SQLState = null;
		this.vendorCode = 0;

		if (DriverManager.getLogWriter() != null) {
			printStackTrace(DriverManager.getLogWriter());
		}
	}

	/**
	 * Constructs an <code>SQLExecuteTimeoutException</code> object.
	 * The <code>reason</code>, <code>SQLState</code> are initialized
	 * to <code>null</code> and the vendor code is 0.
	 */
	public SQLExecuteTimeoutException() {
		super();
		this.SQLState = null;
		this.vendorCode = 0;

		if (DriverManager.getLogWriter() != null) {
			printStackTrace(DriverManager.getLogWriter());
		}
	}
	
	/**
     * Constructs a <code>SQLExecuteTimeoutException</code> object with a given
     * <code>cause</code>.  The
     * <code>SQLState</code> is
     * set to <code>null</code>, and the vendor code is set to 0.
     * @param cause the underlying reason for this <code>SQLExecuteTimeoutException</code> (which is saved for later retrieval by the
     *        <code>getCause()</code> method); may be null indicating
     *        the cause is non-existent or unknown.
     */
    public SQLExecuteTimeoutException(Throwable cause) {
        // SQLState stays null and vendorCode 0 here through field defaults.
        super(cause);
		
		if (DriverManager.getLogWriter() != null) {
            printStackTrace(DriverManager.getLogWriter());
        }
    }
    
    /**
     * Constructs a <code>SQLExecuteTimeoutException</code> object with a given
     * <code>reason</code> and <code>cause</code>.
     * The <code>SQLState</code> is
     * set to <code>null</code>, and the vendor code is set to 0.
     * @param reason a description of the exception
     * @param cause the underlying reason for this SQLExecuteTimeoutException (which is saved for later retrieval by the
     *        <code>getCause()</code> method); may be null indicating
     *        the cause is non-existent or unknown.
     */
    public SQLExecuteTimeoutException(String reason, Throwable cause) {
        super(reason,cause);
		
	if (DriverManager.getLogWriter() != null) {
            printStackTrace(DriverManager.getLogWriter());
        }
    }

    /**
     * Constructs a <code>SQLExecuteTimeoutException</code> object with a given
     * <code>reason</code>, <code>SQLState</code> and <code>cause</code>.
     * The vendor code is set to 0.  
     * @param reason a description of the exception
     * @param SQLState an XOPEN or SQL:2003 code indentifying the exception
     * @param cause the underlying reason for this SQLExecuteTimeoutException (which is saved for later retrieval by the
     *        <code>getCause()</code> method); may be null indicating
     *        the cause is non-existent or unknown.
     */
    public SQLExecuteTimeoutException(String reason, String SQLState, Throwable cause) {
        super(reason,cause);
        this.SQLState = SQLState;
        this.vendorCode = 0;
		
        if (DriverManager.getLogWriter() != null) {
            printStackTrace(DriverManager.getLogWriter());
            DriverManager.println("SQLState(" + SQLState + ")");
        }
    }

    /**
     * Constructs a <code>SQLExecuteTimeoutException</code> object with a given
     * <code>reason</code>, <code>SQLState</code>, <code>vendorCode</code> and
     * <code>cause</code>.
     * @param reason a description of the exception
     * @param SQLState an XOPEN or SQL:2003 code indentifying the exception
     * @param vendorCode a database vendor-specific exception code
     * @param cause the underlying reason for this SQLExecuteTimeoutException (which is saved for later retrieval by the
     *        <code>getCause()</code> method); may be null indicating
     *        the cause is non-existent or unknown.
     */
    public SQLExecuteTimeoutException(String reason, String SQLState, int vendorCode , Throwable cause) {
        super(reason,cause);
        this.SQLState = SQLState;
        this.vendorCode = vendorCode;
		
        if (DriverManager.getLogWriter() != null) {
            DriverManager.println("SQLState(" + SQLState + ") vendor code(" + vendorCode + ")");
            printStackTrace(DriverManager.getLogWriter());
        }
    }	

	/**
	 * Retrieves the SQLstate for this <code>SQLExecuteTimeoutException</code> object.
	 *
	 * @return the SQLstate value
	 */
	public String getSQLState() {
		// The state and code are kept in this class's own fields and never passed to SQLException.
		// These accessors must stay overridden, or the superclass would report null and 0.
		return SQLState;
	}
	/**
	 * Retrieves the vendor-specific exception code
	 * for this <code>SQLExecuteTimeoutException</code> object.
	 *
	 * @return the vendor's error code
	 */
	public int getErrorCode() {
		return vendorCode;
	}
	/**
	 * Retrieves the exception chained to this 
	 * <code>SQLExecuteTimeoutException</code> object by 
	 * <code>setNextException</code>.  If no such object exists <code>null</code>
	 * will be returned.
	 *
	 * @return the next <code>SQLExecuteTimeoutException</code> in the chain; <code>null</code> if none
	 * @see #setNextException
	 */
	public SQLExecuteTimeoutException getNextException() {
		return next;
	}
	/**
	 * Adds an <code>SQLExecuteTimeoutException</code> object to the end of the chain.
	 * @param ex the new exception that will be added to the end of 
	 * 			 the <code>SQLExecuteTimeoutException</code> chain
	 * @see #getNextException
	 */
	public void setNextException(SQLExecuteTimeoutException ex) {
		// This is a lock-free append to the tail. The compare-and-set succeeds only if
		// current.next is still null. If it fails, another thread linked first, so the walk moves
		// on to that node and retries. An existing link is never replaced.
		SQLExecuteTimeoutException current = this;

		while (true) 
		{
			SQLExecuteTimeoutException next = current.next;
		
			if (next != null) 
			{
				// we are in the middle of the list, move down
				current = next;
				continue;
			}

			if (nextUpdater.compareAndSet(current, null, ex)) 
			{
				// we found the end, and set the next link
				return;
			}

			// we are not at the end, move down
			current = current.next;
		}

	}

	/**
	 * Provides a SQLExecuteTimeoutException Iterator. The first element returned
	 * is "this". The others are the exceptions chained to it with 
	 * <code>setNextException</code> and the underlying causes
	 * of these exceptions and the underlying causes of "this".
	 * @return Iterator<Throwable> The Iterator over the exceptions.
	 */
	public Iterator<Throwable> iterator() {
		// The order is this exception, then its cause chain, then each chained exception followed
		// by its own cause chain. Example: A has cause C1 and next B, and B has cause C2, so
		// iteration gives A, C1, B, C2.
		return new Iterator<Throwable>() {
		
			// Even though we only return Throwables, we need these references
			// to be exceptions since we call getNext.
			SQLExecuteTimeoutException firstException = SQLExecuteTimeoutException.this;
			// The first link is read when the iterator is created, so if the chain was empty then,
			// exceptions appended later are never visited. Later links are read only when the walk
			// reaches them.
			SQLExecuteTimeoutException nextException = firstException.getNextException();
			Throwable cause = firstException.getCause();

			@Override
			public boolean hasNext() {
			// Returns false only after this exception, the pending causes and the chained
			// exceptions are all used up.
			if (firstException==null && 
			nextException==null &&
			cause==null)
			return false;
			return true;
			}

			@Override
			public Throwable next() {
				Throwable throwable = null;
				if( firstException != null ) {
					throwable = firstException;
					firstException = null;
				} else if( cause != null ) {
					throwable = cause;
					cause = cause.getCause();
				} else if( nextException != null ) {
					throwable = nextException;
					cause = nextException.getCause();
					nextException = nextException.getNextException();
				} else throw new NoSuchElementException();
				return throwable;
			}
			
			@Override
			public void remove() {
            	throw new UnsupportedOperationException();
            }
		};
	}
	
	// Field updater for the volatile next field

    private static final AtomicReferenceFieldUpdater<SQLExecuteTimeoutException,SQLExecuteTimeoutException>
        nextUpdater = AtomicReferenceFieldUpdater.newUpdater
        (SQLExecuteTimeoutException.class, SQLExecuteTimeoutException.class, "next");

	/**
	 * A fixed value keeps the serialized form compatible as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 2135244094396331484L;
}
