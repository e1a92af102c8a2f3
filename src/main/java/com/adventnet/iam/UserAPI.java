/*
 * Declares the account operations a caller can invoke for a user: creating users and
 * organisations, managing emails, names, addresses, passwords and passphrases, group and org
 * membership, allowed IP ranges, trusted domains, sessions, mobile numbers and login history. Most
 * methods key on a long ZUID, some key on an email or login string instead, and batch lookups take
 * arrays. Every method declares IAMException, so failures arrive as that checked exception rather
 * than only through the boolean, String, value-object or list result. Access metadata is attached
 * through AccessControlMetaData annotations, one on the interface and more on individual methods.
 */
package com.adventnet.iam;

import java.util.List;

/**
 * This type-level annotation covers the whole interface; methods with no annotation of their own
 * carry only this one, while annotated methods add a second marker, some with an args value.
 */
@AccessControlMetaData.userdefault
public interface UserAPI {

    /**
     * To activate/deactivate the user account
     *
     * @param ZUID
     *            The user id of the user
     * @param isActive
     *            Set true to activate the user false to deactivate.
     * @return return true/false on success/failure
     * @throws IAMException
     */
    @AccessControlMetaData.useradmin
    boolean activateUser(long ZUID, boolean isActive) throws IAMException;

    /**
     * Takes the whole UserEmail value object, so the email's status travels as one int, for
     * example CONFIRMED_PRIMARY (1), instead of the two flags used by the next overload.
     */
    @AccessControlMetaData.usercustom(args = 3)
    boolean addEmail(UserEmail userEmail) throws IAMException;

    /**
     * The confirmed and isPrimary flags have the same shape as the inputs of
     * UserEmail.computeStatus, where confirmed=true with primary=false gives CONFIRMED_SECONDARY
     * (2).
     */
    boolean addEmail(long ZUID, String EmailId, boolean confirmed, boolean isPrimary) throws IAMException;

    /**
     * The two addSecondaryEmail overloads differ only by a trailing password; both take ZUID
     * first, then the address and a name.
     */
    boolean addSecondaryEmail(long ZUID, String EmailId, String name) throws IAMException;

    List<UserEmail> getPendingEmails(long ZUID) throws IAMException;

    boolean addSecondaryEmail(long ZUID, String EmailId, String name, String password) throws IAMException;

    /**
     * All seven addUser overloads return a String and are told apart by parameter count (3, 4, 5,
     * 7, 10, 11 and 13). Neighbouring parameters share the String type, so swapping two of them
     * still compiles; check argument order against the signature.
     */
    @AccessControlMetaData.skipaccesscheck
    String addUser(String name, String EmailId, boolean active) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    String addUser(String name, String EmailId, boolean confirmed, String password) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    String addUser(String name, String EmailId, boolean confirmed, String password, String lastName) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    String addUser(String name, String emailId, boolean confirmed, String password, String firstName, String lastName, String locale) throws IAMException;

    /**
     * From here the overloads start with emailId and loginName instead of a name, and each later
     * one appends to this ten-String form: first locale, then timezone and language.
     */
    @AccessControlMetaData.skipaccesscheck
    String addUser(String emailId, String loginName, String firstName, String lastName, String displayName, String password, String phoneNumber, String mobileNumber, String country,
        String zipcode) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    String addUser(String emailId, String loginName, String firstName, String lastName, String displayName, String password, String phoneNumber, String mobileNumber, String country, String zipcode,
        String locale) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    String addUser(String emailId, String loginName, String firstName, String lastName, String displayName, String password, String phoneNumber, String mobileNumber, String country, String zipcode,
        String locale, String timezone, String language) throws IAMException;

    /**
     * Like the longer addUser forms, but with an organisation name in front and an orgUrl before
     * locale.
     */
    @AccessControlMetaData.skipaccesscheck
    String addUserAndOrg(String organizationName, String emailId, String loginName, String firstName, String lastName, String displayName, String password, String phoneNumber, String mobileNumber, String orgUrl,
        String locale) throws IAMException;

