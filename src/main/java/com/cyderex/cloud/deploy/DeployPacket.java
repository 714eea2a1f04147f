/*
 * Holds what one deployment needs: the fixed application id and WAR file, optional overrides for
 * description, environment, bucket and config file, deployer metadata that yields a timestamped
 * version, and a list of databases. AmazonDeployer reads its getters, so callers set the optional
 * parts before passing it on.
 */
package com.cyderex.cloud.deploy;

import com.cyderex.commons.base.Strings2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DeployPacket  {

    /**
     * Immutable database entry; its constructor is package-private, so callers outside the package
     * add entries through addDatabase.
     */
    public static final class Database {
        public final String name;
        public final String jndi;
        public final File sqlFile;
        Database(String name, String jndi, File sqlFile) {
            this.name = name;
            this.jndi = jndi;
            this.sqlFile = sqlFile;
        }
    }

    private final String appId;
    private final File warFile;
    private String descr;
    private String projectName;
    private String version;
    private String launchConfiguration;
    private String toolVersion;
    private File configFile;
    private String envName;
    private String bucketName;
    private final List<Database> databases = new ArrayList<Database>();

    public DeployPacket(String appId, File warFile) {
        this.appId = appId;
        this.warFile = warFile;
    }

    public String getAppId() {
        return appId;
    }

    public File getWarFile() {
        return warFile;
    }

    public void setDescription(String descr) {
        this.descr = descr;
    }

    /**
     * Falls back to a summary built from the deployer info: project Shop, version v1,
     * configuration prod and tool 3.0 give Shop[v1, conf:prod, tool:3.0]; fields that were never
     * set are appended as the text null.
     */
    public String getDescription() {
        if (!Strings2.isBlank(descr)) {
            return descr;
        }
        StringBuilder descr = new StringBuilder(getProjectName());
        descr.append("[").append(version);
        descr.append(", conf:").append(launchConfiguration);
        descr.append(", tool:").append(toolVersion).append("]");
        return descr.toString();
    }

    public void setDeployerInfo(String projectName, long time, String launchConfiguration, String toolVersion) {
        this.projectName = projectName;
        // Adding 'v' to a String is string concatenation, so the version is v followed by the
        // time's year-to-minute digits in the default time zone.
        this.version = 'v' + new SimpleDateFormat("yyyyMMddHHmm").format(new Date(time));
        this.launchConfiguration = launchConfiguration;
        this.toolVersion = toolVersion;
    }

    public String getProjectName() {
        // Falls back to appId through Strings2.defaultIfEmpty, so the S3 key and the default
        // description still get a project part when projectName is missing.
        return Strings2.defaultIfEmpty(this.projectName, this.appId);
    }

    public String getVersion() {
        return version;
    }

    public String getLaunchConfiguration() {
        return launchConfiguration;
    }

    public String getToolVersion() {
        return toolVersion;
    }

    public void setConfigFile(File configFile) {
        this.configFile = configFile;
    }

    public File getConfigFile() {
        return configFile;
    }

    public void setEnviromentName(String envName) {
        this.envName = envName;
    }

    public String getEnvironmentName() {
        return envName;
    }


    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void addDatabase(String name, String jndi, File sqlFile) {
        databases.add(new Database(name, jndi, sqlFile));
    }

    public List<Database> getDatabases() {
        // Read-only view of the live list: callers cannot change it, yet it shows databases added
        // later.
        return Collections.unmodifiableList(databases);
    }
}
