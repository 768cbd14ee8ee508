/*
 * Checks two parts of DBUtil directly rather than through touches: that a database opened on a
 * fresh install reports version 0, and that downloadFileString fetches a URL with GET and reads
 * the body to its end even when the server sends no length. Each test builds its own Host, and its
 * Game is torn down after.
 */
package com.obnevo.worldpuzzlefull;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;

/** DBUtil's database and downloads, which no screen of the game reaches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DBUtilTest {
	private final Host host = new Host();

	@After
	public void end() {
		host.game.pause().stop().destroy();
	}

	@Test
	public void aNewDatabaseOpensAtVersionZero() {
		assertEquals(0, new DBUtil(host.game.get()).dbVersion);
	}

	@Test
	public void aDownloadIsAGetReadToItsEndWithNoLengthGiven() throws IOException {
		// Port 0 lets the system pick a free port, which getAddress() reads back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// A response length of 0 means chunked transfer with no Content-Length, so the
			// download must read until the stream closes.
			exchange.sendResponseHeaders(200, 0);
			// The body echoes the request method, so the expected "GET" shows which method the
			// download used.
			exchange.getResponseBody().write(exchange.getRequestMethod().getBytes());
			exchange.close();
		});
		server.start();
		try {
			assertEquals("GET", DBUtil.downloadFileString("http://localhost:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}
	}
}
