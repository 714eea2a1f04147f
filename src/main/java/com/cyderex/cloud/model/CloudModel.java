/*
 * Wraps a cloud services container and applies add, delete and copy edits to it. Each edit sits
 * between startUpdate and endUpdate on the owning element's document, and the finally blocks make
 * endUpdate run even when the edit throws.
 */
package com.cyderex.cloud.model;

import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.IModelUpdateSession;
import com.cyderex.mf.core.Models;

public final class CloudModel {

	private ICloudServices cloudServices;

	public CloudModel(ICloudServices cloudServices) {
		this.cloudServices = cloudServices;
	}

	public ICloudServices getCloudServices() {
		return cloudServices;
	}

	public void addCloudService(ICloudService cloudService) {
		try {
			this.cloudServices.getDocument().startUpdate();
			cloudServices.add(cloudService);
		} finally {
			this.cloudServices.getDocument().endUpdate();
		}
	}

	public void deleteCloudService(ICloudService cloudService) {
		try {
			cloudService.getDocument().startUpdate();
			cloudService.delete();
		} finally {
			cloudService.getDocument().endUpdate();
		}
	}

	/**
	 * Copies every property the framework lists for the target's public type from source to
	 * target, reading each as a string through one update session; source must answer all of those
	 * properties too.
	 */
	public void updateCloudService(ICloudService source, ICloudService target) {
		try {
			IModelUpdateSession updateSession = target.getDocument().startUpdate();
			for (Class<? extends IModelProperty> prop : Models.getProperties(target.getPublicType())) {
				String sourceValue = source.getStringValue(prop);
				updateSession.setProperty(target, prop, sourceValue);
			}
		} finally {
			target.getDocument().endUpdate();
		}
	}
}
