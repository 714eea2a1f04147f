// Stand-in for the CydeRex Cloud manager and its application controllers (a server that commands other machines,
// not to be had here). State is kept in memory; every answer is computed from the calls made so far.
// API under http://localhost:PORT/cyderex_cloud (what CydeRexCloudClient calls), controllers under
// .../cyderex_cloud/controllers/DOMAIN/APPLICATION/repo (what Controller.upload calls).
// Start data: the cloud group "default" (ACTIVE) and its cloud instance "ci-1"; no call creates cloud instances.
// Usage: CloudManagerStandIn PORT ADMIN_KEY ADMIN_SECRET
package com.cyderex.stubs;

import com.cyderex.stubs.StandIns.Status;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;

public final class CloudManagerStandIn {
	private static final String API = "/cyderex_cloud";
	private static final ObjectMapper JSON = new ObjectMapper();

	private final HttpServer server;
	private final String adminKey;
	private final String adminSecret;
	private final Map<String, Map<String, Object>> cloudGroups = new LinkedHashMap<>();
	private final Map<String, List<Map<String, Object>>> cloudInstances = new HashMap<>();
	private final Map<String, DomainState> domains = new LinkedHashMap<>();
	private long nextId = 1;

	private static final class DomainState {
		final Map<String, Object> json = new LinkedHashMap<>();
		final Map<String, ApplicationState> applications = new LinkedHashMap<>();
	}

	private static final class ApplicationState {
		final Map<String, Object> json = new LinkedHashMap<>();
		final Map<String, ServiceState> services = new LinkedHashMap<>();
		String cloudGroup;
		String seed;
	}

	private static final class ServiceState {
		final Map<String, Object> json = new LinkedHashMap<>();
		final Map<String, Object> attributes = new LinkedHashMap<>();
		final Map<Long, Map<String, Object>> snapshots = new LinkedHashMap<>();
		final Map<Long, Map<String, byte[]>> snapshotFiles = new HashMap<>();
		Map<String, byte[]> files = new TreeMap<>();
		boolean running = true;
		int starts;
		int clears;
	}

	private CloudManagerStandIn(int port, String adminKey, String adminSecret) throws IOException {
		this.adminKey = adminKey;
		this.adminSecret = adminSecret;
		cloudGroups.put("default", group("default", "Default", "ACTIVE"));
		Map<String, Object> instance = new LinkedHashMap<>();
		instance.put("code", "ci-1");
		instance.put("cloudifyManagerHost", "localhost");
		instance.put("cloudifyVersion", "2.7.1");
		cloudInstances.put("default", new ArrayList<>(Arrays.asList(instance)));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(API, this::handle);
	}

