/*
 * STAND-IN for the access-control web service ("idac"), which is not part of this project and
 * cannot be had here. It serves AuthenticatorClient's calls over HTTP and computes each reply
 * from a java.util.Properties data file (directory.properties beside this file) and the request.
 *
 *     java -cp target/classes:target/test-classes idac.IdacServer [port] [dataFile]
 */
package idac;

import ca.bellevia.security.servlets.services.AccessControl;
import ca.bellevia.security.servlets.services.impl.AccessControlResponseFullImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class IdacServer implements HttpHandler {

	private static final String USER = "user";
	private static final String COMPANY = "company";
	private static final String ITEM = "item";
	private static final String JOB = "job";
	private static final String PASSWORD = "password";
	private static final String BADGE = "badge";
	private static final String RFC = "rfc";
	private static final String TYPE = "type";

	private static final String[] DATA_TYPE_NAMES = { AccessControl.DATA_TYPE_ERIS, AccessControl.DATA_TYPE_SETS,
			AccessControl.DATA_TYPE_ENGM, AccessControl.DATA_TYPE_ENGINE_SERIAL, AccessControl.DATA_TYPE_RFC };
	// the aliases of each data type above, in the same order
	private static final String[][] DATA_TYPES = { AccessControl.DATA_TYPE_ERIS_ALIASES, AccessControl.DATA_TYPE_SETS_ALIASES,
			AccessControl.DATA_TYPE_ENGM_ALIASES, AccessControl.DATA_TYPE_ENGINE_SERIAL_ALIASES, AccessControl.DATA_TYPE_RFC_ALIASES };

	private String dataFile;
	private Properties data;
	// "<kind>.<id>" of each record of the data file, such as "user.jsmith" or "item.eris.4001234"
	private TreeSet records;

	private IdacServer(String dataFile) throws IOException {
		this.dataFile = dataFile;
		load();
	}

	public static HttpServer start(int port, String dataFile) throws IOException {
		IdacServer handler = new IdacServer(dataFile);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/idac/authenticator", handler);
		server.createContext("/idac/batchServices", handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8988;
		String dataFile = args.length > 1 ? args[1] : "stubs/idac/directory.properties";
		HttpServer server = start(port, dataFile);
		System.out.println("idac stand-in listening on http://localhost:" + server.getAddress().getPort() + "/idac/");
	}

	private void load() throws IOException {
		Properties p = new Properties();
		FileReader in = new FileReader(dataFile, StandardCharsets.UTF_8);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		TreeSet r = new TreeSet();
		for (Iterator i = p.stringPropertyNames().iterator(); i.hasNext();) {
			String key = (String)i.next();
			r.add(key.substring(0, key.lastIndexOf('.')));
		}
		data = p;
		records = r;
	}

	public void handle(HttpExchange exchange) throws IOException {
		AccessControlResponseFullImpl r = new AccessControlResponseFullImpl();
		try {
			HashMap q = query(exchange.getRequestURI().getRawQuery());
			answer(exchange.getHttpContext().getPath().endsWith("batchServices"), q, r);
		} catch (IllegalArgumentException | IOException e) {
			r = new AccessControlResponseFullImpl();
			r.setRC(false);
			r.addMessage(AccessControl.KEY_FAILURE_MESSAGE + "=" + e.getMessage());
		}
		byte[] body = (r.toString() + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void answer(boolean batch, HashMap q, AccessControlResponseFullImpl r) throws IOException {
		String service = param(q, "service");
		if (batch != AccessControl.SERVICE_LIST_ITAR_BATCH.equals(service)) {
			throw new IllegalArgumentException("unknown service " + service);
		}
		switch (service) {
			case AccessControl.SERVICE_AUTHENTICATE: authenticate(param(q, AccessControl.SERVICE_PARM_USERID), param(q, PASSWORD), r); break;
			case AccessControl.SERVICE_UPROFILE: profile(param(q, AccessControl.SERVICE_PARM_USERID), r); break;
			case AccessControl.SERVICE_GET_ATTRS: attrs(USER, param(q, AccessControl.SERVICE_PARM_USERID), q, r); break;
			case AccessControl.SERVICE_GET_COMPANY_ATTRS: attrs(COMPANY, param(q, AccessControl.SERVICE_PARM_COMPANY_CODE), q, r); break;
			case AccessControl.SERVICE_CPROFILE: cprofile(param(q, AccessControl.SERVICE_PARM_COMPANY_CODE), r); break;
			case AccessControl.SERVICE_VALIDATE: validate(USER, param(q, AccessControl.SERVICE_PARM_USERID), q, r); break;
			case AccessControl.SERVICE_VALIDATE_COMPANY: validate(COMPANY, param(q, AccessControl.SERVICE_PARM_COMPANY_CODE), q, r); break;
			case AccessControl.SERVICE_DPROFILE:
			case AccessControl.SERVICE_DPROFILE_OBSOLETE: dprofile(new String[] { type(param(q, TYPE)) }, q, r); break;
			case AccessControl.SERVICE_DPROFILE_ALL: dprofile(DATA_TYPE_NAMES, q, r); break;
			case AccessControl.SERVICE_LIST_ITAR_BATCH: listItar(param(q, "itar"), param(q, TYPE), r); break;
			case AccessControl.SERVICE_KEYS: keys(r); break;
			case AccessControl.SERVICE_GET_CN: getCn(param(q, BADGE), r); break;
			case AccessControl.SERVICE_GET_PWC_BADGE: message(r, BADGE, orNull(get(USER, param(q, AccessControl.SERVICE_PARM_USERID), BADGE))); break;
			case AccessControl.SERVICE_GET_RFC_ID: message(r, RFC, orNull(get(JOB, param(q, "jobNo"), RFC))); break;
			case "reset": load(); break;
			default: throw new IllegalArgumentException("unknown service " + service);
		}
	}

	private void authenticate(String userid, String password, AccessControlResponseFullImpl r) {
		if (!known(USER, userid)) {
			r.setRC(false);
			r.setAccessCode(AccessControl.AUTHENTICATE_NOT_RECOGNIZED_MSG);
		} else if (!password.equals(get(USER, userid, PASSWORD))) {
			r.setRC(false);
			r.setAccessCode(AccessControl.AUTHENTICATE_BAD_PASSWORD);
		} else {
			r.setAccessCode(AccessControl.AUTHENTICATE_PASS_MSG);
			profile(userid, r);
			message(r, AccessControl.DN, get(USER, userid, AccessControl.DN));
		}
	}

	private void profile(String userid, AccessControlResponseFullImpl r) {
		if (known(USER, userid)) {
			message(r, AccessControl.KEY_USER_FOUND, AccessControl.RECORD_FOUND);
			message(r, AccessControl.KEY_ITAR, get(USER, userid, AccessControl.KEY_ITAR));
			message(r, AccessControl.KEY_COUNTRY, get(USER, userid, AccessControl.KEY_COUNTRY));
		}
	}

	private void attrs(String kind, String id, HashMap q, AccessControlResponseFullImpl r) {
		String[] attrs = param(q, AccessControl.SERVICE_PARM_ATTR_LIST).split(AccessControl.ITEM_SEPARATOR);
		for (int i = 0; i < attrs.length; i++) {
			String value = get(kind, id, attrs[i]);
			if (value != null) {
				message(r, attrs[i], value.indexOf(AccessControl.ITEM_SEPARATOR) > -1 ? "\"" + value + "\"" : value);
			}
		}
	}

	private void cprofile(String companyCodes, AccessControlResponseFullImpl r) {
		String[] codes = companyCodes.split(AccessControl.ITEM_SEPARATOR);
		for (int i = 0; i < codes.length; i++) {
			message(r, codes[i], known(COMPANY, codes[i]) ? AccessControl.RECORD_FOUND : AccessControl.RECORD_NOT_FOUND_VALUE);
		}
	}

	private void validate(String kind, String id, HashMap q, AccessControlResponseFullImpl r) {
		String type = type(param(q, TYPE));
		String[] items = param(q, AccessControl.SERVICE_PARM_ITEM).split(",");
		boolean recognized = known(kind, id);
		List held = itars(kind, id);
		boolean ok = recognized;
		for (int i = 0; i < items.length; i++) {
			String itar = get(ITEM, type + "." + items[i], AccessControl.KEY_ITAR);
			boolean pass = recognized && (itar == null || itar.length() == 0 || held.contains(itar));
			ok = ok && pass;
			message(r, items[i], pass ? AccessControl.VALIDATE_PASS : AccessControl.VALIDATE_FAIL);
		}
		r.setRC(ok);
		r.setAccessCode(!recognized ? AccessControl.VALIDATE_NOT_RECOGNIZED : ok ? AccessControl.VALIDATE_PASS : AccessControl.VALIDATE_FAIL);
	}

	private void dprofile(String[] types, HashMap q, AccessControlResponseFullImpl r) {
		String[] items = param(q, AccessControl.SERVICE_PARM_ITEM).split(",");
		for (int i = 0; i < items.length; i++) {
			String value = AccessControl.RECORD_NOT_FOUND_VALUE;
			for (int t = 0; t < types.length; t++) {
				if (known(ITEM, types[t] + "." + items[i])) {
					value = itemValue(types[t] + "." + items[i]);
					break;
				}
			}
			message(r, items[i], value);
		}
	}

	private void listItar(String itar, String type, AccessControlResponseFullImpl r) {
		boolean users = "user".equals(type) || "both".equals(type);
		boolean companies = "company".equals(type) || "both".equals(type);
		if (!users && !companies) {
			throw new IllegalArgumentException("unknown type " + type);
		}
		if (users) {
			holders(USER, AccessControl.SERVICE_PARM_USERID, itar, r);
		}
		if (companies) {
			holders(COMPANY, AccessControl.SERVICE_PARM_COMPANY_CODE, itar, r);
		}
	}

	private void holders(String kind, String key, String itar, AccessControlResponseFullImpl r) {
		List ids = ids(kind);
		for (int i = 0; i < ids.size(); i++) {
			if (itars(kind, (String)ids.get(i)).contains(itar)) {
				message(r, key, (String)ids.get(i));
			}
		}
	}

	private void keys(AccessControlResponseFullImpl r) {
		List ids = ids(ITEM);
		for (int i = 0; i < ids.size(); i++) {
			String id = (String)ids.get(i);
			int dot = id.indexOf('.');
			message(r, id.substring(0, dot) + AccessControl.BATCH_KEY_PREFIX_DELIMITER + id.substring(dot + 1), itemValue(id));
		}
	}

	private void getCn(String badge, AccessControlResponseFullImpl r) {
		String cn = null;
		List ids = ids(USER);
		for (int i = 0; i < ids.size() && cn == null; i++) {
			if (badge.equals(get(USER, (String)ids.get(i), BADGE))) {
				cn = get(USER, (String)ids.get(i), AccessControl.KEY_CN);
			}
		}
		message(r, AccessControl.KEY_CN, orNull(cn));
	}

	private String itemValue(String typeAndItem) {
		String itar = get(ITEM, typeAndItem, AccessControl.KEY_ITAR);
		return itar == null || itar.length() == 0 ? AccessControl.RECORD_FOUND : itar;
	}

	private List itars(String kind, String id) {
		String itar = get(kind, id, AccessControl.KEY_ITAR);
		return itar == null ? new ArrayList() : Arrays.asList(itar.split(","));
	}

	private static String type(String alias) {
		for (int i = 0; i < DATA_TYPES.length; i++) {
			if (Arrays.asList(DATA_TYPES[i]).contains(alias)) {
				return DATA_TYPE_NAMES[i];
			}
		}
		throw new IllegalArgumentException("unknown type " + alias);
	}

	private boolean known(String kind, String id) {
		return records.contains(kind + "." + id);
	}

	private String get(String kind, String id, String attr) {
		return data.getProperty(kind + "." + id + "." + attr);
	}

	private List ids(String kind) {
		ArrayList ids = new ArrayList();
		String prefix = kind + ".";
		for (Iterator i = records.iterator(); i.hasNext();) {
			String record = (String)i.next();
			if (record.startsWith(prefix)) {
				ids.add(record.substring(prefix.length()));
			}
		}
		return ids;
	}

	private static void message(AccessControlResponseFullImpl r, String key, String value) {
		r.addMessage(key + "=" + value);
	}

	private static String orNull(String value) {
		return value == null ? AccessControl.NULL_VALUE : value;
	}

	private static String param(HashMap q, String name) {
		String value = (String)q.get(name);
		if (value == null || value.length() == 0) {
			throw new IllegalArgumentException("missing parameter " + name);
		}
		return value;
	}

	private static HashMap query(String raw) {
		HashMap q = new HashMap();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(pairs[i].substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pairs[i].substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}
}
