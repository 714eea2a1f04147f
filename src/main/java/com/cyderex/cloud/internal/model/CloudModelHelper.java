/*
 * Static helpers that back cloud-service model elements with live calls to Amazon (Elastic
 * Beanstalk, RDS, S3), a CydeRex cloud client and OpenShift. Each remote method builds its client
 * or connection from the credentials held on the element passed as self, so nothing is reused
 * between calls. The OpenShift methods share one static cache of wrapped applications and the SSH
 * key pair under the user's home .ssh directory. Listing applications stops forwarding on the
 * cached ones, checks or regenerates the key pair, rebuilds the wrappers and restarts forwarding.
 * Forwarding maps each remote port to the next local port, and application creation stores that
 * same local address in an environment variable.
 */
package com.cyderex.cloud.internal.model;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClient;
import com.amazonaws.services.elasticbeanstalk.model.ApplicationDescription;
import com.amazonaws.services.elasticbeanstalk.model.CreateApplicationRequest;
import com.amazonaws.services.elasticbeanstalk.model.DescribeEnvironmentsRequest;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.openshift.client.ApplicationScale;
import com.openshift.client.IApplication;
import com.openshift.client.IApplicationPortForwarding;
import com.openshift.client.IDomain;
import com.openshift.client.IOpenShiftConnection;
import com.openshift.client.IOpenShiftSSHKey;
import com.openshift.client.IUser;
import com.openshift.client.OpenShiftConnectionFactory;
import com.openshift.client.SSHPublicKey;
import com.openshift.client.cartridge.EmbeddableCartridge;
import com.openshift.client.cartridge.IEmbeddedCartridge;
import com.openshift.client.cartridge.StandaloneCartridge;
import com.cyderex.cloud.CloudApplication;
import com.cyderex.cloud.CloudServiceType;
import com.cyderex.cloud.CydeRexCloudClientFactory;
import com.cyderex.cloud.CydeRexCloudUtils;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.cloud.model.IAmazonElasticBeanstalkService;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.ICloudServices;
import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.cloud.model.ICydeRexCloudService;
import com.cyderex.cloud.model.OpenShiftApplication;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.mf.core.IModelElement;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.transport.CredentialsProviderUserInfo;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FileUtils;

/**
 * Holds no instance state: every member is static, and each public method takes the model element
 * as self, like a method of that element.
 */
@SuppressWarnings("restriction")
public final class CloudModelHelper {
	
	/**
	 * Wrappers returned by the last OpenShift application listing, shared by all services; the
	 * next listing reads it to learn, by UUID, which applications had forwarding running before
	 * replacing its contents.
	 */
	private static List<OpenShiftApplication> openShiftApplicationsCache = Lists.newArrayList();

	/**
	 * Selects every child with "*" and keeps only ICloudService instances in a new mutable list;
	 * children of other types are dropped without error.
	 */
	public static List<ICloudService> getCloudServiceList(ICloudServices self) {
		return Lists.newArrayList(Iterables.filter(self.select("*"), ICloudService.class));
	}

	/**
	 * Compares each enum constant's model type with the element's public type by identity; the
	 * first match wins, and no match throws IllegalArgumentException.
	 */
	public static CloudServiceType getType(ICloudService self) {
		Class<? extends IModelElement> publicType = self.getPublicType();
		for (CloudServiceType type : CloudServiceType.values()) {
			if (type.getModelType() == publicType) {
				return type;
			}
		}
		throw new IllegalArgumentException("Could not find a cloud account type for public type " + publicType);
	}

	/**
	 * Builds a key from a type prefix and the account's identifying credential, such as
	 * "OpenShift:" followed by the username. Each cast relies on getType agreeing with the
	 * element's interface, and any type without a case falls through to the exception.
	 */
	public static String getId(ICloudService self) {
		switch (self.getType()) {
			case AMAZON_ELASTIC_BEANSTALK:
				return "AmazonElasticBeanstalk:" + ((IAmazonElasticBeanstalkService) self).getAccessKeyId();
			case CYDEREX_CLOUD:
				return "CydeRexCloud:" + ((ICydeRexCloudService) self).getApiKey();
			case OPENSHIFT:
				return "OpenShift:" + ((IOpenShiftService) self).getUsername();
		}
		throw new IllegalArgumentException("Could not find a cloud account type for public type " + self.getPublicType());
	}

