/*
 * Sets up a cloud services model the way a host application does, then drives each account type
 * through it. main creates the model document, and account() adds each account in one update
 * session, with its name and credentials read from system properties. The three accounts are
 * printed and their applications listed, each listing guarded on its own so one failing service
 * does not stop the others. Given two arguments, it then deploys the WAR through AmazonDeployer
 * and uploads the webapp folder to the first listed application of the other two services, with
 * PrintingMonitor reporting progress.
 */
package com.cyderex.cloud.example;

import com.amazonaws.services.elasticbeanstalk.model.ApplicationDescription;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.cyderex.cloud.CloudApplication;
import com.cyderex.cloud.UploadMonitor;
import com.cyderex.cloud.deploy.AmazonDeployer;
import com.cyderex.cloud.deploy.DeployPacket;
import com.cyderex.cloud.deploy.OpenShiftDeployer;
import com.cyderex.cloud.model.CloudMetaModel;
import com.cyderex.cloud.model.CloudModel;
import com.cyderex.cloud.model.IAmazonElasticBeanstalkService;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.ICloudServices;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.cloud.model.OpenShiftApplication;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.IModelUpdateSession;
import com.cyderex.mf.core.ModelDocument;

import java.io.File;
import java.util.List;

/**
 * Does the host IDE's part: registers the cloud meta-model, makes the cloud services model, adds one account of each
 * type (settings from system properties), lists them and runs their listings; given a WAR file and a webapp folder,
 * deploys them as the IDE would.
 * <p>
 * Usage: HostExample [WAR_FILE WEBAPP_FOLDER]
 */
public final class HostExample {

	/**
	 * The listings run first because their results pick the upload targets further down.
	 */
	public static void main(String[] args) throws Throwable {
		ModelDocument document = new ModelDocument(CloudMetaModel.INSTANCE);
		// The root created in the document is wrapped by CloudModel, and accounts added through
		// this model are what the printing loop reads back.
		CloudModel model = new CloudModel(document.create(ICloudServices.class));
		// After the name, arguments come in pairs of property class and system property key; a key
		// that is not set yields null for that property.
		IAmazonElasticBeanstalkService amazon = account(model, document, IAmazonElasticBeanstalkService.class, "Amazon",
				IAmazonElasticBeanstalkService.AccessKeyId.class, "amazon.accessKeyId",
				IAmazonElasticBeanstalkService.SecretAccessKey.class, "amazon.secretAccessKey");
		ICydeRexCloudService cydeRex = account(model, document, ICydeRexCloudService.class, "CydeRex",
				ICydeRexCloudService.ApiKey.class, "cyderex.apiKey", ICydeRexCloudService.SecretKey.class, "cyderex.secretKey");
		IOpenShiftService openShift = account(model, document, IOpenShiftService.class, "OpenShift",
				IOpenShiftService.ServerURL.class, "openshift.server", IOpenShiftService.Username.class, "openshift.username",
				IOpenShiftService.Password.class, "openshift.password");

		for (ICloudService account : model.getCloudServices().getCloudServiceList()) {
			System.out.println(account.getName() + ": type " + account.getType() + ", id " + account.getId()
					+ ", WAR deploy " + account.supportWarDeploy());
		}
		// These stay null when a listing throws, which is why the upload steps test them before
		// choosing an application.
		List<CloudApplication> cydeRexApplications = null;
		List<OpenShiftApplication> openShiftApplications = null;
		try {
			for (ApplicationDescription application : amazon.getApplicationDescriptionListCallable().call()) {
				System.out.println("Amazon application " + application.getApplicationName());
			}
		} catch (Exception e) {
			System.out.println("Amazon listing failed: " + e);
		}
		try {
			cydeRexApplications = cydeRex.getCloudApplicationListCallable().call();
			for (CloudApplication application : cydeRexApplications) {
				System.out.println("CydeRex application " + application.getName() + " " + application.getStatus().label()
						+ " " + application.getApplicationServer().getPublicUrls());
			}
		} catch (Exception e) {
			System.out.println("CydeRex listing failed: " + e);
		}
		try {
			openShiftApplications = openShift.getCloudApplicationListCallable().call();
			for (OpenShiftApplication application : openShiftApplications) {
				System.out.println("OpenShift application " + application.getName());
			}
		} catch (Exception e) {
			System.out.println("OpenShift listing failed: " + e);
		}
		// Without both a WAR file and a webapp folder, the run ends after the listings.
		if (args.length < 2) {
			return;
		}

		File war = new File(args[0]);
		// The application name is the WAR's file name with one trailing .war removed: shop.war
		// gives shop, while a name not ending in .war is kept whole.
		DeployPacket packet = new DeployPacket(war.getName().replaceFirst("\\.war$", ""), war);
		// As DeployTest shows, the third and fourth values appear as conf and tool in the packet's
		// default description.
		packet.setDeployerInfo(null, System.currentTimeMillis(), "example", "example");
		// This call is not guarded like the listings, so a failed deploy ends main with its
		// exception before any upload runs.
		EnvironmentDescription environment = AmazonDeployer.deploy(amazon, packet,
				event -> System.out.println("Amazon upload event " + event.getEventCode()));
		System.out.println("Amazon environment " + environment.getEnvironmentName() + " runs " + environment.getVersionLabel());

		File webapp = new File(args[1]);
		// The property is set only when absent, so a value given on the command line wins; the
		// upload test shows CydeRex,7.1 stored as toolVersion CydeRex 7.1 in the application's
		// metadata.
		if (System.getProperty("WR_BUILD_IDENTIFIER") == null) {
			// the IDE's build identifier
			System.setProperty("WR_BUILD_IDENTIFIER", "CydeRex IDE,example");
		}
		// Only the first application's first controller receives the upload; an application
		// without controllers would make get(0) throw.
		if (cydeRexApplications != null && !cydeRexApplications.isEmpty()) {
			cydeRexApplications.get(0).getApplicationServer().getControllers().get(0).upload(webapp, new PrintingMonitor());
		}
		// The OpenShift deploy addresses the application by its listed name rather than by the
		// wrapped object.
		if (openShiftApplications != null && !openShiftApplications.isEmpty()) {
			OpenShiftDeployer.deploy(openShift, openShiftApplications.get(0).getName(), webapp, new PrintingMonitor());
		}
	}

