// Stand-in for the maker's model framework (not to be had): an element of a model document.
package com.cyderex.mf.core;

public interface IModelElement {
	/** Returns the children of this element ("*": all of them). */
	Iterable<IModelElement> select(String selector);

	ModelDocument getDocument();

	Class<? extends IModelElement> getPublicType();

	String getStringValue(Class<? extends IModelProperty> property);
}
