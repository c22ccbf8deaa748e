/*
 * Holds one application configuration record that is persisted through a generated DAO and
 * refreshed from server JSON by the sync layer. updateWithJSONObject copies each recognised key
 * that is present in the payload onto a field and leaves absent keys untouched, so partial
 * payloads merge into the stored values rather than replacing them. One key is not kept on this
 * entity but is handed to the SubscriptionStore instead. getDao and the two static sync
 * identifiers link the class to the persistent store and to the sync framework's collection and
 * element naming.
 */
package com.brisanor.android.lcmn.models.database;

import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.stores.LibraryPersistentStore;
import com.brisanor.android.lcmn.stores.SubscriptionStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the BasicSyncEntity contract by overriding the record id, modification date and
 * logical-delete accessors and the JSON update hook; the remaining members are plain bean
 * properties with no validation or defaults.
 */
public class ApplicationConfiguration extends BasicSyncEntity {

    /**
     * Boxed, so it can be null on a new, unsaved object; only the constructors and setId assign
     * it.
     */
    private Long id;

    /**
     * Primitive, so it reads 0 until a constructor or setRecordId sets it; updateWithJSONObject
     * never changes it.
     */
    private long recordId;
    private java.util.Date modificationDate;
    /**
     * Boxed like the other flags, so callers must handle null as well as true and false, for
     * example when an object was built with the no-argument constructor.
     */
    private Boolean deletedLogical;

    /**
     * The key required by flurry to track this application
     */
    private String flurryKey;

    /**
     * The Google Analytics Tracking key.
     */
    private String gaKey;

    /**
     * Filled from the snake_case keys guest_username and guest_password, unlike the camelCase keys
     * used for every other field.
     */
    private String guestUsername;
    private String guestPassword;

    /**
     * Stored as raw strings from the payload; no check ties the type to the URL or requires both
     * to be present.
     */
    private String loginActionButtonType;
    private String loginActionButtonURL;

    private Boolean tourAtFirstLaunch;

    private String resourcesZipPath;

    private String httpReferer;

    private String shareEmailBody;

    private String appStoreApplicationURL;

    /**
     * Filled from the JSON key "whitelabeled", not "isWhitelabeled", so a rename on either side
     * breaks the mapping silently.
     */
    private Boolean isWhitelabeled;

    private String feedbackCustomEmail;

    private Boolean feedbackEnabled;

    private Boolean coverflowEnabled;

    private String createAccountURL;

    private String infoXML;

    private String libraryBannerScript;

    private String loginServiceURL;

    private String magazinePopoutBannerScript;

    private Boolean subscriptionIntervalsEnabled;

    /**
     * The only numeric setting; it is read with getLong, so a payload value that cannot be read as
     * a number raises JSONException.
     */
    private Long pianoServiceId;

    private String loginTitle;

    private String pianoPublisherAID;

    private String pianoResourceID;

    /**
     * Leaves every reference field null and recordId at 0; updateWithJSONObject can then fill
     * whichever keys the payload carries.
     */
    public ApplicationConfiguration() {
    }

    /**
     * Sets only the key; all configuration values stay null until set or merged from JSON.
     */
    public ApplicationConfiguration(Long id) {
        this.id = id;
    }

