/*
 * Wraps a Jersey JAX-RS client that calls a JSON REST API for cloud groups, cloud instances,
 * domains, applications, services and snapshots. Each public method picks a Link constant and may
 * build a map of body fields. It then calls one of four private helpers (get, post, put, delete).
 * Each helper formats the URI, adds an Authorization header built from the stored key pair, and
 * sends and receives JSON. The constructor sets optional timeouts and registers multipart support
 * and a Jackson provider whose default mapper tolerates unknown response properties. All fields
 * are final and set once, so one Client instance serves every call.
 */
package com.cyderex.cloud.client;

import com.google.common.collect.Maps;

import java.net.URI;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Easy to use client to communicate with the CydeRexCloud RESTful API
 */
public class CydeRexCloudClient {
	
	/**
	 * Header name sent with the credential string by every helper.
	 */
	private static final String AUTHORIZATION_HEADER_NAME = "Authorization";
	
	/**
	 * Built and configured in the constructor, then reused by every request the helpers make.
	 */
	private final Client client;
	
	/**
	 * Base URL without a trailing slash; Link.getUri adds the '/' itself, so a trailing slash here
	 * would produce a double slash in every URI.
	 */
	private final String endpointUrl;
	
	/**
	 * Joined with the secret by getAuthorizationHeader on every request.
	 */
	private final String accessKeyId;
	
	private final String secretAccessKey;
	
	/**
	 * Enumeration of all RESTful API operations
	 */
	private static enum Link {
		/**
		 * Each constant returns a MessageFormat pattern whose {0}..{3} placeholders are filled in
		 * order from the helper's uriParams. Constant names spell the path, with $...$ marking a
		 * placeholder segment.
		 */
		CLOUD_GROUPS {

			@Override
			public String getPath() {
				return "cloudGroups";
			}

		},
		CLOUD_GROUPS__$CODE$ {

			@Override
			public String getPath() {
				return "cloudGroups/{0}";
			}

		},
		CLOUD_GROUPS__$CODE$__CLOUD_INSTANCES {

			@Override
			public String getPath() {
				return "cloudGroups/{0}/cloudInstances";
			}

		},
		CLOUD_GROUPS__$CODE$__CLOUD_INSTANCES__$ID$ {

			@Override
			public String getPath() {
				return "cloudGroups/{0}/cloudInstances/{1}";
			}

		},
		DOMAINS {

			@Override
			public String getPath() {
				return "domains";
			}

		},
		DOMAINS__$NAME$ {

			@Override
			public String getPath() {
				return "domains/{0}";
			}

		},
		DOMAINS__$NAME$__APPLICATIONS {

			@Override
			public String getPath() {
				return "domains/{0}/applications";
			}

		},
		DOMAINS__$NAME$__APPLICATIONS__$NAME$ {

			@Override
			public String getPath() {
				return "domains/{0}/applications/{1}";
			}

		},
		DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES {

			@Override
			public String getPath() {
				return "domains/{0}/applications/{1}/services";
			}

		},
		DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$ {

			@Override
			public String getPath() {
				return "domains/{0}/applications/{1}/services/{2}";
			}

		},
		DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__ATTRIBUTES {

			@Override
			public String getPath() {
				return "domains/{0}/applications/{1}/services/{2}/attributes";
			}

		},
		DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__METRICS {

			@Override
			public String getPath() {
				return "domains/{0}/applications/{1}/services/{2}/metrics";
			}

		},
		DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__SNAPSHOTS {

			@Override
			public String getPath() {
				return "domains/{0}/applications/{1}/services/{2}/snapshots";
			}

		},
		DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__SNAPSHOTS__$ID$ {

			@Override
			public String getPath() {
				// The number,# format keeps the snapshot id free of grouping separators. For
				// example, 1234567 becomes "1234567", while a plain {3} would give "1,234,567"
				// under an English default locale and corrupt the path.
				return "domains/{0}/applications/{1}/services/{2}/snapshots/{3,number,#}";
			}

		};
		
		private Link() {
		}

		/**
		 * Returns the RESTful API path to be appended after the endpoint URL
		 */
		public abstract String getPath();
		
