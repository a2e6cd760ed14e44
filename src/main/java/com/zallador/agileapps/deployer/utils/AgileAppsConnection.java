/*
 * Runs a logged-in HTTP session against the platform's REST endpoints by calling the Integration
 * Server service pub.client:http. open() posts the credentials and keeps the returned cookie, XSRF
 * token and major.minor platform version. Each later request sends the cookie and token as
 * headers, so open() must succeed first. executeService asks for JSON and decodes the reply into
 * IData, while executeServiceAndReturnStream can also ask for a multipart reply and store its
 * boundary for getInputMultipartBoundary. close() logs out, so the class fits in
 * try-with-resources.
 */
package com.zallador.agileapps.deployer.utils;

import com.zallador.agileapps.deployer.exception.AgileAppsDeployerRuntimeException;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AgileAppsConnection implements AutoCloseable {

	/**
	 * Paths are relative; each request appends one to serverURL.
	 */
	private static final String NETWORKING_REST_LOGIN = "/networking/rest/login";
	private static final String NETWORKING_REST_LOGOUT = "/networking/rest/logout";

	public static final String CHECKPOINT_PACKAGE = "/networking/rest/package/operation/createCheckpoint";
	public static final String DEPLOY_PACKAGES = "/networking/rest/package/operation/uploadMultiple";
	public static final String GET_ITEMS_LIST_OF_ITEM_TYPE = "/networking/rest/package/operation/getItems";
	public static final String GET_ITEM_DEPENDENCIES = "/networking/rest/package/operation/getItemDependencies";
	public static final String DELETE_ITEMS = "/networking/rest/package/operation/deleteItems";

	/**
	 * Passed unchanged as the "method" input of pub.client:http.
	 */
	public static final String POST = "post";
	public static final String GET = "get";
	public static final String PUT = "put";

	private String serverURL;
	private String userName;
	private String password;
	/**
	 * Empty until open() succeeds. An empty cookie is still sent as a Cookie header, but a blank
	 * token is left out.
	 */
	private String cookieString = "";
	private String xsrfToken = "";
	private String platformVersion = "";
	/**
	 * Set only by a successful multipart request, and overwritten by each later one.
	 */
	private String inputMultipartBoundary = "";

	/**
	 * One coder shared by every instance; it encodes request bodies to JSON and decodes JSON
	 * replies.
	 */
	private static IDataJSONCoder jsonCoder = new IDataJSONCoder();

	/**
	 * Default constructor
	 */
	public AgileAppsConnection() {
	}

	/**
	 * All three keys must be present; a missing serverURL fails below. Any path after the host is
	 * cut off.
	 */
	public AgileAppsConnection(Map<String, String> connProps) {
		this.serverURL = connProps.get("serverURL");
		int pathStart = this.serverURL.indexOf('/', 8);
		if (pathStart > 0)
			this.serverURL = this.serverURL.substring(0, pathStart);
		this.userName = connProps.get("userName");
		this.password = connProps.get("password");
	}

	public String getPlatformVersion() {
		return this.platformVersion;
	}

	public String getInputMultipartBoundary() {
		return this.inputMultipartBoundary;
	}

	private String getServerURL() {
		return this.serverURL;
	}

	public void open() throws AgileAppsDeployerRuntimeException {
		try {
			// Builds the nested body platform.login.{userName, password}, which executeService
			// sends as a JSON string.
			IDataMap authData = new IDataMap();
			authData.put("userName", this.userName);
			authData.put("password", this.password);
			IDataMap loginData = new IDataMap();
			loginData.put("login", authData.getIData());
			IDataMap platformDataMap = new IDataMap();
			platformDataMap.put("platform", loginData.getIData());

			IData output = executeService(NETWORKING_REST_LOGIN, POST, platformDataMap.getIData());
			IDataMap responseMap = new IDataMap(output);
			// An empty reply leaves cookie, token and version at their earlier values.
			if (!responseMap.isEmpty()) {
				// Missing keys set these fields to null; a null cookie is then not sent, and a
				// null token counts as blank.
				this.cookieString = (String) responseMap.getNested("platform", "login", "cookieString");
				this.xsrfToken = (String) responseMap.getNested("platform", "login", "xsrfToken");
				String version = (String) responseMap.getNested("platform", "login", "platformVersion");
				if (version != null && !version.trim().isEmpty()) {
					// Keeps the first two dot-separated parts, so "10.12.3" gives "10.12". A
					// version with no dot throws, and the catch below reports it as a login
					// failure.
					String[] versionStrings = version.split("\\.");
					this.platformVersion = versionStrings[0] + "." + versionStrings[1];
				}
			}
		} catch (Exception e) {
			throw new AgileAppsDeployerRuntimeException(
					"An exception occurred while logging in to server " + getServerURL() + ".", e);
		}
	}

	@Override
	public void close() throws AgileAppsDeployerRuntimeException {
		try {
			// The empty IData goes out as an empty data document with a JSON Content-Type.
			IData output = executeService(NETWORKING_REST_LOGOUT, GET, IDataFactory.create());
			IDataMap responseMap = new IDataMap(output);
			if (!responseMap.isEmpty()) {
				String code = (String) responseMap.getNested("platform", "message", "code");
				// A reply with no code counts as a successful logout.
				if (code != null && !code.equals("0"))
					throw new AgileAppsDeployerRuntimeException("Logout was not successful. Reason: "
							+ responseMap.getNested("platform", "message", "description") + ".");

			}
		} catch (Exception e) {
			// This also catches the logout-failure exception thrown above and wraps it, so its
			// reason sits in the cause.
			throw new AgileAppsDeployerRuntimeException(
					"An exception occurred while logging out from server" + getServerURL() + ".", e);
		}
	}

	/**
	 * Returns the body stream on status 200, and the caller must close it. It returns null when
	 * the reply has no header. dataStream, if given, is sent raw ahead of data with no
	 * Content-Type, and it is closed on every path. Any status other than 200 ends in an
	 * exception.
	 */
	public InputStream executeServiceAndReturnStream(String servicePath, String invokeType, boolean isReturnTypeJSON,
			IData data, InputStream dataStream) throws AgileAppsDeployerRuntimeException, IOException {
		try {
			IDataMap inputMap = new IDataMap();
			inputMap.put("url", getServerURL() + servicePath);
			inputMap.put("method", invokeType);
			// The reply body is then read from body/stream below.
			inputMap.put("loadAs", "stream");

			IData streamData = null;
			IData jsonData = null;
			IDataMap requestHeadersMap = new IDataMap();

			if (dataStream != null) {
				streamData = IDataFactory.create(new Object[][] { { "mimeStream", dataStream } });
				inputMap.put("data", streamData);
			} else if (data != null) {
				IDataMap requestDataMap = new IDataMap(data);

				// A non-empty map is sent as its UTF-8 JSON text; an empty one is sent as an empty
				// data document.
				if (!requestDataMap.isEmpty()) {
					jsonData = IDataFactory
							.create(new Object[][] { { "string", new String(jsonCoder.encodeToBytes(data), StandardCharsets.UTF_8) } });
					inputMap.put("data", jsonData);
				} else {
					jsonData = IDataFactory.create();
					inputMap.put("data", jsonData);
				}

				requestHeadersMap.put("Content-Type", "application/json");
			}

			if (isReturnTypeJSON)
				requestHeadersMap.put("Accept", "application/json");
			else
				requestHeadersMap.put("Accept", "multipart/mixed; boundary=simple boundary;charset=UTF-8");

			if (this.cookieString != null)
				requestHeadersMap.put("Cookie", this.cookieString);

			if (this.xsrfToken != null && !"".equals(this.xsrfToken.trim()))
				requestHeadersMap.put("X-XSRF-TOKEN", this.xsrfToken);

			inputMap.put("headers", requestHeadersMap.getIData());

			IData output = Service.doInvoke("pub.client", "http", inputMap.getIData());
			IDataMap outputMap = new IDataMap(output);
			InputStream returnStream = null;
			IDataMap headerMap = outputMap.getAsIDataMap("header");

			if (headerMap != null && !headerMap.isEmpty()) {
				IDataMap bodyMap = outputMap.getAsIDataMap("body");
				returnStream = (InputStream) bodyMap.get("stream");
				// A non-numeric status throws NumberFormatException, which the outer catch wraps.
				int status = Integer.parseInt(headerMap.getAsString("status"));

				if (status == 200) {
					if (!isReturnTypeJSON) {
						IDataMap contentTypeLines = new IDataMap((IData) headerMap.get("lines"));

						if (contentTypeLines != null && !contentTypeLines.isEmpty()) {
							String contentType = (String) contentTypeLines.get("Content-Type");
							// The 9 skips "boundary=". "multipart/mixed;
							// boundary=abc;charset=UTF-8" gives "abc". A boundary with no ';'
							// after it runs to the end.
							String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0];
							this.inputMultipartBoundary = boundary;
						}
					}

				} else {
					try {
						// Error replies are read as JSON so that the platform's own description
						// can go into the message.
						IDataMap responseMap = new IDataMap(jsonCoder.decode(returnStream));

						if (!responseMap.isEmpty()) {
							String errorMessage = (String) responseMap.getNested("platform", "message", "description");
							throw new AgileAppsDeployerRuntimeException(
									"Error Message: " + errorMessage + "returned by the service: " + servicePath
											+ "  on server " + getServerURL());
						}
						// Reached when the error body decodes to an empty map, so only the status
						// can be reported.
						throw new AgileAppsDeployerRuntimeException("Status " + status
								+ " returned by the service: " + servicePath + "  on server " + getServerURL());
					} catch (InvalidDatatypeException | IOException e) {
						throw new AgileAppsDeployerRuntimeException(
								"An exception occurred while executing service " + servicePath + "  on server "
										+ getServerURL() + ".",
								e);
					} finally {
						// The caller gets an exception instead of the stream, so the stream is
						// closed here.
						if (returnStream != null)
							returnStream.close();
					}
				}
			}

			return returnStream;
		} catch (AgileAppsDeployerRuntimeException e) {
			// Passes the method's own exceptions through so that they are not wrapped a second
			// time.
			throw e;
		} catch (Exception e) {
			throw new AgileAppsDeployerRuntimeException(
					"An exception occurred while executing service " + servicePath + "  on server " + getServerURL()
							+ ".",
					e);
		} finally {
			// The request stream is closed even on success, so callers can't reuse it.
			if (dataStream != null)
				dataStream.close();
		}
	}

	/**
	 * Always asks for JSON and decodes the whole body, and try-with-resources closes the stream.
	 */
	public IData executeService(String servicePath, String invokeType, IData data)
			throws AgileAppsDeployerRuntimeException {
		try (InputStream returnStream = executeServiceAndReturnStream(servicePath, invokeType, true, data, null)) {
			return jsonCoder.decode(returnStream);
		} catch (InvalidDatatypeException | IOException e) {
			throw new AgileAppsDeployerRuntimeException(
					"An exception occurred while executing service " + servicePath + "  on server " + getServerURL()
							+ ".",
					e);
		}
	}
}
