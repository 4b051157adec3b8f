package app.floor.proto;

/**
 * Adds a hello retry count to LocationState; it defaults to 0.
 */
public class PttSettings extends LocationState {
	
    public int helloRetries = 0;
    
}
