/*
 * Tests the Elastic Beanstalk account and AmazonDeployer against a local AWS server reached as an
 * HTTPS proxy on port 3128. startAws starts it, points the JVM's HTTPS proxy at it, turns off the
 * AWS SDK's certificate checks and builds one account that both tests share; stopAws clears the
 * proxy settings. The tests list and create applications, buckets and database instances, and
 * check how repeated deploys reuse or create environments and version labels.
 */
package com.cyderex.cloud.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.elasticbeanstalk.model.ApplicationDescription;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.cyderex.cloud.model.CloudMetaModel;
import com.cyderex.cloud.model.IAmazonElasticBeanstalkService;
import com.cyderex.mf.core.IModelUpdateSession;
import com.cyderex.mf.core.ModelDocument;
import com.cyderex.stubs.AwsStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AmazonTest {
	private static AwsStandIn standIn;
	/**
	 * Built once in startAws from a model document of its own and shared by both tests.
	 */
	private static IAmazonElasticBeanstalkService account;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startAws() throws Exception {
		standIn = AwsStandIn.start(3128);
		// Set before any SDK call, so the SDK's HTTPS traffic goes through the local server on
		// 3128.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", "3128");
		// This AWS SDK flag skips certificate checks, so the local server's certificate is
		// accepted.
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
		ModelDocument document = new ModelDocument(CloudMetaModel.INSTANCE);
		account = document.create(IAmazonElasticBeanstalkService.class);
		IModelUpdateSession session = document.startUpdate();
		session.setProperty(account, IAmazonElasticBeanstalkService.AccessKeyId.class, "AKIASTANDIN");
		session.setProperty(account, IAmazonElasticBeanstalkService.SecretAccessKey.class, "secret");
		document.endUpdate();
	}

	@AfterClass
	public static void stopAws() throws Exception {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		standIn.stop();
	}

	@Test
	public void accountListsAndCreatesApplicationsAndBuckets() throws Exception {
		ApplicationDescription created = account.createApplicationDescriptionCallable("listed").call();
		assertEquals("listed", created.getApplicationName());
		assertTrue(names(account.getApplicationDescriptionListCallable().call()).contains("listed"));
		Bucket bucket = account.createBucketCallable("listed-bucket").call();
		assertEquals("listed-bucket", bucket.getName());
		assertTrue(account.getBucketListCallable().call().toString().contains("name=listed-bucket"));
		// The database listing is expected to hold one shopdb instance on port 3306.
		assertEquals("shopdb", account.getDBInstanceListCallable().call().get(0).getDBInstanceIdentifier());
		assertEquals(3306, account.getDBInstanceListCallable().call().get(0).getEndpoint().getPort().intValue());
		// A newly created application has no environments yet.
		assertEquals(0, account.getEnvironmentDescriptionListCallable("listed").call().size());
	}

	@Test
	public void firstDeployCreatesEverythingAndTheNextUpdatesTheEnvironment() throws Exception {
		File war = folder.newFile("shop.war");
		// A WAR of 4096 zero bytes is enough for the deployer to upload.
		Files.write(war.toPath(), new byte[4096]);
		DeployPacket packet = new DeployPacket("shop", war);
		packet.setDeployerInfo("shop", System.currentTimeMillis(), "prod", "7.1");
		List<Integer> heard = new CopyOnWriteArrayList<Integer>();

		// The first deploy creates the application and an environment running the packet's
		// version, and the listener is expected to hear COMPLETED_EVENT_CODE.
		EnvironmentDescription first = AmazonDeployer.deploy(account, packet,
				(ProgressEvent event) -> heard.add(event.getEventCode()));
		assertEquals("shop", first.getApplicationName());
		assertEquals(packet.getVersion(), first.getVersionLabel());
		assertEquals("Ready", first.getStatus());
		assertTrue(heard.toString(), heard.contains(ProgressEvent.COMPLETED_EVENT_CODE));

		// Deploying the same packet again reuses the environment and labels the new version as the
		// packet's version with .1 appended.
		EnvironmentDescription second = AmazonDeployer.deploy(account, packet, event -> {
		});
		assertEquals(first.getEnvironmentName(), second.getEnvironmentName());
		assertEquals(packet.getVersion() + ".1", second.getVersionLabel());
		assertEquals(1, account.getEnvironmentDescriptionListCallable("shop").call().size());
		// Here shop's environment is the only one, so listing with null returns the same count as
		// listing shop.
		assertEquals(account.getEnvironmentDescriptionListCallable(null).call().size(),
				account.getEnvironmentDescriptionListCallable("shop").call().size());

		DeployPacket other = new DeployPacket("blog", war);
		other.setDeployerInfo("blog", System.currentTimeMillis(), "prod", "7.1");
		// A different application with its own bucket name gets a new environment, and the bucket
		// is created as the given name, a dash, twelve digits and -wars.
		other.setBucketName("other");
		EnvironmentDescription third = AmazonDeployer.deploy(account, other, event -> {
		});
		assertNotEquals(first.getEnvironmentId(), third.getEnvironmentId());
		assertTrue(account.getBucketListCallable().call().toString().matches(".*name=other-\\d{12}-wars.*"));
	}

	/**
	 * Joins the application names, each followed by a space, for a contains check.
	 */
	private static String names(List<ApplicationDescription> applications) {
		StringBuilder names = new StringBuilder();
		for (ApplicationDescription application : applications) {
			names.append(application.getApplicationName()).append(' ');
		}
		return names.toString();
	}
}
