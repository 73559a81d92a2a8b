/*
 * Stand-in for the Facebook SDK's AccessToken: the token value class and the current token. Setting
 * the current token tells the tracking AccessTokenTrackers; a refresh, the sign-in server's part,
 * makes a copy refreshed now the current token.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    private static AccessToken currentAccessToken;

    private final String token, applicationId, userId;
    private final Set<String> permissions, declinedPermissions, expiredPermissions;
    private final AccessTokenSource source;
    private final Date expires, lastRefresh, dataAccessExpirationTime;

    /**
     * This stub checks nothing and keeps a null expiry as null, so isExpired gives false. The SDK
     * instead throws on an empty token, application id or user id, and substitutes a default
     * expiry for null.
     */
    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
                       Collection<String> declinedPermissions, Collection<String> expiredPermissions,
                       AccessTokenSource accessTokenSource, Date expirationTime, Date lastRefreshTime,
                       Date dataAccessExpirationTime) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = toSet(permissions);
        this.declinedPermissions = toSet(declinedPermissions);
        this.expiredPermissions = toSet(expiredPermissions);
        this.source = accessTokenSource;
        this.expires = expirationTime;
        this.lastRefresh = lastRefreshTime;
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    private static Set<String> toSet(Collection<String> permissions) {
        return permissions == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Trackers are called directly and synchronously, and nothing is cached. The SDK stores the
     * token in its cache and notifies trackers through a broadcast.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = currentAccessToken;
        currentAccessToken = accessToken;
        if (oldAccessToken == accessToken) return;
        for (AccessTokenTracker tracker : AccessTokenTracker.TRACKING) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, accessToken);
        }
    }

    public static boolean isCurrentAccessTokenActive() {
        return currentAccessToken != null && !currentAccessToken.isExpired();
    }

    /**
     * The callback runs at once with a copy whose last refresh is now, and no request is made. The
     * SDK refreshes asynchronously through the Graph API.
     */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        AccessToken current = currentAccessToken;
        if (current == null) {
            callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            return;
        }
        AccessToken refreshed = new AccessToken(current.token, current.applicationId, current.userId, current.permissions,
                current.declinedPermissions, current.expiredPermissions, current.source, current.expires, new Date(),
                current.dataAccessExpirationTime);
        setCurrentAccessToken(refreshed);
        callback.OnTokenRefreshed(refreshed);
    }

    public boolean isExpired() {
        return expires != null && new Date().after(expires);
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Set<String> getExpiredPermissions() {
        return expiredPermissions;
    }

    public AccessTokenSource getSource() {
        return source;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public Date getDataAccessExpirationTime() {
        return dataAccessExpirationTime;
    }
}
