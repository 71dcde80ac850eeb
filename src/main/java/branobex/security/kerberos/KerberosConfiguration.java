/*
 * Builds a fixed JAAS Configuration for Kerberos login, choosing IBM or com.sun login module class
 * names and option keys from the JVM vendor, OS name and architecture, which are read once at
 * class load. The constructor assembles the Krb5 options (ticket cache use, optional keytab and
 * principal, config refresh). It then builds either a single REQUIRED Krb5 entry or, when the
 * cache is used, a REQUIRED OS login entry followed by an OPTIONAL Krb5 entry.
 * getAppConfigurationEntry ignores the requested name, so KerberosTicket can pass any application
 * name to LoginContext.
 */
package branobex.security.kerberos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration for Kerberos
 *
 */
public class KerberosConfiguration extends Configuration {

    /**
     * These flags are static, so the module choice is fixed for the lifetime of the JVM.
     */
    private static final boolean IBM = System.getProperty("java.vendor").contains("IBM");
    private static final boolean WIN_OS = System.getProperty("os.name").startsWith("Windows");
    private static final boolean ARCH_64 = System.getProperty("os.arch").contains("64");
    private static final boolean AIX_OS = System.getProperty("os.name").equals("AIX");

    /**
     * Build appropiate login entry
     *
     * @param useCache whether the ticket cache is used for login
     */
    public KerberosConfiguration(final boolean useCache) {
        // Cache-only login with no principal or keytab.
        this(null, null, useCache);
    }

    public KerberosConfiguration(final String principal, final String keytab) {
        this(principal, keytab, false);
    }

    /**
     * Built once in the constructor and returned as the same array for every lookup.
     */
    private final AppConfigurationEntry[] entries;

    public KerberosConfiguration(final String principal, final String keytab, final boolean useCache) {
        final Map<String, String> kerberosOpts = new HashMap<>();

        //configure useTicketCache
        if (IBM) {
            // IBM uses a different option key. When useCache is false, doNotPrompt is false, which
            // lets the module ask the callback handler for name and password; that is how the
            // password login in KerberosTicket supplies credentials.
            kerberosOpts.put("useDefaultCcache", Boolean.toString(useCache));
        } else {
            kerberosOpts.put("doNotPrompt", Boolean.toString(useCache));
            kerberosOpts.put("useTicketCache", Boolean.toString(useCache));
        }

        if (principal != null && keytab != null) {
            if (IBM) {
                kerberosOpts.put("useKeytab", "file://" + keytab);
                kerberosOpts.put("credsType", "both");
            } else {
                kerberosOpts.put("keyTab", keytab);
                kerberosOpts.put("useKeyTab", "true");
            }
            kerberosOpts.put("principal", principal);
        }

        // Rereading krb5 config on each login lets the system property changes made by
        // KerberosDriver and KerberosTicket take effect.
        kerberosOpts.put("refreshKrb5Config", "true"); //try always refresh

        final List<AppConfigurationEntry> entryList = new ArrayList<>();
        // With the OS module REQUIRED and Krb5 OPTIONAL, the login can succeed without any cached
        // Kerberos ticket. For that reason callers check the subject for a KerberosPrincipal
        // rather than trusting success.
        if (useCache) {
            entryList.add(new AppConfigurationEntry(getOSLoginModuleName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<>()));
            entryList.add(new AppConfigurationEntry(getKrb5LoginModuleName(), AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL, kerberosOpts));
        } else {
            entryList.add(new AppConfigurationEntry(getKrb5LoginModuleName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, kerberosOpts));
        }

        entries = entryList.toArray(new AppConfigurationEntry[]{});
    }

    /**
     * IBM on anything other than Windows or AIX falls through to the Linux module.
     */
    private static String getOSLoginModuleName() {
        if (IBM) {
            if (WIN_OS) {
                return ARCH_64 ? "com.ibm.security.auth.module.Win64LoginModule" : "com.ibm.security.auth.module.NTLoginModule";
            } else if (AIX_OS) {
                return ARCH_64 ? "com.ibm.security.auth.module.AIX64LoginModule" : "com.ibm.security.auth.module.AIXLoginModule";
            }
            return "com.ibm.security.auth.module.LinuxLoginModule";
        }
        return WIN_OS ? "com.sun.security.auth.module.NTLoginModule" : "com.sun.security.auth.module.UnixLoginModule";
    }

    private static String getKrb5LoginModuleName() {
        return IBM ? "com.ibm.security.auth.module.Krb5LoginModule" : "com.sun.security.auth.module.Krb5LoginModule";
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
        // The name is ignored, so every application name gets the same entries.
        return entries;
    }

}
