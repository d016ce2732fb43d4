/*
 * Stand-in for the game's servers, which cannot be had here: one small HTTPS server on this machine, on the host
 * that the app's setting server_host names. It answers each request the app makes with the plainest reply that the
 * app's parsing code accepts, computed from the request:
 *   POST /api/get/data         the JSON API ({"requests":[{"action","data"}],"header"}): top, buyPoint, localpush, ...
 *   GET  /api/v2/user/find/... the LS-round id API: the uuid for the device in the encrypted query
 *   POST /sp/applog_output.php the log API
 *   GET  /resource/...         the resource data: version.json, computed from the zips in the resource folder
 *   GET  /inquiry              the inquiry page
 *   GET  /sp/recovery.php      the recovery page (the setting recovery_link)
 *   POST /launcher/apps        the app launcher's list: the studio's other apps than the posted package
 *   POST /tracker/...          the tracker's API (TrackerHandler)
 *   anything else              200 {"status":"ok"} (push registration, pages)
 * Other stand-in handlers are added with route(prefix, handler); route(prefix, null) takes a test's handler away
 * again (the built-in one, if any, answers again). Every request is kept in requests() for tests.
 * It is started by the tests and by the start command (see LaunchTest), once per JVM: each Robolectric sandbox
 * (one per test configuration, e.g. graphics mode) has its own copy of this class, and the copy whose tests run
 * takes the port over from the server of another sandbox.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {

	/** One request as the server received it. */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> headers;
		public final String body;

		Request(String method, String path, Map<String, String> headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}
	}

	/** Answers the requests under one path prefix. */
	public interface Handler {
		/** Returns the reply body (a String or byte[]; HTTP 200), or null for 404. */
		Object handle(Request request) throws Exception;
	}

	private static GameServer sInstance;
	/** The system property that holds the running HttpsServer, seen by every sandbox's copy of this class. */
	private static final String RUNNING = "stub.server.GameServer.running";

	private final HttpsServer mServer;
	private final String mHost;
	private final String mSecretKey;
	private final File mResourceDir;
	private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Handler> mRoutes = new LinkedHashMap<>();
	private final Map<String, Handler> mBuiltIn = new LinkedHashMap<>();
	private final List<String> mSeenReceipts = new ArrayList<>();

	/**
	 * Starts the server once per JVM on host ("127.0.0.1:18443"), with the LS-round secret key the app uses and a
	 * folder whose sound/ and voice/ zips it serves as resource data. Later calls return the running server.
	 */
	public static synchronized GameServer start(String host, String lsRoundSecretKey) throws Exception {
		Object running = System.getProperties().get(RUNNING);
		if (sInstance == null || running != sInstance.mServer) {
			if (running instanceof HttpServer) {
				((HttpServer) running).stop(0);
			}
			sInstance = new GameServer(host, lsRoundSecretKey);
			System.getProperties().put(RUNNING, sInstance.mServer);
		}
		return sInstance;
	}

	private GameServer(String host, String secretKey) throws Exception {
		mHost = host;
		mSecretKey = secretKey;
		mResourceDir = Files.createTempDirectory("stub-resource").toFile();
		String[] hostPort = host.split(":");
		mServer = HttpsServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		route("/api/get/data", this::api);
		route("/api/v2/user/find/", this::lsRound);
		route("/resource/", this::resource);
		route("/inquiry", request -> "<html><body>inquiry</body></html>");
		route("/sp/recovery.php", request -> "<html><body>recovery</body></html>");
		route("/launcher/apps", this::launcherApps);
		route("/tracker/", new TrackerHandler());
		route("/", request -> "{\"status\":\"ok\"}");
		mBuiltIn.putAll(mRoutes);
		mServer.createContext("/", this::exchange);
		mServer.start();
	}

	private static SSLContext sslContext() throws Exception {
		// The key store that the build made (target/stub.jks) is also the test JVM's trust store.
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, new SecureRandom());
		return context;
	}

	/**
	 * Adds a handler for the paths that start with prefix; the longest matching prefix answers. A null handler
	 * takes the prefix's handler away, giving back the built-in one if there is one.
	 */
	public synchronized void route(String prefix, Handler handler) {
		if (handler == null) {
			handler = mBuiltIn.get(prefix);
		}
		if (handler == null) {
			mRoutes.remove(prefix);
		} else {
			mRoutes.put(prefix, handler);
		}
	}

	/** The requests received so far. */
	public List<Request> requests() {
		synchronized (mRequests) {
			return new ArrayList<>(mRequests);
		}
	}

	public void clearRequests() {
		mRequests.clear();
	}

	/** The folder of the served resource data: sound/*.zip and voice/*.zip. */
	public File resourceDir() {
		return mResourceDir;
	}

	public String baseUrl() {
		return "https://" + mHost;
	}

	private void exchange(HttpExchange exchange) throws IOException {
		Map<String, String> headers = new LinkedHashMap<>();
		exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
		byte[] body = exchange.getRequestBody().readAllBytes();
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath()
				+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()),
				headers, new String(body, StandardCharsets.UTF_8));
		mRequests.add(request);
		Handler handler = null;
		String best = "";
		synchronized (this) {
			for (Map.Entry<String, Handler> route : mRoutes.entrySet()) {
				if (request.path.startsWith(route.getKey()) && route.getKey().length() > best.length()) {
					best = route.getKey();
					handler = route.getValue();
				}
			}
		}
		byte[] reply;
		int status = 200;
		try {
			Object answer = handler.handle(request);
			if (answer == null) {
				status = 404;
				answer = "";
			}
			reply = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			status = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The JSON API: one response item for each request item, by action. */
	private String api(Request request) throws Exception {
		JSONArray requests = new JSONObject(request.body).getJSONArray("requests");
		JSONArray response = new JSONArray();
		for (int i = 0; i < requests.length(); i++) {
			JSONObject item = requests.getJSONObject(i);
			JSONObject data = item.optJSONObject("data");
			response.put(new JSONObject().put("action", item.getString("action"))
					.put("data", action(item.getString("action"), data == null ? new JSONObject() : data)));
		}
		return new JSONObject().put("header", new JSONObject().put("status", 200)).put("response", response).toString();
	}

	private Object action(String action, JSONObject data) throws Exception {
		switch (action) {
			case "top":
				// The resource data: version.json's address and a hash of the zips it lists.
				String versionJson = versionJson();
				boolean none = new JSONObject(versionJson).getJSONArray("sound").length() == 0
						&& new JSONObject(versionJson).getJSONArray("voice").length() == 0;
				return new JSONObject().put("resource_url", none ? "" : baseUrl() + "/resource/version.json")
						.put("resource_hash", sha1(versionJson.getBytes(StandardCharsets.UTF_8)));
			case "buyPoint":
				// 1: granted; 2: this receipt was already granted; 0: the purchase is not a purchased one.
				String receipt = data.optString("receipt");
				int state = new JSONObject(data.optString("purchase_data", "{}")).optInt("purchaseState", -1);
				int result;
				synchronized (mSeenReceipts) {
					result = state != 0 ? 0 : mSeenReceipts.contains(receipt) ? 2 : 1;
					mSeenReceipts.add(receipt);
				}
				return new JSONObject().put("result", result);
			case "localpush":
				return new JSONObject().put("login", new JSONArray().put(new JSONObject()
						.put("pushTime", 86400).put("pushMessage", "Your stamina is full").put("repeatFlg", 0)));
			default:
				return new JSONObject();
		}
	}

	/** The LS-round id API: decrypts the query with the secret key and answers that device's uuid, encrypted. */
	private String lsRound(Request request) throws Exception {
		String[] parts = request.path.split("/");
		String q = URLDecoder.decode(parts[parts.length - 1].replace("_", "%2F"), "UTF-8");
		JSONObject query = new JSONObject(crypt(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(q)));
		String uuid = UUID.nameUUIDFromBytes((parts[parts.length - 2] + query.getString("p4"))
				.getBytes(StandardCharsets.UTF_8)).toString();
		return new JSONObject().put("user", new JSONObject().put("uuid", Base64.getEncoder()
				.encodeToString(encrypt(uuid.getBytes(StandardCharsets.UTF_8))))).toString();
	}

	/** AES/CBC with the secret key, the 16-byte IV before the cipher text, as the app's Encoder does. */
	private String crypt(int mode, byte[] ivAndText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(mSecretKey.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(ivAndText, 0, 16));
		return new String(cipher.doFinal(ivAndText, 16, ivAndText.length - 16), StandardCharsets.UTF_8);
	}

	private byte[] encrypt(byte[] text) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mSecretKey.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text);
		byte[] out = new byte[16 + encrypted.length];
		System.arraycopy(iv, 0, out, 0, 16);
		System.arraycopy(encrypted, 0, out, 16, encrypted.length);
		return out;
	}

	/** {"apps":[{name, package, url}]}: the apps of this list other than the one of the form field "package". */
	private String launcherApps(Request request) throws Exception {
		String self = URLDecoder.decode(request.body.replaceFirst("^(.*&)?package=([^&]*).*$", "$2"), "UTF-8");
		JSONArray apps = new JSONArray();
		for (String[] app : new String[][]{{"SGK", "jp.co.obraria.appli.android.sgk.en"},
				{"Puzzle", "jp.co.obraria.appli.android.puzzle"}, {"Quest", "jp.co.obraria.appli.android.quest"}}) {
			if (!app[1].equals(self)) {
				apps.put(new JSONObject().put("name", app[0]).put("package", app[1])
						.put("url", "https://play.google.com/store/apps/details?id=" + app[1]));
			}
		}
		return new JSONObject().put("apps", apps).toString();
	}

	/** version.json and the zips it lists. */
	private Object resource(Request request) throws Exception {
		String name = request.path.substring("/resource/".length());
		if (name.equals("version.json")) {
			return versionJson();
		}
		File file = new File(mResourceDir, name);
		return file.isFile() && !name.contains("..") ? Files.readAllBytes(file.toPath()) : null;
	}

	/** {"sound":[{zip_url, zip_created_at, zip_size}], "voice":[...]}, oldest first, from the resource folder. */
	private String versionJson() throws Exception {
		JSONObject json = new JSONObject();
		for (String category : new String[]{"sound", "voice"}) {
			JSONArray entries = new JSONArray();
			File[] zips = new File(mResourceDir, category).listFiles((dir, n) -> n.endsWith(".zip"));
			if (zips != null) {
				java.util.Arrays.sort(zips, (a, b) -> a.getName().compareTo(b.getName()));
				for (File zip : zips) {
					entries.put(new JSONObject().put("zip_url", baseUrl() + "/resource/" + category + "/" + zip.getName())
							.put("zip_created_at", String.valueOf(zip.lastModified() / 1000)).put("zip_size", zip.length()));
				}
			}
			json.put(category, entries);
		}
		return json.toString();
	}

	private static String sha1(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
