/*
 * Tests KerberosTicket and KerberosTicketFactory against the shared test KDC: login from password,
 * keytab and credential cache, renewal with checkAndRelogin, logout on close, the static renew
 * list, and that a JVM that used tickets still exits by itself. Before each test, the Kerberos
 * system properties are reset to the KDC's krb5.conf with no realm or KDC override, because one
 * test changes all three. Tickets are opened in try-with-resources, so each is logged out before
 * the next test runs.
 */
package branobex.security.kerberos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import branobex.TestKdc;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KerberosTicketTest {

    /**
     * A program that only asks for a cached ticket and returns
     */
    public static class CacheCheck {
        /**
         * Run in a child JVM by the last test; it uses KerberosTicket statically and then returns
         * from main, so the child exits only if no thread started by that class keeps the JVM
         * running.
         */
        public static void main(final String[] args) {
            System.out.println(KerberosTicket.existsCacheKerberosTicket());
        }
    }

    private static SimpleKdcServer kdc;

    @BeforeAll
    static void startKdc() throws Exception {
        kdc = TestKdc.shared();
    }

    @BeforeEach
    void useKrb5Conf() {
        // Reset before each test because reloginRenewsTheTicketWithItsOwnKrb5Settings sets all
        // three to other values.
        System.setProperty("java.security.krb5.conf", TestKdc.krb5Conf(kdc));
        System.clearProperty("java.security.krb5.realm");
        System.clearProperty("java.security.krb5.kdc");
    }

    @Test
    void createsFromPasswordAndRefusesAWrongOne() throws LoginException {
        try (KerberosTicket ticket = KerberosTicketFactory.createFromPassword(TestKdc.PRINCIPAL, TestKdc.PASSWORD)) {
            assertEquals(TestKdc.PRINCIPAL, ticket.getPrincipal());
            assertEquals(TestKdc.REALM, ticket.getRealm());
            final long left = ticket.getEndTime().getTime() - System.currentTimeMillis();
            // The shared KDC caps tickets at 30 minutes, so the time left must be positive and at
            // most 1,800,000 ms.
            assertTrue(left > 0 && left <= TimeUnit.MINUTES.toMillis(30), "end time from the KDC: " + left);
        }
        assertThrows(LoginException.class, () -> KerberosTicketFactory.createFromPassword(TestKdc.PRINCIPAL, "wrong"));
    }

    @Test
    void createsFromKeytab() throws Exception {
        final File keytab = new File("target/alice.keytab");
        keytab.delete();
        // The keytab is deleted first and then written from the KDC's key for alice, so no earlier
        // file is left.
        kdc.exportPrincipal(TestKdc.USER, keytab);
        try (KerberosTicket ticket = KerberosTicketFactory.createFromKeytab(TestKdc.PRINCIPAL, keytab.getAbsolutePath())) {
            assertEquals(TestKdc.PRINCIPAL, ticket.getPrincipal());
        }
    }

    @Test
    void createsFromCacheAndReusesTheSubjectOfDoAs() throws Exception {
        // KRB5CCNAME must name a file in the test environment; if it is unset, new File throws
        // NullPointerException.
        final File cache = new File(System.getenv("KRB5CCNAME"));
        cache.delete();
        assertFalse(KerberosTicket.existsCacheKerberosTicket());

        final KrbClient client = kdc.getKrbClient();
        // A TGT requested with the password is written to the cache file, after which the cache
        // check finds it.
        client.storeTicket(client.requestTgt(TestKdc.PRINCIPAL, TestKdc.PASSWORD), cache);
        assertTrue(KerberosTicket.existsCacheKerberosTicket());

        try (KerberosTicket ticket = KerberosTicketFactory.createFromCache()) {
            assertEquals(TestKdc.PRINCIPAL, ticket.getPrincipal());
            // Inside doAs, createFromCache returns a ticket that shares the current Subject
            // instead of a new one.
            ticket.doAs(() -> {
                assertTrue(KerberosTicket.existsSubjectKerberosTicket());
                try (KerberosTicket reused = KerberosTicketFactory.createFromCache()) {
                    assertSame(ticket.getSubject(), reused.getSubject());
                }
                return null;
            });
            // Closing the reused ticket inside doAs leaves the outer ticket's principal in place.
            assertEquals(TestKdc.PRINCIPAL, ticket.getPrincipal());
        }
    }

    @Test
    void reloginRenewsTheTicketWithItsOwnKrb5Settings() throws Exception {
        final String conf = System.getProperty("java.security.krb5.conf");
        try (KerberosTicket ticket = KerberosTicketFactory.createFromPassword(TestKdc.PRINCIPAL, TestKdc.PASSWORD)) {
            final Date endTime = ticket.getEndTime();
            // These overrides point away from the KDC; relogin must use the settings the ticket
            // was created with, and must leave the system properties as they were before the
            // overrides.
            System.setProperty("java.security.krb5.realm", "OTHER.REALM");
            System.setProperty("java.security.krb5.kdc", "other.kdc");
            System.setProperty("java.security.krb5.conf", "target/no-such-krb5.conf");
            // Kerberos times have one-second precision, so sleeping just over a second makes a
            // renewed end time later than the first.
            Thread.sleep(1100);

            ticket.checkAndRelogin();

            assertTrue(ticket.getEndTime().after(endTime));
            assertEquals(conf, System.getProperty("java.security.krb5.conf"));
            assertNull(System.getProperty("java.security.krb5.realm"));
            assertNull(System.getProperty("java.security.krb5.kdc"));
        }
    }

    @Test
    void closeLogsOut() throws LoginException {
        final KerberosTicket ticket = KerberosTicketFactory.createFromPassword(TestKdc.PRINCIPAL, TestKdc.PASSWORD);
        ticket.close();
        assertNull(ticket.getPrincipal());
        // The Subject object stays after logout, but no
        // javax.security.auth.kerberos.KerberosTicket remains among its private credentials.
        assertTrue(ticket.getSubject().getPrivateCredentials(javax.security.auth.kerberos.KerberosTicket.class).isEmpty());
    }

    @Test
    void renewerWalksItsListWhileATicketIsCreated() throws Exception {
        // The private static list is read by reflection. Its iterator is taken before a ticket is
        // created and walked afterwards, so the test passes only if adding a ticket does not make
        // that walk throw.
        final Field field = KerberosTicket.class.getDeclaredField("KERBEROS_TICKETS_TO_RENEW");
        field.setAccessible(true);
        final Iterator<?> renewing = ((List<?>) field.get(null)).iterator();
        try (KerberosTicket ticket = KerberosTicketFactory.createFromPassword(TestKdc.PRINCIPAL, TestKdc.PASSWORD)) {
            while (renewing.hasNext()) {
                renewing.next();
            }
        }
    }

    @Test
    void programThatUsedTicketsEndsByItself() throws Exception {
        // Starts CacheCheck in a new JVM with the same java executable and class path, passing its
        // output through.
        final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), CacheCheck.class.getName()).inheritIO().start();
        // Waits up to 30 seconds. destroyForcibly stops a child that is still running; in that
        // case the assertion fails before exitValue is read.
        final boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended, "the renewer timer keeps the JVM alive");
        assertEquals(0, process.exitValue());
    }
}