	/**
	 * Creates an account of the given type and sets its name and settings in one update session,
	 * which is ended before the account is added to the model. propertiesAndSettings is read two
	 * at a time, with a property class at each even index and the system property key for its
	 * value after it; for the six OpenShift values, i takes 0, 2 and 4. An odd count throws
	 * ArrayIndexOutOfBoundsException at the last i + 1.
	 */
	private static <T extends ICloudService> T account(CloudModel model, ModelDocument document, Class<T> type,
			String name, Object... propertiesAndSettings) {
		T account = document.create(type);
		IModelUpdateSession session = document.startUpdate();
		session.setProperty(account, ICloudService.Name.class, name);
		for (int i = 0; i < propertiesAndSettings.length; i += 2) {
			@SuppressWarnings("unchecked")
			Class<? extends IModelProperty> property = (Class<? extends IModelProperty>) propertiesAndSettings[i];
			session.setProperty(account, property, System.getProperty((String) propertiesAndSettings[i + 1]));
		}
		document.endUpdate();
		model.addCloudService(account);
		return account;
	}

	/** Prints what the deployers report. */
	private static final class PrintingMonitor implements UploadMonitor, OpenShiftDeployer.UploadMonitor {
		public void setTaskName(String name) {
			System.out.println("  task: " + name);
		}

		public void beginTask(String title, int totalWork) {
			System.out.println("  begin: " + title);
		}

		/**
		 * Progress counts from either deployer are ignored; only task names, steps, messages and
		 * size differences are printed.
		 */
		public void worked(int completed) {
		}

		public void done() {
			System.out.println("  done");
		}

		public void logInfo(String message) {
			System.out.println("  " + message);
		}

		public void logVerbose(String message) {
			System.out.println("  " + message);
		}

		/**
		 * Only the message is printed; the throwable is not shown.
		 */
		public void logError(String message, Throwable t) {
			System.out.println("  ERROR " + message);
		}

		public void subTask(String name) {
			System.out.println("  step: " + name);
		}

		public void setSizeDiff(String sizeDiff) {
			System.out.println("  size: " + sizeDiff);
		}

		public void start(int totalTasks) {
		}

		public void update(int completed) {
		}

		public void endTask() {
		}

		/**
		 * Returning false means this monitor never asks a deployer to stop.
		 */
		public boolean isCancelled() {
			return false;
		}
	}
}