		/**
		 * Returns the URI of the RESTful API 
		 */
		public URI getUri(String endpointUrl, Object... params) {
			// MessageFormat applies toString to each parameter and does no URL encoding. A null
			// parameter becomes the text null. A missing parameter leaves its literal {n}, whose
			// braces make URI.create throw IllegalArgumentException, as do spaces or other
			// characters not allowed in URIs.
			return URI.create(endpointUrl + '/' + MessageFormat.format(getPath(), params));
		}
		
	}

	public CydeRexCloudClient(String endpointUrl, String accessKeyId, String secretAccessKey) {
		// Passing -1 for both timeouts means neither property is set, so Jersey's defaults apply.
		this(endpointUrl, accessKeyId, secretAccessKey, -1, -1);
	}
	
	public CydeRexCloudClient(String endpointUrl, String accessKeyId, String secretAccessKey, int connectionTimeout, int readTimeout) {
		this.endpointUrl = endpointUrl;
		this.accessKeyId = accessKeyId;
		this.secretAccessKey = secretAccessKey;
		
		final ClientConfig  clientConfig = new ClientConfig();
		// Only positive values are applied. Zero or negative leaves the property unset, and both
		// timeouts are in milliseconds.
		if (connectionTimeout>0) {
			clientConfig.property(ClientProperties.CONNECT_TIMEOUT, connectionTimeout);
		}
		if (readTimeout>0) {
			clientConfig.property(ClientProperties.READ_TIMEOUT, readTimeout);
		}
		client = ClientBuilder.newClient(clientConfig);
		
		// Registers the custom provider as both reader and writer of JSON bodies, replacing the
		// stock Jackson provider. Returning true tells Jersey the feature is active.
		JacksonFeature jacksonFeature = new JacksonFeature() {
			
			@Override
			public boolean configure(FeatureContext context) {
				context.register(CustomJacksonJaxbJsonProvider.class, MessageBodyReader.class, MessageBodyWriter.class);
				return true;
			}
			
		};
		// Registered on the client, so both features apply to every WebTarget created from it.
		client.register(MultiPartFeature.class);
		client.register(jacksonFeature);
	}

	public CloudGroup[] getCloudGroups() {
		return get(Link.CLOUD_GROUPS, CloudGroup[].class);
	}
	
	public CloudGroup getCloudGroup(String code) {
		return get(Link.CLOUD_GROUPS__$CODE$, CloudGroup.class, code);
	}
	