	public static boolean supportWarDeploy(ICloudService self) {
		// only the Amazon deployer takes a WAR file
		return self.getType() == CloudServiceType.AMAZON_ELASTIC_BEANSTALK;
	}

	public static List<ApplicationDescription> getApplicationDescriptionList(IAmazonElasticBeanstalkService self)
			throws Exception {
		// Creates a new Beanstalk client from the stored access key id and secret key on every
		// call and returns all applications of the account.
		AWSElasticBeanstalkClient client = new AWSElasticBeanstalkClient(new BasicAWSCredentials(
				self.getAccessKeyId(), self.getSecretAccessKey()));
		return client.describeApplications().getApplications();
	}

	public static ApplicationDescription createApplicationDescription(IAmazonElasticBeanstalkService self,
			String applicationName) throws Exception {
		AWSElasticBeanstalkClient client = new AWSElasticBeanstalkClient(new BasicAWSCredentials(
				self.getAccessKeyId(), self.getSecretAccessKey()));
		// A null name is sent as the empty string rather than as null.
		CreateApplicationRequest createApplicationRequest = new CreateApplicationRequest(
				Strings.nullToEmpty(applicationName));
		return client.createApplication(createApplicationRequest).getApplication();
	}

	public static List<EnvironmentDescription> getEnvironmentDescriptionList(IAmazonElasticBeanstalkService self,
			String applicationName) throws Exception {
		AWSElasticBeanstalkClient client = new AWSElasticBeanstalkClient(new BasicAWSCredentials(
				self.getAccessKeyId(), self.getSecretAccessKey()));
		// A null or empty name lists the environments of every application in the account;
		// otherwise only that application's environments are listed.
		if (!Strings.isNullOrEmpty(applicationName)) {
			DescribeEnvironmentsRequest describeEnvironmentsRequest = new DescribeEnvironmentsRequest();
			describeEnvironmentsRequest.setApplicationName(applicationName);
			return client.describeEnvironments(describeEnvironmentsRequest).getEnvironments();
		} else {
			return client.describeEnvironments().getEnvironments();
		}
	}

	public static List<DBInstance> getDBInstanceList(IAmazonElasticBeanstalkService self) throws Exception {
		// Like the Beanstalk calls, builds a fresh RDS client from the same access key id and
		// secret key.
		AmazonRDS client = new AmazonRDSClient(new BasicAWSCredentials(self.getAccessKeyId(), self.getSecretAccessKey()));
		return client.describeDBInstances().getDBInstances();
	}

	public static List<Bucket> getBucketList(IAmazonElasticBeanstalkService self) throws Exception {
		AmazonS3 client = new AmazonS3Client(new BasicAWSCredentials(self.getAccessKeyId(), self.getSecretAccessKey()));
		return client.listBuckets();
	}

	public static Bucket createBucket(IAmazonElasticBeanstalkService self, String bucketName) throws Exception {
		AmazonS3 client = new AmazonS3Client(new BasicAWSCredentials(self.getAccessKeyId(), self.getSecretAccessKey()));
		CreateBucketRequest createBucketRequest = new CreateBucketRequest(bucketName);
		return client.createBucket(createBucketRequest);
	}

	/**
	 * Failures from client creation, domain lookup or listing are logged with the service name and
	 * rethrown unchanged, so callers still see them.
	 */
	public static List<CloudApplication> getCloudApplicationList(ICydeRexCloudService self) throws Exception {
		try {
			CydeRexCloudClient client = CydeRexCloudClientFactory.getClient(self.getApiKey(), self.getSecretKey());
			Domain domain = CydeRexCloudUtils.getDomain(client);
			return CydeRexCloudUtils.getApplications(client, domain);
		} catch(Exception e) {
			Logs.logError(e, "Unable to compute the list of cloud application for " + self.getName(), null);
			throw e;
		}
	}

