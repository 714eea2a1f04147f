/*
 * Common marker type for all cloud model elements; it adds no members.
 */
package com.cyderex.cloud.model;

import com.cyderex.mf.core.IModelElement;

public interface ICloudElement extends IModelElement {

}
