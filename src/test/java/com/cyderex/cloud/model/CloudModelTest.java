/*
 * Checks the cloud account model on an in-memory model document. The first test builds three
 * accounts of different service types through account(), adds them to a CloudModel over a new
 * services element, and checks their order, type, derived id and WAR support. It then applies an
 * edited copy onto an existing account and deletes another. The second test fixes which element
 * types the meta-model makes public, and in what order.
 */
package com.cyderex.cloud.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.IModelUpdateSession;
import com.cyderex.mf.core.ModelDocument;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CloudModelTest {

	/**
	 * JUnit 4 makes a new test instance for each test method, so each test starts from an empty
	 * document.
	 */
	private final ModelDocument document = new ModelDocument(CloudMetaModel.INSTANCE);

	/**
	 * Sets the name and one identifying property in a single update session, so the document's
	 * startUpdate/endUpdate pairing stays balanced.
	 */
	private <T extends ICloudService> T account(Class<T> type, String name, Class<? extends IModelProperty> idProperty, String id) {
		T account = document.create(type);
		IModelUpdateSession session = document.startUpdate();
		session.setProperty(account, ICloudService.Name.class, name);
		session.setProperty(account, idProperty, id);
		document.endUpdate();
		return account;
	}

	@Test
	public void addsListsUpdatesAndDeletesAccounts() {
		CloudModel model = new CloudModel(document.create(ICloudServices.class));
		IAmazonElasticBeanstalkService amazon = account(IAmazonElasticBeanstalkService.class, "aws", IAmazonElasticBeanstalkService.AccessKeyId.class, "AKIA1");
		ICydeRexCloudService cyderex = account(ICydeRexCloudService.class, "wr", ICydeRexCloudService.ApiKey.class, "api1");
		IOpenShiftService openShift = account(IOpenShiftService.class, "os", IOpenShiftService.Username.class, "jane");
		model.addCloudService(amazon);
		model.addCloudService(cyderex);
		model.addCloudService(openShift);

		List<ICloudService> accounts = model.getCloudServices().getCloudServiceList();
		assertEquals(Arrays.asList(amazon, cyderex, openShift), accounts);
		assertEquals(CloudServiceType.AMAZON_ELASTIC_BEANSTALK, amazon.getType());
		assertEquals(CloudServiceType.CYDEREX_CLOUD, cyderex.getType());
		assertEquals(CloudServiceType.OPENSHIFT, openShift.getType());
		// The id is a type prefix, a colon and the value given to account(): AccessKeyId "AKIA1"
		// gives "AmazonElasticBeanstalk:AKIA1".
		assertEquals("AmazonElasticBeanstalk:AKIA1", amazon.getId());
		assertEquals("CydeRexCloud:api1", cyderex.getId());
		assertEquals("OpenShift:jane", openShift.getId());
		assertTrue(amazon.supportWarDeploy());
		assertFalse(cyderex.supportWarDeploy());
		assertFalse(openShift.supportWarDeploy());

		ICydeRexCloudService edited = account(ICydeRexCloudService.class, "wr2", ICydeRexCloudService.ApiKey.class, "api2");
		// The edited element's values are copied onto the account already in the list, so that
		// object keeps its place while its name becomes "wr2" and its id becomes
		// "CydeRexCloud:api2".
		model.updateCloudService(edited, cyderex);
		assertEquals("wr2", cyderex.getName());
		assertEquals("CydeRexCloud:api2", cyderex.getId());
		// Neither element ever had a secret key set, so the copy leaves it null.
		assertEquals(null, cyderex.getSecretKey());

		model.deleteCloudService(amazon);
		// Deleting one account leaves the others in the order they were added.
		assertEquals(Arrays.asList(cyderex, openShift), model.getCloudServices().getCloudServiceList());
	}

	@Test
	public void publicTypesAreTheAccountsAndTheirList() {
		// assertEquals compares the lists in order, so getPublicTypes must give these four in
		// exactly this order, and ICloudService itself is not among them.
		assertEquals(Arrays.asList(IAmazonElasticBeanstalkService.class, ICloudServices.class, ICydeRexCloudService.class,
				IOpenShiftService.class), CloudMetaModel.INSTANCE.getPublicTypes());
	}
}
