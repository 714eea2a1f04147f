/*
 * Describes the cloud model to the model framework: a fixed id of "cloud", an immutable list of
 * four public element interfaces and an empty namespace list. Static initializers run in source
 * order, so the type list is built before the single shared INSTANCE is created.
 */
package com.cyderex.cloud.model;

import com.google.common.collect.ImmutableList;
import com.cyderex.mf.core.IMetaModel;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.IModelNamespace;

import java.util.ArrayList;
import java.util.List;

public class CloudMetaModel implements IMetaModel {
	/**
	 * Filled once by the static block below; because it is an immutable copy, callers of
	 * getPublicTypes cannot add or remove types.
	 */
	private static final List<Class<? extends IModelElement>> PUBLIC_TYPES;

	static {
		List<Class<? extends IModelElement>> publicTypes = new ArrayList<Class<? extends IModelElement>>();
		publicTypes.add(IAmazonElasticBeanstalkService.class);
		publicTypes.add(ICloudServices.class);
		publicTypes.add(ICydeRexCloudService.class);
		publicTypes.add(IOpenShiftService.class);
		PUBLIC_TYPES = ImmutableList.copyOf(publicTypes);
	}

	public static final CloudMetaModel INSTANCE = new CloudMetaModel();
	private static List<? extends IModelNamespace> NAMESPACES = ImmutableList
			.of();

	private CloudMetaModel() {
	}

	@Override
	public String getId() {
		return "cloud";
	}

	@Override
	public Iterable<Class<? extends IModelElement>> getPublicTypes() {
		return PUBLIC_TYPES;
	}

	@Override
	public Iterable<? extends IModelNamespace> getNamespaces() {
		return NAMESPACES;
	}

}
