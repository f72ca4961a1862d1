/*
 * Two static helpers: one reports the build version from the package manifest, the other gives a
 * file to a user and a group.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;

public class Utils {

	/** The version in the jar's manifest, "unknown" when run from classes */
	public static String currentVersion() {
		String version = Utils.class.getPackage().getImplementationVersion();
		return version == null ? "unknown" : version;
	}

	public static void changeOwner(File file, String user, String group) {
		// Principals are looked up on the file system the file itself belongs to.
		UserPrincipalLookupService lookupService = file.toPath().getFileSystem().getUserPrincipalLookupService();
		try {
			// The owner is set first. An unknown user makes the lookup throw
			// UserPrincipalNotFoundException, an IOException, which is logged and skips the group
			// change.
			Files.setOwner(file.toPath(), lookupService.lookupPrincipalByName(user));
			GroupPrincipal groupPrincipal = lookupService.lookupPrincipalByGroupName(group);
			// The group is set through the POSIX view without following links, so a symbolic
			// link's own group changes rather than its target's.
			if (groupPrincipal != null) Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(groupPrincipal);
		} catch (IOException e) {
			Logger.error(e);
		}
	}
}
