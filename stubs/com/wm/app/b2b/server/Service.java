/*
 * Stand-in for the integration host's service invoker. It runs the four built-in services that
 * the deployer calls, for real: pub.client:http (an HTTP request through java.net) and
 * pub.mime:createMimeData, addBodyPart and getEnvelopeStream (a multipart/mixed message).
 * Any other service throws.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.zallador.util.IDataMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Service {

	private static final String CRLF = "\r\n";

	public static IData doInvoke(String ifc, String service, IData input) throws Exception {
		IDataMap in = new IDataMap(input);
		switch (ifc + ":" + service) {
		case "pub.client:http":
			// The Integration Server's pub.client:http takes a loadAs input and by default returns
			// the response as body/bytes; this stub ignores loadAs and always returns body/stream.
			return http(in);
		case "pub.mime:createMimeData":
			return IDataFactory.create(new Object[][] { { "mimeData", IDataFactory.create(new Object[][] { { "parts", new ArrayList<IData>() } }) } });
		case "pub.mime:addBodyPart":
			return addBodyPart(in);
		case "pub.mime:getEnvelopeStream":
			return IDataFactory.create(new Object[][] { { "envStream", new ByteArrayInputStream(envelope(in.getAsIData("mimeData"))) } });
		default:
			// The Integration Server's doInvoke runs any service registered on the server; in this
			// stub, every service name other than the four above ends in this exception.
			throw new Exception("Service " + ifc + ":" + service + " is not available.");
		}
	}

	/**
	 * A mimeStream's own header block becomes the request's headers and the rest its body.
	 */
	private static IData http(IDataMap in) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(in.getAsString("url")).openConnection();
		connection.setRequestMethod(in.getAsString("method").toUpperCase());
		new IDataMap(in.getAsIData("headers")).forEach((name, value) -> connection.setRequestProperty(name, String.valueOf(value)));
		IDataMap data = new IDataMap(in.getAsIData("data"));
		byte[] body = null;
		if (data.get("mimeStream") != null) {
			byte[] mime = ((InputStream) data.get("mimeStream")).readAllBytes();
			String text = new String(mime, StandardCharsets.ISO_8859_1);
			int headerEnd = text.indexOf(CRLF + CRLF);
			for (String line : text.substring(0, headerEnd).split(CRLF)) {
				connection.setRequestProperty(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
			}
			body = Arrays.copyOfRange(mime, headerEnd + 4, mime.length);
		} else if (data.get("string") != null) {
			body = data.getAsString("string").getBytes(StandardCharsets.UTF_8);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
		}
		int status = connection.getResponseCode();
		IData lines = IDataFactory.create();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				lines.put(headerName(header.getKey()), String.join(", ", header.getValue()));
			}
		}
		InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		return IDataFactory.create(new Object[][] {
				{ "header", IDataFactory.create(new Object[][] { { "status", String.valueOf(status) }, { "lines", lines } }) },
				{ "body", IDataFactory.create(new Object[][] { { "stream", stream } }) } });
	}

	/**
	 * "content-TYPE" gives "Content-Type", whatever case the server sent.
	 */
	private static String headerName(String name) {
		StringBuilder result = new StringBuilder();
		for (String part : name.toLowerCase().split("-")) {
			result.append(result.length() > 0 ? "-" : "").append(part.isEmpty() ? "" : Character.toUpperCase(part.charAt(0)) + part.substring(1));
		}
		return result.toString();
	}

	/**
	 * The content is read at once, so the caller may close its stream right after.
	 */
	@SuppressWarnings("unchecked")
	private static IData addBodyPart(IDataMap in) throws IOException {
		IData mimeData = in.getAsIData("mimeData");
		IData part = IDataFactory.create(new Object[][] { { "content", ((InputStream) in.get("content")).readAllBytes() },
				{ "contenttype", in.getAsString("contenttype") }, { "encoding", in.getAsString("encoding") }, { "mimeHeader", in.getAsIData("mimeHeader") } });
		((List<IData>) mimeData.get("parts")).add(part);
		return IDataFactory.create(new Object[][] { { "mimeData", mimeData } });
	}

	@SuppressWarnings("unchecked")
	private static byte[] envelope(IData mimeData) throws IOException {
		String boundary = "part-boundary-" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder head = new StringBuilder("MIME-Version: 1.0" + CRLF + "Content-Type: multipart/mixed; boundary=" + boundary + CRLF + CRLF);
		for (IData part : (List<IData>) mimeData.get("parts")) {
			IDataMap partMap = new IDataMap(part);
			head.append("--" + boundary + CRLF + "Content-Type: " + partMap.getAsString("contenttype") + CRLF);
			head.append("Content-Transfer-Encoding: " + partMap.getAsString("encoding") + CRLF);
			new IDataMap(partMap.getAsIData("mimeHeader")).forEach((name, value) -> head.append(name + ": " + value + CRLF));
			out.write(head.append(CRLF).toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write((byte[]) part.get("content"));
			head.setLength(0);
			head.append(CRLF);
		}
		out.write(head.append("--" + boundary + "--" + CRLF).toString().getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}
}
