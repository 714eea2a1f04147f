/*
 * Deploys a locally built web application to one controller endpoint by incremental sync. upload
 * posts the local file statuses to the endpoint's repo resource, gets back the deltas and filters
 * them, then sends the changed files in one multipart PUT and updates the application's metadata.
 * When any kept delta touches a watched resource, the application server is stopped before the
 * sync and started again afterwards, even if the sync fails. Progress and log lines go to the
 * caller's UploadMonitor.
 */
package com.cyderex.cloud;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.cyderex.cloud.client.Application;
import com.cyderex.cloud.client.Domain;
import com.cyderex.cloud.client.Service;
import com.cyderex.cloud.client.CydeRexCloudClient;
import com.cyderex.commons.jersey.GzipReaderInterceptor;
import com.cyderex.commons.jersey.media.multipart.MultiParts;
import com.cyderex.cloud.deploy.FileDelta;
import com.cyderex.cloud.deploy.FileStatus;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.filter.EncodingFeature;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.MultiPartMediaTypes;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.message.GZipEncoder;

public final class Controller {
    /**
     * Paths whose change needs the application server restarted; see WatchedResource for how a
     * prefix and mask match a path.
     */
    private static final Set<WatchedResource> WATCHED_RESOURCES;
    static {
        WATCHED_RESOURCES = new HashSet<WatchedResource>();
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF/classes", "*"));
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF/conf", "*"));
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF/derby", "*"));
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF/lib", "*"));
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF/common-lib", "*"));
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF", "*.*"));
    }

    /**
     * Marker file relative to the output folder; delta paths start with a slash, so it is found in
     * them by suffix.
     */
    private static final String REDEPLOY_FILE_PATH = "WEB-INF/descr/_redeploy";


    private final CydeRexCloudClient client;
    private final Domain domain;
    private final Application application;
    private final Service service;

    /**
     * Repo resource of the controller: a url ending in /ctl becomes .../ctl/repo, and both
     * requests to the controller go there.
     */
    private final URI repoEndPoint;
    /**
     * These two are joined as logicName$seed into the directoryId field of both requests; a null
     * seed becomes the text null by string concatenation.
     */
    private final String applicationLogicName;
    private final String applicationSeed;

    Controller(CydeRexCloudClient client, Domain domain,
            Application application, Service service, String url,
            String applicationLogicName, String applicationSeed) {
        super();
        this.client = client;
        this.domain = domain;
        this.application = application;
        this.service = service;

        // A url that doesn't parse as a URI is reported as IllegalArgumentException with the parse
        // error as cause.
        try {
            this.repoEndPoint = new URI(url + "/repo");
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Invalid controller end-point URL", e);
        }

        this.applicationLogicName = applicationLogicName;
        this.applicationSeed = applicationSeed;

    }


    /**
     * Runs the whole sync; outputFolder must be the folder holding WEB-INF, since delta paths are
     * resolved against it.
     */
    public void upload(File outputFolder, final UploadMonitor monitor)
            throws Throwable {
        try {
            // The task is declared with 100 units; the steps below report 10, 5 and 10 of them.
            monitor.beginTask("Uploading Application [" + repoEndPoint.getHost()
                    + "]", 100);

            monitor.logInfo("Uploading application on server ["
                    + repoEndPoint.getHost() + "]");

            // Both timeouts are in milliseconds, so connect and read each wait up to two minutes.
            // The registered features add JSON binding, multipart bodies and gzip encoding, plus
            // GzipReaderInterceptor.
            ClientConfig clientConfig = new ClientConfig();
            clientConfig.property(ClientProperties.CHUNKED_ENCODING_SIZE, 0);
            clientConfig.property(ClientProperties.CONNECT_TIMEOUT, 120000);
            clientConfig.property(ClientProperties.READ_TIMEOUT, 120000);
            Client controllerClient = ClientBuilder.newClient(clientConfig);
            controllerClient.register(new JacksonFeature());
            controllerClient.register(new MultiPartFeature());
            controllerClient.register(new EncodingFeature("gzip", GZipEncoder.class));
            controllerClient.register(GzipReaderInterceptor.class);

            // Makes sure the redeploy marker exists locally so it can be part of the statuses
            // sent; a failure here is ignored and the upload goes on.
            try {
                File redeployFile = new File(outputFolder, REDEPLOY_FILE_PATH);
                if (!redeployFile.exists()) {
                    redeployFile.createNewFile();
                }
            } catch (Throwable e) {
            }

            monitor.setTaskName("Computing Changes");
            monitor.logInfo("Computing changes...");
            List<FileDelta> deltas = computeFileDeltas(controllerClient,
                    outputFolder);

            monitor.logInfo("Found " + deltas.size() + " file(s) changed");
            monitor.worked(10);
            monitor.logVerbose("--------------------------------------------");
            // Each delta line shows its type padded to 15 characters, a RESTART flag or blanks,
            // then the path; restartAppServer becomes true when any delta needs a restart.
            boolean restartAppServer = false;
            for (FileDelta fileDelta : deltas) {
                boolean restartRequired = isRestartRequired(fileDelta);
                monitor.logVerbose(Strings.padEnd(fileDelta.getType().name(),
                        15, ' ')
                        + (restartRequired ? " RESTART " : "         ")
                        + fileDelta.getStatus().getPath());
                restartAppServer |= restartRequired;
            }
            monitor.logVerbose("--------------------------------------------");

            if (restartAppServer) {
                stopApplicationServer(monitor);
            }

            monitor.worked(5);
            // The finally block starts the server again only when it was stopped above, and does
            // so also when the sync or the metadata update throws.
            try {
                synchronizeRemoteApplication(deltas, controllerClient, outputFolder,
                        monitor);

                updateMetadata(monitor);
            } finally {
                if (restartAppServer) {
                    startApplicationServer(monitor);
                }
            }

            monitor.done();
        } catch (Throwable e) {
            if (e instanceof WebApplicationException) {
                String statusMsg = ((WebApplicationException)e).getResponse()
                        .readEntity(String.class);
                throw new Exception(statusMsg);
            }
            throw e;
        }
    }

