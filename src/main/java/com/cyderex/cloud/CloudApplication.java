/*
 * Facade over one application in a domain that finds its application-server and database services
 * by category and wraps them as ApplicationServer and Database. Those getters query the client's
 * service list on every call and build new objects, so each check-and-act pair below makes its own
 * fresh lookups. Clearing the database is offered only for free applications.
 */
package com.cyderex.cloud;

import com.cyderex.cloud.client.Application;
import com.cyderex.cloud.client.ApplicationType;
import com.cyderex.cloud.client.CloudStatus;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.Service;
import com.cyderex.cloud.client.ServiceCategory;
import com.cyderex.cloud.client.CydeRexCloudClient;

public final class CloudApplication {
	private final CydeRexCloudClient client;
	private final Domain domain;
	private final Application application;

	CloudApplication(CydeRexCloudClient client, Domain domain,
			Application application) {
		this.client = client;
		this.domain = domain;
		this.application = application;
	}

	public String getName() {
		return application.getName();
	}

	public String getHostname() {
		return application.getHostname();
	}

	public CydeRexCloudClient getClient() {
		return client;
	}

	public Domain getDomain() {
		return domain;
	}

	public CloudStatus getStatus() {
		return CloudStatus.getApplicationStatus(domain.getName(), application,
				client);
	}

	/**
	 * Takes the first service whose category is APPLICATION_SERVER; if none exists the wrapper
	 * gets a null service, which keeps its URL and controller lists empty.
	 */
	public ApplicationServer getApplicationServer() {
		Service appServerService = null;
		for (Service service : client.getApplicationServices(domain.getName(),
				application.getName())) {
			if (ServiceCategory.APPLICATION_SERVER == service.getType()
					.getCategory()) {
				appServerService = service;
				break;
			}
		}
		return new ApplicationServer(client, domain, application,
				appServerService);
	}

	/**
	 * Same first-match search as getApplicationServer, for the DATABASE category; with no match
	 * Database falls back to its placeholder attributes.
	 */
	public Database getDatabase() {
		Service dbService = null;
		for (Service service : client.getApplicationServices(domain.getName(),
				application.getName())) {
			if (ServiceCategory.DATABASE == service.getType().getCategory()) {
				dbService = service;
				break;
			}
		}
		return new Database(client, domain, application, dbService);
	}

	public boolean isFreeApplication() {
		if (application.getType() == ApplicationType.FREE_APPLICATION) {
			return true;
		}
		return false;
	}

	public boolean canRestartApplicationServer() {
		if (CloudStatus.RUNNING == getApplicationServer().getStatus()) {
			return true;
		}
		return false;
	}

	public void restartApplicationServer() {
		getApplicationServer().restart();
	}

	public boolean canClearDatabase() {
		if (isFreeApplication()
				&& CloudStatus.RUNNING == getDatabase().getStatus()) {
			return true;
		}
		return false;
	}

	public void clearDatabase() {
		getDatabase().clear();
	}

}
