/*
 * Deploys a WAR file to Amazon Elastic Beanstalk in one blocking call. It builds S3 and Beanstalk
 * clients from the service's key pair and reads the existing applications, versions and
 * environments. It then creates the application if absent, picks an unused version label and a
 * bucket, uploads the WAR to S3, and registers it as a new application version. Finally it either
 * points an existing live environment at that version or creates a new environment. Generated
 * bucket, environment and template names share one minute-resolution timestamp taken at the start.
 */
package com.cyderex.cloud.deploy;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.elasticbeanstalk.AWSElasticBeanstalkClient;
import com.amazonaws.services.elasticbeanstalk.model.ApplicationDescription;
import com.amazonaws.services.elasticbeanstalk.model.ApplicationVersionDescription;
import com.amazonaws.services.elasticbeanstalk.model.CreateApplicationRequest;
import com.amazonaws.services.elasticbeanstalk.model.CreateApplicationVersionRequest;
import com.amazonaws.services.elasticbeanstalk.model.CreateConfigurationTemplateRequest;
import com.amazonaws.services.elasticbeanstalk.model.CreateConfigurationTemplateResult;
import com.amazonaws.services.elasticbeanstalk.model.CreateEnvironmentRequest;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.elasticbeanstalk.model.S3Location;
import com.amazonaws.services.elasticbeanstalk.model.UpdateEnvironmentRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerConfiguration;
import com.amazonaws.services.s3.transfer.Upload;
import com.cyderex.cloud.model.IAmazonElasticBeanstalkService;
import com.cyderex.commons.base.Strings2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AmazonDeployer {

    /**
     * Returns the live environment with the chosen name as listed after the update or create
     * request, or null if that listing holds none; SDK failures propagate as exceptions, and
     * nothing created before the failure is removed.
     */
    public static EnvironmentDescription deploy(IAmazonElasticBeanstalkService service, DeployPacket deployPack, ProgressListener progressListener) throws Exception {
        final String appName = deployPack.getAppId();
        String bucketName = deployPack.getBucketName();
        String environmentName = deployPack.getEnvironmentName();
        // Twelve digits, year through minute, so two deploys in the same minute produce identical
        // generated names.
        String ts = new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis()));

        AWSCredentials credentials = new BasicAWSCredentials(service.getAccessKeyId(), service.getSecretAccessKey());
        AmazonS3Client s3Client = new AmazonS3Client(credentials);
        AWSElasticBeanstalkClient awsElasticBeanstalkClient = new AWSElasticBeanstalkClient(credentials);

        // Check application
        boolean createApplication = true;
        // Only an exact, case-sensitive application name counts as a match.
        for (ApplicationDescription descr : awsElasticBeanstalkClient.describeApplications().getApplications()) {
            if (appName.equals(descr.getApplicationName())) {
                createApplication = false;
                break;
            }
        }
        // Check versions
        Set<String> versions = new HashSet<String>();
        Set<String> environmentNames = new HashSet<String>();
        Set<String> bucketNames = new HashSet<String>();
        // Collects the labels this application already uses, to keep the new label unique, and the
        // buckets its earlier versions came from, as candidates when no bucket is given.
        for (ApplicationVersionDescription descr : awsElasticBeanstalkClient.describeApplicationVersions()
                .getApplicationVersions()) {
            if (appName.equals(descr.getApplicationName())) {
                versions.add(descr.getVersionLabel());
                bucketNames.add(descr.getSourceBundle().getS3Bucket());
            }
        }
        for (EnvironmentDescription descr : awsElasticBeanstalkClient.describeEnvironments().getEnvironments()) {
            // Terminated and terminating environments are left out, so a name held only by such an
            // environment leads to a new environment rather than an update.
            if (appName.equals(descr.getApplicationName()) && !"Terminated".equals(descr.getStatus())
                    && !"Terminating".equals(descr.getStatus())) {
                environmentNames.add(descr.getEnvironmentName());
            }
        }

        // Create application if not exist
        if (createApplication) {
            CreateApplicationRequest createAppRequest = new CreateApplicationRequest();
            createAppRequest.setApplicationName(deployPack.getAppId());
            createAppRequest.setDescription(deployPack.getAppId());
            awsElasticBeanstalkClient.createApplication(createAppRequest);
        }

        // Create version
        int pos = 1;
        String versionLabel = deployPack.getVersion();
        // Appends an increasing suffix until the label is free; with v1 and v1.1 already taken,
        // the loop tries v1.1 and then settles on v1.2.
        while (versions.contains(versionLabel)) {
            versionLabel = deployPack.getVersion() + "." + (pos++);
        }

        // Choose bucket source
        if (!Strings2.isBlank(bucketName)) {
            boolean found = false;
            for (Bucket bucket : s3Client.listBuckets()) {
                if (bucketName.equals(bucket.getName())) {
                    found = true;
                    break;
                }
            }
            // A named bucket that the account does not list is not created under that name; the
            // name gets the timestamp and a -wars suffix instead, so builds becomes
            // builds-<timestamp>-wars.
            if (!found) {
                bucketName = bucketName + "-" + ts + "-wars";
                s3Client.createBucket(bucketName);
            }
        } else {
            // Reuses a bucket of some earlier version; with several candidates, HashSet iteration
            // order decides which one.
            if (bucketNames.size() > 0) {
                bucketName = bucketNames.iterator().next();
            } else {
                bucketName =  deployPack.getAppId() + "-" + ts + "-wars";
                // Spaces are stripped and the name is lowercased, and the name of the returned
                // bucket is used from here on.
                bucketName = bucketName.replace(" ", "").toLowerCase();
                Bucket b = s3Client.createBucket(bucketName);
                bucketName = b.getName();
            }
        }
        // Upload
        String s3Key = (deployPack.getProjectName() + "-" + versionLabel + "-"
                + deployPack.getLaunchConfiguration() + "-" + deployPack.getToolVersion() + ".war").replace(" ", "");
        // The key joins project name, version label, launch configuration and tool version, with
        // spaces removed: project My App, label v1.2, configuration prod and tool 3.0 give
        // MyApp-v1.2-prod-3.0.war.
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, s3Key, deployPack.getWarFile());
        TransferManager transferManager = new TransferManager(credentials);
        TransferManagerConfiguration transferManagerConfiguration = new TransferManagerConfiguration();
        // A threshold of Integer.MAX_VALUE keeps files below that size in a single PUT instead of
        // a multipart upload.
        transferManagerConfiguration.setMultipartUploadThreshold(Integer.MAX_VALUE);
        transferManager.setConfiguration(transferManagerConfiguration);
        Upload upload = transferManager.upload(putObjectRequest);
        upload.addProgressListener(progressListener);
        // Blocks until S3 holds the object, because the application version created next points at
        // this bucket and key.
        upload.waitForCompletion();
        // Create application version
        CreateApplicationVersionRequest newVersionRequest = new CreateApplicationVersionRequest();
        newVersionRequest.setApplicationName(appName);
        newVersionRequest.setVersionLabel(versionLabel);
        newVersionRequest.setDescription(deployPack.getDescription());
        newVersionRequest.setSourceBundle(new S3Location(bucketName, s3Key));
        awsElasticBeanstalkClient.createApplicationVersion(newVersionRequest);
        // Create environment
        if (Strings2.isBlank(environmentName)) {
            // With no name given, the single live environment is reused; with none or several, a
            // new lowercase, spaceless name is generated, which then leads to a new environment.
            if (environmentNames.size() == 1) {
                environmentName = environmentNames.iterator().next();
            } else {
                environmentName = deployPack.getAppId() + "-" + ts + "-env";
                environmentName = environmentName.replace(" ", "").toLowerCase();
            }
        }
        // Check environment
        if (environmentNames.contains(environmentName)) {
            // Put version on environment
            UpdateEnvironmentRequest updateEnvRequest = new UpdateEnvironmentRequest();
            // An existing live environment only receives the new version label; its configuration
            // is left as it is.
            updateEnvRequest.setEnvironmentName(environmentName);
            updateEnvRequest.setVersionLabel(versionLabel);
            awsElasticBeanstalkClient.updateEnvironment(updateEnvRequest);
        } else {
            // Create Environment
            CreateEnvironmentRequest createEnvRequest = new CreateEnvironmentRequest();
            createEnvRequest.setApplicationName(appName);
            createEnvRequest.setEnvironmentName(environmentName);
            // A new environment gets a fresh configuration template named appName-conf-timestamp,
            // requested with only the application and template names set.
            CreateConfigurationTemplateRequest createConfTemplateRequest = new CreateConfigurationTemplateRequest(
                    appName, appName + "-conf-" + ts);
            CreateConfigurationTemplateResult createConfTemplateResult = awsElasticBeanstalkClient
                    .createConfigurationTemplate(createConfTemplateRequest);
            createEnvRequest.setTemplateName(createConfTemplateResult.getTemplateName());
            createEnvRequest.setVersionLabel(versionLabel);
            awsElasticBeanstalkClient.createEnvironment(createEnvRequest);
        }
        // Lists environments again to return the current description of the updated or newly
        // created environment.
        for (EnvironmentDescription descr : awsElasticBeanstalkClient.describeEnvironments().getEnvironments()) {
            if (environmentName.equals(descr.getEnvironmentName()) && !"Terminated".equals(descr.getStatus())
                    && !"Terminating".equals(descr.getStatus())) {
                return descr;
            }
        }
        return null;
    }
}
