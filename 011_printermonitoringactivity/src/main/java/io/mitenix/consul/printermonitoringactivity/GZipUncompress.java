/*
 * Extracts each entry of a gzip-compressed tar archive into a destination folder, writing it under
 * its entry name.
 */
package io.mitenix.consul.printermonitoringactivity;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class GZipUncompress {

	public static void uncompressTarGZ(File tarFile, File dest) throws IOException {
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(tarFile)))) {
			for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
				File file = new File(dest, entry.getName());
				try (OutputStream output = new FileOutputStream(file)) {
					// The tar stream ends at the current entry's boundary, so only this entry's
					// bytes are copied.
					tar.transferTo(output);
				}
				// 0100 is the octal owner-execute bit: a mode of 0755 gives 0100, so the file is
				// made executable.
				if ((entry.getMode() & 0100) != 0) file.setExecutable(true);
			}
		}
	}
}
