/*
 * Process-wide holder of the signed-in profile; setUserProfile swaps null for an empty profile
 * with userId 0, so getUserProfile never returns null.
 */
package com.ct108.sdk.profile;

/**
 * 当前用户资料；未登录时为一份空资料（userId 0）
 */
public class ProfileManager {
    private static ProfileManager instance = new ProfileManager();
    private UserProfile userProfile = new UserProfile(0, null, null);

    private ProfileManager() {
    }

    public static ProfileManager getInstance() {
        return instance;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile == null ? new UserProfile(0, null, null) : userProfile;
    }
}
