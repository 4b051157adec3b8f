package csm;

/**
 * CSM listener interface.
 */
public interface CsmConnectionListener {
	public void onConnectionChanged(boolean isConnected);
}
