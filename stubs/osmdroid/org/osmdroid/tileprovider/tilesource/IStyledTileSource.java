/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.tilesource;

public interface IStyledTileSource<T> {

	void setStyle(T style);

	void setStyle(String style);

	T getStyle();
}