    /**
     * Assigns every field in declaration order. Many parameters share a type (String or Boolean),
     * so passing two arguments in the wrong order still compiles and silently stores values in the
     * wrong fields; keep callers in step with this exact order.
     */
    public ApplicationConfiguration(Long id, long recordId, java.util.Date modificationDate, Boolean deletedLogical,
                                    String flurryKey, String gaKey, String guestUsername, String guestPassword,
                                    String loginActionButtonType, String loginActionButtonURL, Boolean tourAtFirstLaunch, String resourcesZipPath,
                                    String httpReferer, String shareEmailBody, String appStoreApplicationURL, Boolean isWhitelabeled,
                                    String feedbackCustomEmail, Boolean feedbackEnabled, Boolean coverflowEnabled,
                                    String createAccountURL, String infoXML, String libraryBannerScript,
                                    String loginServiceURL, String magazinePopoutBannerScript,
                                    Boolean subscriptionIntervalsEnabled, Long pianoServiceId, String loginTitle,
                                    String pianoPublisherAID, String pianoResourceID) {
        this.id = id;
        this.recordId = recordId;
        this.modificationDate = modificationDate;
        this.deletedLogical = deletedLogical;
        this.flurryKey = flurryKey;
        this.gaKey = gaKey;
        this.guestUsername = guestUsername;
        this.guestPassword = guestPassword;
        this.loginActionButtonType = loginActionButtonType;
        this.loginActionButtonURL = loginActionButtonURL;
        this.tourAtFirstLaunch = tourAtFirstLaunch;
        this.resourcesZipPath = resourcesZipPath;
        this.httpReferer = httpReferer;
        this.shareEmailBody = shareEmailBody;
        this.appStoreApplicationURL = appStoreApplicationURL;
        this.isWhitelabeled = isWhitelabeled;
        this.feedbackCustomEmail = feedbackCustomEmail;
        this.feedbackEnabled = feedbackEnabled;
        this.coverflowEnabled = coverflowEnabled;
        this.createAccountURL = createAccountURL;
        this.infoXML = infoXML;
        this.libraryBannerScript = libraryBannerScript;
        this.loginServiceURL = loginServiceURL;
        this.magazinePopoutBannerScript = magazinePopoutBannerScript;
        this.subscriptionIntervalsEnabled = subscriptionIntervalsEnabled;
        this.pianoServiceId = pianoServiceId;
        this.loginTitle = loginTitle;
        this.pianoPublisherAID = pianoPublisherAID;
        this.pianoResourceID = pianoResourceID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public long getRecordId() {
        return recordId;
    }

    @Override
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    @Override
    public java.util.Date getModificationDate() {
        return modificationDate;
    }

    @Override
    public void setModificationDate(java.util.Date modificationDate) {
        this.modificationDate = modificationDate;
    }

    @Override
    public Boolean getDeletedLogical() {
        return deletedLogical;
    }

    @Override
    public void setDeletedLogical(Boolean deletedLogical) {
        this.deletedLogical = deletedLogical;
    }

    /**
     * Merges a server payload key by key. Each has() guard means a missing key keeps the current
     * value. Values are typed by accessor: getBoolean for the four flags and tourAtFirstLaunch,
     * getLong for pianoServiceId, getString for the rest. A value that cannot be read as the
     * requested type throws JSONException from the middle of the method. Any fields assigned
     * before that point keep their new values, so the object can be left half-updated.
     */
    @Override
    public Boolean updateWithJSONObject(JSONObject jsonObject,
                                        DaoSession session) throws JSONException {
        if (jsonObject.has("flurryKey")) {
            this.flurryKey = jsonObject.getString("flurryKey");
        }
        if (jsonObject.has("httpReferer")) {
            this.httpReferer = jsonObject.getString("httpReferer");
        }
        if (jsonObject.has("shareEmailBody")) {
            this.shareEmailBody = jsonObject.getString("shareEmailBody");
        }
        if (jsonObject.has("appStoreApplicationURL")) {
            this.appStoreApplicationURL = jsonObject.getString("appStoreApplicationURL");
        }
        if (jsonObject.has("infoXML")) {
            this.infoXML = jsonObject.getString("infoXML");
        }
        if (jsonObject.has("coverflowEnabled")) {
            this.coverflowEnabled = jsonObject.getBoolean("coverflowEnabled");
        }
        if (jsonObject.has("loginServiceURL")) {
            this.loginServiceURL = jsonObject.getString("loginServiceURL");
        }
        if (jsonObject.has("createAccountURL")) {
            this.createAccountURL = jsonObject.getString("createAccountURL");
        }
        if (jsonObject.has("libraryBannerScript")) {
            this.libraryBannerScript = jsonObject.getString("libraryBannerScript");
        }
        if (jsonObject.has("magazinePopoutBannerScript")) {
            this.magazinePopoutBannerScript = jsonObject.getString("magazinePopoutBannerScript");
        }
        if (jsonObject.has("subscriptionIntervalsEnabled")) {
            this.subscriptionIntervalsEnabled = jsonObject.getBoolean("subscriptionIntervalsEnabled");
        }
        if (jsonObject.has("feedbackCustomEmail")) {
            this.feedbackCustomEmail = jsonObject.getString("feedbackCustomEmail");
        }
        if (jsonObject.has("feedbackEnabled")) {
            this.feedbackEnabled = jsonObject.getBoolean("feedbackEnabled");
        }
        // The flag arrives under "whitelabeled" but lands in isWhitelabeled; for example
        // {"whitelabeled": true} makes getIsWhitelabeled() return TRUE.
        if (jsonObject.has("whitelabeled")) {
            this.isWhitelabeled = jsonObject.getBoolean("whitelabeled");
        }
        if (jsonObject.has("gaKey")) {
            this.gaKey = jsonObject.getString("gaKey");
        }
        // A payload with only guest_username updates the user name and keeps the earlier password,
        // because each key is guarded on its own.
        if (jsonObject.has("guest_username")) {
            this.guestUsername = jsonObject.getString("guest_username");
        }
        if (jsonObject.has("guest_password")) {
            this.guestPassword = jsonObject.getString("guest_password");
        }
        if (jsonObject.has("loginActionButtonType")) {
            this.loginActionButtonType = jsonObject.getString("loginActionButtonType");
        }
        if (jsonObject.has("loginActionButtonURL")) {
            this.loginActionButtonURL = jsonObject.getString("loginActionButtonURL");
        }
        if (jsonObject.has("tourAtFirstLaunch")) {
            this.tourAtFirstLaunch = jsonObject.getBoolean("tourAtFirstLaunch");
        }
        if (jsonObject.has("resourcesZipPath")) {
            this.resourcesZipPath = jsonObject.getString("resourcesZipPath");
        }

        // For example {"pianoServiceId": 42} stores Long 42, while {"pianoServiceId": "abc"}
        // throws and stops the merge before loginTitle and the later keys are read.
        if (jsonObject.has("pianoServiceId")) {
            this.pianoServiceId = jsonObject.getLong("pianoServiceId");
        }
        if (jsonObject.has("loginTitle")) {
            this.loginTitle = jsonObject.getString("loginTitle");
        }

        // Side effect outside this entity: the banner string goes straight to the
        // SubscriptionStore obtained from the manager singleton and is not kept on this object.
        // This runs before the last two keys are read, so a failure on pianoPublisherAID or
        // pianoResourceID leaves the banner already stored.
        if (jsonObject.has("subscriptionBanner")) {
            SubscriptionStore subscriptionStore = LibraryCpgManager.getInstance().getEntity(SubscriptionStore.class);
            subscriptionStore.storeSubscriptionBannerImage(jsonObject.getString("subscriptionBanner"));
        }

        if (jsonObject.has("pianoPublisherAID")) {
            this.pianoPublisherAID = jsonObject.getString("pianoPublisherAID");
        }

        if (jsonObject.has("pianoResourceID")) {
            this.pianoResourceID = jsonObject.getString("pianoResourceID");
        }

        // Always TRUE when the method completes; failure is reported only through the thrown
        // JSONException, never through a FALSE result.
        return Boolean.TRUE;
    }

    /**
     * Looks up the persistent store through the manager singleton on every call and returns the
     * DAO from its readable session. The manager must already hold a LibraryPersistentStore before
     * this is called.
     */
    public static ApplicationConfigurationDao getDao() {
        LibraryPersistentStore persistentStore = LibraryCpgManager.getInstance().getEntity(LibraryPersistentStore.class);
        return persistentStore.getReadableSession().getApplicationConfigurationDao();
    }

    public String getFlurryKey() {
        return flurryKey;
    }

    public void setFlurryKey(String flurryKey) {
        this.flurryKey = flurryKey;
    }

    public String getGaKey() {
        return gaKey;
    }

    public void setGaKey(String gaKey) {
        this.gaKey = gaKey;
    }

    public String getGuestUsername() {
        return guestUsername;
    }

    public void setGuestUsername(String guestUsername) {
        this.guestUsername = guestUsername;
    }

    public String getGuestPassword() {
        return guestPassword;
    }

    public void setGuestPassword(String guestPassword) {
        this.guestPassword = guestPassword;
    }

    public String getLoginActionButtonType() {
        return loginActionButtonType;
    }

    public void setLoginActionButtonType(String loginActionButtonType) {
        this.loginActionButtonType = loginActionButtonType;
    }

    public String getLoginActionButtonURL() {
        return loginActionButtonURL;
    }

    public void setLoginActionButtonURL(String loginActionButtonURL) {
        this.loginActionButtonURL = loginActionButtonURL;
    }

    public Boolean getTourAtFirstLaunch() {
        return tourAtFirstLaunch;
    }

    public void setTourAtFirstLaunch(Boolean tourAtFirstLaunch) {
        this.tourAtFirstLaunch = tourAtFirstLaunch;
    }

    public String getResourcesZipPath() {
        return resourcesZipPath;
    }

    public void setResourcesZipPath(String resourcesZipPath) {
        this.resourcesZipPath = resourcesZipPath;
    }

    public String getHttpReferer() {
        return httpReferer;
    }

    public void setHttpReferer(String httpReferer) {
        this.httpReferer = httpReferer;
    }

    public String getShareEmailBody() {
        return shareEmailBody;
    }

    public void setShareEmailBody(String shareEmailBody) {
        this.shareEmailBody = shareEmailBody;
    }

    public String getAppStoreApplicationURL() {
        return appStoreApplicationURL;
    }

    public void setAppStoreApplicationURL(String appStoreApplicationURL) {
        this.appStoreApplicationURL = appStoreApplicationURL;
    }

    /**
     * The getter name keeps the "is" prefix of the field, giving getIsWhitelabeled rather than
     * isWhitelabeled.
     */
    public Boolean getIsWhitelabeled() {
        return isWhitelabeled;
    }

    public void setIsWhitelabeled(Boolean isWhitelabeled) {
        this.isWhitelabeled = isWhitelabeled;
    }

    public String getFeedbackCustomEmail() {
        return feedbackCustomEmail;
    }

    public void setFeedbackCustomEmail(String feedbackCustomEmail) {
        this.feedbackCustomEmail = feedbackCustomEmail;
    }

    public Boolean getFeedbackEnabled() {
        return feedbackEnabled;
    }

    public void setFeedbackEnabled(Boolean feedbackEnabled) {
        this.feedbackEnabled = feedbackEnabled;
    }

    public Boolean getCoverflowEnabled() {
        return coverflowEnabled;
    }

    public void setCoverflowEnabled(Boolean coverflowEnabled) {
        this.coverflowEnabled = coverflowEnabled;
    }

    public String getCreateAccountURL() {
        return createAccountURL;
    }

    public void setCreateAccountURL(String createAccountURL) {
        this.createAccountURL = createAccountURL;
    }

    public String getInfoXML() {
        return infoXML;
    }

    public void setInfoXML(String infoXML) {
        this.infoXML = infoXML;
    }

    public String getLibraryBannerScript() {
        return libraryBannerScript;
    }

    public void setLibraryBannerScript(String libraryBannerScript) {
        this.libraryBannerScript = libraryBannerScript;
    }

    public String getLoginServiceURL() {
        return loginServiceURL;
    }

    public void setLoginServiceURL(String loginServiceURL) {
        this.loginServiceURL = loginServiceURL;
    }

    public String getMagazinePopoutBannerScript() {
        return magazinePopoutBannerScript;
    }

    public void setMagazinePopoutBannerScript(String magazinePopoutBannerScript) {
        this.magazinePopoutBannerScript = magazinePopoutBannerScript;
    }

    public Boolean getSubscriptionIntervalsEnabled() {
        return subscriptionIntervalsEnabled;
    }

    public void setSubscriptionIntervalsEnabled(Boolean subscriptionIntervalsEnabled) {
        this.subscriptionIntervalsEnabled = subscriptionIntervalsEnabled;
    }

    public Long getPianoServiceId() {
        return pianoServiceId;
    }

    public void setPianoServiceId(Long pianoServiceId) {
        this.pianoServiceId = pianoServiceId;
    }

    public String getLoginTitle() {
        return loginTitle;
    }

    public void setLoginTitle(String loginTitle) {
        this.loginTitle = loginTitle;
    }

    public String getPianoPublisherAID() {
        return pianoPublisherAID;
    }

    public void setPianoPublisherAID(String pianoPublisherAID) {
        this.pianoPublisherAID = pianoPublisherAID;
    }

    public String getPianoResourceID() {
        return pianoResourceID;
    }

    public void setPianoResourceID(String pianoResourceID) {
        this.pianoResourceID = pianoResourceID;
    }

    /**
     * Returns null as the collection identifier, unlike the element identifier below, which
     * returns a fixed string.
     */
    public static String getSyncCollectionIdentifier() {
        return null;
    }

    /**
     * The fixed element identifier "app" that this entity reports through the static sync hooks.
     */
    public static String getSyncElementIdentifier() {
        return "app";
    }
}
