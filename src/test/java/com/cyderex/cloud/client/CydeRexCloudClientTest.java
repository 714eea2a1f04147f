/*
 * Exercises CydeRexCloudClient against one local manager started on port 8080 with the admin key
 * pair. The tests cover cloud groups and instances, domain key scoping and renewal, application
 * status as its cloud group changes, and service commands, metrics and snapshots. Missing
 * resources are expected as the JAX-RS NotFoundException, which assertNotFound checks.
 */
package com.cyderex.cloud.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cyderex.stubs.CloudManagerStandIn;

import java.util.Arrays;
import java.util.Map;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CydeRexCloudClientTest {
	private static final String URL = "http://localhost:8080/cyderex_cloud";
	private static CloudManagerStandIn standIn;
	/**
	 * Each test instance gets a new admin client, but all of them share the one manager and its
	 * state.
	 */
	private final CydeRexCloudClient admin = new CydeRexCloudClient(URL, "admin", "admin-secret");

	@BeforeClass
	public static void startManager() throws Exception {
		standIn = CloudManagerStandIn.start(8080, "admin", "admin-secret");
	}

	@AfterClass
	public static void stopManager() {
		standIn.stop();
	}

	@Test
	public void cloudGroupsAndTheirInstances() {
		assertEquals("Berlin", admin.createCloudGroup("eu", "Berlin").getName());
		assertEquals("Paris", admin.updateCloudGroupName("eu", "Paris").getName());
		assertEquals(CloudGroupStatus.INACTIVE, admin.updateCloudGroupStatus("eu", CloudGroupStatus.INACTIVE).getStatus());
		assertEquals(CloudGroupStatus.INACTIVE, admin.getCloudGroup("eu").getStatus());
		assertEquals(2, admin.getCloudGroups().length);
		assertEquals("ci-1", admin.getCloudInstances("default")[0].getCode());
		assertEquals("localhost", admin.getCloudInstance("default", "ci-1").getCloudifyManagerHost());
		assertEquals(0, admin.getCloudInstances("eu").length);
		admin.deleteCloudGroup("eu");
		assertNotFound(() -> admin.getCloudGroup("eu"));
	}

	@Test
	public void domainKeysSeeTheirDomainOnly() {
		Domain acme = admin.createDomain("acme");
		admin.createDomain("other");
		// A client on the domain's own keys sees only that domain, and lookups of other domains
		// get 404.
		CydeRexCloudClient own = new CydeRexCloudClient(URL, acme.getAccessKeyId(), acme.getSecretAccessKey());
		assertEquals(Arrays.asList("acme"), Arrays.asList(own.getDomains()[0].getName()));
		assertEquals(1, own.getDomains().length);
		assertNotFound(() -> own.getDomain("other"));

		// Renewing keeps the access key id but replaces the secret, so the client holding the old
		// secret is refused with NotAuthorizedException while one on the new secret works.
		Domain renewed = admin.updateDomainSecretAccessKey("acme");
		assertEquals(acme.getAccessKeyId(), renewed.getAccessKeyId());
		try {
			own.getDomains();
			fail("the old secret must be refused");
		} catch (NotAuthorizedException expected) {
		}
		assertEquals("acme", new CydeRexCloudClient(URL, acme.getAccessKeyId(), renewed.getSecretAccessKey()).getDomain("acme").getName());
		admin.deleteDomain("other");
		assertNotFound(() -> admin.getDomain("other"));
	}

	@Test
	public void applicationStatusFollowsItsCloudGroupAndServices() {
		admin.createDomain("shops");
		admin.createCloudGroup("later", "Later");
		admin.updateCloudGroupStatus("later", CloudGroupStatus.INACTIVE);
		// The application's cloud group is inactive, so it waits in PROVISIONING.
		Application waiting = admin.createApplication("wait", ApplicationType.S_APPLICATION, "shops", "later");
		assertEquals(CloudStatus.PROVISIONING, CloudStatus.getApplicationStatus("shops", waiting, admin));

		// Activating the group assigns the application, so a fresh read reports RUNNING.
		admin.updateCloudGroupStatus("later", CloudGroupStatus.ACTIVE);
		Application assigned = admin.getDomainApplication("shops", "wait");
		assertEquals(CloudStatus.RUNNING, CloudStatus.getApplicationStatus("shops", assigned, admin));
		// assigned is not read again, yet its status changes from RUNNING to SUSPENDED and back,
		// so getApplicationStatus takes the group state through the admin client passed in.
		admin.updateCloudGroupStatus("later", CloudGroupStatus.INACTIVE);
		assertEquals(CloudStatus.SUSPENDED, CloudStatus.getApplicationStatus("shops", assigned, admin));
		assertEquals(CloudStatus.SUSPENDED, CloudStatus.getServiceStatus(admin.getApplicationServices("shops", "wait")[0]));
		admin.updateCloudGroupStatus("later", CloudGroupStatus.ACTIVE);
		admin.wakeupApplication("shops", "wait");
		assertEquals(CloudStatus.RUNNING, CloudStatus.getApplicationStatus("shops", assigned, admin));

		assertEquals("shop.example.com", admin.setApplicationDnsDomainName("shops", "wait", "shop.example.com").getDnsDomainName());
		// The version is stored as JSON under toolVersion.
		assertEquals("{\"toolVersion\":\"7.1\"}", admin.updateApplicationMetadata("shops", "wait", "7.1").getMetadata());
		// Marking for removal keeps the application listed, with allocation TO_REMOVE and status
		// UNAVAILABLE.
		admin.updateDomainServiceToRemove("shops", "wait");
		Application removed = admin.getDomainApplications("shops")[0];
		assertEquals(ApplicationAllocation.TO_REMOVE, removed.getAllocation());
		assertEquals(CloudStatus.UNAVAILABLE, CloudStatus.getApplicationStatus("shops", removed, admin));
		assertNotFound(() -> admin.getDomainApplication("shops", "none"));
	}

	@Test
	public void servicesCommandsMetricsAndSnapshots() {
		admin.createDomain("ops");
		admin.createApplication("crm", ApplicationType.FREE_APPLICATION, "ops", "default");
		Service[] services = admin.getApplicationServices("ops", "crm");
		// A free application comes with a tomcat service first and a mysql service second.
		assertEquals(ServiceType.TOMCAT, services[0].getType());
		assertEquals(ServiceType.MYSQL, services[1].getType());
		assertEquals("crm", admin.getServiceAttributes("ops", "crm", "tomcat").get(0).get("applicationLogicName"));

		// stopNode and startNode flip the running metric, and one start leaves the starts count at
		// 1.
		admin.invokeCommand("ops", "crm", "tomcat", "stopNode", null);
		assertEquals(Boolean.FALSE, metric("running"));
		admin.invokeCommand("ops", "crm", "tomcat", "startNode", null);
		assertEquals(Boolean.TRUE, metric("running"));
		assertEquals(1, metric("starts"));

		// The snapshot comes back already CREATED, so its status maps to AVAILABLE at once.
		Snapshot snapshot = admin.createServiceSnapshot("ops", "crm", "tomcat");
		assertEquals(CloudStatus.AVAILABLE, CloudStatus.getSnapshotStatus(snapshot));
		assertEquals(snapshot.getId(), admin.getServiceSnapshots("ops", "crm", "tomcat")[0].getId());
		assertEquals(SnapshotStatus.CREATED, admin.getServiceSnapshot("ops", "crm", "tomcat", snapshot.getId()).getStatus());
		admin.rollbackServiceSnapshot("ops", "crm", "tomcat", snapshot.getId());
		admin.deleteServiceSnapshot("ops", "crm", "tomcat", snapshot.getId());
		assertNotFound(() -> admin.getServiceSnapshot("ops", "crm", "tomcat", snapshot.getId()));
		assertNotFound(() -> admin.getServiceMetrics("ops", "crm", "none"));
	}

	/**
	 * Returns the named metric of the tomcat service of crm in ops, or null when there is none.
	 */
	private Object metric(String name) {
		for (Map<String, Object> metric : admin.getServiceMetrics("ops", "crm", "tomcat")) {
			if (name.equals(metric.get("name"))) {
				return metric.get("value");
			}
		}
		return null;
	}

	/**
	 * Fails unless the call throws NotFoundException; any other exception passes through and fails
	 * the test as an error.
	 */
	private static void assertNotFound(Runnable call) {
		try {
			call.run();
			fail("expected 404");
		} catch (NotFoundException expected) {
		}
	}
}
