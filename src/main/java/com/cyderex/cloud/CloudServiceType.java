/*
 * Lists the supported cloud providers, pairing each with a display label and the ICloudService
 * subinterface that models it; toString returns the label, so printing or concatenating a constant
 * yields its label rather than its constant name.
 */
package com.cyderex.cloud;

import com.cyderex.cloud.model.IAmazonElasticBeanstalkService;
import com.cyderex.cloud.model.ICloudService;
import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.cloud.model.ICydeRexCloudService;

public enum CloudServiceType {
	AMAZON_ELASTIC_BEANSTALK("Amazon Elastic Beanstalk", IAmazonElasticBeanstalkService.class),
	CYDEREX_CLOUD("CydeRex Cloud", ICydeRexCloudService.class),
	OPENSHIFT("OpenShift", IOpenShiftService.class);

	private String label;
	private Class<? extends ICloudService> modelType;

	private CloudServiceType(String label, Class<? extends ICloudService> modelType) {
		this.label = label;
		this.modelType = modelType;
	}

	public Class<? extends ICloudService> getModelType() {
		return modelType;
	}

	@Override
	public String toString() {
		return label;
	}
}
