/*
 * Implements a JDBC driver that accepts URLs starting with "kerberos:", logs into Kerberos with
 * the caller's user and password, and opens the rest of the URL through a delegate driver while
 * acting as the logged-in subject. connect strips the prefix and builds a copy of the properties
 * in which optional delegate credentials replace user and password. It then writes or clears the
 * JVM-wide krb5 realm, kdc and conf system properties, creates a ticket through
 * KerberosTicketFactory, and runs the delegate connect inside KerberosTicket.doAs. The resulting
 * connection is handed to KerberosConnection together with its ticket. Loading the class registers
 * one instance with DriverManager.
 */
package branobex.jdbc;

import branobex.security.kerberos.KerberosTicket;
import branobex.security.kerberos.KerberosTicketFactory;

import java.security.PrivilegedActionException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

public class KerberosDriver implements Driver {

    private static final Logger LOG = Logger.getLogger(KerberosDriver.class.getName());

    public static final String KERBEROS_PREFIX = "kerberos:";

    /**
     * These keys stay in the copied properties, so the delegate driver also receives them.
     */
    public static final String KERBEROS_PROP_DELEGATE_USER = "kerberosDelegateUser";
    public static final String KERBEROS_PROP_DELEGATE_PASSWORD = "kerberosDelegatePassword";
    public static final String KERBEROS_PROP_DELEGATE_DRIVER_CLASS = "kerberosDelegateDriverClass";

    /**
     * Realm and kdc are applied only when both are non-empty; conf is applied on its own.
     */
    public static final String KERBEROS_PROP_CONF = "kerberosConf";
    public static final String KERBEROS_PROP_REALM = "kerberosRealm";
    public static final String KERBEROS_PROP_KDC = "kerberosKdc";

    public static final String DRIVER_PROP_USER = "user";
    public static final String DRIVER_PROP_PASSWORD = "password";

    static {
        try {
            // Registering in the static block means loading this class is enough for DriverManager
            // to offer it. A failure here is only logged, so the class still loads but stays
            // unregistered.
            DriverManager.registerDriver(new KerberosDriver());
        } catch (SQLException e) {
            LOG.log(Level.SEVERE, "unable to load KerberosDriver", e);
        }
    }