    /**
     * Sends the WR_BUILD_IDENTIFIER system property with commas turned into spaces, so "r12,main"
     * becomes "r12 main".
     */
    private void updateMetadata(UploadMonitor monitor) {
        client
                .updateApplicationMetadata(domain.getName(), application
                        .getName(), System.getProperty("WR_BUILD_IDENTIFIER")
                        .replace(',', ' '));

    }

    private void startApplicationServer(UploadMonitor monitor) {
        monitor.setTaskName("Starting Application Server  ["
                + repoEndPoint.getHost() + "]");
        monitor.logInfo("Starting application server");
        client.invokeCommand(domain.getName(), application.getName(), service
                .getName(), "startNode", null);
    }

    /**
     * stopNode and startNode are the same commands ApplicationServer.restart sends, split here so
     * the sync can run in between.
     */
    private void stopApplicationServer(UploadMonitor monitor) {
        monitor.setTaskName("Stopping Application Server  ["
                + repoEndPoint.getHost() + "]");
        monitor.logInfo("Stopping application server");
        client.invokeCommand(domain.getName(), application.getName(), service
                .getName(), "stopNode", null);
    }

    /**
     * True as soon as one watched resource matches the delta's path.
     */
    private static boolean isRestartRequired(FileDelta fileDelta) {
        for (WatchedResource r : WATCHED_RESOURCES) {
            if (r.matchPath(fileDelta.getStatus().getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts every local file status as a JSON part plus the directory id; the controller answers
     * with deltas, and the list returned here is a filtered copy of them.
     */
    private List<FileDelta> computeFileDeltas(Client controllerClient,
            File outputPath) {
        FormDataMultiPart multiPart = new FormDataMultiPart();

        List<FileStatus> statuses = FileStatus.getStatuses(outputPath);

        multiPart.bodyPart(new FormDataBodyPart("statuses", statuses
                .toArray(new FileStatus[0]), MediaType.APPLICATION_JSON_TYPE));
        multiPart.bodyPart(new FormDataBodyPart("directoryId",
                applicationLogicName + "$" + applicationSeed));

        FileDelta[] deltas = controllerClient.target(repoEndPoint).request(
                MediaType.APPLICATION_JSON_TYPE).post(
                Entity.entity(multiPart, MultiPartMediaTypes.createFormData()),
                FileDelta[].class);

        // Derby files are kept only for databases that exist locally: for
        // "/WEB-INF/derby/shop/seg0/c1.dat" the rest after the prefix is "shop/seg0/c1.dat", its
        // first segment "shop" must be a folder under the local WEB-INF/derby, and with no local
        // derby folder every derby delta is dropped.
        String derbyPathPrefix = "/WEB-INF/derby/";
        int derbyPathPrefixLength = derbyPathPrefix.length();
        File localDerbyHome = new File(outputPath, "WEB-INF/derby");
        boolean localDerbyExists = localDerbyHome.exists();
        Set<String> localDerbyDbs = new HashSet<String>();
        if (localDerbyExists) {
            for (File derbyFile : localDerbyHome.listFiles()) {
                if (derbyFile.isDirectory()) {
                    localDerbyDbs.add(derbyFile.getName());
                }
            }
        }

        List<FileDelta> result = new ArrayList<FileDelta>();
        FileDelta redeployFileDelta = null;
        boolean restartRequired = false;
        for (FileDelta fileDelta : deltas) {
            String filePath = fileDelta.getStatus().getPath();
            // Deltas with no path, or whose path resolves outside the output folder, are skipped.
            if (filePath == null || !isInsideFolder(outputPath, filePath)) {
                continue;
            }
            if (filePath.startsWith(derbyPathPrefix)) {
                if (localDerbyExists) {
                    filePath = filePath.substring(derbyPathPrefixLength);
                    String folderName = Splitter.on("/").split(filePath)
                            .iterator().next();
                    if (localDerbyDbs.contains(folderName)) {
                        result.add(fileDelta);
                    }
                }
            } else if (!filePath.startsWith("/WEB-INF/log")) {
                // The redeploy marker is held back here instead of being added in place.
                if (fileDelta.getStatus().getPath().endsWith(REDEPLOY_FILE_PATH)) {
                    redeployFileDelta = fileDelta;
                } else {
                    // Once one delta needs a restart, the check is skipped for the rest.
                    if (!restartRequired) {
                        restartRequired |= isRestartRequired(fileDelta);
                    }
                    result.add(fileDelta);
                }
            }
        }

        // The marker goes last, and only when there are other changes and none of them forces a
        // restart; with a restart, or with nothing else changed, it isn't sent.
        if (!result.isEmpty() && !restartRequired && redeployFileDelta != null) {
            result.add(redeployFileDelta);
        }
        return result;
    }

    /**
     * Resolves the path under the folder and normalizes both, so "/WEB-INF/../../x" ends above the
     * base and yields false, while "/WEB-INF/web.xml" stays inside.
     */
    private static boolean isInsideFolder(File folder, String relativePath) {
        Path base = folder.toPath().toAbsolutePath().normalize();
        Path target = new File(folder, relativePath).toPath().toAbsolutePath()
                .normalize();
        return target.startsWith(base);
    }

    /**
     * Builds one multipart body: the full delta list as JSON, the directory id, and a files part
     * for each ADD or UPDATE delta; other delta types send no file content.
     */
    private void synchronizeRemoteApplication(List<FileDelta> deltas,
            Client controllerClient, File outputPath, UploadMonitor monitor) {
        long totalBytes = 0;
        FormDataMultiPart multiPart = new FormDataMultiPart();

        multiPart.bodyPart(new FormDataBodyPart("deltas", deltas.toArray(),
                MediaType.APPLICATION_JSON_TYPE));
        multiPart.bodyPart(new FormDataBodyPart("directoryId",
                applicationLogicName + "$" + applicationSeed));

        for (FileDelta delta : deltas) {
            switch (delta.getType()) {
            case ADD:
            case UPDATE:
                File file = new File(outputPath, delta.getStatus().getPath());
                // totalBytes only feeds the size shown in the log line below.
                totalBytes += file.length();
                FileDataBodyPart bodyPart = new FileDataBodyPart("files", file);
                MultiParts.updateFileName(delta.getStatus().getChecksum(),
                        bodyPart);
                multiPart.bodyPart(bodyPart);
                break;
            default:
                break;
            }
        }
        monitor.worked(10);
        monitor.logInfo("Uploading changes ("
                + CydeRexCloudUtils.byteCountToDisplaySize(totalBytes) + ")");
        monitor.setTaskName("Uploading Changes...");
        Response resp = controllerClient.target(repoEndPoint).request(
                MediaType.TEXT_PLAIN).put(
                Entity.entity(multiPart, MultiPartMediaTypes.createFormData()));

        // Only 204 No Content counts as success; any other status logs the error, tries to log the
        // response body, and throws IllegalStateException with the status code.
        if (resp.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
            monitor.logError("Upload on server " + repoEndPoint.getHost()
                    + " failed: " + resp, null);
            try {
                monitor.logVerbose(resp.readEntity(String.class));
            } catch (Throwable e) {
            }
            throw new IllegalStateException("Upload on server "
                    + repoEndPoint.getHost() + " failed with status "
                    + resp.getStatus());
        }
    }
}
