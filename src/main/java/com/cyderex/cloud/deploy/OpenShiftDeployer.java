/*
 * Deploys an exploded web application folder to an OpenShift application by committing it into a
 * local Git working copy and force-pushing that copy over SSH. deploy connects with the service's
 * credentials, finds the application, then opens or creates a repository next to the web folder
 * and moves the folder into wr/webapps/ROOT. It commits, diffs HEAD against its parent, and uses
 * canPerformHotDeploy with the watched WEB-INF locations to set or clear a hot_deploy marker. It
 * then commits again and pushes. Progress, phase names and the object-store growth are reported
 * through an UploadMonitor.
 */
package com.cyderex.cloud.deploy;

import com.jcraft.jsch.Session;
import com.openshift.client.IApplication;
import com.openshift.client.IOpenShiftConnection;
import com.openshift.client.IUser;
import com.openshift.client.OpenShiftConnectionFactory;
import com.cyderex.cloud.model.IOpenShiftService;
import com.cyderex.commons.base.Strings2;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.util.FileUtils;
import org.eclipse.jgit.util.io.DisabledOutputStream;

@SuppressWarnings("rawtypes")
public final class OpenShiftDeployer {

    /**
     * The <code>UploadMonitor</code> interface is the renamed and extended
     * progress monitor interface of JGit.
     */
    public static interface UploadMonitor extends ProgressMonitor {

        void setTaskName(String name);

        /**
         * Begin processing a task.
         * <p>
         * ProgressMonitor implementors may assume {@link #beginTask(String, int)}
         * is called to initialize the monitor before any calls are made to
         * {@link #update(int)}, {@link #isCancelled()}, or {@link #endTask()}.
         *
         * @param title
         *            the friendly name of the task.
         * @param totalWork
         *            an estimated number of work {@link ProgressMonitor#update(int)}
         *            calls that will occur before the task completes. Use
         *            {@link #UNKNOWN} if the total work is not known, but the title
         *            of the task is known.
         */
        void beginTask(String title, int totalWork);

        /**
         * Increment the number of completed units.
         *
         * @param completed the number of units completed since the last call.
         */
        void worked(int completed);

        /**
         * Notifies that the current task is over.
         */
        void done();

        /**
         * Writes information message.
         *
         * @param message
         *            a message.
         */
        void logInfo(String message);

        /**
         * Writes debug message.
         *
         * @param message
         *            a message.
         */
        void logVerbose(String message);

        /**
         * Writes an error message.
         *
         * @param message
         *            a message.
         * @param t
         *            an exception associated with the error. Can be
         *            <code>null</code>.
         */
        void logError(String message, Throwable t);
        
        /**
         * Called by deploy before each phase, such as connecting, cloning and deploying, with a
         * short human-readable label.
         */
        void subTask(String name);
        
        /**
         * Receives the growth of the local .git/objects folder caused by staging, already
         * formatted by byteCountToDisplaySize, for example "1.5 KB".
         */
        public void setSizeDiff(String sizeDiff);
    }
	
	/**
	 * Binary units: each step multiplies by 1024, so ONE_GB is 1073741824 bytes.
	 */
	private static final long ONE_KB  = 1024;   
	private static final long ONE_MB  = ONE_KB * ONE_KB;   
	private static final long ONE_GB  = ONE_KB * ONE_MB; 

    /**
     * A folder under the web root whose changes prevent hot deployment; a path matches when its
     * folder equals rootDir plus pathPrefix, or for a "*" mask lies anywhere below it, and its
     * name satisfies the mask pattern.
     */
    private static final class WatchedResource {

        private final Pattern namePattern;

        private final String pathPrefix;

        // a folder watched as a whole ("*") is watched with its subfolders, such as the packages under classes
        private final boolean withSubfolders;

        protected WatchedResource(String pathPrefix, String nameMask) {
            this.pathPrefix = pathPrefix;
            this.withSubfolders = nameMask.equals("*");
            // The mask becomes a regex anchored at the end and applied with find, so "*" yields
            // \w*$, which also matches an empty tail and therefore accepts any file name in a
            // qualifying folder.
            this.namePattern = Pattern.compile(nameMask.replace("*", "\\w*")
                                                       .replace(".", "\\.*") + '$');
        }

        public boolean matchPath(String path, String rootDir) {
            // The folder is everything before the last slash, e.g.
            // "wr/webapps/ROOT/WEB-INF/classes/com/A.class" gives
            // "wr/webapps/ROOT/WEB-INF/classes/com", which passes the subfolder test for the
            // classes entry.
            String folder = path.substring(0, path.lastIndexOf('/'));
            if (folder.equals(rootDir + pathPrefix)
                    || withSubfolders && folder.startsWith(rootDir + pathPrefix + "/")) {
                return namePattern.matcher(path)
                                  .find();
            }
            return false;
        }
    }