	public static CloudManagerStandIn start(int port, String adminKey, String adminSecret) throws IOException {
		CloudManagerStandIn standIn = new CloudManagerStandIn(port, adminKey, adminSecret);
		standIn.server.start();
		return standIn;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("CydeRex Cloud manager stand-in on http://localhost:" + args[0] + API);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] answer;
		try {
			List<String> path = new ArrayList<>();
			for (String segment : exchange.getRequestURI().getRawPath().substring(API.length()).split("/")) {
				if (!segment.isEmpty()) {
					path.add(URLDecoder.decode(segment, "UTF-8"));
				}
			}
			byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
					? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).readAllBytes();
			Object result = !path.isEmpty() && path.get(0).equals("controllers")
					? controller(exchange, path, body)
					: api(exchange.getRequestMethod(), path, body, authorize(exchange));
			if (result == null) {
				code = 204;
			}
			answer = result == null ? new byte[0] : JSON.writeValueAsBytes(result);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		} catch (RuntimeException e) {
			code = e instanceof Status ? ((Status) e).code : 500;
			if (code == 500) {
				e.printStackTrace();
			}
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
		}
		String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (answer.length > 0 && acceptEncoding != null && acceptEncoding.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(answer);
			}
			answer = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** Returns null for the admin keys, the domain's name for a domain's own keys. */
	private String authorize(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("CydeRexCloud ") && header.indexOf(':') > 0) {
			String key = header.substring("CydeRexCloud ".length(), header.indexOf(':'));
			String secret = header.substring(header.indexOf(':') + 1);
			if (key.equals(adminKey) && secret.equals(adminSecret)) {
				return null;
			}
			for (DomainState domain : domains.values()) {
				if (key.equals(domain.json.get("accessKeyId")) && secret.equals(domain.json.get("secretAccessKey"))) {
					return (String) domain.json.get("name");
				}
			}
		}
		throw new Status(401, "Unknown access key or wrong secret");
	}

	private Object api(String method, List<String> path, byte[] body, String scope) {
		Map<String, Object> params = body.length == 0 ? new HashMap<>() : read(body, new TypeReference<Map<String, Object>>() {
		});
		String route = method + " " + (path.isEmpty() ? "" : path.get(0)) + " " + path.size();
		if (path.isEmpty() || !Arrays.asList("cloudGroups", "domains").contains(path.get(0))) {
			throw new Status(404, "No such resource");
		} else if (path.get(0).equals("cloudGroups")) {
			if (scope != null) {
				throw new Status(403, "Cloud groups are for the administrator");
			}
			return cloudGroupsApi(route, path, params);
		} else if (route.equals("GET domains 1")) {
			return scope == null ? jsons(domains) : Arrays.asList(domain(scope).json);
		} else if (route.equals("POST domains 1")) {
			return createDomain(scope, (String) params.get("name"));
		}
		DomainState domain = domain(path.get(1));
		if (scope != null && !scope.equals(path.get(1))) {
			throw new Status(404, "No domain " + path.get(1));
		}
		switch (route) {
		case "GET domains 2":
			return domain.json;
		case "PUT domains 2":
			if (Boolean.TRUE.equals(params.get("updateSecretAccessKey"))) {
				domain.json.put("secretAccessKey", newKey());
			}
			return domain.json;
		case "DELETE domains 2":
			admin(scope);
			domains.remove(path.get(1));
			return null;
		case "GET domains 3":
			return jsons(domain.applications);
		case "POST domains 3":
			return createApplication(domain, params).json;
		default:
			return applicationApi(route, method, path, params, domain);
		}
	}

	private Object cloudGroupsApi(String route, List<String> path, Map<String, Object> params) {
		if (route.equals("GET cloudGroups 1")) {
			return new ArrayList<>(cloudGroups.values());
		} else if (route.equals("POST cloudGroups 1")) {
			String code = (String) params.get("code");
			if (code == null || cloudGroups.containsKey(code)) {
				throw new Status(409, "A cloud group needs a new code");
			}
			cloudGroups.put(code, group(code, (String) params.get("name"), "ACTIVE"));
			cloudInstances.put(code, new ArrayList<>());
			return cloudGroups.get(code);
		}
		Map<String, Object> group = find(cloudGroups, path.get(1), "cloud group");
		switch (route) {
		case "GET cloudGroups 2":
			return group;
		case "PUT cloudGroups 2":
			if (params.containsKey("name")) {
				group.put("name", params.get("name"));
			}
			if (params.containsKey("status")) {
				group.put("status", String.valueOf(params.get("status")));
				allocate(path.get(1));
			}
			return group;
		case "DELETE cloudGroups 2":
			cloudGroups.remove(path.get(1));
			cloudInstances.remove(path.get(1));
			return null;
		case "GET cloudGroups 3":
		case "GET cloudGroups 4":
			if (!path.get(2).equals("cloudInstances")) {
				throw new Status(404, "No such resource");
			}
			List<Map<String, Object>> instances = cloudInstances.get(path.get(1));
			if (path.size() == 3) {
				return instances;
			}
			for (Map<String, Object> instance : instances) {
				if (instance.get("code").equals(path.get(3))) {
					return instance;
				}
			}
			throw new Status(404, "No cloud instance " + path.get(3));
		default:
			throw new Status(404, "No such resource");
		}
	}

	private Object applicationApi(String route, String method, List<String> path, Map<String, Object> params,
			DomainState domain) {
		if (!path.get(2).equals("applications") || (path.size() > 4 && !path.get(4).equals("services"))) {
			throw new Status(404, "No such resource");
		}
		ApplicationState application = find(domain.applications, path.get(3), "application");
		if (route.equals("GET domains 4")) {
			return application.json;
		} else if (route.equals("PUT domains 4")) {
			updateApplication(application, params);
			return application.json;
		} else if (route.equals("GET domains 5")) {
			return jsons(application.services);
		} else if (path.size() < 6) {
			throw new Status(404, "No such resource");
		}
		ServiceState service = find(application.services, path.get(5), "service");
		String resource = path.size() > 6 ? path.get(6) : "";
		switch (method + " " + resource + " " + path.size()) {
		case "PUT  6":
			command(service, (String) params.get("customCommand"));
			return service.json;
		case "GET attributes 7":
			return Arrays.asList(service.attributes);
		case "GET metrics 7":
			return metrics(service);
		case "GET snapshots 7":
			return new ArrayList<>(service.snapshots.values());
		case "POST snapshots 7":
			long id = nextId++;
			Map<String, Object> snapshot = new LinkedHashMap<>();
			snapshot.put("id", id);
			snapshot.put("status", "CREATED");
			service.snapshots.put(id, snapshot);
			service.snapshotFiles.put(id, new TreeMap<>(service.files));
			return snapshot;
		default:
		}
		if (path.size() != 8 || !resource.equals("snapshots")) {
			throw new Status(404, "No such resource");
		}
		Long snapshotId = Long.valueOf(path.get(7));
		Map<String, Object> snapshot = find(service.snapshots, snapshotId, "snapshot");
		switch (method) {
		case "DELETE":
			service.snapshots.remove(snapshotId);
			service.snapshotFiles.remove(snapshotId);
			return null;
		case "PUT":
			service.files = new TreeMap<>(service.snapshotFiles.get(snapshotId));
			return snapshot;
		default:
			return snapshot;
		}
	}

	private Map<String, Object> createDomain(String scope, String name) {
		admin(scope);
		if (name == null || domains.containsKey(name)) {
			throw new Status(409, "A domain needs a new name");
		}
		DomainState domain = new DomainState();
		domain.json.put("name", name);
		domain.json.put("accessKeyId", newKey());
		domain.json.put("secretAccessKey", newKey());
		domains.put(name, domain);
		return domain.json;
	}

	private ApplicationState createApplication(DomainState domain, Map<String, Object> params) {
		String name = (String) params.get("name");
		String domainName = (String) domain.json.get("name");
		if (name == null || domain.applications.containsKey(name)) {
			throw new Status(409, "An application needs a new name");
		}
		ApplicationState application = new ApplicationState();
		application.cloudGroup = (String) params.get("cloudGroup");
		find(cloudGroups, application.cloudGroup, "cloud group");
		application.seed = newKey().substring(0, 8);
		application.json.put("id", nextId++);
		application.json.put("name", name);
		application.json.put("type", String.valueOf(params.get("type")));
		application.json.put("allocation", "TO_ASSIGN");
		application.json.put("hostname", name + "." + domainName + ".localhost");
		application.json.put("dnsDomainName", null);
		application.json.put("metadata", null);

		ServiceState server = service(application, "tomcat", "TOMCAT", null);
		server.attributes.put("publicUrl", "http://" + application.json.get("hostname") + "/");
		server.attributes.put("controllerUrl", "http://localhost:" + this.server.getAddress().getPort() + API
				+ "/controllers/" + domainName + "/" + name);
		server.attributes.put("applicationLogicName", name);
		server.attributes.put("applicationSeed", application.seed);

		ServiceState database = service(application, "mysql", "MYSQL", "{\"password\":\"" + newKey().substring(0, 12) + "\"}");
		database.attributes.put("databaseTypeName", "MySQL");
		database.attributes.put("databaseVersion", "5.5");
		database.attributes.put("databaseName", name.replaceAll("\\W", "_"));
		database.attributes.put("databaseUsername", domainName);
		database.attributes.put("publicHost", "localhost");
		database.attributes.put("privateHost", "127.0.0.1");
		database.attributes.put("jdbcPort", "3306");
		domain.applications.put(name, application);
		allocate(application.cloudGroup);
		return application;
	}

	private static ServiceState service(ApplicationState application, String name, String type, String parameters) {
		ServiceState service = new ServiceState();
		service.json.put("name", name);
		service.json.put("type", type);
		service.json.put("allocation", "TO_ALLOCATE");
		service.json.put("parameters", parameters);
		application.services.put(name, service);
		return service;
	}

	/**
	 * An active cloud group assigns its waiting applications; an inactive one suspends its running services.
	 */
	private void allocate(String cloudGroup) {
		boolean active = "ACTIVE".equals(cloudGroups.get(cloudGroup).get("status"));
		for (DomainState domain : domains.values()) {
			for (ApplicationState application : domain.applications.values()) {
				if (!cloudGroup.equals(application.cloudGroup)) {
					continue;
				}
				boolean waiting = "TO_ASSIGN".equals(application.json.get("allocation"));
				if (active && waiting) {
					application.json.put("allocation", "ASSIGNED");
				}
				for (ServiceState service : application.services.values()) {
					if (active && waiting) {
						service.json.put("allocation", "ALLOCATED");
					} else if (!active && "ALLOCATED".equals(service.json.get("allocation"))) {
						service.json.put("allocation", "SUSPENDED");
					}
				}
			}
		}
	}

	private void updateApplication(ApplicationState application, Map<String, Object> params) {
		if (params.containsKey("dnsDomainName")) {
			application.json.put("dnsDomainName", params.get("dnsDomainName"));
		}
		if (params.containsKey("metadata")) {
			application.json.put("metadata", write(params.get("metadata")));
		}
		if (Boolean.TRUE.equals(params.get("wakeup"))) {
			if (!"ACTIVE".equals(cloudGroups.get(application.cloudGroup).get("status"))) {
				throw new Status(409, "The cloud group " + application.cloudGroup + " is not active");
			}
			for (ServiceState service : application.services.values()) {
				if ("SUSPENDED".equals(service.json.get("allocation"))) {
					service.json.put("allocation", "ALLOCATED");
				}
			}
		}
		if (Boolean.TRUE.equals(params.get("setToRemoveAllocation"))) {
			application.json.put("allocation", "TO_REMOVE");
			for (ServiceState service : application.services.values()) {
				service.json.put("allocation", "TO_REMOVE");
			}
		}
	}

	private static void command(ServiceState service, String command) {
		if (!"ALLOCATED".equals(service.json.get("allocation"))) {
			throw new Status(409, "The service " + service.json.get("name") + " is not allocated");
		}
		if ("stopNode".equals(command)) {
			service.running = false;
		} else if ("startNode".equals(command)) {
			service.running = true;
			service.starts++;
		} else if ("clearDatabase".equals(command) && "MYSQL".equals(service.json.get("type"))) {
			service.files.clear();
			service.clears++;
		} else {
			throw new Status(400, "Unknown command " + command + " for " + service.json.get("name"));
		}
	}

	private static List<Map<String, Object>> metrics(ServiceState service) {
		long bytes = 0;
		for (byte[] content : service.files.values()) {
			bytes += content.length;
		}
		Object[][] values = { { "running", service.running }, { "starts", service.starts }, { "clears", service.clears },
				{ "files", service.files.size() }, { "bytes", bytes } };
		List<Map<String, Object>> metrics = new ArrayList<>();
		for (Object[] value : values) {
			Map<String, Object> metric = new LinkedHashMap<>();
			metric.put("name", value[0]);
			metric.put("value", value[1]);
			metrics.add(metric);
		}
		return metrics;
	}

	/** The controller of an application: file deltas against the files it holds, then applying them. */
	private Object controller(HttpExchange exchange, List<String> path, byte[] body) throws IOException {
		if (path.size() != 4 || !path.get(3).equals("repo")) {
			throw new Status(404, "No such resource");
		}
		ApplicationState application = find(find(domains, path.get(1), "domain").applications, path.get(2), "application");
		ServiceState server = application.services.get("tomcat");
		Map<String, List<byte[]>> parts = new HashMap<>();
		Map<String, byte[]> uploaded = new HashMap<>();
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (!boundary.find()) {
			throw new Status(400, "A multipart body is expected");
		}
		for (MIMEPart part : new MIMEMessage(new java.io.ByteArrayInputStream(body), boundary.group(1)).getAttachments()) {
			String disposition = part.getHeader("Content-Disposition").get(0);
			Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(disposition);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(disposition);
			byte[] content = part.readOnce().readAllBytes();
			name.find();
			parts.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(content);
			if (fileName.find()) {
				uploaded.put(fileName.group(1), content);
			}
		}
		if (!parts.containsKey("directoryId") || !new String(parts.get("directoryId").get(0), StandardCharsets.UTF_8)
				.equals(application.json.get("name") + "$" + application.seed)) {
			throw new Status(403, "Wrong directory id");
		}
		if (exchange.getRequestMethod().equals("POST")) {
			Map<String, String> local = new HashMap<>();
			for (Map<String, String> status : read(parts.get("statuses").get(0), new TypeReference<List<Map<String, String>>>() {
			})) {
				local.put(status.get("path"), status.get("checksum"));
			}
			List<Map<String, Object>> deltas = new ArrayList<>();
			for (Map.Entry<String, String> file : new TreeMap<>(local).entrySet()) {
				if (!server.files.containsKey(file.getKey())) {
					deltas.add(delta("ADD", file.getKey(), file.getValue()));
				} else if (!checksum(server.files.get(file.getKey())).equals(file.getValue())) {
					deltas.add(delta("UPDATE", file.getKey(), file.getValue()));
				}
			}
			for (Map.Entry<String, byte[]> file : server.files.entrySet()) {
				if (!local.containsKey(file.getKey())) {
					deltas.add(delta("DELETE", file.getKey(), checksum(file.getValue())));
				}
			}
			return deltas;
		}
		Map<String, byte[]> files = new TreeMap<>(server.files);
		for (Map<String, Object> delta : read(parts.get("deltas").get(0), new TypeReference<List<Map<String, Object>>>() {
		})) {
			Map<?, ?> status = (Map<?, ?>) delta.get("status");
			String type = String.valueOf(delta.get("type"));
			String filePath = (String) status.get("path");
			String checksum = (String) status.get("checksum");
			if (type.equals("DELETE")) {
				files.remove(filePath);
			} else {
				byte[] content = uploaded.get(checksum);
				if (content == null || !checksum(content).equals(checksum)) {
					throw new Status(400, "The content sent for " + filePath + " does not match its checksum");
				}
				files.put(filePath, content);
			}
		}
		server.files = files;
		return null;
	}

	private static Map<String, Object> delta(String type, String path, String checksum) {
		Map<String, Object> status = new LinkedHashMap<>();
		status.put("path", path);
		status.put("checksum", checksum);
		Map<String, Object> delta = new LinkedHashMap<>();
		delta.put("type", type);
		delta.put("status", status);
		return delta;
	}

	/** The checksum of FileStatus: the SHA-1 of the git blob of the content. */
	private static String checksum(byte[] content) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(("blob " + content.length + "\0").getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : sha1.digest(content)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private DomainState domain(String name) {
		return find(domains, name, "domain");
	}

	private static <K, V> V find(Map<K, V> map, K key, String what) {
		V value = key == null ? null : map.get(key);
		if (value == null) {
			throw new Status(404, "No " + what + " " + key);
		}
		return value;
	}

	private static void admin(String scope) {
		if (scope != null) {
			throw new Status(403, "Only the administrator can do that");
		}
	}

	private static Map<String, Object> group(String code, String name, String status) {
		Map<String, Object> group = new LinkedHashMap<>();
		group.put("code", code);
		group.put("name", name);
		group.put("status", status);
		return group;
	}

	private static List<Map<String, Object>> jsons(Map<String, ?> states) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Object state : states.values()) {
			result.add(state instanceof DomainState ? ((DomainState) state).json
					: state instanceof ApplicationState ? ((ApplicationState) state).json : ((ServiceState) state).json);
		}
		return result;
	}

	private static String newKey() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static <T> T read(byte[] json, TypeReference<T> type) {
		try {
			return JSON.readValue(json, type);
		} catch (IOException e) {
			throw new Status(400, "Bad JSON: " + e.getMessage());
		}
	}

	private static String write(Object value) {
		try {
			return JSON.writeValueAsString(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
