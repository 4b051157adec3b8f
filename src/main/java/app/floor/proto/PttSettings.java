package app.floor.proto;

/**
 * Adds a hello retry count to VoicePrivacy; it defaults to 0.
 */
public class PttSettings extends VoicePrivacy {
	
    public int helloRetries = 0;
    
}
