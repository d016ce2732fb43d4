/*
 * Stand-in for the tracker's API (com.weltenia.track.WelteniaTracker: init, track, id, scheme under the settings'
 * tracker_path). Each body is v=<4|5>&q="<b64 AES>"&nin="<b64 RSA(AES key)>"&ja="<b64 RSA(IV)>" as ParamHandler
 * writes it; it is decrypted with the private half of the build's own key pair (stubs/server/KkHpaHXowW.pk8.der,
 * whose public half is the app's asset KkHpaHXowW.der) and kept in records() for tests. /track answers
 * {"status":"ok","requestid":[the request ids in the record]}, the others {"status":"ok"}.
 */
package stub.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerHandler implements GameServer.Handler {

	/** One decrypted tracker request: its API (init, track, id, scheme), its v and its data as JSON. */
	public static class Record {
		public final String api;
		public final int version;
		public final JSONObject data;

		Record(String api, int version, JSONObject data) {
			this.api = api;
			this.version = version;
			this.data = data;
		}
	}

	private static final List<Record> sRecords = Collections.synchronizedList(new ArrayList<>());

	/** The tracker requests received so far (by every instance), oldest first. */
	public static List<Record> records() {
		synchronized (sRecords) {
			return new ArrayList<>(sRecords);
		}
	}

	public static void clearRecords() {
		sRecords.clear();
	}

	@Override
	public Object handle(GameServer.Request request) throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : request.body.split("&")) {
			int eq = pair.indexOf('=');
			params.put(pair.substring(0, eq), pair.substring(eq + 1).replace("\"", ""));
		}
		int version = Integer.parseInt(params.get("v"));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey());
		byte[] key = rsa.doFinal(Base64.getDecoder().decode(params.get("nin")));
		byte[] iv = rsa.doFinal(Base64.getDecoder().decode(params.get("ja")));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		String text = new String(aes.doFinal(Base64.getDecoder().decode(params.get("q"))), StandardCharsets.UTF_8);
		JSONObject data = new JSONObject();
		if (version == 5) {
			data = new JSONObject(text);
		} else {
			for (String pair : text.split("&")) {
				data.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		String api = request.path.substring(request.path.lastIndexOf('/') + 1);
		sRecords.add(new Record(api, version, data));
		if (!api.equals("track")) {
			return "{\"status\":\"ok\"}";
		}
		// A single record carries its requestid; a "multi" record carries one in each of its values.
		JSONArray ids = new JSONArray();
		JSONArray values = data.optJSONArray("values");
		for (int i = -1; i < (values == null ? 0 : values.length()); i++) {
			String id = (i < 0 ? data : values.getJSONObject(i)).optString("requestid", null);
			if (id != null) {
				ids.put(id);
			}
		}
		return new JSONObject().put("status", "ok").put("requestid", ids).toString();
	}

	private static PrivateKey privateKey() throws Exception {
		byte[] der = Files.readAllBytes(new File("stubs/server/KkHpaHXowW.pk8.der").toPath());
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}
}
