// Stand-in for the AWS services the plug-in calls (Elastic Beanstalk, RDS, S3: servers that command other machines,
// not to be had here). State is kept in memory; every answer is computed from the calls made so far.
// The plug-in builds its clients on the SDK's default https endpoints, so this is an HTTPS proxy: it answers CONNECT,
// ends TLS with a self-signed certificate made at start, and serves each request by its Host header. Runs set
// -Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT -Dcom.amazonaws.sdk.disableCertChecking=true.
// Start data: the RDS DB instance "shopdb"; no call creates DB instances.
// Usage: AwsStandIn PORT
package com.cyderex.stubs;

import static com.cyderex.stubs.StandIns.map;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Answers the plug-in's Elastic Beanstalk, RDS and S3 calls from in-memory maps behind a CONNECT
 * proxy, handling one request at a time under a lock on the instance. Unlike AWS, it never checks
 * request signatures or credentials, so any call is accepted.
 */
public final class AwsStandIn {
	private final ServerSocket server;
	private final SSLContext tls;
	private final Map<String, Map<String, Object>> applications = new LinkedHashMap<>();
	private final List<Map<String, Object>> versions = new ArrayList<>();
	private final Map<String, Map<String, Object>> templates = new HashMap<>();
	private final Map<String, Map<String, Object>> environments = new LinkedHashMap<>();
	private final List<Map<String, Object>> dbInstances = new ArrayList<>();
	private final Map<String, String> bucketDates = new LinkedHashMap<>();
	private final Map<String, Map<String, byte[]>> objects = new HashMap<>();

	private static final class Reply {
		int status = 200;
		final Map<String, String> headers = new LinkedHashMap<>();
		byte[] body = new byte[0];
	}

	private static final class AwsError extends RuntimeException {
		final int status;
		final String code;

