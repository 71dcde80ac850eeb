/*
 * Tests the kerberos: JDBC driver end to end against the shared test KDC and in-memory H2
 * databases, opening connections through DriverManager with URLs that put kerberos: in front of an
 * H2 URL. properties() builds the base settings: the test principal, a password, the KDC's
 * krb5.conf and dbuser as the delegate user, which tests then adjust. The tests cover the delegate
 * user and closing, realm and KDC given in place of a krb5.conf, a named delegate driver class run
 * inside the ticket's Subject, the causes kept on failure, and that other URLs are declined.
 */
package branobex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import branobex.TestKdc;
import branobex.security.kerberos.KerberosTicket;

import java.security.AccessController;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KerberosDriverTest {

    /**
     * Delegate driver that notes the Subject it connects in, then hands on to H2
     */
    public static class SubjectDriver extends org.h2.Driver {

        /**
         * Static so the test can read what the last connect saw; it holds the calling context's
         * Subject when that Subject has a Kerberos ticket, else null.
         */
        static Subject subject;

        @Override
        public Connection connect(final String url, final Properties info) throws SQLException {
            // Read before H2 connects, so it shows the context the kerberos driver called connect
            // in.
            subject = KerberosTicket.existsSubjectKerberosTicket() ? Subject.getSubject(AccessController.getContext()) : null;
            return super.connect(url, info);
        }
    }

    private static String krb5Conf;

    @BeforeAll
    static void startKdc() throws KrbException {
        // The shared KDC starts only once for all test classes; krb5Conf is the path of krb5.conf
        // in its work directory.
        krb5Conf = TestKdc.krb5Conf(TestKdc.shared());
    }

    private static Properties properties(final String password) {
        final Properties info = new Properties();
        info.setProperty(KerberosDriver.DRIVER_PROP_USER, TestKdc.PRINCIPAL);
        info.setProperty(KerberosDriver.DRIVER_PROP_PASSWORD, password);
        info.setProperty(KerberosDriver.KERBEROS_PROP_CONF, krb5Conf);
        // H2 reports CURRENT_USER in upper case for this name, so dbuser reads back as DBUSER in
        // the first test.
        info.setProperty(KerberosDriver.KERBEROS_PROP_DELEGATE_USER, "dbuser");
        return info;
    }

    @Test
    void connectsToTheDelegateAsItsUserAndClosesIt() throws SQLException {
        final Connection delegate;
        try (Connection connection = DriverManager.getConnection("kerberos:jdbc:h2:mem:job", properties(TestKdc.PASSWORD));
             ResultSet rs = connection.createStatement().executeQuery("SELECT CURRENT_USER")) {
            assertTrue(rs.next());
            assertEquals("DBUSER", rs.getString(1));
            // Kept past the try block to check that closing the wrapper also closed the H2
            // connection underneath.
            delegate = connection.unwrap(Connection.class);
        }
        assertTrue(delegate.isClosed());
    }

    @Test
    void connectsWithRealmAndKdcThroughTheDelegateDriverClassInsideTheSubject() throws SQLException {
        final Properties info = properties(TestKdc.PASSWORD);
        // Without a krb5.conf, realm and KDC come from these properties; the KDC is named without
        // a port, which the shared KDC on port 88 allows.
        info.remove(KerberosDriver.KERBEROS_PROP_CONF);
        info.setProperty(KerberosDriver.KERBEROS_PROP_REALM, TestKdc.REALM);
        info.setProperty(KerberosDriver.KERBEROS_PROP_KDC, "localhost");
        info.setProperty(KerberosDriver.KERBEROS_PROP_DELEGATE_DRIVER_CLASS, SubjectDriver.class.getName());
        // Reset first so a Subject left by an earlier connect cannot satisfy the check.
        SubjectDriver.subject = null;
        try (Connection connection = DriverManager.getConnection("kerberos:jdbc:h2:mem:realm", info)) {
            assertTrue(connection.isValid(1));
            assertEquals(TestKdc.PRINCIPAL, KerberosTicket.getPrincipal(SubjectDriver.subject));
        }
        // The same Subject object is checked again after close; its principal is gone once the
        // ticket is logged out.
        assertNull(KerberosTicket.getPrincipal(SubjectDriver.subject), "closing the connection logs its ticket out");
    }

    @Test
    void failsOnWrongPasswordAndUnknownDelegateClass() {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("kerberos:jdbc:h2:mem:wrong", properties("wrong")));
        // A wrong password fails the Kerberos login, and the driver keeps the LoginException as
        // the cause of the SQLException.
        assertInstanceOf(LoginException.class, e.getCause());

        final Properties info = properties(TestKdc.PASSWORD);
        info.setProperty(KerberosDriver.KERBEROS_PROP_DELEGATE_DRIVER_CLASS, "no.such.Driver");
        e = assertThrows(SQLException.class, () -> DriverManager.getConnection("kerberos:jdbc:h2:mem:unknown", info));
        // With the correct password, an unknown delegate driver class surfaces as
        // ClassNotFoundException under the SQLException.
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
    }

    @Test
    void ignoresOtherUrlsAndListsItsProperties() throws SQLException {
        final Driver driver = new KerberosDriver();
        // connect returns null for a URL without the kerberos: prefix, as the Driver contract asks
        // for URLs a driver does not accept.
        assertNull(driver.connect("jdbc:h2:mem:plain", properties(TestKdc.PASSWORD)));
        // getPropertyInfo must name exactly these six, in this order, even when given empty
        // Properties.
        assertEquals(Arrays.asList("kerberosDelegateUser", "kerberosDelegatePassword", "kerberosDelegateDriverClass",
                "kerberosConf", "kerberosRealm", "kerberosKdc"),
                Arrays.stream(driver.getPropertyInfo("kerberos:jdbc:h2:mem:", new Properties()))
                        .map(p -> p.name).collect(Collectors.toList()));
    }
}
