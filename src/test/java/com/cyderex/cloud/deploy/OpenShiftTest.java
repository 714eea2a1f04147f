/*
 * Tests the OpenShift account and OpenShiftDeployer against a local OpenShift server with REST on
 * port 443 and SSH on 22, shared by all tests through class-level setup. startOpenShift points the
 * JVM trust store at the server's key store and writes the gears' host key to the user's
 * known_hosts, which the account's SSH steps check. The tests create domains and applications,
 * forward ports over an SSH session, expect an unknown host key and a wrong password to be
 * refused, and read the server's Git repository to check what each deploy pushed.
 */
package com.cyderex.cloud.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.cloud.model.CloudMetaModel;
import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.cloud.model.OpenShiftApplication;
import com.cyderex.mf.core.IModelUpdateSession;
import com.cyderex.mf.core.ModelDocument;
import com.cyderex.stubs.OpenShiftStandIn;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.openshift.client.IApplication;
import com.openshift.client.IApplicationPortForwarding;
import com.openshift.client.InvalidCredentialsOpenShiftException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenShiftTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static OpenShiftStandIn standIn;
	/**
	 * This is the known_hosts file in the home directory of the user running the tests; trustGears
	 * overwrites it and one test deletes it.
	 */
	private static final File KNOWN_HOSTS = new File(System.getProperty("user.home"), ".ssh/known_hosts");

	@BeforeClass
	public static void startOpenShift() throws Exception {
		File keyStore = new File(folder.getRoot(), "openshift-stand-in.p12");
		// The key store is written into the class folder and reused as the client trust store
		// below; the credentials given here must match what account() sets.
		standIn = OpenShiftStandIn.start(443, 22, keyStore, "jane:secret");
		// Set before any connection, so the JVM's HTTPS calls accept the server's certificate.
		System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
		trustGears();
	}

	/** The user accepts the gears' host key (as ssh-keyscan or a first ssh would write it). */
	private static void trustGears() throws Exception {
		// Creates the .ssh folder if missing and replaces any earlier known_hosts content with the
		// gears' single line.
		KNOWN_HOSTS.getParentFile().mkdirs();
		Files.write(KNOWN_HOSTS.toPath(), (standIn.knownHost() + "\n").getBytes());
	}

	@AfterClass
	public static void stopOpenShift() throws Exception {
		standIn.stop();
	}

	/**
	 * Builds an account in a fresh model document; only the password varies, so
	 * wrongPasswordIsRefused can pass a bad one.
	 */
	private static IOpenShiftService account(String password) {
		ModelDocument document = new ModelDocument(CloudMetaModel.INSTANCE);
		IOpenShiftService account = document.create(IOpenShiftService.class);
		IModelUpdateSession session = document.startUpdate();
		session.setProperty(account, IOpenShiftService.ServerURL.class, "localhost");
		session.setProperty(account, IOpenShiftService.Username.class, "jane");
		session.setProperty(account, IOpenShiftService.Password.class, password);
		document.endUpdate();
		return account;
	}

	@Test
	public void accountCreatesListsAndForwardsApplications() throws Exception {
		IOpenShiftService account = account("secret");
		// The created domain's id is the name given.
		assertEquals("acme", account.createDomainCallable("acme").call().getId());
		assertTrue(account.getDomainsCallable().call().contains("acme"));

		IApplication created = account.createOpenShiftApplicationCallable("shop", "acme").call();
		assertTrue(created.getEnvironmentVariable("MYSQL_DB_URL").getValue().matches("127\\.1\\.\\d+\\.1:3306"));
		assertEquals("127.0.0.1:3307", created.getEnvironmentVariable("MYSQL_LOCAL_DB_URL").getValue());
		// Databases are looked up by the application name joined to its domain, here shop-acme.
		assertEquals("mysql-5.1", account.getCloudDatabaseListCallable("shop-acme").call().get(0).getName());

		OpenShiftApplication listed = shop(account.getCloudApplicationListCallable().call());
		IApplication application = listed.getWrappedApplication();
		JSch jsch = new JSch();
		// The SSH session uses the key the listed application exposes, the application UUID as
		// user and the known_hosts written by trustGears, and it is set on the application before
		// forwarding starts.
		jsch.addIdentity(listed.getOpenShiftSSHKey());
		jsch.setKnownHosts(KNOWN_HOSTS.getPath());
		Session session = jsch.getSession(application.getUUID(), "localhost");
		session.connect();
		application.setSSHSession(session);
		// Each port is bound locally one above its remote port, so a remote 3306 binds local 3307.
		for (IApplicationPortForwarding port : application.getForwardablePorts()) {
			port.setLocalAddress("127.0.0.1");
			port.setLocalPort(port.getRemotePort() + 1);
		}
		application.startPortForwarding();

		// A fresh listing is expected to report forwarding as started, while the object that
		// started it reports it stopped; forwarding is stopped through the fresh object.
		IApplication again = shop(account.getCloudApplicationListCallable().call()).getWrappedApplication();
		assertFalse(application.isPortFowardingStarted());
		assertTrue(again.isPortFowardingStarted());
		again.stopPortForwarding();
	}

	/**
	 * Finds shop-acme in the listing, or fails with the whole listing in the message.
	 */
	private static OpenShiftApplication shop(List<OpenShiftApplication> applications) {
		for (OpenShiftApplication application : applications) {
			if (application.getName().equals("shop-acme")) {
				return application;
			}
		}
		throw new AssertionError("shop-acme is not listed in " + applications);
	}

	@Test
	public void gearWithAnUnknownHostKeyIsRefused() throws Exception {
		IOpenShiftService account = account("secret");
		account.createDomainCallable("other").call();
		KNOWN_HOSTS.delete();
		try {
			account.createOpenShiftApplicationCallable("shop", "other").call();
			fail("the gear's host key was never accepted");
		} catch (JSchException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("reject HostKey"));
		} finally {
			trustGears();
		}
	}

	/**
	 * A wrong password must be refused on the first REST call with
	 * InvalidCredentialsOpenShiftException.
	 */
	@Test(expected = InvalidCredentialsOpenShiftException.class)
	public void wrongPasswordIsRefused() throws Exception {
		account("wrong").getDomainsCallable().call();
	}

	@Test
	public void deployPushesTheWebappAndMarksHotDeploys() throws Exception {
		IOpenShiftService account = account("secret");
		account.createDomainCallable("web").call();
		account.createOpenShiftApplicationCallable("site", "web").call();
		// The deployer is expected to clone into this folder beside the webapp, named after the
		// application and domain.
		File repository = new File(folder.getRoot(), "site-web.openshift.git");
		List<String> calls = new ArrayList<String>();

		deploy(account, "<h1>Hi</h1>", "v1", calls);
		// The first deploy clones the repository and places the webapp under wr/webapps/ROOT, with
		// both files in the head commit.
		assertTrue(new File(repository, "wr/webapps/ROOT/index.html").isFile());
		assertEquals("[wr/webapps/ROOT/WEB-INF/classes/App.class, wr/webapps/ROOT/index.html]", pushedFiles().toString());
		assertTrue(calls.toString(), calls.contains("subTask Cloning application Git repository"));

		// Only the page changed, so the head commit carries the hot deploy marker.
		deploy(account, "<h1>Hello</h1>", "v1", calls);
		assertTrue(pushedFiles().contains(".openshift/markers/hot_deploy"));

		// Changed class content leaves the marker out.
		deploy(account, "<h1>Hello</h1>", "v2", calls);
		assertFalse(pushedFiles().contains(".openshift/markers/hot_deploy"));

		File cart = new File(folder.getRoot(), "site/WEB-INF/classes/com/acme/Cart.class");
		cart.getParentFile().mkdirs();
		Files.write(cart.toPath(), "v1".getBytes());
		// Adding a new class also leaves the marker out, and Cart.class appears in the head
		// commit.
		deploy(account, "<h1>Hello</h1>", "v2", calls);
		assertTrue(pushedFiles().contains("wr/webapps/ROOT/WEB-INF/classes/com/acme/Cart.class"));
		assertFalse(pushedFiles().contains(".openshift/markers/hot_deploy"));

		// Nothing changed since the last deploy, and neither Cart.class nor the marker is expected
		// in the head commit.
		deploy(account, "<h1>Hello</h1>", "v2", calls);
		assertFalse(pushedFiles().contains("wr/webapps/ROOT/WEB-INF/classes/com/acme/Cart.class"));
		assertFalse(pushedFiles().contains(".openshift/markers/hot_deploy"));
	}

	/**
	 * Rewrites the site webapp with the given page and class content, then deploys it to site-web;
	 * passing the same strings as before leaves file content unchanged.
	 */
	private static void deploy(IOpenShiftService account, String page, String classes, List<String> calls) throws Exception {
		File webapp = new File(folder.getRoot(), "site");
		new File(webapp, "WEB-INF/classes").mkdirs();
		Files.write(new File(webapp, "index.html").toPath(), page.getBytes());
		Files.write(new File(webapp, "WEB-INF/classes/App.class").toPath(), classes.getBytes());
		OpenShiftDeployer.deploy(account, "site-web", webapp, new RecordingMonitor(calls));
	}

	/**
	 * Lists every path in the tree of the master head commit of the server's web/site repository.
	 */
	private static List<String> pushedFiles() throws Exception {
		Repository repository = standIn.repository("web", "site");
		List<String> files = new ArrayList<String>();
		try (RevWalk walk = new RevWalk(repository); TreeWalk tree = new TreeWalk(repository)) {
			tree.addTree(walk.parseCommit(repository.resolve("refs/heads/master")).getTree());
			tree.setRecursive(true);
			while (tree.next()) {
				files.add(tree.getPathString());
			}
		}
		return files;
	}

	/**
	 * Records only beginTask, subTask and setSizeDiff calls, so tests can check deployer steps
	 * such as cloning the repository.
	 */
	private static final class RecordingMonitor implements OpenShiftDeployer.UploadMonitor {
		private final List<String> calls;

		RecordingMonitor(List<String> calls) {
			this.calls = calls;
		}

		public void start(int totalTasks) {
		}

		public void update(int completed) {
		}

		public void endTask() {
		}

		/**
		 * Returning false means this monitor never asks the deployer to cancel.
		 */
		public boolean isCancelled() {
			return false;
		}

		public void setTaskName(String name) {
		}

		public void beginTask(String title, int totalWork) {
			calls.add("beginTask " + title);
		}

		public void worked(int completed) {
		}

		public void done() {
		}

		public void logInfo(String message) {
		}

		public void logVerbose(String message) {
		}

		public void logError(String message, Throwable t) {
		}

		public void subTask(String name) {
			calls.add("subTask " + name);
		}

		public void setSizeDiff(String sizeDiff) {
			calls.add("setSizeDiff " + sizeDiff);
		}
	}
}
