/*
 * Holds an access token and a refresh token as a plain mutable pair; the no-argument constructor
 * leaves both null until the setters fill them.
 */
package app.util;

/**
 * The device's access and refresh tokens, as stored in NEO_AUTHORIZATION.
 */
public class AuthTokens {

    private String accessToken;
    private String refreshToken;

    public AuthTokens() {
    }

    /**
     * Either token may be null; nothing here checks them.
     */
    public AuthTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
