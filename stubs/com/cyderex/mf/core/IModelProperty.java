// Stand-in for the maker's model framework (not to be had): marks an interface X, declared in a model interface,
// as the property that the element's getX() reads.
package com.cyderex.mf.core;

public interface IModelProperty {
}