	public static List<OpenShiftApplication> getCloudApplicationList(IOpenShiftService self) throws Exception {
		// stop port forwarding on cached applications, remembering which ones must be restarted
		Set<String> applicationsWithPFStarted = Sets.newHashSet();
		// Forwarding is stopped before the cache is cleared, because the cached wrappers are the
		// only references this class keeps to the running sessions.
		for (OpenShiftApplication app : openShiftApplicationsCache) {
			IApplication application = app.getWrappedApplication();
			if (application.isPortFowardingStarted()) {
				application.stopPortForwarding();
				applicationsWithPFStarted.add(application.getUUID());
			}		
		}

		// Cleared before reconnecting: if the connection or key check below throws, the cache
		// stays empty and the forwarding stopped above is not restarted.
		openShiftApplicationsCache.clear();

		List<OpenShiftApplication> applications = Lists.newArrayList();
		// An empty server URL falls back to the default OpenShift server; this choice later
		// decides how SSH host names are built.
		String openshiftServer = Strings2.defaultIfEmpty(self.getServerURL(), IOpenShiftService.DEFAULT_OPENSHIFT_SERVER);
		String usrHome = System.getProperty("user.home");
		String fileSep = System.getProperty("file.separator");

		JSch jsch = new JSch();
		IOpenShiftConnection connection = (new OpenShiftConnectionFactory()).getConnection("show-domain-info",self.getUsername(), self.getPassword(), openshiftServer);
		IUser user = connection.getUser();

		// Runs before the wrappers are built, since each wrapper is handed the id_rsa path below,
		// which must hold the key registered as "default".
		if (mustGenerateKeyPair(user, new JSch())){
			generateKeyPair(user, jsch);
		}
		
		String sshKeyFilePath = usrHome + fileSep + ".ssh" + fileSep + "id_rsa";

		for (IDomain domain : user.getDomains()) {
			for (IApplication application : domain.getApplications()) {
				applications.add(new OpenShiftApplication(application, sshKeyFilePath, openshiftServer));
				// UUIDs stay the same across refreshes, so an application that had forwarding
				// before this call gets it back on its new wrapper, the one just appended at the
				// end of the list.
				if (applicationsWithPFStarted.contains(application.getUUID())) {
					startApplicationPortForwarding(user, applications.get(applications.size()-1), application);
				}
			}
		}     

		// The same wrapper objects are cached and returned, so forwarding started on them can be
		// stopped by the next listing.
		openShiftApplicationsCache.addAll(applications);
		return applications;
	}

	public static List<IEmbeddedCartridge> getCloudDatabaseList(IOpenShiftService self, String applicationName) throws Exception {
		try {
			List<IEmbeddedCartridge> cloudDatabaseList = Lists.newArrayList();
			String openshiftServer = Strings2.defaultIfEmpty(self.getServerURL(), IOpenShiftService.DEFAULT_OPENSHIFT_SERVER);
			IOpenShiftConnection connection = (new OpenShiftConnectionFactory()).getConnection("show-domain-info",self.getUsername(), self.getPassword(), openshiftServer);
			IUser user = connection.getUser();
			// application names have the form "<application>-<domain>"
			String[] tokens = applicationName.split("-");
			// For "shop-acme" the tokens are "shop" and "acme", so application "shop" is looked up
			// in domain "acme". A name without a dash makes tokens[1] throw, which is logged and
			// rethrown below.
			IDomain domain = user.getDomain(tokens[1]);
			IApplication app = null;
			// A missing domain or application yields an empty list rather than an error.
			if (domain != null) {
				app = domain.getApplicationByName(tokens[0]);				
			}
			if (app != null) {
				// At most one cartridge is returned: mysql-5.1 is preferred, and mysql-5.5 is
				// tried only when it is absent.
				IEmbeddedCartridge mySqlCartridge = app.getEmbeddedCartridge("mysql-5.1");
				if(mySqlCartridge == null) {
					mySqlCartridge = app.getEmbeddedCartridge("mysql-5.5");
				}

				if (mySqlCartridge != null) {
					cloudDatabaseList.add(mySqlCartridge);
				}
			}
			return cloudDatabaseList;
		} catch(Exception e) {
			Logs.logError(e, "Unable to compute the list of cloud application for " + self.getName(), null);
			throw e;
		}
	}

