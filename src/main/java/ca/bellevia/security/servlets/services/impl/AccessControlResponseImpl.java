/*
 * Holds a reply's return code, access code and message list, and converts them to and from the
 * string rc&accessCode&msg1~msg2&@. toString builds that string and parse reads one back into a
 * new AccessControlResponseFullImpl, filled through its setters. equals and getMessage work on the
 * toString output, not on the fields, so both depend on its exact layout.
 */
package ca.bellevia.security.servlets.services.impl;

import ca.bellevia.security.servlets.services.AccessControlResponse;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class AccessControlResponseImpl implements AccessControlResponse {
	protected String rc;
	protected String accessCode;
	protected Vector messages = new Vector();
	/**
	 * An untouched response therefore serialises as "0&&&@".
	 */
	public AccessControlResponseImpl() {
		accessCode = AccessControlResponse.UNDEFINED;
		rc = AccessControlResponse.RC_OK;
	}
	public String getRC() {
		return rc;
	}
	public String getAccessCode() {
		return accessCode;
	}
	public Vector getMessages() {
		return messages;
	}
	public String toString() {
		//
		//   buf = rc &
		//         accessCode &
		//         message1~message2~message3~message4 &
		//         etb
		// Protocol, null message is valid
		//
		StringBuffer buf = new StringBuffer();
		//
		// add the response code
		//
		buf.append(rc).append(AccessControlResponse.FIELD_DELIM);
		//
		// add the access code
		//
		buf.append(accessCode).append(AccessControlResponse.FIELD_DELIM);
		//
		// add the messages
		//
		for ( int i=0; i < messages.size(); i++ ) {
			buf.append((String)messages.elementAt(i));
			if ( i < messages.size() - 1 ) {
				buf.append(AccessControlResponse.RECORD_DELIM);
			}
		}
		// This "&" is written even with no messages; getMessage relies on it to end the last
		// unquoted value.
		buf.append(AccessControlResponse.FIELD_DELIM);
		//
		// add the etb
		//
		buf.append(AccessControlResponse.ETB);
		return buf.toString();
	}
	/**
	 * Parses a string returned by the AccessControl web service
	 * @param responseString
	 * @return AccessControlResponse
	 */
	public AccessControlResponse parse(String responseString) {
		//
		//		rc    : &
		//		access: &
		//		messages: &
		//
		AccessControlResponseFullImpl r = new AccessControlResponseFullImpl();
		StringBuffer buf = new StringBuffer();
		int fieldCnt = 0;
		final int iRc = 0;
		final int iAc = 1;
		final int iMs = 2;
		// A field is stored only when its closing "&" is reached, so the trailing "@" is dropped
		// and any missing field keeps its default.
		for ( int i=0; i < responseString.length(); i++ ) {
			char c = responseString.charAt(i);
			buf.append(c);
			if ( AccessControlResponse.FIELD_DELIM.charAt(0) == c ) {
				buf.setLength(buf.length() - 1);
				switch (fieldCnt) {
					case iRc: {
						// Only "0" counts as success; any other code, such as "1", is stored as
						// RC_FAIL.
						if ( AccessControlResponse.RC_OK.equals(buf.toString())) {
							r.setRC(true);
						}
						else {
							r.setRC(false);
						}
						break;
					}
					case iAc: {
						if ( buf.length() > 0 ) {
							r.setAccessCode(buf.toString());
						}
						break;
					}
					case iMs: {
						if ( buf.length() > 0 ) {
							// StringTokenizer skips empty tokens, so "a~~b" yields two messages.
							StringTokenizer p = new StringTokenizer(buf.toString(), AccessControlResponse.RECORD_DELIM);
							while ( p.hasMoreTokens() ) {
								r.addMessage(p.nextToken());
							}
						}
					}
				}
				fieldCnt++;
				buf.setLength(0);
			}
		}
		return r;
	}
	public boolean equals( Object response ) {
		return toString().equals(((AccessControlResponse)response).toString());
	}
	public String getMessage( String name ) {
		String message = "";
		String key = new StringBuffer().append(name).append("=").toString();
		// The key is searched from the "&" that opens the messages field and counts only at the start
		// of a message, after that "&" or a "~".
		String s = toString();
		int pos = s.indexOf(key, s.indexOf(AccessControlResponse.FIELD_DELIM, s.indexOf(AccessControlResponse.FIELD_DELIM) + 1));
		while ( pos > -1 && (AccessControlResponse.FIELD_DELIM + AccessControlResponse.RECORD_DELIM).indexOf(s.charAt(pos - 1)) < 0 ) {
			pos = s.indexOf(key, pos + 1);
		}
		int start;
		if ( pos > -1 ) {
			start = pos + key.length();
			String token = s.substring(start);
			// For "0&&CN=abc~X=1&@" and name "CN", token is "abc~X=1&@" and the value ends at "~",
			// giving "abc". A value opened by a double quote runs to the next quote and may
			// contain "~" or "&".
			if (token.length() > 1) {
				if ( token.charAt(0) == '"') {
					int end = token.indexOf('"', 1);
					if ( end > -1 ) {
						message = token.substring( 1, end );
					}
				}
				else {
					int end = token.indexOf(AccessControlResponse.RECORD_DELIM, 0);
					if ( end > -1) {
						message = token.substring(0, end);
					}
					else {
						message = token.substring(0,token.indexOf(AccessControlResponse.FIELD_DELIM));
					}
				}
			}
		}
		return message;
	}
	public Properties getMessagesAsProperties() {
		Properties p = new Properties();
		Vector list = getMessages();
		for ( int i=0; i < list.size(); i++ ) {
			// A message with more than one "=", or with an empty value such as "A=", does not
			// split into exactly two parts and is skipped.
			String[] s = ((String)list.get(i)).split("=");
			if ( s.length == 2 ) {
				String key = s[0];
				String value = s[1];
				//
				//   Check for a property with the same key already defined
				//
				String pVal = p.getProperty(key);
				// Repeated keys are joined with "~", so "A=1" and "A=2" give A=1~2.
				if ( pVal != null ) {
					pVal = new StringBuffer().append(pVal).append(AccessControlResponse.RECORD_DELIM).append(value).toString();
					p.put(key,pVal);
				}
				else {
					p.put(key,value);
				}
			}
		}
		return p;
	}
}