    /**
     * The two addUserToOrg overloads identify the person differently: this one by a numeric
     * loginId, the next by emailId and loginName with the target orgId passed explicitly.
     */
    @AccessControlMetaData.useradmin(args = 2)
    String addUserToOrg(long loginId, String password, String displayName, boolean activeStatus) throws IAMException;

    @AccessControlMetaData.useradmin(args = { -1, -1, 2 })
    String addUserToOrg(String emailId, String loginName, long orgId, String firstName, String lastName, String password, String phoneNumber, String mobileNumber, String locale, String timezone, String language)
        throws IAMException;

    /**
     * The new name comes before ZUID, the reverse of most methods here.
     */
    @AccessControlMetaData.usercustom(args = { -1, 1 })
    boolean addUserName(String newUserName, long ZUID) throws IAMException;

    boolean addScreenName(long ZUID, String screenname) throws IAMException;

    List<String> getScreenNames(long ZUID) throws IAMException;

    boolean addUserProperty(long ZUID, String key, String Value) throws IAMException;

    /**
     * Ties a user to an org with an int role; getUserRole reads a role back for a ZUID and orgId,
     * whereas changeUserRole takes no orgId.
     */
    @AccessControlMetaData.useradmin(args = { 1, 2 })
    boolean assignUserToOrg(long ZUID, long orgId, int roleId) throws IAMException;

    @AccessControlMetaData.useradmin
    boolean changeAccountStatus(long ZUID, int accountId, int status) throws IAMException;

    /**
     * Takes both the old and the new Address; changeOrgUserAddress below takes the old Address
     * plus a String cc in place of a new one.
     */
    boolean changeAddress(long ZUID, Address addrOld, Address addrNew) throws IAMException;

    boolean changeOrgUserAddress(long ZUID, Address addrOld, String cc) throws IAMException;

    boolean changeLocale(long ZUID, String localeID, String language, String timezone) throws IAMException;

    boolean changeUserPreference(long ZUID, UserPreference userPreference) throws IAMException;

    boolean changePassphrase(long ZUID, String oldPhraseToken, String newPhraseToken, String newPhraseHint) throws IAMException;

    /**
     * Extends the four-argument changePassphrase with three int settings that the shorter form
     * does not take.
     */
    boolean changePassphrase(long ZUID, String oldPhraseToken, String newPhraseToken, String newPhraseHint, int mask, int ipBased, int timeBarrier) throws IAMException;

    boolean changePassword(long ZUID, String oldPass, String newPass) throws IAMException;

    boolean changeAlwaysSecure(long ZUID, boolean alwaysSecure) throws IAMException;

    boolean changeIdentityProvider(long ZUID, int idpId) throws IAMException;

    boolean changeProfile(long ZUID, String firstName, String lastName, String displayName, int mode) throws IAMException;

    @AccessControlMetaData.useradmin
    boolean changeUserRole(long ZUID, int role) throws IAMException;

    /**
     * Keyed by the email string alone, unlike confirmEmailAddress and changePrimaryEmail, which
     * also take a ZUID.
     */
    @AccessControlMetaData.useradmin(args = 4)
    boolean changeEmailStatus(String emailId, int status) throws IAMException;

    boolean confirmEmailAddress(long ZUID, String emailId) throws IAMException;

    @AccessControlMetaData.useradmin(args = 1)
    boolean changePrimaryEmail(long ZUID, String newEmailId) throws IAMException;

    /**
     * The createAccount overloads split by key: this one uses strings and a comment array, the
     * other two take a ZUID and an int account, one adding an int status.
     */
    @AccessControlMetaData.useradmin(args = 4)
    boolean createAccount(String accountName, String account, String[] comment, boolean status) throws IAMException;

    @AccessControlMetaData.useradmin
    boolean createAccount(long ZUID, int account) throws IAMException;

    @AccessControlMetaData.useradmin
    boolean createAccount(long ZUID, int account, int status) throws IAMException;

