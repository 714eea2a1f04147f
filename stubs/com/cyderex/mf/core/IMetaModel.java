// Stand-in for the maker's model framework (not to be had): a meta-model the host registers; its public types are
// the element types a document creates.
package com.cyderex.mf.core;

public interface IMetaModel {
	String getId();

	Iterable<Class<? extends IModelElement>> getPublicTypes();

	Iterable<? extends IModelNamespace> getNamespaces();
}
