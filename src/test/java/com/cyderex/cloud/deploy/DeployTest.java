/*
 * Checks that FileStatus lists files with paths relative to the scanned root and git blob
 * checksums, and that DeployPacket builds its description from the deployer info unless one is
 * set.
 */
package com.cyderex.cloud.deploy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void statusesHaveRelativePathsAndGitBlobChecksums() throws Exception {
		File file = new File(folder.newFolder("WEB-INF", "classes"), "app.properties");
		// The é takes two bytes in UTF-8, so the checksum only matches git when it counts bytes
		// rather than characters.
		Files.write(file.toPath(), "name=café\n".getBytes(StandardCharsets.UTF_8));

		List<FileStatus> statuses = FileStatus.getStatuses(folder.getRoot());

		assertEquals(1, statuses.size());
		assertEquals("/WEB-INF/classes/app.properties", statuses.get(0).getPath());
		// Needs git on the PATH; git hash-object gives the expected blob id of the same file.
		Process git = new ProcessBuilder("git", "hash-object", file.getAbsolutePath()).start();
		String expected = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(0, git.waitFor());
		assertEquals(expected, statuses.get(0).getChecksum());
	}

	@Test
	public void descriptionIsBuiltFromTheDeployerInfoUnlessSet() {
		DeployPacket packet = new DeployPacket("shop", new File("shop.war"));
		// With no description set, it reads name[version, conf:..., tool:...] from the packet
		// name, its version and the last two arguments; setDescription replaces it.
		packet.setDeployerInfo(null, 0L, "prod", "1.2");
		assertEquals("shop[" + packet.getVersion() + ", conf:prod, tool:1.2]", packet.getDescription());
		packet.setDescription("release");
		assertEquals("release", packet.getDescription());
	}
}
