// Stand-in for the maker's model framework (not to be had): model type introspection.
package com.cyderex.mf.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Models {

	private Models() {
	}

	/** Returns the property interfaces declared in the given model interface and its super interfaces. */
	public static List<Class<? extends IModelProperty>> getProperties(Class<? extends IModelElement> type) {
		Set<Class<? extends IModelProperty>> properties = new LinkedHashSet<Class<? extends IModelProperty>>();
		collectProperties(type, properties);
		return new ArrayList<Class<? extends IModelProperty>>(properties);
	}

	private static void collectProperties(Class<?> type, Set<Class<? extends IModelProperty>> properties) {
		for (Class<?> superType : type.getInterfaces()) {
			collectProperties(superType, properties);
		}
		for (Class<?> member : type.getDeclaredClasses()) {
			if (IModelProperty.class.isAssignableFrom(member)) {
				properties.add(member.asSubclass(IModelProperty.class));
			}
		}
	}
}
