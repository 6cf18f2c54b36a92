/*
 * Tests the online score features against a local ScoreServer. Before each test, the phone's HTTP
 * is routed through the server as a proxy and the Scores menu is opened. The tests cover
 * registering a name and checking its code, the ranked top list with own rows marked and a second
 * page, saving a pending score, comments, cancelling a stalled request and retrying after an
 * error, reading the server address from a JAD property, and the canvas's byte coding.
 */
import static org.junit.Assert.*;

import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest extends Phone {
	static ScoreServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which port() reports.
		server = new ScoreServer(0);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Before
	public void gameMenu() throws Exception {
		proxy(server.port());
		Phone.choose("Scores");
	}

	static void proxy(int port) {
		// Setting the HTTP proxy to the local server sends the phone's requests there.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	static void request(String label) throws Exception {
		Phone.choose(label);
		// Waits until the first line no longer shows the wait text.
		Phone.await(() -> !Phone.labels().get(0).equals("Please wait"));
	}

	static void signIn(String name) throws Exception {
		// Registers the name on the server with code 7 and gives the canvas the same pair, so
		// requests pass as that player.
		server.codes.put(name, "7");
		Phone.set(Phone.canvas, "playerName", name);
		Phone.set(Phone.canvas, "playerCode", "7");
	}

	@Test
	public void nameIsRegisteredKnownOrRefused() throws Exception {
		Phone.choose("Name");
		Phone.press(-5);
		Phone.type("ann");
		Phone.press(-2, -5);
		Phone.type("1234");
		// A new name is registered with the typed code, 1234.
		request("Send");
		assertEquals(Arrays.asList("Welcome, ann."), Phone.labels());
		assertEquals("1234", server.codes.get("ann"));
		Phone.press(-7);
		Phone.choose("Name");
		Phone.choose("Send");
		Phone.await(() -> Phone.labels().get(0).equals("Hello again, ann."));
		Phone.press(-7);
		Phone.choose("Name");
		Phone.press(-2, -5);
		Phone.type("99");
		request("Send");
		// A known name with a different code is refused, and the screen offers a retry.
		assertEquals(Arrays.asList("Wrong code for ann."), Phone.labels());
		assertEquals("Retry", Phone.screen().actionCommand.label());
	}

	@Test
	public void topListIsRankedMarksOwnRowsAndPagesOn() throws Exception {
		signIn("bob");
		server.scores.clear();
		for (String name : new String[] { "al", "bob", "cy", "di", "ed", "fay" }) {
			// Six players score 10 to 60, so the first page holds five and the sixth is on the
			// next page.
			server.scores.add(new Object[] { name, 10L * (server.scores.size() + 1), 0L });
		}
		request("Top list");
		assertEquals(Arrays.asList("1: al 10", "2: bob 20", "3: cy 30", "4: di 40", "5: ed 50"), Phone.labels());
		// bob's own row, the second, has its own colour.
		assertEquals(0xdddda0, ((MenuItem)Phone.screen().items.elementAt(1)).color);
		Phone.press(-6);
		Phone.await(() -> Phone.labels().get(0).equals("6: fay 60"));
	}

	@Test
	public void scoreIsSavedOnceWithAName() throws Exception {
		// A pending score of 33 with an empty name is refused until a name is set.
		Phone.set(Phone.canvas, "pendingScore", 33L);
		signIn("");
		Phone.canvas.setScreen(Phone.canvas.mainScreen);
		Phone.choose("Scores");
		Phone.choose("Save score");
		assertEquals(Arrays.asList("Enter your name first."), Phone.labels());
		signIn("cy");
		server.scores.clear();
		Phone.canvas.setScreen(Phone.canvas.mainScreen);
		Phone.choose("Scores");
		request("Save score");
		assertEquals(Arrays.asList("Your score is number 1."), Phone.labels());
		assertEquals(33L, server.scores.get(0)[1]);
		Phone.press(-7);
		// After saving, Save score becomes a line that can't be chosen again.
		assertEquals(1, ((MenuItem)Phone.screen().items.elementAt(2)).type);
	}

	@Test
	public void commentIsPromptedAndStored() throws Exception {
		signIn("di");
		request("Comment");
		assertEquals(Arrays.asList("No comment yet."), Phone.labels());
		Phone.press(-6);
		assertEquals("Your comment:", Phone.labels().get(0));
		Phone.press(-5);
		Phone.type("nice");
		request("Send");
		assertEquals("nice", server.comments.get("di"));
		assertEquals(Arrays.asList("Thank you for your comment."), Phone.labels());
	}

	@Test
	public void requestIsCancelledOrRetriedAfterAnError() throws Exception {
		Menu gameMenu = Phone.screen();
		// A socket that accepts but never answers keeps the request open, so back can cancel it.
		try (ServerSocket silent = new ServerSocket(0)) {
			proxy(silent.getLocalPort());
			Phone.choose("Top list");
			silent.accept();
			Phone.press(-7);
			Phone.await(() -> Phone.screen() == gameMenu);
		}
		// The proxy still points at the closed silent socket, so this request fails with the error
		// text.
		request("Top list");
		assertEquals(Arrays.asList("No connection to the score server."), Phone.labels());
		proxy(server.port());
		server.scores.clear();
		// After the proxy points back at the server, the left soft key retries.
		Phone.press(-6);
		Phone.await(() -> Phone.labels().get(0).equals("No scores yet"));
	}

	@Test
	public void serverPropertyPointsAtTheTestServer() throws Exception {
		String jad = "target/test-server.jad";
		try (FileWriter w = new FileWriter(jad)) {
			// Adds a Server property to a copy of the JAD; the restart with that copy shows which
			// address the canvas then uses.
			w.write(new String(Files.readAllBytes(Paths.get("target/game.jad"))) + "Server: test\n");
		}
		Phone.restart(jad);
		assertEquals("http://test.scores.example/", HiScoreCanvas.serverUrl);
		server.scores.clear();
		Phone.choose("Scores");
		request("Top list");
		assertEquals(Arrays.asList("No scores yet"), Phone.labels());
		// The address is static and outlives the restart, so it is restored for the tests that
		// follow.
		HiScoreCanvas.serverUrl = "http://www.scores.example/";
	}

	@Test
	public void byteCodingRoundTrips() {
		for (int code0 = -128; code0 < 128; code0++) {
			for (int code1 = 0; code1 < 8; code1++) {
				for (int b = -128; b < 128; b++) {
					// Every byte must decode back to itself for all 256 × 8 key pairs.
					assertEquals(b, (byte)Phone.canvas.decodeByte(code0, code1, Phone.canvas.encodeByte(code0, code1, b)));
				}
			}
		}
	}
}
