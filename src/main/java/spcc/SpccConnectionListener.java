package spcc;

/**
 * Generic Spcc Listener that is used to inform various library loading status.
 */
public interface SpccConnectionListener
{
	/**
	 * Called when service connection to spcc service is made or when service is disconnected.
	 *
	 * @param isConnected True when spcc service is connected to library.
	 *
	 * **/
    public void onConnectionChanged(boolean isConnected);
}
