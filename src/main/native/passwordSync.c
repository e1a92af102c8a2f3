/*
 * The program's passwordSync JNI library: the directory work of the OpenLDAP and AD LDS
 * password-sync handlers, over libldap. Each call opens its own connection: ldap://host:LDAP_PORT,
 * or ldaps://host:SSL_PORT when no LDAP port is given, binds, does one job and unbinds.
 * Results are strings: "0" on success, else the LDAP result code in decimal (libldap's negative
 * client codes as the classic C API numbers 81-91, e.g. 81 server down, 91 connect error), which
 * the handlers map through NativeError.findNonADNativeError.
 */
#define LDAP_DEPRECATED 0
#include <jni.h>
#include <ldap.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define OPENLDAP(name) Java_com_adventnet_sym_adsm_common_server_selfservice_nonad_openldap_OpenLDAPHandler_##name
#define ADLDS(name) Java_com_adventnet_sym_adsm_common_server_selfservice_nonad_adlds_ADLDSHandler_##name

/* The Java strings of one call, as C strings ("" for null). */
typedef struct { JNIEnv *env; jstring js[8]; const char *s[8]; int n; } Args;

static void args_get(Args *a, JNIEnv *env, int n, jstring *js) {
    a->env = env;
    a->n = n;
    for (int i = 0; i < n; i++) {
        a->js[i] = js[i];
        a->s[i] = js[i] ? (*env)->GetStringUTFChars(env, js[i], NULL) : "";
    }
}

static void args_release(Args *a) {
    for (int i = 0; i < a->n; i++) {
        if (a->js[i]) (*a->env)->ReleaseStringUTFChars(a->env, a->js[i], a->s[i]);
    }
}

static jstring code(JNIEnv *env, int rc) {
    char buf[16];
    snprintf(buf, sizeof buf, "%d", rc < 0 && rc >= -11 ? 80 - rc : rc < 0 ? -rc : rc);
    return (*env)->NewStringUTF(env, buf);
}

/* Connects and binds with a simple bind; an empty password is refused, not taken as anonymous. */
static int open_bind(const char *host, const char *ldapPort, const char *sslPort,
                     const char *dn, const char *pw, LDAP **ld) {
    char uri[512];
    if (*ldapPort) snprintf(uri, sizeof uri, "ldap://%s:%s", host, ldapPort);
    else if (*sslPort) snprintf(uri, sizeof uri, "ldaps://%s:%s", host, sslPort);
    else snprintf(uri, sizeof uri, "ldap://%s", host);
    *ld = NULL;
    if (!*pw) return LDAP_INVALID_CREDENTIALS;
    int rc = ldap_initialize(ld, uri);
    if (rc != LDAP_SUCCESS) return rc;
    int version = LDAP_VERSION3;
    struct timeval timeout = { 10, 0 };
    ldap_set_option(*ld, LDAP_OPT_PROTOCOL_VERSION, &version);
    ldap_set_option(*ld, LDAP_OPT_NETWORK_TIMEOUT, &timeout);
    ldap_set_option(*ld, LDAP_OPT_REFERRALS, LDAP_OPT_OFF);
    struct berval cred = { strlen(pw), (char *) pw };
    rc = ldap_sasl_bind_s(*ld, dn, LDAP_SASL_SIMPLE, &cred, NULL, NULL, NULL);
    if (rc != LDAP_SUCCESS) {
        ldap_unbind_ext_s(*ld, NULL, NULL);
        *ld = NULL;
    }
    return rc;
}

/* Binds as the administrator of a call whose first six strings are host, admin, password,
 * domain, LDAP port and SSL port. */
static int admin_bind(Args *a, LDAP **ld) {
    return open_bind(a->s[0], a->s[4], a->s[5], a->s[1], a->s[2], ld);
}