    /**
     * Connects to database after kerberos login
     *
     * @param url kerberos prefixed url of the delegate database
     * @param info properties must include kerberos user and password for login
     * @return connection wrapped with its kerberos ticket, or null if the url is not accepted
     * @throws SQLException if kerberos login or delegate driver loading fails
     */
    @Override
    public synchronized Connection connect(final String url, final Properties info) throws SQLException {

        // Returning null for a foreign URL follows the Driver contract, so DriverManager moves on
        // to its other drivers.
        if (!acceptsURL(url)) {
            return null;
        }

        //get delegate url
        final String delegateUrl = url.substring(KERBEROS_PREFIX.length());

        //get login credentials
        final String principal = info.getProperty(DRIVER_PROP_USER);
        // Either value is null when the key is absent and is passed to the ticket factory as is.
        final String password = info.getProperty(DRIVER_PROP_PASSWORD);

        KerberosTicket kt = null;
        try {
            //create properties for delegate driver
            final Properties delegInfo = new Properties();
            // Working on a copy leaves the caller's Properties unchanged. The Kerberos user and
            // password are removed so they reach the delegate only if no delegate credentials
            // replace them.
            delegInfo.putAll(info);
            delegInfo.remove(DRIVER_PROP_USER);
            delegInfo.remove(DRIVER_PROP_PASSWORD);
            // An empty value counts as absent, so "" never overrides anything.
            if (!"".equals(delegInfo.getProperty(KERBEROS_PROP_DELEGATE_USER, ""))) {
                delegInfo.setProperty(DRIVER_PROP_USER, delegInfo.getProperty(KERBEROS_PROP_DELEGATE_USER));
            }
            if (!"".equals(delegInfo.getProperty(KERBEROS_PROP_DELEGATE_PASSWORD, ""))) {
                delegInfo.setProperty(DRIVER_PROP_PASSWORD, delegInfo.getProperty(KERBEROS_PROP_DELEGATE_PASSWORD));
            }

            //set custom realm and kdc
            if (!"".equals(delegInfo.getProperty(KERBEROS_PROP_REALM, ""))
                    && !"".equals(delegInfo.getProperty(KERBEROS_PROP_KDC, ""))) {

                // These are JVM-wide, so one call's settings affect every Kerberos login in the
                // process. The method is synchronized so concurrent connects through this driver
                // do not interleave here. If only one of realm or kdc is given, both are cleared.
                System.setProperty("java.security.krb5.realm", delegInfo.getProperty(KERBEROS_PROP_REALM));
                System.setProperty("java.security.krb5.kdc", delegInfo.getProperty(KERBEROS_PROP_KDC));
            } else {
                System.clearProperty("java.security.krb5.realm");
                System.clearProperty("java.security.krb5.kdc");
            }

            //set custom krb5.conf file
            if (!"".equals(delegInfo.getProperty(KERBEROS_PROP_CONF, ""))) {
                // With no conf given, the property is cleared rather than kept from an earlier
                // connect.
                System.setProperty("java.security.krb5.conf", delegInfo.getProperty(KERBEROS_PROP_CONF));
            } else {
                System.clearProperty("java.security.krb5.conf");
            }

            final Driver delegateDriver;
            // This reads the original info, which holds the same value as the copy. With no class
            // named, DriverManager picks a driver for the delegate URL instead.
            if (!"".equals(info.getProperty(KERBEROS_PROP_DELEGATE_DRIVER_CLASS, ""))) {
                final Class<?> delegateDriverClass = Class.forName(info.getProperty(KERBEROS_PROP_DELEGATE_DRIVER_CLASS));
                // This needs a public no-argument constructor; load or instantiation failures are
                // ReflectiveOperationExceptions and end up as SQLException below.
                delegateDriver = (Driver) delegateDriverClass.newInstance();
            } else {
                delegateDriver = null;
            }

            // The ticket is created after the system properties are written, so its constructor
            // snapshots these values and later relogins restore them.
            kt = KerberosTicketFactory.createFromPassword(principal, password);
            // Subject.doAs wraps a checked exception from the delegate, such as an SQLException,
            // in PrivilegedActionException. Delegate connect failures therefore also surface as
            // "unable to login to kerberos", with the original exception as the cause.
            return new KerberosConnection(kt.doAs(() -> (delegateDriver == null)
                    ? DriverManager.getConnection(delegateUrl, delegInfo) : delegateDriver.connect(delegateUrl, delegInfo)), kt);

        } catch (ReflectiveOperationException | LoginException | PrivilegedActionException e) {
            // kt is still null when the login itself failed. Otherwise closing it logs out and
            // removes it from the renewal list.
            if (kt != null) {
                try {
                    kt.close();
                } catch (final LoginException e1) {
                    LOG.log(Level.SEVERE, "unable to close kerberos ticket");
                }
            }
            throw new SQLException("unable to login to kerberos", e);
        }
    }

    /**
     * Only checks if the url has the kerberos prefix
     *
     * @param url
     * @return
     */
    @Override
    public boolean acceptsURL(String url) {
        // Only the prefix is checked; the remainder is not inspected until the delegate driver
        // sees it.
        return url.startsWith(KERBEROS_PREFIX);
    }

    /**
     * Every property is reported with an empty default value and only a description.
     */
    private DriverPropertyInfo createPropertyInfo(final String key, final String desc) {
        final DriverPropertyInfo dpi = new DriverPropertyInfo(key, "");
        dpi.description = desc;
        return dpi;
    }

    /**
     * Information on the properties supported by KerberosDriver itself
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        // The list is the same regardless of url and info, and it covers only this driver's own
        // keys, not the delegate driver's.
        final List<DriverPropertyInfo> propertiesInfo = new ArrayList<>();
        propertiesInfo.add(createPropertyInfo(KERBEROS_PROP_DELEGATE_USER, "User for delegate connection"));
        propertiesInfo.add(createPropertyInfo(KERBEROS_PROP_DELEGATE_PASSWORD, "Password for delegate connection"));
        propertiesInfo.add(createPropertyInfo(KERBEROS_PROP_DELEGATE_DRIVER_CLASS, "Driver class for delegate connection"));
        propertiesInfo.add(createPropertyInfo(KERBEROS_PROP_CONF, "File path of custom krb5.conf"));
        propertiesInfo.add(createPropertyInfo(KERBEROS_PROP_REALM, "Custom Keberos Realm"));
        propertiesInfo.add(createPropertyInfo(KERBEROS_PROP_KDC, "Custom Kerberos Domain Controller"));
        return propertiesInfo.toArray(new DriverPropertyInfo[]{});
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 1;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
