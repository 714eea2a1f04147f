// Stand-in for the maker's Jersey commons (not to be had): helpers on multipart body parts.
package com.cyderex.commons.jersey.media.multipart;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

public final class MultiParts {

	private MultiParts() {
	}

	/** Sends the part's file under the given file name. */
	public static void updateFileName(String fileName, FileDataBodyPart bodyPart) {
		bodyPart.setFormDataContentDisposition(FormDataContentDisposition.name(bodyPart.getName())
				.fileName(fileName).size(bodyPart.getFileEntity().length()).build());
	}
}
