/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid;

public interface ResourceProxy {

	/** The names of the tile sources; a source's folder and cache are named after it. */
	enum string {
		mapnik, alpenkarte, skitourenkarte
	}
}
