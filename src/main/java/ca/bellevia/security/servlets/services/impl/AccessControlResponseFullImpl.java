package ca.bellevia.security.servlets.services.impl;

import ca.bellevia.security.servlets.services.AccessControlResponse;

import java.util.Vector;

public class AccessControlResponseFullImpl extends AccessControlResponseImpl {
	/**
	 * Any false collapses to "-1", so only the two codes 0 and -1 can be set here.
	 */
	public void setRC(boolean ok) {
		if (ok) {
			rc = AccessControlResponse.RC_OK;
		}
		else {
			rc = AccessControlResponse.RC_FAIL;
		}
	}
	public void setAccessCode( String value ) {
		accessCode = value;
	}
	/**
	 * 
	 * @param message     a single message, usually of the form key=value
	 */
	public void addMessage( String message ) {
			// The message is appended unchecked; a "~" or "&" inside it would break toString and
			// parse.
			messages.addElement( message );
	}
		//
		//  Remove all messages associated with this particular key
		//
	/**
	 * 
	 * @param   messageKey     key of the messages to remove, without the '='
	 */
	public void removeMessage(String messageKey) {
		// Matches are made on "key=" so a key that is only a prefix of another, such as "CN"
		// against "CNX", is kept.
		Vector v = new Vector();
		String s;
		// Keep all elements except for those with key
			for ( int i=0; i < messages.size(); i++ ) {
				s = (String )messages.elementAt( i );
				if ( !s.startsWith( new StringBuffer().append(messageKey).append("=").toString() )) {
					v.addElement(s);
				}
			}
			// transfer messages from the temp vector back to the real queue 
			messages.clear();
			for ( int i=0; i < v.size(); i++ ) {
				s = (String )v.elementAt( i );
				messages.addElement(s);			
			}
			
	}
}
