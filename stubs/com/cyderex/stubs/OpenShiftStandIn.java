// Stand-in for an OpenShift v2 broker and the SSH host of its gears (a service that commands other machines, not to
// be had here). State is kept in memory; every answer is computed from the calls made so far.
// Broker: https://localhost:HTTPS_PORT/broker/rest/... with the JSON that openshift-java-client parses, behind a
// self-signed certificate made at start into KEY_STORE (PKCS12, password "stand-in"): runs trust it with
// -Djavax.net.ssl.trustStore=KEY_STORE -Djavax.net.ssl.trustStorePassword=stand-in.
// Gears: SSH on localhost:SSH_PORT (Apache MINA), user = application UUID, public keys registered by its owner;
// answers rhc-list-ports, git-receive-pack into the application's repository, and allows port forwarding.
// Start data: the users given as USER:PASSWORD; no call creates users.
// Usage: OpenShiftStandIn HTTPS_PORT SSH_PORT KEY_STORE USER:PASSWORD...
package com.cyderex.stubs;

import static com.cyderex.stubs.StandIns.map;

import com.cyderex.stubs.StandIns.Status;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jgit.internal.storage.dfs.DfsRepositoryDescription;
import org.eclipse.jgit.internal.storage.dfs.InMemoryRepository;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.ReceivePack;

/**
 * Imitates an OpenShift v2 broker's REST API over HTTPS and the SSH side of its gears, keeping
 * users, keys, domains and applications in memory. Broker requests go through handle, which checks
 * Basic credentials and passes the method and path segments to route. Each application created
 * there gets a UUID that is also its SSH login, accepted only with a key its owner registered.
 * Commands on a gear act on that application's in-memory git repository.
 */
public final class OpenShiftStandIn {
	private static final String REST = "/broker/rest/";
	private static final String SUFFIX = "stand-in.localhost";
	private static final ObjectMapper JSON = new ObjectMapper();

	private final HttpsServer broker;
	private final SshServer ssh;
	private final Map<String, UserState> users = new LinkedHashMap<>();
	private final Map<String, ApplicationState> applicationsByUuid = new LinkedHashMap<>();

	private static final class UserState {
		final String login;
		final String password;
		final Map<String, Map<String, Object>> keys = new LinkedHashMap<>();
		final Map<String, Map<String, ApplicationState>> domains = new LinkedHashMap<>();

		UserState(String login, String password) {
			this.login = login;
			this.password = password;
		}
	}

	private static final class ApplicationState {
		UserState owner;
		String domain;
		String name;
		String uuid;
		String gearHost;
		final List<Map<String, Object>> cartridges = new ArrayList<>();
		final Map<String, String> environment = new LinkedHashMap<>();
		final Repository repository = new InMemoryRepository(new DfsRepositoryDescription("gear"));
	}

	private OpenShiftStandIn(int httpsPort, int sshPort, File keyStore, String... userPasswords) throws Exception {
		for (String userPassword : userPasswords) {
			String[] loginPassword = userPassword.split(":", 2);
			users.put(loginPassword[0], new UserState(loginPassword[0], loginPassword[1]));
		}
		broker = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
		broker.setHttpsConfigurator(new HttpsConfigurator(StandIns.serverContext(StandIns.selfSignedKeyStore("localhost", keyStore))));
		broker.createContext(REST, this::handle);
		ssh = SshServer.setUpDefaultServer();
		ssh.setHost("localhost");
		ssh.setPort(sshPort);
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
		hostKeys.setAlgorithm("RSA");
		ssh.setKeyPairProvider(hostKeys);
		ssh.setPublickeyAuthenticator((uuid, key, session) -> authorizedKey(uuid, PublicKeyEntry.toString(key)));
		ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		ssh.setCommandFactory((channel, command) -> new GearCommand(command));
	}

	public static OpenShiftStandIn start(int httpsPort, int sshPort, File keyStore, String... userPasswords) throws Exception {
		OpenShiftStandIn standIn = new OpenShiftStandIn(httpsPort, sshPort, keyStore, userPasswords);
		standIn.broker.start();
		standIn.ssh.start();
		return standIn;
	}

