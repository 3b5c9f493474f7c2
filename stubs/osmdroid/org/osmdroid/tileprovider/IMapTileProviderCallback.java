/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider;

/** Tiles are loaded synchronously here, so no completion is called back. */
public interface IMapTileProviderCallback {
}
