/*
 * Encodes each REST path in a constant's name. Double underscores separate the path segments, and
 * $...$ segments become numbered placeholders. Each constant computes its template once, when the
 * enum is initialized. getUri then fills the placeholders by position and prefixes the base URI.
 */
package com.cyderex.cloud.client;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.base.WordFormat;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

/**
 * REST links.
 * 
 */
enum Link {
    DOMAINS,
    DOMAINS__$NAME$,
    DOMAINS__$NAME$__APPLICATIONS,
    DOMAINS__$NAME$__APPLICATIONS__$NAME$,
    DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES,
    DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$,
    DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__ATTRIBUTES,
    DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__METRICS,
    DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__SNAPSHOTS,
    DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__SNAPSHOTS__$ID$,
    
    CLOUD_GROUPS__$CODE$__CLOUD_INSTANCES,
    CLOUD_GROUPS__$CODE$__CLOUD_INSTANCES__$ID$,
    CLOUD_GROUPS__$CODE$__CLOUD_INSTANCES__$ID$__SERVICES,
    CLOUD_GROUPS, 
    CLOUD_GROUPS__$CODE$;

    /**
     * The template is computed in a field initializer that runs while each constant is
     * constructed, so computeUriTemplate may rely only on name().
     */
    private final String uriTemplate = computeUriTemplate();

    /**
     * The arguments fill the placeholders in order, the first replacing {0} and the second {1},
     * and each must be non-null because toString is called on it; e.g.
     * DOMAINS__$NAME$__APPLICATIONS with base "/api" and argument "d1" gives
     * "/api/domains/d1/applications".
     */
    URI getUri(String baseUri, Object... uriParams) {
        Map<String, String> templateParams = Maps.newHashMap();
        for (int i = 0; i < uriParams.length; i++) {
            templateParams.put(String.valueOf(i), uriParams[i].toString());
        }
        return UriBuilder.fromPath(baseUri + uriTemplate).buildFromMap(
            templateParams);
    }

    private String computeUriTemplate() {
        // The empty first token makes the joined template begin with a slash, e.g. DOMAINS__$NAME$
        // gives "/domains/{0}".
        List<String> tokens = Lists.newArrayList("");
        // Only placeholders advance index, so numbering starts at 0 for each constant and matches
        // the argument positions in getUri; ...SERVICES__$NAME$ gets {0}, {1} and {2} for the
        // domain, application and service names.
        int index = 0;
        for (String upperUnderscoreToken : Splitter.on("__").split(name())) {
            String token =
                WordFormat.UPPER_UNDERSCORE.to(WordFormat.LOWER_CAMEL, upperUnderscoreToken);
            if (token.startsWith("$")) {
                tokens.add("{" + index++ + "}");
            } else {
                tokens.add(token);
            }
        }
        return Joiner.on('/').join(tokens);
    }
}
