/*
 * Wraps an application's application-server service and, when that service is allocated, reads its
 * attribute maps once at construction into public URLs and Controller objects for the deploy
 * endpoints. Status is read through CloudStatus, and restart sends two commands through the shared
 * client.
 */
package com.cyderex.cloud;

import com.cyderex.cloud.client.Application;
import com.cyderex.cloud.client.CloudStatus;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.Service;
import com.cyderex.cloud.client.ServiceAllocation;
import com.cyderex.cloud.client.CydeRexCloudClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ApplicationServer {
	private final CydeRexCloudClient client;
	private final Domain domain;
	private final Application application;
	private final Service service;

	/**
	 * Filled only by the constructor; the getters hand out read-only views of these lists.
	 */
	private List<String> publicUrls = new ArrayList<String>();
	private List<Controller> controllers = new ArrayList<Controller>();

	ApplicationServer(CydeRexCloudClient client, Domain domain,
			Application application, Service service) {
		this.client = client;
		this.domain = domain;
		this.application = application;
		this.service = service;

		// A null or unallocated service leaves both lists empty and makes no client call.
		if (service != null
				&& ServiceAllocation.ALLOCATED == service.getAllocation()) {

			List<Map<String, Object>> attributesList = client.getServiceAttributes(domain
					.getName(), application.getName(), service.getName());

			// Each attribute map may give a public URL, a controller, both or neither; a
			// controller needs controllerUrl and applicationLogicName, while a null seed is passed
			// on as is.
			for (Map<String, Object> map : attributesList) {
				String publicUrl = (String) map.get("publicUrl");
				if (publicUrl != null) {
					publicUrls.add(publicUrl);
				}

				String controllerUrl = (String) map.get("controllerUrl");
				String appLogicName = (String) map.get("applicationLogicName");
				String appSeed = (String) map.get("applicationSeed");
				if (controllerUrl != null && appLogicName != null) {
					controllers.add(new Controller(client, domain, application,
							service, controllerUrl, appLogicName, appSeed));
				}
			}
		}
	}

	public CloudStatus getStatus() {
		return CloudStatus.getServiceStatus(service);
	}

	public List<String> getPublicUrls() {
		return Collections.unmodifiableList(publicUrls);
	}

	public List<Controller> getControllers() {
		return Collections.unmodifiableList(controllers);
	}

	/**
	 * Sends stopNode and then startNode for this service, the second right after the first call
	 * returns.
	 */
	protected void restart() {
		client.invokeCommand(domain.getName(), application.getName(), service
				.getName(), "stopNode", null);

		client.invokeCommand(domain.getName(), application.getName(), service
				.getName(), "startNode", null);

	}

}