    /**
     * The range bounds here are boxed Long values, while addAllowedIPRangeForUser takes them as
     * Strings, so callers convert between the two forms; a Long bound can also be null at the type
     * level.
     */
    @AccessControlMetaData.useradmin
    boolean deleteAllowedIPRangeForUser(long ZUID, Long startIP, Long endIP) throws IAMException;

    @AccessControlMetaData.usercustom(args = 4)
    boolean deleteEmail(String emailAddr) throws IAMException;

    boolean deleteUser(long ZUID) throws IAMException;

    @AccessControlMetaData.usercustom(args = 4)
    boolean deleteUserName(String UserName) throws IAMException;

    /**
     * Unlike the single-String overload, this one takes the old ZUID and a new admin user name.
     */
    @AccessControlMetaData.iamadmin
    boolean deleteUserName(long oldZUID, String newAdminUserName) throws IAMException;

    @AccessControlMetaData.usercustom(args = 4)
    boolean deleteUserEmail(String emailAddr) throws IAMException;

    boolean deleteUserPhoto(long ZUID) throws IAMException;

    boolean deleteUserProperty(long ZUID, String key) throws IAMException;

    UserAccount getAccount(long ZUID, int accountId) throws IAMException;

    List<UserAccount> getAccounts(long ZUID) throws IAMException;

    @AccessControlMetaData.usercustom(args = 4)
    UserEmail getEmail(String emailId) throws IAMException;

    List<Group> getInvitedGroups(long ZUID) throws IAMException;

    @AccessControlMetaData.useradmin(args = 2)
    String getLastAddedUserName(long ZUID) throws IAMException;

    /**
     * Resolves a User from a ticket string; the getISCTicketUser overloads below each add one
     * argument after ticket, serviceId and userIP: first upgrade, then sessionFlags ahead of it.
     */
    @AccessControlMetaData.skipaccesscheck
    User getTicketUser(String zohoticket) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    User getISCTicketUser(String ticket, long serviceId, String userIP) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    User getISCTicketUser(String ticket, long serviceId, String userIP, boolean upgrade) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    User getISCTicketUser(String ticket, long serviceId, String userIP, int sessionFlags, boolean upgrade) throws IAMException;

    /**
     * getUser is overloaded on long and String: a ZUID selects this one, an email string the next.
     */
    User getUser(long ZUID) throws IAMException;

    @AccessControlMetaData.usercustom(args = 4)
    User getUser(String emailID) throws IAMException;

    UserEmail getPrimaryEmail(long ZUID) throws IAMException;

    String getUserName(long ZUID) throws IAMException;

    List<UserEmail> getUserEmail(long ZUID) throws IAMException;

    UserPreference getUserPreference(long ZUID) throws IAMException;

    /**
     * Group lookups come in pairs, one returning Group objects and one only their Long ids, for
     * all, org and personal groups; getUserGroupsCount returns just a count.
     */
    List<Group> getUserGroups(long ZUID) throws IAMException;

    List<Long> getUserGroupIds(long ZUID) throws IAMException;

    List<Group> getOrgGroups(long ZUID) throws IAMException;

    List<Long> getOrgGroupIds(long ZUID) throws IAMException;

    List<Group> getPersonalGroups(long ZUID) throws IAMException;

    List<Long> getPersonalGroupIds(long ZUID) throws IAMException;

    int getUserGroupsCount(long ZUID) throws IAMException;

    int getUserRole(long ZUID, long orgId) throws IAMException;

    long getZOID(long ZUID) throws IAMException;

    @AccessControlMetaData.usercustom(args = 4)
    boolean isEmailExist(String emailAddr) throws IAMException;

    boolean isOrgUser(long ZUID) throws IAMException;

    @AccessControlMetaData.usercustom(args = 4)
    boolean isUserExist(String emailId) throws IAMException;

    boolean isUserPhotoExist(long ZUID) throws IAMException;

    boolean isValidZUID(long ZUID) throws IAMException;

    boolean isUserOnline(long ZUID) throws IAMException;

    boolean resetPassword(long ZUID, String newPassword) throws IAMException;

    @AccessControlMetaData.usercustom(args = 4)
    boolean resendConfirmation(String emailId, String callbackURL) throws IAMException;

