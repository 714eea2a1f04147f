/*
 * Base element for one configured cloud service: a Name property, deletion, and the type, id and
 * WAR-deploy support that CloudModelHelper supplies.
 */
package com.cyderex.cloud.model;

import com.cyderex.cloud.CloudServiceType;
import com.cyderex.cloud.internal.model.CloudModelHelper;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;

public interface ICloudService extends ICloudElement {
    public interface Name extends IModelProperty {
    }

    String getName();

    void delete();

    @CustomMethod(CloudModelHelper.class)
    CloudServiceType getType();

    @CustomMethod(CloudModelHelper.class)
    String getId();

    @CustomMethod(CloudModelHelper.class)
    boolean supportWarDeploy();

}