	public static IApplication createOpenShiftApplication(IOpenShiftService self, String applicationName, String domainName) throws Exception {
		// Sets a JSch-wide option rather than a per-session one: connections made afterwards fail
		// unless the host key is already in known_hosts.
		JSch.setConfig("StrictHostKeyChecking", "yes");

		String openshiftServer = Strings2.defaultIfEmpty(self.getServerURL(), IOpenShiftService.DEFAULT_OPENSHIFT_SERVER);
		IOpenShiftConnection connection = (new OpenShiftConnectionFactory()).getConnection("show-domain-info",self.getUsername(), self.getPassword(), openshiftServer);
		IUser user = connection.getUser();
		JSch jsch = new JSch();
		String usrHome = System.getProperty("user.home");
		String fileSep = System.getProperty("file.separator");

		// Fixed manifest location for the standalone cartridge used by each application created
		// here.
		URL url = new URL("https://cartridges.example/openshift/master/metadata/manifest.yml");

		// Created unscaled, then given an embedded mysql-5.1 cartridge, whose forwardable port is
		// read back over SSH below.
		IApplication application = user.getDomain(domainName).createApplication(applicationName, new StandaloneCartridge(url), ApplicationScale.NO_SCALE);
		application.addEmbeddableCartridge(new EmbeddableCartridge("mysql-5.1"));	
		// Checked after creation so the local key files loaded below match the remote "default"
		// key used for the SSH login.
		if (mustGenerateKeyPair(user, jsch)) {
			generateKeyPair(user, jsch);
		}

		jsch.addIdentity(usrHome + fileSep + ".ssh" + fileSep + "id_rsa");
		jsch.setKnownHosts(usrHome + fileSep + ".ssh" + fileSep + "known_hosts");
		Session session = null;
		// On the default server the host is "<name>-<domain id>.<suffix>". For example,
		// application "shop" in domain "acme" with suffix "example.net" gives
		// "shop-acme.example.net". For any other server the configured URL string itself is the
		// host. The login user is the application's UUID.
		if (openshiftServer.equals(IOpenShiftService.DEFAULT_OPENSHIFT_SERVER)) {
			session = jsch.getSession(application.getUUID(), application.getName()+"-"+application.getDomain().getId()+"."+ application.getDomain().getSuffix());
		} else {
			session = jsch.getSession(application.getUUID(), openshiftServer);
		}

		// The account's username and password are offered to JSch through JGit's credentials
		// adapter for any prompt during connect.
		UserInfo info = new CredentialsProviderUserInfo(session, new UsernamePasswordCredentialsProvider(self.getUsername(),self.getPassword()));
		session.setUserInfo(info);
		session.connect();
		application.setSSHSession(session);

		for (IApplicationPortForwarding portForwarding : application.getForwardablePorts()) {
			if (portForwarding.getName().equals("mysql")) {
				application.addEnvironmentVariable("MYSQL_DB_URL", portForwarding.getRemoteAddress() + ":" + Integer.toString(portForwarding.getRemotePort()));
				application.addEnvironmentVariable("MYSQL_LOCAL_DB_URL", "127.0.0.1:" + Integer.toString(portForwarding.getRemotePort() + 1));
				break;
			}
		}

		// The session is needed only to read the ports and set the variables; the one stored on
		// the returned application is already disconnected.
		application.getSSHSession().disconnect();
		return application;
	}

	public static Set<String> getDomains(IOpenShiftService self) throws Exception {
		String openshiftServer = Strings2.defaultIfEmpty(self.getServerURL(), IOpenShiftService.DEFAULT_OPENSHIFT_SERVER);
		IOpenShiftConnection connection = new OpenShiftConnectionFactory().getConnection("show-domain-info",self.getUsername(), self.getPassword(), openshiftServer);
		IUser user = connection.getUser();

		// Domain ids go into a set, so a user with no domains gets an empty set.
		Set<String> domains = Sets.newHashSet();

		for (IDomain domain : user.getDomains()) {
			domains.add(domain.getId());
		}

		return domains;
	}

	public static IDomain createDomain(IOpenShiftService self, String domainName) throws Exception {
		String openshiftServer = Strings2.defaultIfEmpty(self.getServerURL(), IOpenShiftService.DEFAULT_OPENSHIFT_SERVER);
		IOpenShiftConnection connection = new OpenShiftConnectionFactory().getConnection("show-domain-info",self.getUsername(), self.getPassword(), openshiftServer);
		IUser user = connection.getUser();
		// Creates the domain under the connected account and returns the library's handle for it.
		return user.createDomain(domainName);
	}

