package com.milalia.eptt.core.common;

/**
 * Oauth 2.0 access_token json object
 */
public class OauthAccessToken {
    /**
     * Field names follow the OAuth 2.0 JSON keys so they map directly; expires_in is in seconds.
     */
    public String access_token;
    public String token_type;
    public int expires_in;
}
