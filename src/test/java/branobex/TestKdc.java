package branobex;

import java.io.File;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Starts an Apache Kerby KDC on this machine for the tests and the example
 *
 */
public final class TestKdc {

    public static final String REALM = "EXAMPLE.COM";
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    public static final String PRINCIPAL = USER + "@" + REALM;

    /**
     * This one KDC is used by every test class in the JVM. Only shared() sets it.
     */
    private static SimpleKdcServer shared;

    /**
     * The KDC of the tests, started once: on port 88, since java.security.krb5.kdc carries no
     * port, and with tickets that last under an hour, so that every check renews them.
     */
    public static synchronized SimpleKdcServer shared() throws KrbException {
        if (shared == null) {
            shared = start(new File("target/kdc"), 88, 30 * 60);
        }
        return shared;
    }

    /**
     * krb5.conf is the file that SimpleKdcServer keeps in its work directory.
     */
    public static String krb5Conf(final SimpleKdcServer kdc) {
        return new File(kdc.getWorkDir(), "krb5.conf").getAbsolutePath();
    }

    /**
     * Starts a KDC for the realm on localhost, TCP and UDP on the port, with the principal USER
     */
    public static SimpleKdcServer start(final File workDir, final int port, final long ticketLifetimeSeconds) throws KrbException {
        // The result is ignored. A directory that already exists is reused.
        workDir.mkdirs();
        final SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(workDir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setKdcTcpPort(port);
        // UDP listens on the same port as TCP, so clients using either transport reach it.
        kdc.setAllowUdp(true);
        kdc.setKdcUdpPort(port);
        // The lifetime is in seconds, for example 30 * 60 = 1800 seconds, that is 30 minutes.
        kdc.getKdcConfig().setLong(KdcConfigKey.MAXIMUM_TICKET_LIFETIME, ticketLifetimeSeconds);
        kdc.init();
        kdc.start();
        // The principal is created only after the server has started.
        kdc.createPrincipal(USER, PASSWORD);
        return kdc;
    }

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private TestKdc() {

    }
}
