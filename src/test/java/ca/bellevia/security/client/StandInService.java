package ca.bellevia.security.client;

import com.sun.net.httpserver.HttpServer;

import idac.IdacServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in access-control service on a free port, on its shipped data file, for a test
 * class, with a client pointed at it.
 */
public class StandInService extends ExternalResource {

	private HttpServer server;
	public AuthenticatorClient client;

	protected void before() throws Exception {
		// Port 0 takes any free port, so test classes don't collide. The client URL uses the port
		// actually bound.
		server = IdacServer.start(0, "stubs/idac/directory.properties");
		client = new AuthenticatorClient("http://localhost:" + server.getAddress().getPort() + "/idac/");
	}

	protected void after() {
		server.stop(0);
	}
}
