/*
 * Stand-in for the cloud org REST API (v3) that ExportImport talks to. It is not that service: it
 * serves only the calls the utility makes, for the orgs of a JSON data file (orgs.json beside it),
 * held in memory with what is exported, uploaded and imported. Written from the callers in
 * ExportImport.java.
 * Start: java -cp target/ci-cd.jar stubs/OrgApiStub.java 8081 stubs/orgs.json
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OrgApiStub implements HttpHandler {

	static final String V3 = "/saas/public/core/v3/";
	static final ObjectMapper mapper = new ObjectMapper();
	static final long EXPORT_MILLIS = 500; // how long an export stays IN_PROGRESS

	// {"orgs":[{"name","username","password","objects":[{"id","path","type","body"}]}]}; imports change the objects
	public final JsonNode data;
	final Map<String, JsonNode> sessions = new HashMap<String, JsonNode>(); // session id -> org
	final Map<String, JsonNode> jobs = new HashMap<String, JsonNode>(); // export or import job id -> {"id","status"}
	final Map<String, byte[]> exportPackages = new HashMap<String, byte[]>(); // export job id -> zip
	final Map<String, Long> exportsDone = new HashMap<String, Long>(); // running export job id -> when it is done
	final Map<String, ArrayNode> uploads = new HashMap<String, ArrayNode>(); // upload job id -> objects of its zip
	HttpServer server;

	OrgApiStub(JsonNode data) {
		this.data = data;
	}

	public static OrgApiStub start(int port, String dataFile) throws IOException {
		OrgApiStub stub = new OrgApiStub(mapper.readTree(new File(dataFile)));
		stub.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		stub.server.createContext("/", stub);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		OrgApiStub stub = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Org API stand-in on http://localhost:" + stub.port());
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			String call = path.startsWith(V3) ? path.substring(V3.length()) : path;
			if (call.equals("login")) {
				login(ex, mapper.readTree(body));
				return;
			}
			String session = ex.getRequestHeaders().getFirst(call.equals("logout") ? "icSessionId" : "INFA-SESSION-ID");
			JsonNode org = session == null ? null : sessions.get(session);
			if (org == null) {
				sendError(ex, 401, "AUTH_01", "No live session");
				return;
			}
			String[] parts = call.split("/");
			boolean post = ex.getRequestMethod().equals("POST");
			if (parts.length > 1 && exportsDone.containsKey(parts[1]) && System.currentTimeMillis() >= exportsDone.get(parts[1])) {
				exportsDone.remove(parts[1]);
				((ObjectNode) jobs.get(parts[1]).path("status")).put("state", "SUCCESSFUL");
			}
			if (post && call.equals("logout")) {
				sessions.remove(session);
				send(ex, 200, mapper.createObjectNode());
			} else if (post && call.equals("lookup")) {
				lookup(ex, org, mapper.readTree(body));
			} else if (post && call.equals("export")) {
				export(ex, org, mapper.readTree(body));
			} else if (post && call.equals("import/package")) {
				upload(ex, body);
			} else if (post && parts.length == 2 && parts[0].equals("import")) {
				importObjects(ex, org, parts[1], mapper.readTree(body));
			} else if (!post && parts.length == 3 && parts[0].equals("export") && parts[2].equals("package")
					&& exportPackages.containsKey(parts[1]) && !exportsDone.containsKey(parts[1])) {
				ex.getResponseHeaders().set("Content-Type", "application/zip");
				ex.sendResponseHeaders(200, exportPackages.get(parts[1]).length);
				ex.getResponseBody().write(exportPackages.get(parts[1]));
				ex.close();
			} else if (!post && parts.length == 2 && jobs.containsKey(parts[1])) {
				send(ex, 200, jobs.get(parts[1]));
			} else {
				sendError(ex, 404, "NOT_FOUND", "No such resource: " + ex.getRequestMethod() + " " + path);
			}
		} catch (Exception e) {
			sendError(ex, 400, "BAD_REQUEST", e.toString());
		}
	}

	void login(HttpExchange ex, JsonNode request) throws IOException {
		for (JsonNode org : data.path("orgs")) {
			if (org.path("username").equals(request.path("username"))
					&& org.path("password").equals(request.path("password"))) {
				String sessionId = UUID.randomUUID().toString();
				sessions.put(sessionId, org);
				ObjectNode response = mapper.createObjectNode();
				ObjectNode product = response.putArray("products").addObject();
				product.put("name", "Integration Cloud");
				product.put("baseApiUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/saas");
				ObjectNode userInfo = response.putObject("userInfo");
				userInfo.put("sessionId", sessionId);
				userInfo.put("orgName", org.path("name").getTextValue());
				send(ex, 200, response);
				return;
			}
		}
		sendError(ex, 401, "AUTH_01", "Invalid user name or password");
	}

	void lookup(HttpExchange ex, JsonNode org, JsonNode request) throws IOException {
		ObjectNode response = mapper.createObjectNode();
		ArrayNode found = response.putArray("objects");
		for (JsonNode wanted : request.path("objects")) {
			JsonNode object = find(org.path("objects"), "path", wanted.path("path").getTextValue());
			if (object == null || !object.path("type").equals(wanted.path("type"))) {
				sendError(ex, 404, "NOT_FOUND", "No " + wanted.path("type") + " at " + wanted.path("path"));
				return;
			}
			ObjectNode item = found.addObject();
			item.put("id", object.path("id"));
			item.put("path", object.path("path"));
			item.put("type", object.path("type"));
		}
		send(ex, 200, response);
	}

	// The package is a zip with one entry <id>.json for each object, holding the object as JSON
	void export(HttpExchange ex, JsonNode org, JsonNode request) throws IOException {
		ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipBytes);
		for (JsonNode wanted : request.path("objects")) {
			JsonNode object = find(org.path("objects"), "id", wanted.path("id").getTextValue());
			if (object == null) {
				sendError(ex, 400, "EXPORT_01", "No object with id " + wanted.path("id") + " in org " + org.path("name"));
				return;
			}
			zip.putNextEntry(new ZipEntry(object.path("id").getTextValue() + ".json"));
			zip.write(mapper.writeValueAsBytes(object));
			zip.closeEntry();
		}
		zip.close();
		String jobId = UUID.randomUUID().toString();
		exportPackages.put(jobId, zipBytes.toByteArray());
		exportsDone.put(jobId, System.currentTimeMillis() + EXPORT_MILLIS);
		send(ex, 200, job(jobId, "IN_PROGRESS", "Export of " + request.path("objects").size() + " object(s)"));
	}

	void upload(HttpExchange ex, byte[] body) throws IOException {
		ArrayNode objects = mapper.createArrayNode();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
				packagePart(ex.getRequestHeaders().getFirst("Content-Type"), body)));
		while (zip.getNextEntry() != null) {
			objects.add(mapper.readTree(readAll(zip)));
		}
		if (objects.size() == 0) {
			sendError(ex, 400, "IMPORT_01", "The part package is not an export package");
			return;
		}
		String jobId = UUID.randomUUID().toString();
		uploads.put(jobId, objects);
		ObjectNode response = mapper.createObjectNode();
		response.put("jobId", jobId);
		response.put("jobStatus", job(jobId, "NOT_STARTED", "Package uploaded").path("status"));
		send(ex, 200, response);
	}

	// The bytes of the part named "package" of a multipart/form-data body
	static byte[] packagePart(String contentType, byte[] body) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		for (String part : text.split(Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			if (start > 0 && part.substring(0, start).contains("name=\"package\"")) {
				return part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return new byte[0];
	}

	void importObjects(HttpExchange ex, JsonNode org, String uploadId, JsonNode request) throws IOException {
		ArrayNode uploaded = uploads.get(uploadId);
		if (uploaded == null) {
			sendError(ex, 404, "IMPORT_02", "No uploaded package " + uploadId);
			return;
		}
		JsonNode spec = request.path("importSpecification");
		String resolution = spec.path("defaultConflictResolution").getTextValue();
		if (!"OVERWRITE".equals(resolution) && !"REUSE".equals(resolution)) {
			sendError(ex, 400, "IMPORT_03", "defaultConflictResolution must be OVERWRITE or REUSE");
			return;
		}
		ArrayNode objects = (ArrayNode) org.path("objects");
		String state = "SUCCESSFUL";
		String message = "";
		for (JsonNode id : spec.path("includeObjects")) {
			JsonNode object = find(uploaded, "id", id.getTextValue());
			JsonNode existing = object == null ? null : find(objects, "path", object.path("path").getTextValue());
			if (object == null) {
				state = "FAILED";
				message += "Object " + id + " is not in the package. ";
			} else if (existing == null) {
				objects.add(object);
				message += "Imported " + object.path("path").getTextValue() + ". ";
			} else if (resolution.equals("OVERWRITE")) {
				((ObjectNode) existing).removeAll();
				((ObjectNode) existing).putAll((ObjectNode) object);
				message += "Replaced " + object.path("path").getTextValue() + ". ";
			} else {
				message += "Reused " + object.path("path").getTextValue() + ". ";
			}
		}
		send(ex, 200, job(uploadId, state, message.trim()));
	}

	// The first of the objects whose key has that value, or null
	public static JsonNode find(JsonNode objects, String key, String value) {
		for (JsonNode object : objects) {
			if (object.path(key).getTextValue().equals(value)) {
				return object;
			}
		}
		return null;
	}

	// An import finishes before the call that starts it returns, an export EXPORT_MILLIS after; the
	// status is kept for the GET, and an export's package is served once it is SUCCESSFUL
	JsonNode job(String id, String state, String message) {
		ObjectNode job = mapper.createObjectNode();
		job.put("id", id);
		ObjectNode status = job.putObject("status");
		status.put("state", state);
		status.put("message", message);
		jobs.put(id, job);
		return job;
	}

	static void sendError(HttpExchange ex, int code, String errorCode, String message) throws IOException {
		ObjectNode response = mapper.createObjectNode();
		ObjectNode error = response.putObject("error");
		error.put("code", errorCode);
		error.put("message", message);
		send(ex, code, response);
	}

	static void send(HttpExchange ex, int code, JsonNode response) throws IOException {
		byte[] bytes = mapper.writeValueAsBytes(response);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
