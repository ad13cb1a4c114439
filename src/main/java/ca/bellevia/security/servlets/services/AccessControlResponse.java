/*
 * Defines the contract for an access-control reply: a return code, an access code and a list of
 * key=value messages. Replies travel as one delimited string, which implementations produce with
 * toString and read back with parse, using the delimiters and codes below.
 */
package ca.bellevia.security.servlets.services;

import java.util.Properties;
import java.util.Vector;

public interface AccessControlResponse {
		//
		//    CLIENT_FAILURE_MESSAGE is constructed from the AccessControl.KEY_FAILURE_MESSAGE data member.
	static final String RC_OK                       = "0";
	static final String RC_FAIL                     = "-1";
	/**
	 * "&" ends each of the three fields, so it also closes the messages field before ETB; "~"
	 * separates messages inside that field.
	 */
	static final String FIELD_DELIM                 = "&";
	static final String RECORD_DELIM                = "~";
	static final String ETB                         = "@";
	static final String UNDEFINED                   = "";
	/**
	 * Built once when the interface loads, giving "AUTHENTICATOR_SERVICE_FAILURE=Service not
	 * responding".
	 */
	static final String CLIENT_FAILURE_MESSAGE      = new StringBuffer().append(AccessControl.KEY_FAILURE_MESSAGE).append("=Service not responding").toString();
	
	String getRC();
	String getAccessCode();
	Vector getMessages();
	String toString();
	boolean equals(Object response);
	AccessControlResponse parse(String responseString);
	Properties getMessagesAsProperties();
	String getMessage(String name);
}
