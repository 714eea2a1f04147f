/*
 * Checks how CloudStatus maps application allocations, service allocations and snapshot states to
 * statuses, and the word-formatted labels and file names, all without a server.
 */
package com.cyderex.cloud.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CloudStatusTest {

	@Test
	public void applicationStatusFollowsItsAllocation() {
		Application application = new Application();
		// A null application is UNAVAILABLE; the later allocation cases pass a null client and
		// still get a status.
		assertEquals(CloudStatus.UNAVAILABLE, CloudStatus.getApplicationStatus("d", null, null));
		application.setAllocation(ApplicationAllocation.TO_ASSIGN);
		assertEquals(CloudStatus.PROVISIONING, CloudStatus.getApplicationStatus("d", application, null));
		application.setAllocation(ApplicationAllocation.TO_REMOVE);
		assertEquals(CloudStatus.UNAVAILABLE, CloudStatus.getApplicationStatus("d", application, null));
		application.setAllocation(ApplicationAllocation.EXPIRED);
		assertEquals(CloudStatus.EXPIRED, CloudStatus.getApplicationStatus("d", application, null));
	}

	@Test
	public void serviceAndSnapshotStatusFollowTheirState() {
		Service service = new Service();
		service.setAllocation(ServiceAllocation.PREALLOCATED);
		assertEquals(CloudStatus.ALLOCATING, CloudStatus.getServiceStatus(service));
		service.setAllocation(ServiceAllocation.ALLOCATED);
		assertEquals(CloudStatus.RUNNING, CloudStatus.getServiceStatus(service));
		service.setAllocation(ServiceAllocation.TO_SUSPEND);
		assertEquals(CloudStatus.SUSPENDED, CloudStatus.getServiceStatus(service));
		// A null service gives UNAVAILABLE rather than an exception.
		assertEquals(CloudStatus.UNAVAILABLE, CloudStatus.getServiceStatus(null));

		// The package-private setStatus can be called here because the test shares the client
		// package.
		Snapshot snapshot = new Snapshot();
		snapshot.setStatus(SnapshotStatus.IN_PROGRESS);
		assertEquals(CloudStatus.PREPARING, CloudStatus.getSnapshotStatus(snapshot));
		snapshot.setStatus(SnapshotStatus.CREATED);
		assertEquals(CloudStatus.AVAILABLE, CloudStatus.getSnapshotStatus(snapshot));
		snapshot.setStatus(SnapshotStatus.ERROR);
		assertEquals(CloudStatus.UNAVAILABLE, CloudStatus.getSnapshotStatus(snapshot));
	}

	@Test
	public void labelsAndFileNamesAreWordFormatted() {
		assertEquals("Running", CloudStatus.RUNNING.label());
		// TOMCAT_CLUSTER becomes lower-case words joined by hyphens after a cyderex prefix.
		assertEquals("cyderex-tomcat-cluster", ServiceType.TOMCAT_CLUSTER.getBaseFileName());
	}
}
