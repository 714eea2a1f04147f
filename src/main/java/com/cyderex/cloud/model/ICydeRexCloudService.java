/*
 * Service element for the CydeRex cloud. It holds an API key and a secret key as model properties,
 * and fetches its application list through a Callable built by CloudModelHelper.
 */
package com.cyderex.cloud.model;

import com.cyderex.cloud.CloudApplication;
import com.cyderex.cloud.internal.model.CloudModelHelper;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.annotations.WordFormatText;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.annotations.CustomMethod;

import java.util.List;
import java.util.concurrent.Callable;

public interface ICydeRexCloudService extends ICloudService {

    public static final String PROJECT_BASE_VERSION = "wrcloud";

    /**
     * Display names for this property in capitalized and uncapitalized form.
     */
    @WordFormatText(value = { "API Key", "API key" }, format = {
	    WordFormat.CAPITALIZED_WORDS, WordFormat.UNCAPITALIZED_WORDS })
    public interface ApiKey extends IModelProperty {
    }

    String getApiKey();

    public interface SecretKey extends IModelProperty {
    }

    String getSecretKey();

    @CustomMethod(CloudModelHelper.class)
    Callable<List<CloudApplication>> getCloudApplicationListCallable();

}
