package de.garmenia.foodlogger;

import android.content.Context;

import de.garmenia.foodlogger.stub.StubApiServer;

/**
 * Starts the stand-in API server (stubs/) once per test JVM on the port that pom.xml points
 * the app at (foodlogger.api), and logs the app in as the account of stubs/data.
 */
public final class StubServer {

	public static final String USER = "demo";
	public static final String PASSWORD = "demo123";

	// Robolectric loads this class once per sandbox; the system property marks the JVM's one server.
	public static void start() {
		if (System.getProperty("stub.running") == null) {
			StubApiServer.start(Integer.getInteger("stub.port"));
			System.setProperty("stub.running", "1");
		}
	}

	/** Starts the server and stores the credentials where the login dialog of SetupFragment puts them. */
	public static void login(Context context) {
		start();
		context.getSharedPreferences("de.garmenia.foodlogger.pro_preferences", Context.MODE_PRIVATE).edit()
				.putString("automode5", CryptoUtils.encodeBase64(USER))
				.putString("automode6", CryptoUtils.encodeBase64(PASSWORD))
				.commit();
	}
}