	/**
	 * The map is serialized by the Jackson provider as a JSON object, e.g. code "g1" and name
	 * "Group 1" give {"code":"g1","name":"Group 1"}.
	 */
	public CloudGroup createCloudGroup(String code, String name) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		bodyParams.put("code", code);
		bodyParams.put("name", name);
		return post(Link.CLOUD_GROUPS, CloudGroup.class, bodyParams);
	}

	public void deleteCloudGroup(String code) {
		delete(Link.CLOUD_GROUPS__$CODE$, code);
	}
	
	/**
	 * Same URI as updateCloudGroupStatus; the server tells the two updates apart only by which
	 * field the body carries.
	 */
	public CloudGroup updateCloudGroupName(String code, String name) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		bodyParams.put("name", name);
		return put(Link.CLOUD_GROUPS__$CODE$, CloudGroup.class, bodyParams, code);
	}
	
	public CloudGroup updateCloudGroupStatus(String code, CloudGroupStatus status) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		// The enum value is written by Jackson, by default as its constant name.
		bodyParams.put("status", status);
		return put(Link.CLOUD_GROUPS__$CODE$, CloudGroup.class, bodyParams, code);
	}
	
	public CloudInstance[] getCloudInstances(String code) {
		return get(Link.CLOUD_GROUPS__$CODE$__CLOUD_INSTANCES, CloudInstance[].class, code);
	}
	
	public CloudInstance getCloudInstance(String cloudGroupCode, String cloudInstanceId) {
		return get(Link.CLOUD_GROUPS__$CODE$__CLOUD_INSTANCES__$ID$, CloudInstance.class, cloudGroupCode, cloudInstanceId);
	}
	
	public Domain[] getDomains() {
		return get(Link.DOMAINS, Domain[].class);
	}
	
	public Domain getDomain(String name) {
		return get(Link.DOMAINS__$NAME$, Domain.class, name);
	}
	
	public Domain createDomain(String name) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		bodyParams.put("name", name);
		return post(Link.DOMAINS, Domain.class, bodyParams);
	}
	
	public void deleteDomain(String name) {
		delete(Link.DOMAINS__$NAME$, name);
	}

	/**
	 * Only a true flag is sent, and no key value; the returned Domain carries whatever state the
	 * server reports after the update.
	 */
	public Domain updateDomainSecretAccessKey(String name) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		bodyParams.put("updateSecretAccessKey", true);
		return put(Link.DOMAINS__$NAME$, Domain.class, bodyParams, name);
	}
	
	public Application[] getDomainApplications(String domainName) {
		return get(Link.DOMAINS__$NAME$__APPLICATIONS, Application[].class, domainName);
	}
	
	public Application getDomainApplication(String domainName, String applicationName) {
		return get(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$, Application.class, domainName, applicationName);
	}
	
	public Application createApplication(String name, ApplicationType type, String domainName, String cloudGroupCode) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		bodyParams.put("name", name);
		bodyParams.put("type", type);
		// The body key is "cloudGroup" even though the value passed is the group's code.
		bodyParams.put("cloudGroup", cloudGroupCode);
		return post(Link.DOMAINS__$NAME$__APPLICATIONS, Application.class, bodyParams, domainName);
	}
	
	public Application setApplicationDnsDomainName(String domainName, String applicationName, String dnsDomainName) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		bodyParams.put("dnsDomainName", dnsDomainName);
		return put(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$, Application.class, bodyParams, domainName, applicationName);
	}
	
	public Application wakeupApplication(String domainName, String applicationName) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		bodyParams.put("wakeup", Boolean.TRUE);
		return put(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$, Application.class, bodyParams, domainName, applicationName);
	}
	
	public Application updateApplicationMetadata(String domainName, String applicationName, String toolVersion) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		// Built as a Jackson tree node, so the body nests as {"metadata":{"toolVersion":"..."}}
		// instead of a flat field.
		ObjectNode metadata = JsonNodeFactory.instance.objectNode();
		metadata.put("toolVersion", toolVersion);
		bodyParams.put("metadata", metadata);
		return put(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$, Application.class, bodyParams, domainName, applicationName);
	}
	
	public Service[] getApplicationServices(String domainName, String applicationName) {
		return get(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES, Service[].class, domainName, applicationName);
	}
	
	public Snapshot[] getServiceSnapshots(String domainName, String applicationName, String serviceName) {
		return get(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__SNAPSHOTS, Snapshot[].class, domainName, applicationName, serviceName);
	}
	
	public Snapshot createServiceSnapshot(String domainName, String applicationName, String serviceName) {
		// The empty map is sent as {}, so the POST still carries a JSON body.
		Map<String, Object> bodyParams = Maps.newHashMap();
		return post(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__SNAPSHOTS, Snapshot.class, bodyParams, domainName, applicationName, serviceName);
	}
	
	public Snapshot getServiceSnapshot(String domainName, String applicationName, String serviceName, Long snapshotId) {
		return get(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__SNAPSHOTS__$ID$, Snapshot.class, domainName, applicationName, serviceName, snapshotId);
	}
	
	public void deleteServiceSnapshot(String domainName, String applicationName, String serviceName, Long snapshotId) {
		delete(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__SNAPSHOTS__$ID$, domainName, applicationName, serviceName, snapshotId);
	}

	public void rollbackServiceSnapshot(String domainName, String applicationName, String serviceName, Long snapshotId) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		// Rollback is a PUT with an empty {} body to the snapshot's URI; the Snapshot the server
		// returns is read and then dropped.
		put(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__SNAPSHOTS__$ID$, Snapshot.class, bodyParams, domainName, applicationName, serviceName, snapshotId);
	}
	
	public List<Map<String, Object>> getServiceAttributes(String domainName, String applicationName, String serviceName) {
		// The raw List.class makes Jackson build a list of maps; the assignment to the generic
		// type is unchecked, and elements are not checked against Map<String, Object>.
		return get(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__ATTRIBUTES, List.class, domainName, applicationName, serviceName);
	}
	
	public List<Map<String, Object>> getServiceMetrics(String domainName, String applicationName, String serviceName) {
		return get(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$__METRICS, List.class, domainName, applicationName, serviceName);
	}
	
	public void invokeCommand(String domainName, String applicationName, String serviceName, String command, List<Object> parameters) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		bodyParams.put("customCommand", command);
		// Null and empty lists are treated alike; the key is left out and the body holds only
		// customCommand.
		if (parameters!=null&&!parameters.isEmpty()) {
			bodyParams.put("customCommandParameters", parameters);
		}
		// The response body is read as a String only so the call completes, and it is discarded.
		put(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$__SERVICES__$NAME$, String.class, bodyParams, domainName, applicationName, serviceName);
	}
	
	public void updateDomainServiceToRemove(String domainName, String applicationName) {
		Map<String, Object> bodyParams = Maps.newHashMap();
		bodyParams.put("setToRemoveAllocation", true);
		put(Link.DOMAINS__$NAME$__APPLICATIONS__$NAME$, Domain.class, bodyParams, domainName, applicationName);
	}
	
	/**
	 * Each helper runs the same chain: build the URI, ask for JSON, attach the Authorization
	 * header, send. In JAX-RS the typed invoke methods throw a WebApplicationException subclass
	 * when the response status is not successful, so callers see failures as exceptions.
	 */
	private <T> T get(Link operation, Class<T> resultClass, Object... uriParams) {
		return client.target(operation.getUri(endpointUrl, uriParams))
				.request(MediaType.APPLICATION_JSON)
				.header(AUTHORIZATION_HEADER_NAME, getAuthorizationHeader())
				.get(resultClass);
	}
	
	/**
	 * Reading the response as String brings DELETE under the same status check as the other
	 * helpers, so a failed delete throws instead of passing silently.
	 */
	private void delete(Link operation, Object... uriParams) {
		client.target(operation.getUri(endpointUrl, uriParams))
				.request(MediaType.APPLICATION_JSON)
				.header(AUTHORIZATION_HEADER_NAME, getAuthorizationHeader())
				.delete(String.class);
	}
	
	/**
	 * resultClass is read from the response body through the custom Jackson provider.
	 */
	private <T> T post(Link operation, Class<T> resultClass, Map<String, Object> dataParams, Object... uriParams) {
		return client.target(operation.getUri(endpointUrl, uriParams))
				.request(MediaType.APPLICATION_JSON)
				.header(AUTHORIZATION_HEADER_NAME, getAuthorizationHeader())
				.post(Entity.entity(dataParams, MediaType.APPLICATION_JSON), resultClass);
	}
	
	/**
	 * Body handling matches post; only the HTTP method differs.
	 */
	private <T> T put(Link operation, Class<T> resultClass, Map<String, Object> dataParams, Object... uriParams) {
		return client.target(operation.getUri(endpointUrl, uriParams))
				.request(MediaType.APPLICATION_JSON)
				.header(AUTHORIZATION_HEADER_NAME, getAuthorizationHeader())
				.put(Entity.entity(dataParams, MediaType.APPLICATION_JSON), resultClass);
	}
	
	/**
	 * Rebuilt on every request from the two final fields and sent as plain text. For example, key
	 * id AK and secret SK yield the prefix, a space, then AK:SK.
	 */
	private Object getAuthorizationHeader() {
		StringBuilder sb = new StringBuilder();
		// syntax: CydeRexCloud accessKeyId:secretAccessKey
		sb.append("CydeRexCloud ");
		sb.append(accessKeyId);
		sb.append(':');
		sb.append(secretAccessKey);
		return sb.toString();
	}
	
	public static class CustomJacksonJaxbJsonProvider extends JacksonJaxbJsonProvider {

		@Override
		public ObjectMapper locateMapper(Class<?> type, MediaType mediaType) {
			// A mapper that was set explicitly on the provider is used unchanged. Otherwise the
			// default mapper from the superclass is fetched and set to ignore unknown properties,
			// so response fields with no matching Java property do not cause deserialization to
			// fail.
			ObjectMapper mapper = _mapperConfig.getConfiguredMapper();
			if (mapper==null) {
				mapper = super.locateMapper(type, mediaType);
				mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			}
			return mapper;
		}
		
	}
	
}
