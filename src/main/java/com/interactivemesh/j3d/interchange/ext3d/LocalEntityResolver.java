package com.interactivemesh.j3d.interchange.ext3d;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Answers every external entity, a DOCTYPE's DTD included, with an empty source, so nothing is
 * fetched while an X3D document is parsed.
 */
final class LocalEntityResolver implements EntityResolver {
	
	LocalEntityResolver(ImportContext context) {
	}
	
	/**
	 * Returning an empty source rather than null keeps the SAX parser from opening the systemId
	 * itself.
	 */
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
}
