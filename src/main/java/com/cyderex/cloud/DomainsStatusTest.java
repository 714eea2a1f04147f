/*
 * Command-line walk of everything the client can see: it connects with a gateway URL and a key
 * pair, then prints each domain, its applications with host names, their services with type and
 * category, and every attribute key and value of each service, indented by level.
 */
package com.cyderex.cloud;

import com.cyderex.cloud.client.Application;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.Service;
import com.cyderex.cloud.client.CydeRexCloudClient;

import java.util.List;
import java.util.Map;

public class DomainsStatusTest {

    public static void main(String[] args) {
        String gatewayUrl = "http://localhost:8080/cyderex_cloud";
        String apiKey = "<API_KEY>";
        String secretKey = "<SECRET_KEY>";

        CydeRexCloudClient client = new CydeRexCloudClient(gatewayUrl,apiKey, secretKey);
        
        for (Domain domain : client.getDomains()) {
            System.out.println(domain.getName());
            for (Application app : client.getDomainApplications(domain.getName())) {
                System.out.println("   - " + app.getName());
                System.out.println("       HOST_NAME= " + app.getHostname());
                for (Service service : client.getApplicationServices(domain.getName(),
                        app.getName())) {
                    System.out.println("       - " + service.getName());
                    System.out.println("          " + service.getType() + "  "
                            + service.getType().getCategory());
                    List<Map<String, Object>> atts = client.getServiceAttributes(domain.getName(),
                            app.getName(), service.getName());
                    // A service can return several attribute maps; their entries are printed one
                    // after another with no separator.
                    for (Map<String, Object> map : atts) {
                        for (String key : map.keySet()) {
                            System.out.println("          " + key + "= " + map.get(key));
                        }
                    }
                }
            }
        }
    }

}
