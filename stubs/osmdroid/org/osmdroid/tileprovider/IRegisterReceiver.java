/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid.tileprovider;

/** No storage broadcast is listened to here. */
public interface IRegisterReceiver {
}