/* The search base: the domain as a DN, or "a.b" as dc=a,dc=b. */
static void base_dn(const char *domain, char *out, size_t size) {
    if (strchr(domain, '=')) {
        snprintf(out, size, "%s", domain);
        return;
    }
    size_t len = 0;
    out[0] = 0;
    const char *p = domain;
    while (*p && len + 5 < size) {
        len += snprintf(out + len, size - len, "%sdc=", len ? "," : "");
        while (*p && *p != '.' && len + 1 < size) out[len++] = *p++;
        out[len] = 0;
        if (*p == '.') p++;
    }
}

/* RFC 4515 escape of a value for a search filter. */
static void escape_value(const char *v, char *out, size_t size) {
    size_t len = 0;
    for (; *v && len + 4 < size; v++) {
        if (strchr("*()\\", *v)) len += snprintf(out + len, size - len, "\\%02x", (unsigned char) *v);
        else out[len++] = *v;
    }
    out[len] = 0;
}

/* The DN of the one entry that the filter format (the escaped name in each %1$s) finds, or null. */
static jstring find_user(JNIEnv *env, jstring *js, const char *format) {
    Args a;
    args_get(&a, env, 7, js);
    LDAP *ld;
    jstring result = NULL;
    if (admin_bind(&a, &ld) == LDAP_SUCCESS) {
        char base[1024], name[768], filter[2560];
        base_dn(a.s[3], base, sizeof base);
        escape_value(a.s[6], name, sizeof name);
        snprintf(filter, sizeof filter, format, name);
        char *attrs[] = { LDAP_NO_ATTRS, NULL };
        LDAPMessage *res = NULL;
        int rc = ldap_search_ext_s(ld, base, LDAP_SCOPE_SUBTREE, filter, attrs, 0, NULL, NULL, NULL, 2, &res);
        if ((rc == LDAP_SUCCESS || rc == LDAP_SIZELIMIT_EXCEEDED) && ldap_count_entries(ld, res) == 1) {
            char *dn = ldap_get_dn(ld, ldap_first_entry(ld, res));
            result = (*env)->NewStringUTF(env, dn);
            ldap_memfree(dn);
        }
        ldap_msgfree(res);
        ldap_unbind_ext_s(ld, NULL, NULL);
    }
    args_release(&a);
    return result;
}

/* Binds as the administrator and replaces one attribute of the entry (DN at index 6) with value. */
static jstring replace_attr(JNIEnv *env, jstring *js, int n, const char *attr, struct berval *value) {
    Args a;
    args_get(&a, env, n, js);
    LDAP *ld;
    int rc = admin_bind(&a, &ld);
    if (rc == LDAP_SUCCESS) {
        struct berval *vals[] = { value, NULL };
        LDAPMod mod = { LDAP_MOD_REPLACE | LDAP_MOD_BVALUES, (char *) attr, { .modv_bvals = vals } };
        LDAPMod *mods[] = { &mod, NULL };
        rc = ldap_modify_ext_s(ld, a.s[6], mods, NULL, NULL);
        ldap_unbind_ext_s(ld, NULL, NULL);
    }
    args_release(&a);
    return code(env, rc);
}

/* Replaces the text attribute attr with the password at index 7. */
static jstring set_text_password(JNIEnv *env, jstring *js, const char *attr) {
    const char *pw = js[7] ? (*env)->GetStringUTFChars(env, js[7], NULL) : "";
    struct berval value = { strlen(pw), (char *) pw };
    jstring result = replace_attr(env, js, 7, attr, &value);
    if (js[7]) (*env)->ReleaseStringUTFChars(env, js[7], pw);
    return result;
}

/* Replaces unicodePwd with the password at index 7, in double quotes, UTF-16LE encoded. */
static jstring set_unicode_password(JNIEnv *env, jstring *js) {
    jsize n = js[7] ? (*env)->GetStringLength(env, js[7]) : 0;
    unsigned char *buf = malloc(2 * (n + 2));
    const jchar *chars = js[7] ? (*env)->GetStringChars(env, js[7], NULL) : NULL;
    buf[0] = '"'; buf[1] = 0;
    for (jsize i = 0; i < n; i++) {
        buf[2 + 2 * i] = chars[i] & 0xff;
        buf[3 + 2 * i] = chars[i] >> 8;
    }
    buf[2 + 2 * n] = '"'; buf[3 + 2 * n] = 0;
    if (chars) (*env)->ReleaseStringChars(env, js[7], chars);
    struct berval value = { 2 * (n + 2), (char *) buf };
    jstring result = replace_attr(env, js, 7, "unicodePwd", &value);
    free(buf);
    return result;
}

