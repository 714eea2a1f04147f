/*
 * Model element for an Elastic Beanstalk account. It holds the access key pair as model properties
 * and exposes AWS lookups and creations as Callables, whose bodies CloudModelHelper supplies
 * through CustomMethod. Returning Callables lets callers choose when, and on which thread, each
 * request runs.
 */
package com.cyderex.cloud.model;

import com.amazonaws.services.elasticbeanstalk.model.ApplicationDescription;
import com.amazonaws.services.elasticbeanstalk.model.EnvironmentDescription;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.s3.model.Bucket;
import com.cyderex.cloud.internal.model.CloudModelHelper;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.annotations.WordFormatText;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;

import java.util.List;
import java.util.concurrent.Callable;

public interface IAmazonElasticBeanstalkService extends ICloudService {

	/**
	 * WordFormatText gives the capitalized and uncapitalized display forms of this property's
	 * name.
	 */
	@WordFormatText(value = { "Access Key ID", "access key ID" }, format = {
			WordFormat.CAPITALIZED_WORDS, WordFormat.UNCAPITALIZED_WORDS })
	public interface AccessKeyId extends IModelProperty {
	}

	String getAccessKeyId();

	public interface SecretAccessKey extends IModelProperty {
	}

	String getSecretAccessKey();

	@CustomMethod(CloudModelHelper.class)
	Callable<List<ApplicationDescription>> getApplicationDescriptionListCallable();

	@CustomMethod(CloudModelHelper.class)
	Callable<ApplicationDescription> createApplicationDescriptionCallable(String name);

	/**
	 * Takes an application name, such as one from the ApplicationDescription results above.
	 */
	@CustomMethod(CloudModelHelper.class)
	Callable<List<EnvironmentDescription>> getEnvironmentDescriptionListCallable(String applicationName);

	/**
	 * This method and the two below reach RDS database instances and S3 buckets, beyond Beanstalk
	 * itself.
	 */
	@CustomMethod(CloudModelHelper.class)
	Callable<List<DBInstance>> getDBInstanceListCallable();

	@CustomMethod(CloudModelHelper.class)
	Callable<List<Bucket>> getBucketListCallable();

	@CustomMethod(CloudModelHelper.class)
	Callable<Bucket> createBucketCallable(String bucketName);

}
