/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider.modules;

public interface INetworkAvailablityCheck {

	boolean getNetworkAvailable();
}