static jstring bind_only(JNIEnv *env, jstring host, jstring ldapPort, jstring sslPort, jstring dn, jstring pw) {
    jstring js[] = { host, ldapPort, sslPort, dn, pw };
    Args a;
    args_get(&a, env, 5, js);
    LDAP *ld;
    int rc = open_bind(a.s[0], a.s[1], a.s[2], a.s[3], a.s[4], &ld);
    if (rc == LDAP_SUCCESS) ldap_unbind_ext_s(ld, NULL, NULL);
    args_release(&a);
    return code(env, rc);
}

#define LDAP_ARGS jstring h, jstring u, jstring p, jstring d, jstring l, jstring s

/* The entry points both handlers share: the administrator's bind, the user's lookup by the filter,
 * and the user's own bind. */
#define LOOKUP_AND_BINDS(CLASS, FILTER) \
JNIEXPORT jstring JNICALL CLASS(domainAuthenticate)(JNIEnv *env, jobject o, LDAP_ARGS) { \
    return bind_only(env, h, l, s, u, p); \
} \
JNIEXPORT jstring JNICALL CLASS(getUserAccount)(JNIEnv *env, jclass c, LDAP_ARGS, jstring name) { \
    jstring js[] = { h, u, p, d, l, s, name }; \
    return find_user(env, js, FILTER); \
} \
JNIEXPORT jstring JNICALL CLASS(userAuthenticate)(JNIEnv *env, jobject o, jstring h, jstring l, jstring s, jstring dn, jstring pw) { \
    return bind_only(env, h, l, s, dn, pw); \
}

/* OpenLDAP: users by uid, cn or mail; passwords in userPassword (the caller sends them hashed). */
LOOKUP_AND_BINDS(OPENLDAP, "(|(uid=%1$s)(cn=%1$s)(mail=%1$s))")

JNIEXPORT jstring JNICALL OPENLDAP(resetPassword)(JNIEnv *env, jobject o, LDAP_ARGS, jstring dn, jstring pw) {
    jstring js[] = { h, u, p, d, l, s, dn, pw };
    return set_text_password(env, js, "userPassword");
}

JNIEXPORT jstring JNICALL OPENLDAP(changePassword)(JNIEnv *env, jobject o, LDAP_ARGS, jstring dn, jstring pw) {
    jstring js[] = { h, u, p, d, l, s, dn, pw };
    return set_text_password(env, js, "userPassword");
}

/* AD LDS: users by cn, userPrincipalName or sAMAccountName; unicodePwd set, lockoutTime cleared. */
LOOKUP_AND_BINDS(ADLDS, "(&(objectClass=user)(|(cn=%1$s)(userPrincipalName=%1$s)(sAMAccountName=%1$s)))")

JNIEXPORT jstring JNICALL ADLDS(resetPassword)(JNIEnv *env, jobject o, LDAP_ARGS, jstring dn, jstring pw) {
    jstring js[] = { h, u, p, d, l, s, dn, pw };
    return set_unicode_password(env, js);
}

JNIEXPORT jstring JNICALL ADLDS(changePassword)(JNIEnv *env, jobject o, LDAP_ARGS, jstring dn, jstring pw) {
    jstring js[] = { h, u, p, d, l, s, dn, pw };
    return set_unicode_password(env, js);
}

JNIEXPORT jstring JNICALL ADLDS(unlockUserAccount)(JNIEnv *env, jobject o, LDAP_ARGS, jstring dn) {
    jstring js[] = { h, u, p, d, l, s, dn };
    struct berval zero = { 1, "0" };
    return replace_attr(env, js, 7, "lockoutTime", &zero);
}