    /**
     * Fixed at class load by the static block; a change under any of these locations forces a full
     * redeploy instead of a hot deploy.
     */
    private static final Set<WatchedResource> WATCHED_RESOURCES = new HashSet<WatchedResource>();

    static {
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF/classes", "*"));
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF/conf", "*"));
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF/derby", "*"));
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF/lib", "*"));
        // Unlike the entries above, this mask is not "*", so only files lying directly in WEB-INF,
        // such as web.xml, are watched, not its other subfolders.
        WATCHED_RESOURCES.add(new WatchedResource("/WEB-INF", "*.*"));
    }

    public static void deploy(IOpenShiftService service, String applicationName,
                              File webappFolder, UploadMonitor monitor)
        throws Exception {
        monitor.beginTask("Deploying on OpenShift", 4);

        monitor.subTask("Retrieving OpenShift account");
        String openshiftServer = Strings2.defaultIfEmpty(service.getServerURL(),
        		IOpenShiftService.DEFAULT_OPENSHIFT_SERVER);
        IOpenShiftConnection connection = new OpenShiftConnectionFactory().getConnection("show-domain-info", service.getUsername(), service.getPassword(),openshiftServer);
        IUser user = connection.getUser();
        // applicationName must have the form "app-domain": the part before the first dash is the
        // application name, the next part the domain, and a name without a dash fails at
        // tokens[1].
        String[] tokens = applicationName.split("-");
        IApplication application = user.getDomain(tokens[1]).getApplicationByName(tokens[0]);
		monitor.worked(1);

        // When no such application exists, nothing is deployed and no error is raised.
        if (application != null) {
            monitor.subTask("Cloning application Git repository");
			String repoDir = webappFolder.getParent()+"/"+applicationName + ".openshift.git";
            File repoFile = new File(repoDir, ".git");
            Git git = null;
            Repository repo = null;
            // On the default server the application's own Git URL is used; on another server the
            // SSH URL is built from the application UUID, the server and the application name.
            String gitUrl = openshiftServer.equals(IOpenShiftService.DEFAULT_OPENSHIFT_SERVER) ?
            		application.getGitUrl() :
            		"ssh://" + application.getUUID() + "@" + openshiftServer + "/~/git/" + application.getName() + ".git/";
            try {

            	// A working copy that cannot be opened is deleted as a whole so that the init step
            	// below recreates it from scratch.
            	if (repoFile.exists()) {
                    try {
                        FileRepositoryBuilder builder = new FileRepositoryBuilder();
						repo = builder.setGitDir(repoFile)
                              .readEnvironment()
                              .build();
                        // only test
                        repo.close();
	                    git  = new Git(repo);
                    } catch (Exception e) {
                        File delDir  = new File(repoDir);
                        if (delDir.exists()) {
                            FileUtils.delete(delDir, FileUtils.RECURSIVE);
                        }
                    }
                }

                if (!repoFile.exists()) {
                	// long time operation
                    Git.init()
                       .setDirectory(new File(repoDir))
                       .call();
                }
				repoFile = new File(repoDir, ".git");
				// repo is still null when no repository existed before, or when opening it failed
				// before build returned.
				if (repo == null) {
	                repo = new FileRepositoryBuilder().setGitDir(repoFile)
	                        .readEnvironment()
	                        .build();
	                repo.close();
	                git  = new Git(repo);
				}
                monitor.worked(1);

				monitor.subTask("Deploying Web Application");
				new File(repoDir+"/wr/webapps").mkdirs();
				File oldDir = new File(repoDir+"/wr/webapps/ROOT");
				if (oldDir.exists()) {
				    FileUtils.delete(oldDir, FileUtils.RECURSIVE);
				}
	            // The web folder is moved, not copied, into the working copy, replacing any
	            // earlier ROOT, so it no longer exists at its old location after deploy.
	            webappFolder.renameTo(new File(repoDir+"/wr/webapps", "ROOT"));
                // Measuring .git/objects before and after staging gives the bytes the add created,
                // which is what setSizeDiff reports.
                long totalSizeInit = folderSize(new File(repoDir + "/.git/objects"));
				git.add().addFilepattern(".").call();
                long totalSizePreCommit = folderSize(new File(repoDir + "/.git/objects"));
				git.commit().setAll(true).setMessage("Uploading on openshift cloud").call();
				monitor.setSizeDiff(byteCountToDisplaySize(totalSizePreCommit - totalSizeInit));
				
				// hot deploy
				RevWalk rw = new RevWalk(repo);
				ObjectId head = repo.resolve(Constants.HEAD);
				RevCommit headCommit = rw.parseCommit(head);
				// The first commit in a fresh repository has no parent, so the marker is left
				// untouched on a first deploy.
				if (headCommit.getParentCount() > 0) {
					RevCommit parent = rw.parseCommit(headCommit.getParent(0).getId());
	
					DiffFormatter df = new DiffFormatter(DisabledOutputStream.INSTANCE);
					df.setRepository(repo);
					df.setDiffComparator(RawTextComparator.DEFAULT);
					df.setDetectRenames(true);
					List<DiffEntry> diffs = df.scan(parent.getTree(), headCommit.getTree());
					// Any change under a watched WEB-INF location forces a full redeploy, so the
					// marker is removed; otherwise it is created.
					if (canPerformHotDeploy(diffs, "wr/webapps/ROOT")) {
						createHotDeployFile(repoDir+"/.openshift/markers");
					} else {
						deleteHotDeployFile(repoDir+"/.openshift/markers");
					}
				}
			
				// Sessions take all their settings from the OpenSSH configuration that
				// JschConfigSessionFactory reads, with nothing added here.
				SshSessionFactory sshSessionFactory = new JschConfigSessionFactory() {
		        	@Override
		        	protected void configure(OpenSshConfig.Host host, Session session) {
		        	    // no additional session configuration
		        	}
		        };
				// long time operation
				git.add().addFilepattern(".").call();
				git.commit().setAll(true).setMessage("Uploading on OpenShift cloud").call();
                // A forced push replaces the remote history with the local one, so a working copy
                // recreated from scratch can still be pushed.
                git.push().setForce(true).setTransportConfigCallback(
               	    new TransportConfigCallback() {
                       public void configure(Transport transport) {
                           // The cast only holds for SSH transports, so gitUrl has to be an SSH
                           // URL.
                           SshTransport sshTransport = (SshTransport)transport;
                           sshTransport.setSshSessionFactory(sshSessionFactory);
                       }
                    }
                ).setRemote(gitUrl).setProgressMonitor(monitor).call();

                monitor.worked(1);
            } finally {
                // Runs whether deploy succeeds or throws, so the repository and Git handles are
                // released in both cases.
                closeQuietly(git, repo);
            }
        }
    }

