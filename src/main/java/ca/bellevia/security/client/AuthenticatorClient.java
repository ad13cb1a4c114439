/*
 * Builds query strings for a remote access-control service, sends each one as an HTTP GET and
 * wraps the reply as an AccessControlResponse. Each instance holds one context, a base URL that
 * connect puts in front of every query before calling get. Parameter values are percent-encoded
 * byte by byte with convertForURL. The validate, validateCompany and dprofile variants that take a
 * "~"-separated item list first remove duplicate items. They then spread the items over several
 * requests, each kept within URL_MAX_SIZE characters, and merge the replies through buildBatchCall
 * into one AccessControlResponseFullImpl.
 */
package ca.bellevia.security.client;

import ca.bellevia.security.servlets.services.AccessControlResponse;
import ca.bellevia.security.servlets.services.impl.AccessControlResponseFullImpl;
import ca.bellevia.security.servlets.services.impl.AccessControlResponseImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class AuthenticatorClient {
	
	public static final String BATCH_FAILURE_MESSAGE = "AUTHENTICATOR_SERVICE_FAILURE=Fatal Error Encountered";
	
	public static final String CONTEXT_SANDBOX_TOMCAT = "http://localhost:8080/idac/";
	public static final String CONTEXT_SANDBOX = "http://localhost:8988/idac/";
	public static final String CONTEXT_DEVT = "http://j2eed.corp.example/idac/";
	public static final String CONTEXT_QA = "http://j2eeq.corp.example/idac/";
	public static final String CONTEXT_PROD = "http://security.corp.example/idac/";
	public static final String CONTEXT_PROD2 = "http://wcalqw0d.corp.example/idac/";
	public static final String CONTEXT_PROD3 = "http://wcalqw0e.corp.example/idac/";
	
	public static final String AUTHENTICATOR = "authenticator?";
	
	public static final String BATCH_SERVICES = "batchServices?";
	
	/**
	 * Upper bound in characters for the query text of each batch request. It is checked before
	 * each item is added.
	 */
	private static int URL_MAX_SIZE = 2048;   
	
	/**
	 * Base URL ending in a slash. connect appends the query text to it directly.
	 */
	private String context;
	
	private void initDefaults() {
		//set the defaults to the sandbox server
		context = CONTEXT_SANDBOX;	
	}
	
	/**
	 * Uses CONTEXT_PROD. sun.net.inetaddr.ttl is a JVM-wide system property, so the value set here
	 * is shared by all code in the process.
	 */
	public AuthenticatorClient() {
		initDefaults();
		context = CONTEXT_PROD;
		Properties p = System.getProperties();
		p.put("sun.net.inetaddr.ttl", "1");
		System.setProperties(p); 
	}
	
	public AuthenticatorClient(String context) {
		initDefaults();
		this.context = context;
		Properties p = System.getProperties();
		p.put("sun.net.inetaddr.ttl", "1");
		System.setProperties(p); 
	}
	
	/**
	 * Returns only the last line of the reply body; earlier lines are read and dropped. An I/O
	 * error, or a last line that starts with neither RC_OK nor RC_FAIL, is thrown as an Exception
	 * carrying CLIENT_FAILURE_MESSAGE.
	 */
	private static String get(String s) throws Exception {
			
		URL url = new URL(s);
		
		String value = "";
		
		BufferedReader in = null;
		
		try {	
			in = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
			String line = "";
			while((line = in.readLine()) != null) {
				value = line;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(AccessControlResponse.CLIENT_FAILURE_MESSAGE);
		} finally {
			in.close();	
		}
		
		if(!(value.startsWith(AccessControlResponse.RC_OK) || value.startsWith(AccessControlResponse.RC_FAIL))) {
			throw new Exception(AccessControlResponse.CLIENT_FAILURE_MESSAGE);
		} else {
			return value;
		}
			
	}
	
	public AccessControlResponse authenticate(String userid, String password) {
		//authenticator?service=authenticate&userid=x&password=x

		StringBuffer parm = new StringBuffer();
		try {
			parm.append(AUTHENTICATOR)
		    .append("service=authenticate")
		    .append("&userid=")
            .append(convertForURL(userid))
            .append("&password=")
            .append(convertForURL(password));
		} catch (Exception ignore) {
		}
		
		return connect(parm.toString());  
	}
	
	/**
	 * An item that contains "~" goes to the batch variant, which returns a merged response.
	 */
	public AccessControlResponse validate(String userid, String item, String type) {
		//authenticator?service=validate&userid=x&item=x&type=x
		
		if (item.indexOf("~") > -1) {
			return this.validate(userid,item,type,true);
		}
	
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=validate")
							.append("&userid=")
							.append(convertForURL(userid))
							.append("&item=")
							.append(convertForURL(item))
							.append("&type=")
							.append(type);
		
		return connect(parm.toString());
		
	}
	
	/**
	 * Duplicate items are removed through a HashSet, so the requests don't follow the input order.
	 * The combined response starts as RC true with access code "0", and each chunk's reply is
	 * merged into it.
	 */
	public AccessControlResponse validate(String userid, String item, String type, boolean batch) {
		
		//authenticator?service=validate&userid=x&item=x&type=x    --> item are separated by ~
		
		userid = convertForURL(userid);
		String[] items = item.split("[~]");
		ArrayList set = new ArrayList(new HashSet(Arrays.asList(items)));

		AccessControlResponseFullImpl response = new AccessControlResponseFullImpl();
		response.setRC(true);
		response.setAccessCode("0");
		
		StringBuffer buf = new StringBuffer();
		buf.append(AUTHENTICATOR)
		.append("service=validate")
		.append("&userid=")
		.append(userid)
		.append("&item=")
		.append("&type=")
		.append(type);
		
		// This is the length of a request with an empty item list. It is used as the fixed part
		// when checking whether one more item fits.
		int constantLength = buf.length();
		StringBuffer itemList = new StringBuffer(URL_MAX_SIZE);
		String comma = convertForURL(",");
		for(int i = 0; i < set.size(); i++) {
			String value = ((String)set.get(i)).trim();
			String convertedValue = convertForURL(value);
			// Sends the items gathered so far when adding this one, plus a trailing encoded comma,
			// would pass URL_MAX_SIZE, and then starts the next list with this item. For example,
			// with a fixed part of 80, 1900 characters already listed and an item that encodes to
			// 90, the check is 80+1900+90+3 = 2073 > 2048, so the item opens a new request.
			if ((itemList.length() + constantLength + convertedValue.length() +  comma.length()) > URL_MAX_SIZE) {
				// Drops the trailing encoded comma, which is three characters long.
				itemList.setLength(itemList.length() - comma.length());
				StringBuffer parm = new StringBuffer(URL_MAX_SIZE);
				parm.append(AUTHENTICATOR)
				.append("service=validate")
				.append("&userid=")
				.append(userid)
				.append("&item=")
				.append(itemList.toString())
				.append("&type=")
				.append(type);
				buildBatchCall(response,parm.toString());
				itemList.setLength(0);
				itemList.append(convertedValue).append(comma);
			} else {
				itemList.append(convertedValue).append(comma);
			}
		}
		// Sends the last list. When the split yields no items, for example for "~", no request is
		// sent and the response keeps RC true and code "0".
		if (itemList.length() > 0)  {
			itemList.setLength(itemList.length() - comma.length());
			StringBuffer parm = new StringBuffer(URL_MAX_SIZE);
			parm.append(AUTHENTICATOR)
			.append("service=validate")
			.append("&userid=")
			.append(userid)
			.append("&item=")
			.append(itemList.toString())
			.append("&type=")
			.append(type);
			buildBatchCall(response,parm.toString());
		} 

		return response;
	}
	
	/**
	 * Merges one chunk's reply into the combined response. A reply whose RC is not RC_OK, ignoring
	 * case, sets RC false. An access code other than "0" overwrites the current one, so the last
	 * such code wins. Every message is appended as key=value.
	 */
	protected void buildBatchCall(AccessControlResponseFullImpl response, String parm) {
		
		AccessControlResponse r = connect(parm);
		
		if (!r.getRC().equalsIgnoreCase(AccessControlResponse.RC_OK)) {
			response.setRC(false);	
		}
		
		if (!r.getAccessCode().equalsIgnoreCase("0")) {
			response.setAccessCode(r.getAccessCode());	
		}
		
		Properties messages = r.getMessagesAsProperties();
		for (Enumeration keys = messages.propertyNames(); keys.hasMoreElements();) {
			String key = (String)keys.nextElement();
			response.addMessage(key  + "=" + messages.getProperty(key));
		}
		
	}
	
	public AccessControlResponse validateCompany(String companyCode, String item, String type) {
		//authenticator?service=validateCompany&companyCode=x&item=x&type=x
		
		if (item.indexOf("~") > -1) {
			return this.validateCompany(companyCode,item,type,true);
		}
	
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=validateCompany")
							.append("&companyCode=")
							.append(convertForURL(companyCode))
							.append("&item=")
							.append(convertForURL(item))
							.append("&type=")
							.append(type);
	
		
		return connect(parm.toString());
	}
	
	/**
	 * Uses the same chunking and merging as the batch validate, keyed by company code instead of
	 * user id.
	 */
	public AccessControlResponse validateCompany(String companyCode, String item, String type, boolean batch) {
		
		//authenticator?service=validateCompany&companyCode=x&item=x&type=x    --> item are separated by ~
		
		companyCode = convertForURL(companyCode);
		String[] items = item.split("[~]");
		ArrayList set = new ArrayList(new HashSet(Arrays.asList(items)));

		AccessControlResponseFullImpl response = new AccessControlResponseFullImpl();
		response.setRC(true);
		response.setAccessCode("0");
		
		StringBuffer buf = new StringBuffer();
		buf.append(AUTHENTICATOR)
		.append("service=validateCompany")
		.append("&companyCode=")
		.append(companyCode)
		.append("&item=")
		.append("&type=")
		.append(type);
		
		int constantLength = buf.length();
		StringBuffer itemList = new StringBuffer(URL_MAX_SIZE);
		String comma = convertForURL(",");
		for(int i = 0; i < set.size(); i++) {
			String value = ((String)set.get(i)).trim();
			String convertedValue = convertForURL(value);
			if ((itemList.length() + constantLength + convertedValue.length() +  comma.length()) > URL_MAX_SIZE) {
				itemList.setLength(itemList.length() - comma.length());
				StringBuffer parm = new StringBuffer(URL_MAX_SIZE);
				parm.append(AUTHENTICATOR)
				.append("service=validateCompany")
				.append("&companyCode=")
				.append(companyCode)
				.append("&item=")
				.append(itemList.toString())
				.append("&type=")
				.append(type);
				buildBatchCall(response,parm.toString());
				itemList.setLength(0);
				itemList.append(convertedValue).append(comma);
			} else {
				itemList.append(convertedValue).append(comma);
			}
		}
		if (itemList.length() > 0)  {
			itemList.setLength(itemList.length() - comma.length());
			StringBuffer parm = new StringBuffer(URL_MAX_SIZE);
			parm.append(AUTHENTICATOR)
			.append("service=validateCompany")
			.append("&companyCode=")
			.append(companyCode)
			.append("&item=")
			.append(itemList.toString())
			.append("&type=")
			.append(type);
			buildBatchCall(response,parm.toString());
		} 
		
		return response;
	}
	
	public AccessControlResponse uprofile(String userid)  {
		
		//service=uprofile&userid=x

		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=uprofile")
							.append("&userid=")
							.append(convertForURL(userid));
		
		return connect(parm.toString());


	}
	
	/**
	 * Each attribute name is encoded, but the "~" separators between the names are sent as they
	 * are. For the names cn and mail, the list part is %63%6e~%6d%61%69%6c.
	 */
	public AccessControlResponse getAttrs(String userid, String[] attrs) {
		
		//authenticator?service=getAttrs&userid=x&attrList=firstName~lastName~phoneNumber~pager~cell~email
		
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=getAttrs")
							.append("&userid=")
							.append(convertForURL(userid));
		parm.append("&attrList=");
		for (int i = 0; i < attrs.length; i++) {
			parm.append(convertForURL(attrs[i]));
			if (i < attrs.length - 1) {
				parm.append("~");
			}
		}
		
		return connect(parm.toString());
	}
	
	public AccessControlResponse getCompanyAttrs(String companyCode, String[] attrs) {
		//&service=getCompanyAttrs&companyCode=abc&attrList=mobileItar~fax~address~psitn~zip~province~pwcid~country~crd~city~dn
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=getCompanyAttrs")
							.append("&companyCode=")
							.append(convertForURL(companyCode));
		parm.append("&attrList=");
		for (int i = 0; i < attrs.length; i++) {
			parm.append(convertForURL(attrs[i]));
			if (i < attrs.length - 1) {
				parm.append("~");
			}
		}
			
		return connect(parm.toString());
		
	}


	
	public AccessControlResponse cprofile(String companyCode) {
		
		//&service=cprofile&companyCode=v1

		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=cprofile")
							.append("&companyCode=")
							.append(convertForURL(companyCode));
			
		
		return connect(parm.toString());
		
	}
	
	/**
	 * Reads one user id per line, skipping empty lines, and calls uprofile for each. A user with
	 * no LDAP message gets the line userid,LDAP. Otherwise each comma-separated token of the ITAR
	 * message becomes a userid,token line, and a user with neither message writes nothing.
	 */
	public AccessControlResponse batchVPM(String inputFileName, String outputFileName) {
		
		//input has one userid per line, output is csv - userid,item per line

		AccessControlResponseFullImpl response = new AccessControlResponseFullImpl();
		
		boolean ok = true;
			
		try {
			
			BufferedReader in = new BufferedReader(new FileReader(inputFileName));
			
			Vector userids = new Vector();
			String line = "";
			while((line = in.readLine()) != null) {
				if ("".equals(line)) {
					continue;
				}
				userids.addElement(line);
			}
			in.close();
					
			BufferedWriter out = new BufferedWriter(new FileWriter(outputFileName));

			AccessControlResponse res;
			
			for(int i = 0; i < userids.size(); i++) {
				
				String userid = (String)userids.elementAt(i);
				res = this.uprofile(userid);
				// Stops at the first reply that is not RC_OK and reports RC false. The lines
				// already written are still flushed and closed into the output file.
				if (!AccessControlResponse.RC_OK.equals(res.getRC())) {
					ok = false;
					break;
				}
				
				Properties msgs = res.getMessagesAsProperties();
				
				String ldapUser = msgs.getProperty("LDAP");
				if (ldapUser == null) {
					out.write(userid + "," + "LDAP");
					out.newLine();	
				} else {
					String itars = msgs.getProperty("ITAR");
					if (itars != null) {
						StringTokenizer st = new StringTokenizer(itars,",");
						while(st.hasMoreTokens()) {
							out.write(userid + "," + st.nextToken());
							out.newLine();
						}
					}
				}
				
			}
			out.flush();
			out.close();
		
		} catch (IOException e) {
			ok = false;
			response.addMessage(BATCH_FAILURE_MESSAGE);	
		}
		
		response.setRC(ok);
		
		return response;
		
	}
	
	public AccessControlResponse dprofile(String item, String type) {
		//&service=dprofile&item=x&type=x
		
		if (item.indexOf("~") > -1) {
			return this.dprofile(item,type,true);
		}
	
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=dprofile")
							.append("&item=")
							.append(convertForURL(item))
							.append("&type=")
							.append(type);
		
		
		return connect(parm.toString());
	}
	
	/**
	 * The fixed part here has no user or company parameter, unlike the other batch methods. The
	 * chunking and merging are otherwise the same.
	 */
	public AccessControlResponse dprofile(String item, String type, boolean batch) {
		
		//&service=dprofile&item=x,y&type=x    --> item are separated by ~
		
		String[] items = item.split("[~]");
		ArrayList set = new ArrayList(new HashSet(Arrays.asList(items)));

		AccessControlResponseFullImpl response = new AccessControlResponseFullImpl();
		response.setRC(true);
		response.setAccessCode("0");
		
		StringBuffer buf = new StringBuffer();
		buf.append(AUTHENTICATOR)
		.append("service=dprofile")
		.append("&item=")
		.append("&type=")
		.append(type);
		
		int constantLength = buf.length();
		StringBuffer itemList = new StringBuffer(URL_MAX_SIZE);
		String comma = convertForURL(",");
		for(int i = 0; i < set.size(); i++) {
			String value = ((String)set.get(i)).trim();
			String convertedValue = convertForURL(value);
			if ((itemList.length() + constantLength + convertedValue.length() +  comma.length()) > URL_MAX_SIZE) {
				itemList.setLength(itemList.length() - comma.length());
				StringBuffer parm = new StringBuffer(URL_MAX_SIZE);
				parm.append(AUTHENTICATOR)
				.append("service=dprofile")
				.append("&item=")
				.append(itemList.toString())
				.append("&type=")
				.append(type);
				buildBatchCall(response,parm.toString());
				itemList.setLength(0);
				itemList.append(convertedValue).append(comma);
			} else {
				itemList.append(convertedValue).append(comma);
			}
		}
		if (itemList.length() > 0)  {
			itemList.setLength(itemList.length() - comma.length());
			StringBuffer parm = new StringBuffer(URL_MAX_SIZE);
			parm.append(AUTHENTICATOR)
			.append("service=dprofile")
			.append("&item=")
			.append(itemList.toString())
			.append("&type=")
			.append(type);
			buildBatchCall(response,parm.toString());
		} 
		
		return response;
		
	}

	public AccessControlResponse dprofileObsolete(String item, String type) {
		//&service=dprofile_obsolete
		
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=dprofile_obsolete")
							.append("&item=")
							.append(convertForURL(item))
							.append("&type=")
							.append(type);
					
		
		return connect(parm.toString());
	}
	
	public AccessControlResponse dprofileAll(String item, String type) {
		//service=dprofile_all
		
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=dprofile_all")
							.append("&item=")
							.append(convertForURL(item))
							.append("&type=")
							.append(type);
				
		
		return connect(parm.toString());
	}
	
	/**
	 * Sent to the batchServices endpoint instead of authenticator.
	 */
	public AccessControlResponse listItarData(String itarControlId, String type) {
		//batchServices?service=listItar&itar=<ITAR_ID>&type=both
		
		StringBuffer parm = new StringBuffer();
		parm.append(BATCH_SERVICES)
							.append("service=listItar")
							.append("&itar=")
							.append(convertForURL(itarControlId))
							.append("&type=")
							.append(type);
				
		return connect(parm.toString());
	}
	
	public AccessControlResponse keys() {
	
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=keys");
				
		return connect(parm.toString());
	}
	
	public AccessControlResponse getCn(String badge) {
		
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=getCn")
							.append("&badge=")
							.append(convertForURL(badge));
				
		return connect(parm.toString());
		
	}
	
	public AccessControlResponse reset() {
		
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=reset");
				
		return connect(parm.toString());
	}
	
	public AccessControlResponse getPwcBadge(String userid) {
		
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=getPwcBadge")
							.append("&userid=")
							.append(convertForURL(userid));
				
		return connect(parm.toString());
		
	}
	
	/**
	 * The job number is trimmed and upper-cased before encoding, so " ab1 " is sent as AB1.
	 */
	public AccessControlResponse getRfcIdForJob(String jobNo) {
		
		StringBuffer parm = new StringBuffer();
		parm.append(AUTHENTICATOR)
							.append("service=getRfcIdForJob")
							.append("&jobNo=")
							.append(convertForURL(jobNo.trim().toUpperCase()));
		
				
		return connect(parm.toString());
		
	}
	
	/**
	 * Any exception, including one thrown while parsing the reply, ends in the failure response.
	 * Callers therefore learn of failures through getRC rather than by catching an exception.
	 */
	private AccessControlResponse connect(String parm) {

		AccessControlResponse r = null;
		try {
			AccessControlResponseImpl response = new AccessControlResponseImpl();
			r = response.parse(get(new StringBuffer().append(context).append(parm).toString()));	
		} catch (Exception e) {
			r = new AccessControlResponseFullImpl();	
			((AccessControlResponseFullImpl)r).setRC(false);
			((AccessControlResponseFullImpl)r).addMessage(AccessControlResponse.CLIENT_FAILURE_MESSAGE);	
		}
		
		return r;
	}
	
	
	public static String convertForURL(String s) {
		// Each byte takes three characters, so "a," becomes %61%2c. Letters and digits are encoded
		// too, and the bytes come from the platform default charset.
		StringBuffer buf = new StringBuffer(s.length() * 3);
		
		// percent-encode every byte as two hex digits
		byte[] b = s.getBytes();
		for(int i = 0; i < b.length; i++) {
			// Masking with 0xff maps negative bytes to 0 through 255, so the hex string has at
			// most two digits. A single digit is padded with 0.
			String hex = Integer.toHexString(b[i] & 0xff);
			buf.append("%" + (hex.length() == 1 ? "0" + hex : hex));
		}
		
		return buf.toString();
	}
	
	/**
	 * For a positive maxChunkSize, splits the input in iteration order into lists of at most that
	 * size, so five items with size 2 give [a,b], [c,d] and [e]. The result always holds at least
	 * one list, which is empty for empty input.
	 */
	public static ArrayList chunk(Collection input, int maxChunkSize) {
		
		ArrayList chunks = new ArrayList();
		ArrayList list = new ArrayList(maxChunkSize);
		chunks.add(list);
		Iterator iter = input.iterator();
		while(iter.hasNext()) {
			Object obj = iter.next();
			// Only the last list is filled. A new one is started once the last list is full.
			ArrayList l = (ArrayList)chunks.get(chunks.size() - 1);
			if (l.size() < maxChunkSize) {
				l.add(obj);
			} else {
				ArrayList ll = new ArrayList(maxChunkSize);
				ll.add(obj);
				chunks.add(ll);
			}
			
		}
		
		return chunks;
	}
	
}
