// Stand-in for osmdroid's INetworkAvailablityCheck: whether tiles can be downloaded now.
package org.osmdroid.tileprovider.modules;

public interface INetworkAvailablityCheck {
	boolean getNetworkAvailable();
}
