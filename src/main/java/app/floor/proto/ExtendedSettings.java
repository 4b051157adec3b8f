package app.floor.proto;

/**
 * Extends LocationState with retry, backoff and ping settings, all defaulting to 0.
 */
public class ExtendedSettings extends LocationState{

    public int maxRetries = 0;
    public int retryInterval = 0;
    public int backoffLimit = 0;

    public int pingInterval = 0;


}
