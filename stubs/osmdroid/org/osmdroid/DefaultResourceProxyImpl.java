/* Stand-in for the osmdroid map library (a modified build that no registry serves): only the members this app calls. */
package org.osmdroid;

import android.content.Context;

public class DefaultResourceProxyImpl implements ResourceProxy {

	public DefaultResourceProxyImpl(final Context pContext) {
	}
}
