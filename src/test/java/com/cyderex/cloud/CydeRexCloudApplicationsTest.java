/*
 * Tests the application, database and upload behaviour of the cloud classes against one local
 * manager started for the whole class on port 8080. ADMIN creates domains and applications, and
 * domainClient gives a test its own domain plus a client holding that domain's keys. Uploads go
 * through a Controller and an UploadMonitor, and their effect is read back from the manager's
 * service metrics and application metadata. The manager keeps its state across tests, so each test
 * works in a domain named for it alone.
 */
package com.cyderex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.cloud.client.ApplicationType;
import com.cyderex.cloud.client.CloudStatus;
import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.cloud.model.CloudMetaModel;
import com.cyderex.mf.core.IModelUpdateSession;
import com.cyderex.mf.core.ModelDocument;
import com.cyderex.stubs.CloudManagerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CydeRexCloudApplicationsTest {
	private static CloudManagerStandIn standIn;
	/**
	 * Uses the same key pair the manager is started with in startManager.
	 */
	private static final CydeRexCloudClient ADMIN = new CydeRexCloudClient("http://localhost:8080/cyderex_cloud", "<API_KEY>", "<SECRET_KEY>");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startManager() throws Exception {
		// Started once for the class, so every test shares this manager and whatever earlier tests
		// created in it.
		standIn = CloudManagerStandIn.start(8080, "<API_KEY>", "<SECRET_KEY>");
	}

	@AfterClass
	public static void stopManager() {
		standIn.stop();
	}

	/**
	 * Creates the domain with the admin client, then returns a client built from the new domain's
	 * own keys.
	 */
	private static CydeRexCloudClient domainClient(String domainName) {
		Domain domain = ADMIN.createDomain(domainName);
		return CydeRexCloudClientFactory.getClient(domain.getAccessKeyId(), domain.getSecretAccessKey());
	}

	@Test
	public void accountApplicationsThroughTheModel() throws Exception {
		Domain domain = ADMIN.createDomain("acme");
		ADMIN.createApplication("shop", ApplicationType.FREE_APPLICATION, "acme", "default");
		ADMIN.createApplication("crm", ApplicationType.M_APPLICATION, "acme", "default");
		// crm is marked for removal, so the listing through the account is expected to return shop
		// alone.
		ADMIN.updateDomainServiceToRemove("acme", "crm");
		// The account is given only the domain's keys, and these are enough for it to list that
		// domain's applications.
		ModelDocument document = new ModelDocument(CloudMetaModel.INSTANCE);
		ICydeRexCloudService account = document.create(ICydeRexCloudService.class);
		IModelUpdateSession session = document.startUpdate();
		session.setProperty(account, ICydeRexCloudService.ApiKey.class, domain.getAccessKeyId());
		session.setProperty(account, ICydeRexCloudService.SecretKey.class, domain.getSecretAccessKey());
		document.endUpdate();

		List<CloudApplication> applications = account.getCloudApplicationListCallable().call();

		assertEquals(1, applications.size());
		CloudApplication shop = applications.get(0);
		assertEquals("shop", shop.getName());
		assertEquals(CloudStatus.RUNNING, shop.getStatus());
		assertTrue(shop.isFreeApplication());
		// The public URL joins the application and domain names under the manager's host.
		assertEquals("[http://shop.acme.localhost/]", shop.getApplicationServer().getPublicUrls().toString());
		assertEquals(1, shop.getApplicationServer().getControllers().size());
	}

	@Test
	public void restartsTheServerAndClearsTheDatabase() {
		CydeRexCloudClient client = domainClient("dbs");
		client.createApplication("blog", ApplicationType.FREE_APPLICATION, "dbs", "default");
		CloudApplication blog = CydeRexCloudUtils.getApplication(client, CydeRexCloudUtils.getDomain(client), "blog");

		assertTrue(blog.canRestartApplicationServer());
		blog.restartApplicationServer();
		// One restart takes the tomcat starts metric to 1.
		assertEquals(1, metric(client, "dbs", "blog", "tomcat", "starts"));
		Database database = blog.getDatabase();
		// The database values derive from the application: its name is the application's, the user
		// is the domain name, the port is 3306 and the password has 12 characters.
		assertEquals("MySQL", database.getDatabaseType());
		assertEquals("blog", database.getDatabaseName());
		assertEquals("dbs", database.getUsername());
		assertEquals("3306", database.getJdbcPort());
		assertEquals(12, database.getPassword().length());
		assertTrue(blog.canClearDatabase());
		blog.clearDatabase();
		assertEquals(1, metric(client, "dbs", "blog", "mysql", "clears"));

		// An S_APPLICATION is expected to refuse database clearing, unlike the free application
		// above.
		client.createApplication("paid", ApplicationType.S_APPLICATION, "dbs", "default");
		assertFalse(CydeRexCloudUtils.getApplication(client, CydeRexCloudUtils.getDomain(client), "paid").canClearDatabase());
	}

	@Test
	public void uploadSendsOnlyTheDeltasAndRestartsForWatchedResources() throws Throwable {
		CydeRexCloudClient client = domainClient("web");
		Controller controller = siteController(client, "web");
		File webapp = webapp("site");
		Files.write(new File(webapp, "WEB-INF/classes/App.class").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(webapp, "index.html").toPath(), "<h1>Hi</h1>".getBytes());
		Files.write(new File(webapp, "about.html").toPath(), "<p>About</p>".getBytes());
		// Set before the first upload; the metadata check after the second upload expects this
		// value as toolVersion CydeRex 7.1.
		System.setProperty("WR_BUILD_IDENTIFIER", "CydeRex,7.1");

		// The first upload adds every file; the class file is flagged RESTART, the server starts
		// once and all three files reach it.
		List<String> first = upload(controller, webapp);
		// Each verbose line pads the action and flag into fixed columns, so these strings must
		// keep their exact spacing.
		assertTrue(first.contains("ADD             RESTART /WEB-INF/classes/App.class"));
		assertTrue(first.contains("ADD                     /index.html"));
		assertEquals(1, metric(client, "web", "site", "tomcat", "starts"));
		assertEquals(3, metric(client, "web", "site", "tomcat", "files"));

		Files.write(new File(webapp, "index.html").toPath(), "<h1>Hello</h1>".getBytes());
		new File(webapp, "about.html").delete();
		// Only the changed page and the deleted page are sent, plus a _redeploy marker under
		// WEB-INF/descr; no class changed, so the start count stays at 1.
		List<String> second = upload(controller, webapp);
		assertEquals("[UPDATE                  /index.html, DELETE                  /about.html,"
				+ " ADD                     /WEB-INF/descr/_redeploy]", second.toString());
		assertEquals(1, metric(client, "web", "site", "tomcat", "starts"));
		assertEquals("{\"toolVersion\":\"CydeRex 7.1\"}", client.getDomainApplication("web", "site").getMetadata());

		// A class in a nested package counts as a watched resource too: it is flagged RESTART and
		// the start count rises to 2.
		new File(webapp, "WEB-INF/classes/com/acme").mkdirs();
		Files.write(new File(webapp, "WEB-INF/classes/com/acme/Cart.class").toPath(), new byte[] { 4 });
		assertEquals("[ADD             RESTART /WEB-INF/classes/com/acme/Cart.class]", upload(controller, webapp).toString());
		assertEquals(2, metric(client, "web", "site", "tomcat", "starts"));
	}

	@Test
	public void uploadRefusedByTheControllerFailsAndStartsTheServerAgain() throws Throwable {
		CydeRexCloudClient client = domainClient("busy");
		Controller controller = siteController(client, "busy");
		File webapp = webapp("busy");
		File classFile = new File(webapp, "WEB-INF/classes/App.class");
		Files.write(classFile.toPath(), new byte[] { 1 });
		List<String> calls = new ArrayList<String>();
		try {
			// This monitor records only done and error calls, so the test can check that a refused
			// upload never reports done.
			controller.upload(webapp, new UploadMonitor() {
				public void setTaskName(String taskName) {
				}

				public void beginTask(String name, int totalWork) {
				}

				public void worked(int work) {
				}

				public void done() {
					calls.add("done");
				}

				public void logInfo(String message) {
					if (message.startsWith("Uploading changes")) {
						// the class is built again while the upload runs: its content no longer has the sent checksum
						try {
							Files.write(classFile.toPath(), new byte[] { 2 });
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					}
				}

				public void logVerbose(String message) {
				}

				public void logError(String message, Throwable t) {
					calls.add("error");
				}
			});
			// Reaching this line means upload returned normally, which counts as a failure here.
			fail("the refused upload was reported as done");
		} catch (IllegalStateException e) {
			// The controller's 400 answer is expected as an IllegalStateException naming the
			// server host.
			assertEquals("Upload on server localhost failed with status 400", e.getMessage());
		}
		assertEquals("[error]", calls.toString());
		// After the refusal the server runs again, no file was stored and no metadata was written.
		assertEquals(true, metric(client, "busy", "site", "tomcat", "running"));
		assertEquals(0, metric(client, "busy", "site", "tomcat", "files"));
		assertNull(client.getDomainApplication("busy", "site").getMetadata());
	}

	@Test
	public void domainsStatusTestPrintsTheManagersState() {
		ADMIN.createDomain("printed");
		ADMIN.createApplication("app", ApplicationType.FREE_APPLICATION, "printed", "default");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer around DomainsStatusTest.main and restored in
		// finally, so a failure there still leaves later output on the console.
		System.setOut(new PrintStream(printed, true));
		try {
			DomainsStatusTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// The expected text fixes the exact indentation of domain, application, host name and
		// service lines; the whole output is passed as the failure message.
		assertTrue(text, text.contains("printed\n   - app\n       HOST_NAME= app.printed.localhost\n       - tomcat\n"));
		assertTrue(text, text.contains("          MYSQL  DATABASE\n          databaseTypeName= MySQL\n"));
	}

	/**
	 * Creates a free application named site in the domain and returns its server's first
	 * controller.
	 */
	private static Controller siteController(CydeRexCloudClient client, String domain) {
		client.createApplication("site", ApplicationType.FREE_APPLICATION, domain, "default");
		return CydeRexCloudUtils.getApplication(client, CydeRexCloudUtils.getDomain(client), "site")
				.getApplicationServer().getControllers().get(0);
	}

	/**
	 * Creates the webapp under the rule's temporary folder with empty WEB-INF/classes and
	 * WEB-INF/descr folders, so tests can write files there directly.
	 */
	private File webapp(String name) throws Exception {
		File webapp = folder.newFolder(name);
		new File(webapp, "WEB-INF/classes").mkdirs();
		new File(webapp, "WEB-INF/descr").mkdirs();
		return webapp;
	}

	/**
	 * Runs one upload and collects its verbose messages, one per delta; lines starting with ---
	 * are left out, and any logged error fails the test at once.
	 */
	private static List<String> upload(Controller controller, File webapp) throws Throwable {
		List<String> deltas = new ArrayList<String>();
		controller.upload(webapp, new UploadMonitor() {
			public void setTaskName(String taskName) {
			}

			public void beginTask(String name, int totalWork) {
			}

			public void worked(int work) {
			}

			public void done() {
			}

			public void logInfo(String message) {
			}

			public void logVerbose(String message) {
				if (!message.startsWith("---")) {
					deltas.add(message);
				}
			}

			public void logError(String message, Throwable t) {
				throw new AssertionError(message, t);
			}
		});
		return deltas;
	}

	/**
	 * Returns the value of the first metric with the given name, or null when the service reports
	 * none.
	 */
	private static Object metric(CydeRexCloudClient client, String domain, String application, String service, String name) {
		for (Map<String, Object> metric : client.getServiceMetrics(domain, application, service)) {
			if (name.equals(metric.get("name"))) {
				return metric.get("value");
			}
		}
		return null;
	}
}