    /**
     * Errors from close are swallowed, so cleanup in deploy's finally block never replaces the
     * exception that is already propagating.
     */
    private static void closeQuietly(Git git, Repository repo) {
        if (repo != null) {
	        try {
	            repo.close();
	        } catch (Exception e) {
	            // nothing to do
	        }
        }
        if (git != null) {
	        try {
	            git.close();
	        } catch (Exception e) {
	            // nothing to do
	        }
        }
    }
	
    /**
     * Recursively sums the lengths of all regular files below directory; any entry that is not a
     * regular file is descended into.
     */
    private static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile()) {
                length += file.length();
			} else {
                length += folderSize(file);
            }
        }
        return length;
    }
    
	/**
	 * Picks the largest unit that fits at least once: 1536 bytes gives 1536 / 1024 = 1, so the
	 * result is "1.5 KB"; values under 1024 are shown as whole bytes.
	 */
	private static String byteCountToDisplaySize(long size) {
		String displaySize;

		if (size / ONE_GB > 0) {
			displaySize = toString(size / (float) ONE_GB) + " GB";
		} else if (size / ONE_MB > 0) {
			displaySize = toString(size / (float) ONE_MB) + " MB";
		} else if (size / ONE_KB > 0) {
			displaySize = toString(size / (float) ONE_KB) + " KB";
		} else {
			displaySize = String.valueOf(size) + " bytes";
		}
		return displaySize;
	}
	
	/**
	 * Truncates rather than rounds to one decimal: 1.57 becomes 15 tenths and is printed as "1.5".
	 */
	private static String toString(float f) {
		int tenths = (int)(f * 10);
		return Float.toString(tenths / 10f);
	}

    /**
     * Hot deploy is possible only if no changed file lies in a watched
     * location under the given root directory.
     */
    private static boolean canPerformHotDeploy(List<DiffEntry> diffs, String rootDir) {
        for (DiffEntry diff : diffs) {
            for (WatchedResource res:WATCHED_RESOURCES) {
                // Both the old and the new path are checked, so files renamed or deleted out of a
                // watched folder also block hot deployment; an empty diff list allows it.
                if (res.matchPath(diff.getNewPath(), rootDir) || res.matchPath(diff.getOldPath(), rootDir)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Idempotent: the markers folder is created if needed and an existing marker is kept as it is.
     */
    private static void createHotDeployFile(String markersDir) throws IOException {
        new File(markersDir).mkdirs();
    	File marker = new File(markersDir, "hot_deploy");
    	if (!marker.exists()) {
			marker.createNewFile();
    	}
    }

    /**
     * Does nothing when the marker is absent; the markers folder itself is kept.
     */
    private static void deleteHotDeployFile(String markersDir) throws IOException {
        File marker = new File(markersDir, "hot_deploy");
        if (marker.exists()) {
            marker.delete();
        }
    }
}