    /**
     * Batch lookups take arrays of boxed Long ZUIDs; getDisplayNames returns a single VO rather
     * than a list.
     */
    @AccessControlMetaData.skipaccesscheck
    List<UserEmail> getLoginNames(Long[] zuids) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    VO getDisplayNames(Long[] zuids) throws IAMException;

    /**
     * Overloaded on Long[] versus String[], so a bare null argument does not compile without a
     * cast; the same holds for getUsers below.
     */
    @AccessControlMetaData.skipaccesscheck
    VO getDisplayNames(String[] emailIds) throws IAMException;

    boolean addAllowedIPForUser(long ZUID, String ipAddress) throws IAMException;

    boolean addAllowedIPRangeForUser(long ZUID, String startIP, String endIP) throws IAMException;

    List<IPRange> getAllowedIPRanges(long ZUID) throws IAMException;

    UserAttributePolicy getUserAttributePolicy(long ZUID) throws IAMException;

    boolean updateUserAttributePolicy(long ZUID, UserAttributePolicy userAttributePolicy) throws IAMException;

    boolean addUserAttributePolicy(long ZUID, UserAttributePolicy userAttributePolicy) throws IAMException;

    boolean deleteUserAttributePolicy(long ZUID) throws IAMException;

    boolean isTrustedDomain(long ZUID, String domainName) throws IAMException;

    boolean addTrustedDomain(long ZUID, String domainName) throws IAMException;

    boolean deleteTrustedDomain(long ZUID, String domainName) throws IAMException;

    List<String> getTrustedDomains(long ZUID) throws IAMException;

    /**
     * getAllSessions returns UserSession values; closeOtherSessions additionally takes a sessionId
     * string, closeAllSessions only the ZUID.
     */
    List<UserSession> getAllSessions(long ZUID) throws IAMException;

    boolean closeAllSessions(long ZUID) throws IAMException;

    boolean closeOtherSessions(long ZUID, String sessionId) throws IAMException;

    boolean isPasswordPolicyMatches(long ZUID, String password) throws IAMException;

    int getRemainingDaysOfPasswordExpiry(long ZUID) throws IAMException;

    boolean addPasswordHistory(long ZUID, String encPassword) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    long getPartnerZUID(String orgDomainName) throws IAMException;

    /**
     * Takes a boxed Long, unlike the primitive ZUID used elsewhere, so the signature accepts null.
     */
    @AccessControlMetaData.skipaccesscheck
    String getPartnerDomain(Long ZUID) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    List<User> getUsers(Long[] zuids) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    List<User> getUsers(String[] loginNames) throws IAMException;

    /**
     * Paged by startIndex and batchSize, with an int sortByOrder choosing the ordering.
     */
    List<LoginRecord> getLoginHistory(long ZUID, int startIndex, int batchSize, int sortByOrder) throws IAMException;

    boolean addUnconfirmedMobile(long ZUID, String mobileNumber) throws IAMException;

    boolean deleteUnconfirmedMobile(long ZUID) throws IAMException;

    boolean confirmUserMobile(long ZUID, String confirmCode) throws IAMException;

    boolean resendMobileVerifyCode(long ZUID) throws IAMException;

    /**
     * The only mobile method without a ZUID; it checks by number alone.
     */
    boolean isMobileExist(String mobileNumber) throws IAMException;

    boolean deleteUserMobile(long ZUID) throws IAMException;

    /**
     * Both overloads are all-String and differ by one argument, so only position decides which
     * value lands in which parameter.
     */
    boolean sendResetPasswordEmail(String serviceName, String emailId, String subject, String url, String linkText, String ip) throws IAMException;

    boolean sendResetPasswordEmail(String serviceName, String loginName, String service, String subject, String url, String linkText, String ip) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    List<UserEmail> getPrimaryEmails(Long[] zuids) throws IAMException;

    @AccessControlMetaData.skipaccesscheck
    String getOpenIDEmail(long OpenIdformZuid, int OpenID) throws IAMException;

}
