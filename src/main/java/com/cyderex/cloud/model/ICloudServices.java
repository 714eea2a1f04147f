/*
 * Container element for the configured services; CloudModel.addCloudService calls add inside a
 * document update.
 */
package com.cyderex.cloud.model;

import com.cyderex.cloud.internal.model.CloudModelHelper;
import com.cyderex.mf.core.annotations.CustomMethod;

import java.util.List;

public interface ICloudServices extends ICloudElement {
	@CustomMethod(CloudModelHelper.class)
	List<ICloudService> getCloudServiceList();

	void add(ICloudService cloudService);
}
