/*
 * Unchecked exception for store failures, optionally carrying an ErrorCode; only the two ErrorCode
 * constructors set it, so get_ecode() returns null otherwise.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.ds.exception.ErrorCode;

public class DatastoreException extends RuntimeException{

	
	private static final long serialVersionUID = 6482698581566521708L;
	
	/**
	 * Message texts available to the String constructors.
	 */
	public static final String EX_MSG_TSController_not_found="TSController_not_found";	
	public static final String EX_MSG_index_not_build="index not build";
	public static final String EX_MSG_Entity_Not_Found="Entity Not Found";
	public static final String EX_MSG_WRONG_KEY_TYPE="wrong key type";
	public static final String EX_MSG_WRONG_VALUE_TYPE="wrong value type";
	
	private final static String EX_MSG_ILLEGAL_STRING="Illegal String. Valid utf8 string expected.";
	
	
	
	private ErrorCode ecode;
	
	/**
	 * The message comes from the code, so ecode must be non-null.
	 */
	public DatastoreException(ErrorCode ecode){
		super(ecode.message()); 
		this.ecode=ecode;
	}
	
	
	
	
	
	public ErrorCode get_ecode() {
		return ecode;
	}




	public DatastoreException(Throwable t, ErrorCode code){
		super(t);
		this.ecode=code;
	}
	
	
	

	public DatastoreException(String message){
		super(message);
	}
	
	public DatastoreException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	/**
	 * Reuses the cause's message as its own, so wrapping keeps the original text at the top level.
	 */
	public DatastoreException(Throwable throwable) {
		super(throwable.getMessage(), throwable);
	}	
	
	
	public void printStackTrace(){
		super.printStackTrace();
	}


}
