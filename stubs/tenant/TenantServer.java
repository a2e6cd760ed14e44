/*
 * Stand-in for the tenant server: a small HTTP server on loopback that answers the REST calls of
 * the deployment manager under /networking/rest. It keeps in memory the package zips uploaded to
 * it and the items their descriptors list, and answers from that state.
 *
 * Start: java -cp "target/classes:target/lib/*" tenant.TenantServer PORT USER PASSWORD
 */
package tenant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.MultipartStream;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class TenantServer {

	private static final String REST = "/networking/rest";
	private static final String OPERATION = "/package/operation/";
	private static final String PLATFORM_VERSION = "10.7.0";

	private final HttpServer server;
	private final String userName;
	private final String password;
	private final Set<String> sessions = new HashSet<String>();
	/** Installed package zips by package name. */
	private final Map<String, byte[]> packages = new LinkedHashMap<String, byte[]>();
	/** Installed items: package, type, id (item_id), name, packageItemId, dependent (flag_dependent), dependentId. */
	private final List<JSONObject> items = new ArrayList<JSONObject>();

	public TenantServer(int port, String userName, String password) throws IOException {
		this.userName = userName;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(REST, this::handle);
	}

	public static void main(String[] args) throws IOException {
		TenantServer tenant = new TenantServer(Integer.parseInt(args[0]), args[1], args[2]);
		tenant.start();
		System.out.println("Tenant server listening on http://127.0.0.1:" + tenant.getPort() + "/");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(REST.length());
			byte[] body = exchange.getRequestBody().readAllBytes();
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			if (path.equals("/login")) {
				login(exchange, platform(body).getJSONObject("login"));
			} else if (cookie == null || !sessions.contains(cookie)) {
				message(exchange, 401, "Not logged in.");
			} else if (path.equals("/logout")) {
				sessions.remove(cookie);
				message(exchange, 200, "Logged out.");
			} else if (path.equals(OPERATION + "uploadMultiple")) {
				upload(exchange, body);
			} else if (path.equals(OPERATION + "getItems")) {
				String type = query(exchange).get("itemType");
				items(exchange, items.stream().filter(item -> String.valueOf(item.get("type")).equals(type)).toArray());
			} else if (path.equals(OPERATION + "getItemDependencies")) {
				items(exchange, dependencies(requestedItems(body)).toArray());
			} else if (path.equals(OPERATION + "deleteItems")) {
				for (JSONObject requested : requestedItems(body)) {
					items.removeIf(item -> same(item, requested));
				}
				message(exchange, 200, "Items deleted.");
			} else if (path.startsWith(OPERATION + "createCheckpoint/")) {
				checkpoint(exchange, platform(body).getJSONObject("package").optString("name"));
			} else {
				message(exchange, 404, "No service at " + path + ".");
			}
		} catch (Exception e) {
			message(exchange, 500, "The request failed: " + e);
		}
	}

	private void login(HttpExchange exchange, JSONObject login) throws IOException {
		if (!userName.equals(login.optString("userName")) || !password.equals(login.optString("password"))) {
			message(exchange, 401, "Invalid user name or password.");
			return;
		}
		String cookie = "JSESSIONID=" + UUID.randomUUID();
		sessions.add(cookie);
		JSONObject session = new JSONObject().put("cookieString", cookie).put("xsrfToken", UUID.randomUUID().toString())
				.put("platformVersion", PLATFORM_VERSION);
		json(exchange, 200, new JSONObject().put("platform", new JSONObject().put("login", session)));
	}

	/**
	 * Each part is a package zip. With overrideOption=0 an installed package refuses the whole
	 * upload; otherwise each package replaces its earlier zip and items.
	 */
	private void upload(HttpExchange exchange, byte[] body) throws Exception {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		MultipartStream parts = new MultipartStream(new ByteArrayInputStream(body), boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
		Map<String, byte[]> uploaded = new LinkedHashMap<String, byte[]>();
		Map<String, Element> descriptors = new HashMap<String, Element>();
		for (boolean next = parts.skipPreamble(); next; next = parts.readBoundary()) {
			parts.readHeaders();
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			parts.readBodyData(zip);
			Element descriptor = descriptor(zip.toByteArray());
			uploaded.put(descriptor.getChildText("name"), zip.toByteArray());
			descriptors.put(descriptor.getChildText("name"), descriptor);
		}
		for (String name : uploaded.keySet()) {
			if ("0".equals(query(exchange).get("overrideOption")) && packages.containsKey(name)) {
				message(exchange, 409, "Package " + name + " is already installed and the upload does not override it.");
				return;
			}
		}
		for (String name : uploaded.keySet()) {
			packages.put(name, uploaded.get(name));
			items.removeIf(item -> item.getString("package").equals(name));
			for (Element item : descriptors.get(name).getChildren("package_item")) {
				if (!"23".equals(item.getChildTextTrim("type"))) {
					items.add(new JSONObject().put("package", name).put("type", Integer.parseInt(item.getChildTextTrim("type")))
							.put("id", item.getChildTextTrim("item_id")).put("name", itemName(item)).put("packageItemId", item.getChildTextTrim("id"))
							.put("dependent", item.getChildTextTrim("flag_dependent")).put("dependentId", item.getChildTextTrim("dependent_id")));
				}
			}
		}
		message(exchange, 200, uploaded.size() + " package(s) installed.");
	}

	/** The first entry of the zip holds the descriptor; its package element is returned. */
	private static Element descriptor(byte[] zip) throws Exception {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			in.getNextEntry();
			Element root = new SAXBuilder().build(in).getRootElement();
			return root.getName().equals("package") ? root : root.getDescendants(Filters.element("package")).next();
		}
	}

	/** The text of the item's first name or title element, else its item_id. */
	private static String itemName(Element item) {
		for (Element element : item.getDescendants(Filters.element())) {
			if (element.getName().matches("name|title|display_title")) {
				return element.getText();
			}
		}
		return item.getChildTextTrim("item_id");
	}

	/** An item with flag_dependent 1 and dependent_id D is a dependency of the item of its package whose id is D. */
	private List<JSONObject> dependencies(List<JSONObject> requested) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject owner : items) {
			if (requested.stream().anyMatch(request -> same(owner, request))) {
				for (JSONObject item : items) {
					if (item.getString("package").equals(owner.getString("package")) && "1".equals(item.optString("dependent"))
							&& owner.optString("packageItemId").equals(item.optString("dependentId")) && !result.contains(item)) {
						result.add(item);
					}
				}
			}
		}
		return result;
	}

	private void checkpoint(HttpExchange exchange, String packageName) throws IOException {
		byte[] zip = packages.get(packageName);
		if (zip == null) {
			message(exchange, 404, "Package " + packageName + " is not installed.");
			return;
		}
		String boundary = "checkpoint-" + UUID.randomUUID();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("--" + boundary + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(zip);
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		exchange.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + boundary + ";charset=UTF-8");
		send(exchange, 200, out.toByteArray());
	}

	private static boolean same(JSONObject item, JSONObject requested) {
		return String.valueOf(item.get("type")).equals(String.valueOf(requested.get("type")))
				&& item.getString("id").equals(String.valueOf(requested.get("id")));
	}

	private static JSONObject platform(byte[] body) {
		return new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("platform");
	}

	/** The platform.package.packageItems.packageItem entries of a request. */
	private static List<JSONObject> requestedItems(byte[] body) {
		List<JSONObject> requested = new ArrayList<JSONObject>();
		JSONArray array = platform(body).getJSONObject("package").getJSONObject("packageItems").optJSONArray("packageItem");
		for (int i = 0; array != null && i < array.length(); i++) {
			requested.add(array.getJSONObject(i));
		}
		return requested;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<String, String>();
		String query = exchange.getRequestURI().getQuery();
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			parameters.put(parameter.split("=", 2)[0], parameter.contains("=") ? parameter.split("=", 2)[1] : "");
		}
		return parameters;
	}

	private static void items(HttpExchange exchange, Object[] found) throws IOException {
		JSONArray packageItems = new JSONArray();
		for (Object item : found) {
			JSONObject installed = (JSONObject) item;
			packageItems.put(new JSONObject().put("id", installed.get("id")).put("name", installed.get("name")).put("type", installed.get("type")));
		}
		JSONObject packageElement = new JSONObject().put("packageItems", new JSONObject().put("packageItem", packageItems));
		json(exchange, 200, new JSONObject().put("platform", new JSONObject().put("package", packageElement)));
	}

	/** Code "0" for success, else the status. */
	private static void message(HttpExchange exchange, int status, String description) throws IOException {
		JSONObject message = new JSONObject().put("code", status == 200 ? "0" : String.valueOf(status)).put("description", description);
		json(exchange, status, new JSONObject().put("platform", new JSONObject().put("message", message)));
	}

	private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