	public void stop() throws IOException {
		broker.stop(0);
		ssh.stop(true);
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]),
				java.util.Arrays.copyOfRange(args, 3, args.length));
		System.out.println("OpenShift stand-in: broker https://localhost:" + args[0] + REST + "api, gears ssh://localhost:" + args[1]);
	}

	/** The known_hosts line of the gears' host key, for runs that trust it. */
	public String knownHost() throws Exception {
		return "localhost " + PublicKeyEntry.toString(ssh.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
	}

	/** The git repository of a gear, as its pushes left it. */
	public synchronized Repository repository(String domain, String application) {
		for (ApplicationState state : applicationsByUuid.values()) {
			if (state.domain.equals(domain) && state.name.equals(application)) {
				return state.repository;
			}
		}
		return null;
	}

	private synchronized boolean authorizedKey(String uuid, String openSshKey) {
		ApplicationState application = applicationsByUuid.get(uuid);
		if (application != null) {
			for (Map<String, Object> key : application.owner.keys.values()) {
				if (openSshKey.equals(key.get("type") + " " + key.get("content"))) {
					return true;
				}
			}
		}
		return false;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		Map<String, Object> answer = new LinkedHashMap<>();
		try {
			UserState user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = exchange.getRequestBody().readAllBytes();
			@SuppressWarnings("unchecked")
			Map<String, Object> params = body.length == 0 ? new LinkedHashMap<>() : JSON.readValue(body, Map.class);
			String path = exchange.getRequestURI().getPath().substring(REST.length()).replaceFirst("/$", "");
			Object[] typeAndData = route(exchange.getRequestMethod(), path.split("/"), params, user);
			answer.put("type", typeAndData[0]);
			answer.put("data", typeAndData[1]);
			answer.put("status", "ok");
			answer.put("messages", new ArrayList<>());
			code = exchange.getRequestMethod().equals("POST") ? 201 : 200;
		} catch (Status e) {
			code = e.code;
			Map<String, Object> message = new LinkedHashMap<>();
			message.put("text", e.getMessage());
			message.put("severity", "error");
			message.put("exit_code", 1);
			answer.put("type", null);
			answer.put("data", null);
			answer.put("status", code == 404 ? "not_found" : code == 401 ? "unauthorized" : "unprocessable_entity");
			answer.put("messages", List.of(message));
		}
		byte[] bytes = JSON.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private UserState authenticate(String authorization) {
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] loginPassword = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			UserState user = users.get(loginPassword[0]);
			if (user != null && loginPassword.length == 2 && user.password.equals(loginPassword[1])) {
				return user;
			}
		}
		throw new Status(401, "Your credentials are not authorized to access this server");
	}

	private Object[] route(String method, String[] path, Map<String, Object> params, UserState user) {
		String route = method + " " + path[0] + " " + path.length;
		switch (route) {
		case "GET api 1":
			return data("links", links("GET_USER", "GET", "user", "LIST_DOMAINS", "GET", "domains", "ADD_DOMAIN", "POST", "domains"));
		case "GET user 1":
			// max_gears is fixed at 16 for every user, whereas the real broker reports each user's
			// own gear limit.
			return data("user", map("id", user.login, "login", user.login, "max_gears", 16, "consumed_gears", gears(user),
					"links", links("LIST_KEYS", "GET", "user/keys", "ADD_KEY", "POST", "user/keys")));
		case "GET user 2":
			return data("keys", new ArrayList<>(user.keys.values()));
		case "POST user 2":
			String keyName = required(params, "name");
			if (user.keys.containsKey(keyName)) {
				throw new Status(409, "SSH key with name " + keyName + " already exists");
			}
			Map<String, Object> key = map("name", keyName, "type", required(params, "type"), "content", required(params, "content"),
					"links", links("DELETE", "DELETE", "user/keys/" + keyName, "UPDATE", "PUT", "user/keys/" + keyName));
			user.keys.put(keyName, key);
			return data("key", key);
		case "DELETE user 3":
			found(user.keys.remove(path[2]), "SSH key " + path[2]);
			return data(null, null);
		case "PUT user 3":
			Map<String, Object> updated = found(user.keys.get(path[2]), "SSH key " + path[2]);
			updated.put("type", required(params, "type"));
			updated.put("content", required(params, "content"));
			return data("key", updated);
		case "GET domains 1":
			List<Object> domains = new ArrayList<>();
			for (String id : user.domains.keySet()) {
				domains.add(domain(id));
			}
			return data("domains", domains);
		case "POST domains 1":
			String id = required(params, "id");
			for (UserState other : users.values()) {
				if (other.domains.containsKey(id)) {
					throw new Status(422, "Namespace '" + id + "' is already in use. Please choose another.");
				}
			}
			user.domains.put(id, new LinkedHashMap<>());
			return data("domain", domain(id));
		default:
		}
		if (!path[0].equals("domain") || path.length < 2) {
			throw new Status(404, "No such resource");
		}
		Map<String, ApplicationState> applications = found(user.domains.get(path[1]), "Domain " + path[1]);
		// No route here deletes a domain or an application, although the real broker accepts
		// DELETE on both.
		switch (route) {
		case "GET domain 2":
			return data("domain", domain(path[1]));
		case "GET domain 3":
			List<Object> list = new ArrayList<>();
			for (ApplicationState application : applications.values()) {
				list.add(application(application));
			}
			return data("applications", list);
		case "POST domain 3":
			return data("application", application(createApplication(user, path[1], applications, params)));
		default:
		}
		ApplicationState application = path.length > 3 && path[2].equals("applications") ? applications.get(path[3]) : null;
		found(application, "Application " + (path.length > 3 ? path[3] : ""));
		if (route.equals("GET domain 4")) {
			return data("application", application(application));
		}
		switch (method + " " + (path.length == 5 ? path[4] : "")) {
		case "GET cartridges":
			return data("cartridges", application.cartridges);
		case "POST cartridges":
			Object cartridge = params.containsKey("cartridge") ? params.get("cartridge") : params;
			return data("cartridge", addCartridge(application, (Map<?, ?>) cartridge, "embedded"));
		case "GET environment-variables":
			List<Object> variables = new ArrayList<>();
			for (Map.Entry<String, String> variable : application.environment.entrySet()) {
				variables.add(map("name", variable.getKey(), "value", variable.getValue(), "links", map()));
			}
			return data("environment_variables", variables);
		case "POST environment-variables":
			application.environment.put(required(params, "name"), required(params, "value"));
			return data("environment_variable", map("name", params.get("name"), "value", params.get("value"), "links", map()));
		default:
			throw new Status(404, "No such resource");
		}
	}

	private ApplicationState createApplication(UserState user, String domain, Map<String, ApplicationState> applications,
			Map<String, Object> params) {
		// Only name and cartridges are read from the request; a scale or gear_profile parameter is
		// ignored, where the real broker would honour it.
		String name = required(params, "name");
		if (!name.matches("[a-zA-Z0-9]+") || applications.containsKey(name)) {
			throw new Status(422, "Application name '" + name + "' is invalid or already in use");
		}
		ApplicationState application = new ApplicationState();
		application.owner = user;
		application.domain = domain;
		application.name = name;
		application.uuid = UUID.randomUUID().toString().replace("-", "");
		application.gearHost = "127.1." + (applicationsByUuid.size() + 1) + ".1";
		List<?> cartridges = params.get("cartridges") instanceof List ? (List<?>) params.get("cartridges") : List.of();
		if (cartridges.isEmpty()) {
			throw new Status(422, "An application needs a cartridge");
		}
		for (Object cartridge : cartridges) {
			addCartridge(application, (Map<?, ?>) cartridge, application.cartridges.isEmpty() ? "standalone" : "embedded");
		}
		applications.put(name, application);
		applicationsByUuid.put(application.uuid, application);
		return application;
	}

	/** A cartridge named by its "name", or downloaded from its "url" and named by the URL's host. */
	private static Map<String, Object> addCartridge(ApplicationState application, Map<?, ?> spec, String type) {
		String url = (String) spec.get("url");
		// Nothing is fetched from the URL: the host name alone becomes the cartridge name. The
		// real broker downloads the cartridge manifest from that URL and takes the name from it.
		String name = url != null ? java.net.URI.create(url).getHost() : (String) spec.get("name");
		if (name == null) {
			throw new Status(422, "A cartridge needs a name or a URL");
		}
		for (Map<String, Object> cartridge : application.cartridges) {
			if (cartridge.get("name").equals(name)) {
				throw new Status(422, name + " is already embedded in " + application.name);
			}
		}
		Map<String, Object> cartridge = map("name", name, "display_name", name, "type", type, "url", url, "links", map());
		application.cartridges.add(cartridge);
		return cartridge;
	}

	private Map<String, Object> application(ApplicationState application) {
		String base = "domain/" + application.domain + "/applications/" + application.name + "/";
		// creation_time is a constant, not the time the application was made, and scalable and
		// gear_profile are fixed, unlike the real broker, which reports each application's own
		// values.
		return map("name", application.name, "uuid", application.uuid, "domain_id", application.domain, "framework",
				application.cartridges.get(0).get("name"), "creation_time", "2026-01-01T00:00:00Z", "scalable", false,
				"gear_profile", "small", "app_url", "http://" + application.name + "-" + application.domain + "." + SUFFIX + "/",
				"ssh_url", "ssh://" + application.uuid + "@localhost", "git_url", "ssh://" + application.uuid + "@localhost/~/git/"
						+ application.name + ".git/", "deployment_type", "git", "aliases", List.of(), "cartridges",
				application.cartridges, "links", links("ADD_CARTRIDGE", "POST", base + "cartridges", "LIST_CARTRIDGES", "GET",
						base + "cartridges", "LIST_ENVIRONMENT_VARIABLES", "GET", base + "environment-variables",
						"SET_UNSET_ENVIRONMENT_VARIABLES", "POST", base + "environment-variables"));
	}

	private static Map<String, Object> domain(String id) {
		return map("id", id, "suffix", SUFFIX, "links", links("GET", "GET", "domain/" + id, "LIST_APPLICATIONS", "GET",
				"domain/" + id + "/applications", "ADD_APPLICATION", "POST", "domain/" + id + "/applications"));
	}

	private static int gears(UserState user) {
		int gears = 0;
		for (Map<String, ApplicationState> applications : user.domains.values()) {
			gears += applications.size();
		}
		return gears;
	}

	/** Links given as name, method, path relative to the REST API. */
	private static Map<String, Object> links(String... nameMethodPaths) {
		Map<String, Object> links = new LinkedHashMap<>();
		for (int i = 0; i < nameMethodPaths.length; i += 3) {
			links.put(nameMethodPaths[i], map("rel", nameMethodPaths[i], "method", nameMethodPaths[i + 1], "href", REST + nameMethodPaths[i + 2]));
		}
		return links;
	}

	private static Object[] data(String type, Object data) {
		return new Object[] { type, data };
	}

	private static String required(Map<String, Object> params, String name) {
		Object value = params.get(name);
		if (value == null || value.toString().isEmpty()) {
			throw new Status(422, "Parameter " + name + " is required");
		}
		return value.toString();
	}

	private static <T> T found(T value, String what) {
		if (value == null) {
			throw new Status(404, what + " not found");
		}
		return value;
	}

	/** A command run on a gear: rhc-list-ports or git-receive-pack into the gear's repository. */
	private final class GearCommand implements Command {
		private final String command;
		private InputStream in;
		private OutputStream out;
		private OutputStream err;
		private ExitCallback exit;

		GearCommand(String command) {
			this.command = command;
		}

		@Override
		public void start(ChannelSession channel, Environment environment) {
			ApplicationState application;
			synchronized (OpenShiftStandIn.this) {
				application = applicationsByUuid.get(channel.getSession().getUsername());
			}
			new Thread(() -> {
				int status = 0;
				try {
					if (command.equals("rhc-list-ports")) {
						StringBuilder ports = new StringBuilder();
						for (Map<String, Object> cartridge : application.cartridges) {
							String name = ((String) cartridge.get("name")).replaceFirst("-.*", "");
							int port = name.equals("mysql") ? 3306 : name.equals("postgresql") ? 5432 : 8080;
							ports.append(name.equals("mysql") || name.equals("postgresql") ? name : "http").append(" -> ")
									.append(application.gearHost).append(':').append(port).append('\n');
						}
						err.write(ports.toString().getBytes(StandardCharsets.UTF_8));
					} else if (command.matches("git-receive-pack '/?~/git/" + application.name + "\\.git/?'")) {
						new ReceivePack(application.repository).receive(in, out, err);
					} else {
						err.write(("Unknown command: " + command + "\n").getBytes(StandardCharsets.UTF_8));
						status = 127;
					}
					out.flush();
					err.flush();
				} catch (IOException e) {
					status = 1;
				}
				exit.onExit(status);
			}, "gear-command").start();
		}

		@Override
		public void destroy(ChannelSession channel) {
		}

		@Override
		public void setInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public void setOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setErrorStream(OutputStream err) {
			this.err = err;
		}

		@Override
		public void setExitCallback(ExitCallback exit) {
			this.exit = exit;
		}
	}
}
