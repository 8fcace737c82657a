// Stand-in for the avatar upload server behind the JAD property Uploads-URL (not the real one), localhost only.
// Run: java upload.UploadServer [port=8765] [folder=uploads] [access code; none = any non-empty code]
// The MIDlet (GameUtils.uploadFile) POSTs 2000-byte chunks of a BMP to /upload?max=N&token=K&auth=A, where A is
// MenuConfig.encode("email;code;name") or ("email;code;name;id;state"). Reply "status;id;state;next": status 0 ok,
// 1 bad request, 2 wrong code, 3 NAME.bmp exists (client answers state 2 = replace, 3 = no), 4 chunk out of
// sequence; state 3 = done (NAME.bmp written); next = 0-based index of the chunk wanted next (max when done).
package upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer
{
	private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Map<Integer, List<byte[]>> uploads = new HashMap<>(); // id -> chunks received
	private static File folder;
	private static String code;
	private static int lastId;

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		folder = new File(args.length > 1 ? args[1] : "uploads");
		code = args.length > 2 ? args[2] : null;
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/upload", UploadServer::handle);
		server.start();
		System.out.println("http://127.0.0.1:" + port + "/upload -> " + folder.getAbsolutePath() + ", access code: " + (code == null ? "any" : code));
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		for (int b; (b = in.read()) != -1; )
			body.write(b);
		byte[] chunk = body.toByteArray();
		String reply;
		try
		{
			reply = answer(exchange.getRequestURI().getRawQuery(), chunk);
		}
		catch (Exception e)
		{
			reply = "1;0;0;0";
		}
		byte[] bytes = reply.getBytes();
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String answer(String query, byte[] chunk) throws IOException
	{
		Map<String, String> q = new HashMap<>();
		for (String pair : query.split("&"))
		{
			q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		int max = Integer.parseInt(q.get("max")), token = Integer.parseInt(q.get("token"));
		String[] f = decode(q.get("auth")).split(";", -1); // email;code;name[;id;state]
		int id = f.length == 5 ? Integer.parseInt(f[3]) : 0, state = f.length == 5 ? Integer.parseInt(f[4]) : 0;
		File file = new File(folder, f[2] + ".bmp");
		if (f.length != 3 && f.length != 5 || !file.getName().equals(f[2] + ".bmp") || !uploads.containsKey(id) && token != 1)
		{
			return "1;0;0;0";
		}
		if (!uploads.containsKey(id))
		{
			uploads.put(id = ++lastId, new ArrayList<>());
		}
		List<byte[]> chunks = uploads.get(id);
		int next = chunks.size();
		if (state == 3) // the client declined to replace or gave up
		{
			uploads.remove(id);
			return "0;" + id + ";0;" + max;
		}
		if (f[1].isEmpty() || code != null && !code.equals(f[1]))
		{
			return "2;" + id + ";" + state + ";" + next;
		}
		if (token != next + 1 || token > max)
		{
			return "4;" + id + ";" + state + ";" + next;
		}
		if (next == 0 && state != 2 && file.exists())
		{
			return "3;" + id + ";1;0";
		}
		chunks.add(chunk);
		if (token < max)
		{
			return "0;" + id + ";0;" + token;
		}
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		for (byte[] c : uploads.remove(id))
		{
			bmp.write(c);
		}
		Files.write(file.toPath(), bmp.toByteArray());
		return "0;" + id + ";3;" + max;
	}

	// Inverse of MenuConfig.encode (same int arithmetic): marker char (upper half), seed char, then one
	// 3-char base-62 group per char, last char first, each XORed with the next value of the seed sequence.
	private static String decode(String value)
	{
		if (!value.matches("[a-zA-Z0-9]{2}([a-zA-Z0-9]{3})*") || ALPHANUMERIC.indexOf(value.charAt(0)) < ALPHANUMERIC.length() / 2)
		{
			throw new IllegalArgumentException(value);
		}
		int seed = Math.abs(1473859260 * ALPHANUMERIC.indexOf(value.charAt(1)));
		char[] result = new char[(value.length() - 2) / 3];
		for (int j = 2, i = result.length; --i >= 0; j += 3)
		{
			seed = Math.abs((seed * 1664525 + 1013904223) % 701239857);
			result[i] = (char) (((ALPHANUMERIC.indexOf(value.charAt(j)) * 62 + ALPHANUMERIC.indexOf(value.charAt(j + 1))) * 62 + ALPHANUMERIC.indexOf(value.charAt(j + 2))) ^ seed);
		}
		return new String(result);
	}
}
