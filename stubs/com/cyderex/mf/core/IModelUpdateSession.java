// Stand-in for the maker's model framework (not to be had): writes properties during a document update.
package com.cyderex.mf.core;

public interface IModelUpdateSession {
	void setProperty(IModelElement element, Class<? extends IModelProperty> property, String value);
}
