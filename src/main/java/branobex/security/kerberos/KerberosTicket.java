/*
 * Holds a JAAS Subject logged into Kerberos by password, keytab or ticket cache, or wraps a
 * Subject the caller already has, and runs actions as that subject. Tickets created by login are
 * added to a static list that a daemon Timer walks every 10 minutes, calling checkAndRelogin,
 * which logs in again when no ticket is current or the current one ends within an hour. Each login
 * first restores the JVM-wide krb5 realm, kdc and conf system properties captured when the ticket
 * was built, since other code may change them between logins. close logs out and removes the
 * ticket from the list; wrapped subjects are never logged in, renewed or logged out.
 */
package branobex.security.kerberos;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Kerberos ticket
 *
 */
public class KerberosTicket implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(KerberosTicket.class.getName());

    /**
     * Tries a cache-only login with a throwaway subject and judges success by a KerberosPrincipal
     * being present, since the OPTIONAL Krb5 entry lets login pass without a ticket. Any
     * LoginException yields false, and the finally block logs out whenever a context was created.
     */
    public static boolean existsCacheKerberosTicket() {
        LoginContext lc = null;
        try {
            final Subject subject = new Subject();
            // A null callback handler means no credentials can be prompted for, so only the cache
            // is used.
            lc = new LoginContext(KerberosTicketFactory.class.getSimpleName(), subject, null, new KerberosConfiguration(true));
            lc.login();
            return !subject.getPrincipals(KerberosPrincipal.class).isEmpty();
        } catch (final LoginException e) {
            return false;
        } finally {
            if (lc != null) {
                try {
                    lc.logout();
                } catch (final LoginException e) {
                    LOG.log(Level.WARNING, "unable to close login context to check cache kerberos ticket", e);
                }
            }
        }
    }

    /**
     * Looks at the subject bound to the current access control context, as inside doAs. Outside
     * any doAs there is none, and the result is false.
     */
    public static boolean existsSubjectKerberosTicket() {
        final AccessControlContext context = AccessController.getContext();
        final Subject subject = Subject.getSubject(context);
        return getPrincipal(subject) != null;
    }

    /**
     * Returns the first principal in set iteration order, or null for a null subject or no
     * Kerberos principal.
     */
    public static String getPrincipal(final Subject subject) {
        if (subject == null) {
            return null;
        }
        final Set<KerberosPrincipal> prs = subject.getPrincipals(KerberosPrincipal.class);
        if (!prs.isEmpty()) {
            return prs.iterator().next().getName();
        }
        return null;
    }

    public static String getRealm(final Subject subject) {
        if (subject == null) {
            return null;
        }
        final Set<KerberosPrincipal> prs = subject.getPrincipals(KerberosPrincipal.class);
        if (!prs.isEmpty()) {
            return prs.iterator().next().getRealm();
        }
        return null;
    }

    /**
     * Returns the end time of the first current ticket found. null when none is current is read by
     * checkAndRelogin as needing a login.
     */
    public static Date getEndTime(final Subject subject) {
        if (subject == null) {
            return null;
        }

        final Set<javax.security.auth.kerberos.KerberosTicket> creds = subject.getPrivateCredentials(javax.security.auth.kerberos.KerberosTicket.class);
        for (final javax.security.auth.kerberos.KerberosTicket cred : creds) {
            if (cred.isCurrent()) {
                return cred.getEndTime();
            }
        }
        return null;
    }

    /**
     * A copy-on-write list lets the timer iterate while other threads add or remove tickets
     * without ConcurrentModificationException.
     */
    private static final List<KerberosTicket> KERBEROS_TICKETS_TO_RENEW = new CopyOnWriteArrayList<>();
    /**
     * A daemon timer thread does not keep the JVM alive.
     */
    private static final Timer TICKET_RENEWER = new Timer(true);

    static {
        // The first run is 10 minutes after class load and then every 600000 ms. A failing ticket
        // is logged and the remaining tickets are still checked.
        TICKET_RENEWER.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                for (final KerberosTicket kt : KERBEROS_TICKETS_TO_RENEW) {
                    try {
                        kt.checkAndRelogin();
                    } catch (final LoginException e) {
                        LOG.log(Level.SEVERE, "unable to renewer kerberos ticket", e);
                    }
                }
            }
        }, 10 * 60 * 1000, 10 * 60 * 1000);
        LOG.info("kerberos ticket renewer started");

        // The timer is cancelled when the JVM shuts down.
        final Thread shutdownTicketRenewer = new Thread(() -> {
            TICKET_RENEWER.cancel();
            LOG.info("kerberos ticket renewer stoped");
        });
        shutdownTicketRenewer.setName("shutdown-ticket-renewer");
        Runtime.getRuntime().addShutdownHook(shutdownTicketRenewer);
    }

    private static final String SYSTEM_PROP_KRB5_REALM = "java.security.krb5.realm";
    private static final String SYSTEM_PROP_KRB5_KDC = "java.security.krb5.kdc";
    private static final String SYSTEM_PROP_KRB5_CONF = "java.security.krb5.conf";

    /**
     * Guards the login context swap and the system property restore.
     */
    private final Object lock = new Object();

    private final String principal;
    private final String password;
    private final String keytab;

    private final Subject subject;
    /**
     * True means the subject belongs to the caller, so the ticket skips login and renewal, and
     * close does nothing.
     */
    private final boolean fromSubject;

    /**
     * Replaced on every relogin.
     */
    private LoginContext loginContext;

    /**
     * Snapshot taken at construction; createLoginContext writes these back before each login.
     */
    private String currentSystemKrbRealm;
    private String currentSystemKrbKdc;
    private String currentSystemKrbConf;

    public KerberosTicket() throws LoginException {
        this(null, null, null, null);
    }

    public KerberosTicket(final String principal, final String password, final String keytab) throws LoginException {
        this(principal, password, keytab, null);
    }

    public KerberosTicket(final Subject subject) throws LoginException {
        this(null, null, null, subject);
    }

    /**
     * The snapshot is taken before the first login, so settings written just before construction,
     * as KerberosDriver does, are the ones later restored.
     */
    private KerberosTicket(final String principal, final String password, final String keytab, final Subject subject) throws LoginException {
        this.principal = principal;
        this.password = password;
        this.keytab = keytab;

        currentSystemKrbRealm = System.getProperty(SYSTEM_PROP_KRB5_REALM);
        currentSystemKrbKdc = System.getProperty(SYSTEM_PROP_KRB5_KDC);
        currentSystemKrbConf = System.getProperty(SYSTEM_PROP_KRB5_CONF);

        if (subject == null) {
            fromSubject = false;
            this.subject = new Subject();
            // If this login throws, the constructor fails and the ticket is never added to the
            // renewal list.
            createLoginContext(); //create subject by making login
            KERBEROS_TICKETS_TO_RENEW.add(this);
        } else {
            fromSubject = true;
            this.subject = subject;
        }
    }

    public void checkAndRelogin() throws LoginException {
        final Date endTime = getEndTime();
        // For example, with 50 minutes left, the end time minus 60 minutes is already past, so
        // login runs; with 70 minutes left, a later tick handles it. A ticket whose lifetime is
        // under an hour is logged in again on every tick.
        if (endTime == null || endTime.getTime() - (60 * 60 * 1000) < System.currentTimeMillis()) {
            createLoginContext();
        }
    }

    private synchronized void createLoginContext() throws LoginException {
        synchronized (lock) {

            //check whether kerberos properties have changed
            if (currentSystemKrbRealm != null && currentSystemKrbKdc != null && currentSystemKrbConf == null
                    && (!currentSystemKrbRealm.equals(System.getProperty(SYSTEM_PROP_KRB5_REALM))
                    || !currentSystemKrbKdc.equals(System.getProperty(SYSTEM_PROP_KRB5_KDC))
                    || System.getProperty(SYSTEM_PROP_KRB5_CONF) != null)) {

                // The snapshot had realm and kdc but no conf, and the live values differ, so they
                // are restored and any conf is dropped. Snapshots of other shapes, such as realm
                // and kdc together with conf, leave the properties as they are.
                System.setProperty(SYSTEM_PROP_KRB5_REALM, currentSystemKrbRealm);
                System.setProperty(SYSTEM_PROP_KRB5_KDC, currentSystemKrbKdc);
                System.clearProperty(SYSTEM_PROP_KRB5_CONF);
                LOG.log(Level.INFO, "set krb5 realm/kdc properties {0}:{1}", new Object[]{currentSystemKrbRealm, currentSystemKrbKdc});
            } else if (currentSystemKrbRealm == null && currentSystemKrbKdc == null && currentSystemKrbConf != null
                    && (!currentSystemKrbConf.equals(System.getProperty(SYSTEM_PROP_KRB5_CONF))
                    || System.getProperty(SYSTEM_PROP_KRB5_REALM) != null
                    || System.getProperty(SYSTEM_PROP_KRB5_KDC) != null)) {

                // The snapshot had only conf.
                System.setProperty(SYSTEM_PROP_KRB5_CONF, currentSystemKrbConf);
                System.clearProperty(SYSTEM_PROP_KRB5_REALM);
                System.clearProperty(SYSTEM_PROP_KRB5_KDC);
                LOG.log(Level.INFO, "set krb5 conf property {0}", new Object[]{currentSystemKrbConf});
            } else if (currentSystemKrbRealm == null && currentSystemKrbKdc == null && currentSystemKrbConf == null
                    && (System.getProperty(SYSTEM_PROP_KRB5_REALM) != null
                    || System.getProperty(SYSTEM_PROP_KRB5_KDC) != null
                    || System.getProperty(SYSTEM_PROP_KRB5_CONF) != null)) {

                // The snapshot had none of the three, so any that are set now are cleared.
                System.clearProperty(SYSTEM_PROP_KRB5_REALM);
                System.clearProperty(SYSTEM_PROP_KRB5_KDC);
                System.clearProperty(SYSTEM_PROP_KRB5_CONF);
                LOG.log(Level.INFO, "clean krb5 properties");
            }

            // Logging out the old context removes what it added to the shared subject before the
            // new login fills it again. If the new login then fails, getEndTime returns null and
            // the next tick retries.
            if (loginContext != null) {
                loginContext.logout();
            }

            // Password takes precedence over keytab; with neither, the login falls back to the
            // ticket cache. The name passed to LoginContext does not matter, because
            // KerberosConfiguration ignores it.
            if (principal != null && password != null) {
                loginContext = new LoginContext(KerberosTicket.class.getSimpleName(), subject, new KerberosAuthenticator(principal, password), new KerberosConfiguration(false));
            } else if (principal != null && keytab != null) {
                loginContext = new LoginContext(KerberosTicketFactory.class.getSimpleName(), subject, null, new KerberosConfiguration(principal, keytab));
            } else {
                loginContext = new LoginContext(KerberosTicketFactory.class.getSimpleName(), subject, null, new KerberosConfiguration(true));
            }
            loginContext.login();
            LOG.log(Level.INFO, "kerberos ticket created [" + getPrincipal() + "]");
        }
    }

    public synchronized LoginContext getLoginContext() {
        return loginContext;
    }

    public synchronized Subject getSubject() {
        synchronized (lock) {
            return subject;
        }
    }

    /**
     * Checked exceptions thrown by the action come back wrapped in PrivilegedActionException.
     */
    public <T> T doAs(final PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
        return Subject.doAs(subject, action);
    }

    public String getPrincipal() {
        return getPrincipal(subject);
    }

    public String getRealm() {
        return getRealm(subject);
    }

    public Date getEndTime() {
        return getEndTime(subject);
    }

    @Override
    public String toString() {
        return getPrincipal();
    }

    @Override
    public void close() throws LoginException {
        // The principal is read before logout, because logging out removes it from the subject.
        if (!fromSubject) {
            final String principal = getPrincipal();
            loginContext.logout();
            KERBEROS_TICKETS_TO_RENEW.remove(this);
            LOG.log(Level.INFO, "kerberos ticket closed [{0}]", principal);
        }
    }
}
