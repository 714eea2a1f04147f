// Stand-in for the maker's model framework (not to be had): a namespace of a meta-model.
package com.cyderex.mf.core;

public interface IModelNamespace {
}