		AwsError(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private AwsStandIn(int port) throws Exception {
		File keyStore = File.createTempFile("aws-stand-in", ".p12");
		keyStore.deleteOnExit();
		tls = StandIns.serverContext(StandIns.selfSignedKeyStore("amazonaws.com", keyStore));
		server = new ServerSocket(port);
		dbInstances.add(map("DBInstanceIdentifier", "shopdb", "DBInstanceClass", "db.t2.micro", "Engine", "mysql",
				"DBInstanceStatus", "available", "MasterUsername", "admin", "DBName", "shop", "Endpoint",
				map("Address", "shopdb.stand-in.us-east-1.rds.amazonaws.com", "Port", "3306"), "AllocatedStorage", "20",
				"InstanceCreateTime", now()));
	}

	public static AwsStandIn start(int port) throws Exception {
		AwsStandIn standIn = new AwsStandIn(port);
		Thread acceptor = new Thread(standIn::accept, "aws-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
		return standIn;
	}

	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("AWS stand-in: HTTPS proxy on localhost:" + args[0]);
		Thread.currentThread().join();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread connection = new Thread(() -> serve(socket), "aws-stand-in-connection");
				connection.setDaemon(true);
				connection.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket plain = socket) {
			InputStream in = plain.getInputStream();
			String[] connect = readLine(in).split(" ");
			readHeaders(in);
			if (!connect[0].equals("CONNECT")) {
				plain.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
				return;
			}
			plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), true);
			secure.setUseClientMode(false);
			InputStream sin = secure.getInputStream();
			OutputStream out = secure.getOutputStream();
			String requestLine;
			while ((requestLine = readLine(sin)) != null && !requestLine.isEmpty()) {
				String[] request = requestLine.split(" ");
				Map<String, String> headers = readHeaders(sin);
				if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
					out.flush();
				}
				byte[] body = readBody(sin, headers);
				Reply reply = new Reply();
				synchronized (this) {
					handle(request[0], headers.get("host").replaceFirst(":\\d+$", ""), request[1], body, reply);
				}
				StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " Stand-in\r\n");
				reply.headers.put("Content-Length", String.valueOf(request[0].equals("HEAD") ? 0 : reply.body.length));
				for (Map.Entry<String, String> header : reply.headers.entrySet()) {
					head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
				}
				out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
				if (!request[0].equals("HEAD")) {
					out.write(reply.body);
				}
				out.flush();
			}
		} catch (Exception e) {
			// connection ended
		}
	}

	private void handle(String method, String host, String target, byte[] body, Reply reply) {
		boolean query = host.startsWith("elasticbeanstalk.") || host.startsWith("rds.");
		try {
			if (query) {
				Map<String, String> params = form(new String(body, StandardCharsets.UTF_8));
				String action = params.get("Action");
				String result = host.startsWith("rds.") ? rds(action) : elasticBeanstalk(action, params);
				String xmlns = host.startsWith("rds.") ? "http://rds.amazonaws.com/doc/2014-10-31/"
						: "http://elasticbeanstalk.amazonaws.com/docs/2010-12-01/";
				xml(reply, "<" + action + "Response xmlns=\"" + xmlns + "\">" + el(action + "Result", result)
						+ el("ResponseMetadata", text("RequestId", UUID.randomUUID())) + "</" + action + "Response>");
			} else if (host.equals("s3.amazonaws.com") || host.endsWith(".s3.amazonaws.com")) {
				String path = URLDecoder.decode(target.replaceFirst("\\?.*", ""), "UTF-8");
				String bucket = host.equals("s3.amazonaws.com") ? null : host.substring(0, host.length() - ".s3.amazonaws.com".length());
				if (bucket == null && path.length() > 1) {
					bucket = path.substring(1).replaceFirst("/.*", "");
					path = path.substring(bucket.length() + 1);
				}
				s3(method, bucket, path.replaceFirst("^/", ""), body, reply);
			} else {
				throw new AwsError(404, "UnknownEndpoint", "No stand-in for " + host);
			}
		} catch (AwsError e) {
			reply.status = e.status;
			String error = text("Code", e.code) + text("Message", e.getMessage());
			xml(reply, query ? el("ErrorResponse", el("Error", text("Type", "Sender") + error) + text("RequestId", UUID.randomUUID()))
					: el("Error", error));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String elasticBeanstalk(String action, Map<String, String> params) {
		String applicationName = params.get("ApplicationName");
		switch (String.valueOf(action)) {
		case "DescribeApplications":
			// Returns every application and ignores any ApplicationNames filter, whereas Elastic
			// Beanstalk returns only the named applications.
			return members("Applications", new ArrayList<>(applications.values()));
		case "CreateApplication":
			if (applicationName == null || applicationName.isEmpty() || applications.containsKey(applicationName)) {
				throw invalid("Application " + applicationName + " already exists or has no name.");
			}
			applications.put(applicationName, map("ApplicationName", applicationName, "Description", params.get("Description"),
					"DateCreated", now(), "DateUpdated", now(), "Versions", new ArrayList<String>(),
					"ConfigurationTemplates", new ArrayList<String>()));
			return el("Application", xml(applications.get(applicationName)));
		case "DescribeApplicationVersions":
			List<Map<String, Object>> found = new ArrayList<>();
			for (Map<String, Object> version : versions) {
				if (applicationName == null || applicationName.equals(version.get("ApplicationName"))) {
					found.add(version);
				}
			}
			return members("ApplicationVersions", found);
		case "CreateApplicationVersion":
			Map<String, Object> application = application(applicationName);
			String label = params.get("VersionLabel");
			String bucket = params.get("SourceBundle.S3Bucket");
			String key = params.get("SourceBundle.S3Key");
			if (label == null || version(applicationName, label) != null) {
				throw invalid("Application Version " + label + " already exists or has no label.");
			}
			if (!objects.containsKey(bucket) || !objects.get(bucket).containsKey(key)) {
				throw invalid("Unable to download from S3 location (Bucket: " + bucket + ", Key: " + key + ").");
			}
			Map<String, Object> version = map("ApplicationName", applicationName, "Description", params.get("Description"),
					"VersionLabel", label, "SourceBundle", map("S3Bucket", bucket, "S3Key", key), "DateCreated", now(),
					"DateUpdated", now(), "Status", "PROCESSED");
			versions.add(version);
			list(application, "Versions").add(label);
			return el("ApplicationVersion", xml(version));
		case "CreateConfigurationTemplate":
			String templateName = params.get("TemplateName");
			if (templateName == null || templates.containsKey(applicationName + "/" + templateName)) {
				throw invalid("Configuration Template " + templateName + " already exists or has no name.");
			}
			list(application(applicationName), "ConfigurationTemplates").add(templateName);
			Map<String, Object> template = map("ApplicationName", applicationName, "TemplateName", templateName,
					"Description", params.get("Description"), "DateCreated", now(), "DateUpdated", now());
			templates.put(applicationName + "/" + templateName, template);
			return xml(template);
		// Filters only by ApplicationName and ignores EnvironmentNames, whereas Elastic Beanstalk
		// also narrows the result by the names given.
		case "DescribeEnvironments":
			List<Map<String, Object>> matching = new ArrayList<>();
			for (Map<String, Object> environment : environments.values()) {
				if (applicationName == null || applicationName.equals(environment.get("ApplicationName"))) {
					matching.add(environment);
				}
			}
			return members("Environments", matching);
		case "CreateEnvironment":
			String environmentName = params.get("EnvironmentName");
			application(applicationName);
			if (environmentName == null || environments.containsKey(environmentName)) {
				throw invalid("Environment " + environmentName + " already exists or has no name.");
			}
			if (params.get("TemplateName") != null && !templates.containsKey(applicationName + "/" + params.get("TemplateName"))) {
				throw invalid("No Configuration Template named '" + params.get("TemplateName") + "' found.");
			}
			checkVersion(applicationName, params.get("VersionLabel"));
			// A new environment is Ready and Green at once, whereas Elastic Beanstalk first
			// reports it as Launching until its resources are up.
			Map<String, Object> environment = map("EnvironmentName", environmentName, "EnvironmentId",
					"e-" + UUID.randomUUID().toString().substring(0, 10), "ApplicationName", applicationName, "VersionLabel",
					params.get("VersionLabel"), "TemplateName", params.get("TemplateName"), "EndpointURL", environmentName
					+ ".elasticbeanstalk.com", "CNAME", environmentName + ".elasticbeanstalk.com", "DateCreated", now(),
					"DateUpdated", now(), "Status", "Ready", "Health", "Green");
			environments.put(environmentName, environment);
			return xml(environment);
		case "UpdateEnvironment":
			Map<String, Object> updated = environments.get(params.get("EnvironmentName"));
			if (updated == null) {
				throw invalid("No Environment found for EnvironmentName = '" + params.get("EnvironmentName") + "'.");
			}
			if (params.get("VersionLabel") != null) {
				checkVersion((String) updated.get("ApplicationName"), params.get("VersionLabel"));
				// The version switches at once and the status stays Ready, whereas Elastic
				// Beanstalk moves the environment to Updating until the deployment ends.
				updated.put("VersionLabel", params.get("VersionLabel"));
			}
			updated.put("DateUpdated", now());
			return xml(updated);
		default:
			throw new AwsError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
		}
	}

	/**
	 * Any DBInstanceIdentifier parameter is ignored, so every instance is listed, whereas RDS
	 * returns only the named instance or a DBInstanceNotFound error.
	 */
	private String rds(String action) {
		if (!"DescribeDBInstances".equals(action)) {
			throw new AwsError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
		}
		StringBuilder instances = new StringBuilder();
		for (Map<String, Object> instance : dbInstances) {
			instances.append(el("DBInstance", xml(instance)));
		}
		return el("DBInstances", instances.toString());
	}

	private void s3(String method, String bucket, String key, byte[] body, Reply reply) {
		if (bucket == null && method.equals("GET")) {
			StringBuilder buckets = new StringBuilder();
			for (Map.Entry<String, String> entry : bucketDates.entrySet()) {
				buckets.append(el("Bucket", text("Name", entry.getKey()) + text("CreationDate", entry.getValue())));
			}
			xml(reply, el("ListAllMyBucketsResult", el("Owner", text("ID", "stand-in") + text("DisplayName", "stand-in"))
					+ el("Buckets", buckets.toString())));
		} else if (bucket != null && key.isEmpty() && method.equals("PUT")) {
			if (bucketDates.containsKey(bucket)) {
				throw new AwsError(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded.");
			}
			bucketDates.put(bucket, now());
			objects.put(bucket, new LinkedHashMap<>());
			reply.headers.put("Location", "/" + bucket);
		} else if (bucket == null || !objects.containsKey(bucket)) {
			throw new AwsError(404, "NoSuchBucket", "The specified bucket does not exist");
		} else if (key.isEmpty() && method.equals("HEAD")) {
			// The region is always us-east-1, whereas S3 reports the region the bucket was created
			// in.
			reply.headers.put("x-amz-bucket-region", "us-east-1");
		} else if (!key.isEmpty() && method.equals("PUT")) {
			// Only the body is kept, and x-amz-meta-* and Content-Type headers are dropped,
			// whereas S3 stores them and returns them on GET and HEAD.
			objects.get(bucket).put(key, body);
			reply.headers.put("ETag", "\"" + md5(body) + "\"");
		} else if (!key.isEmpty() && (method.equals("GET") || method.equals("HEAD")) && objects.get(bucket).containsKey(key)) {
			// Range headers are ignored, so the whole object is always sent, whereas S3 answers a
			// Range request with 206 and only the requested bytes.
			reply.body = objects.get(bucket).get(key);
			reply.headers.put("ETag", "\"" + md5(reply.body) + "\"");
			reply.headers.put("Content-Type", "application/octet-stream");
		} else {
			// A GET on a bucket with no key, which lists objects in S3, and any DELETE end here
			// with 404 NoSuchKey, whereas S3 lists the objects or deletes the object.
			throw new AwsError(404, "NoSuchKey", "The specified key does not exist.");
		}
	}

	private Map<String, Object> application(String name) {
		Map<String, Object> application = name == null ? null : applications.get(name);
		if (application == null) {
			throw invalid("No Application named '" + name + "' found.");
		}
		return application;
	}

	@SuppressWarnings("unchecked")
	private static List<String> list(Map<String, Object> application, String name) {
		return (List<String>) application.get(name);
	}

	private Map<String, Object> version(String applicationName, String label) {
		for (Map<String, Object> version : versions) {
			if (version.get("ApplicationName").equals(applicationName) && version.get("VersionLabel").equals(label)) {
				return version;
			}
		}
		return null;
	}

	private void checkVersion(String applicationName, String label) {
		if (label != null && version(applicationName, label) == null) {
			throw invalid("No Application Version named '" + label + "' found.");
		}
	}

	private static AwsError invalid(String message) {
		return new AwsError(400, "InvalidParameterValue", message);
	}

	private static String members(String name, List<Map<String, Object>> entries) {
		StringBuilder members = new StringBuilder();
		for (Map<String, Object> entry : entries) {
			members.append(el("member", xml(entry)));
		}
		return el(name, members.toString());
	}

	@SuppressWarnings("unchecked")
	private static String xml(Map<String, Object> fields) {
		StringBuilder xml = new StringBuilder();
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			Object value = field.getValue();
			if (value instanceof Map) {
				xml.append(el(field.getKey(), xml((Map<String, Object>) value)));
			} else if (value instanceof List) {
				StringBuilder members = new StringBuilder();
				for (Object member : (List<?>) value) {
					members.append(text("member", member));
				}
				xml.append(el(field.getKey(), members.toString()));
			} else {
				xml.append(text(field.getKey(), value));
			}
		}
		return xml.toString();
	}

	private static void xml(Reply reply, String xml) {
		reply.headers.put("Content-Type", "text/xml");
		reply.headers.put("x-amz-request-id", UUID.randomUUID().toString());
		reply.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
	}

	private static String el(String name, String content) {
		return "<" + name + ">" + content + "</" + name + ">";
	}

	private static String text(String name, Object value) {
		return value == null ? "" : el(name, String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static String md5(byte[] content) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
			}
		}
		return params;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<>();
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		return headers;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int size;
			while ((size = Integer.parseInt(readLine(in).replaceFirst(";.*", "").trim(), 16)) > 0) {
				body.write(in.readNBytes(size));
				readLine(in);
			}
			readHeaders(in);
			return body.toByteArray();
		}
		return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
	}
}