	/**
	 * Returns false only when the account has a "default" key, ~/.ssh/id_rsa.pub exists with the
	 * same public key text, and ~/.ssh/id_rsa exists; every other case asks for a new pair.
	 */
	private static boolean mustGenerateKeyPair(IUser user, JSch jsch) throws Exception {
		String usrHome = System.getProperty("user.home");
		String fileSep = System.getProperty("file.separator");

		if (user.getSSHKeyByName("default") == null)  {
			return true;
		} else {
			File publicKeyFile = new File(usrHome + fileSep + ".ssh", "id_rsa.pub");
			IOpenShiftSSHKey remoteKey = user.getSSHKeyByName("default");
			if (publicKeyFile.exists()) {
				SSHPublicKey publicKey = new SSHPublicKey(publicKeyFile);
				if (!remoteKey.getPublicKey().equals(publicKey.getPublicKey())) {
					return true;
				} else {
					File privateKeyFile = new File(usrHome + fileSep + ".ssh", "id_rsa");
					if (!privateKeyFile.exists()) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * Creates ~/.ssh if needed, generates an RSA pair and replaces both local key files, so any
	 * pair already there is lost. It then swaps the account's "default" key for the new public
	 * key.
	 */
	private static void generateKeyPair(IUser user, JSch jsch) throws Exception {
		String usrHome = System.getProperty("user.home");
		String fileSep = System.getProperty("file.separator");

		FileUtils.mkdir(new File(usrHome + fileSep + ".ssh"), true);
		KeyPair kpair = KeyPair.genKeyPair(jsch, KeyPair.RSA);
		File f = new File(usrHome + fileSep + ".ssh", "id_rsa");

		if (f.exists()) {
			f.delete();
		}

		f = new File(usrHome + fileSep + ".ssh", "id_rsa.pub");

		if (f.exists()) {
			f.delete();
		}
		kpair.writePrivateKey(usrHome + fileSep + ".ssh" + fileSep + "id_rsa");
		kpair.writePublicKey(usrHome + fileSep + ".ssh" + fileSep + "id_rsa.pub", "OpenShift public key");
		// Read back from the file just written, so the registered key is exactly what
		// mustGenerateKeyPair later compares with id_rsa.pub.
		SSHPublicKey publicKey = new SSHPublicKey(usrHome + fileSep + ".ssh" + fileSep + "id_rsa.pub");

		// Removes any existing key under "default" first, then registers the new one under the
		// same name.
		if (user.getSSHKeyByName("default") != null)  {
			user.getSSHKeyByName("default").destroy();
		}	
		user.putSSHKey("default", publicKey);
	}

	/**
	 * Opens an SSH session with the wrapper's key file and the user's login and password, then
	 * starts forwarding all ports. The session is kept on the application so a later listing can
	 * stop it.
	 */
	private static void startApplicationPortForwarding(IUser user, OpenShiftApplication app, IApplication openShiftApplication) throws Exception {
		JSch.setConfig("StrictHostKeyChecking", "yes");
		JSch jsch = new JSch();
		jsch.addIdentity(app.getOpenShiftSSHKey());
		String usrHome = System.getProperty("user.home");
		String fileSep = System.getProperty("file.separator");
		jsch.setKnownHosts(usrHome + fileSep + ".ssh" + fileSep + "known_hosts");

		Session session = null;
		// Uses the same host rule as createOpenShiftApplication, but decides it by the server URL
		// stored on the wrapper.
		if (app.getServerUrl().equals(IOpenShiftService.DEFAULT_OPENSHIFT_SERVER)) {
			session = jsch.getSession(openShiftApplication.getUUID(), openShiftApplication.getName() + "-" + openShiftApplication.getDomain().getId() + "."+ openShiftApplication.getDomain().getSuffix());
		} else {
			session = jsch.getSession(openShiftApplication.getUUID(), app.getServerUrl());
		}

		UserInfo info = new CredentialsProviderUserInfo(session, new UsernamePasswordCredentialsProvider(user.getRhlogin(), user.getPassword()));
		session.setUserInfo(info);           
		session.connect();
		openShiftApplication.setSSHSession(session);

		// forward each remote port to the local port right after it
		for (IApplicationPortForwarding portForwarding : openShiftApplication.getForwardablePorts()) {
			portForwarding.setLocalAddress("127.0.0.1");  
			portForwarding.setLocalPort(portForwarding.getRemotePort() + 1);           
		}        
		openShiftApplication.startPortForwarding();
	}    
}
