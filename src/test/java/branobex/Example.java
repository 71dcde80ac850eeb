package branobex;

import branobex.jdbc.KerberosDriver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;

/**
 * Starts a KDC with the principal alice (password secret), logs in through the kerberos: driver
 * as the given user and password, runs the given SQL on an in-memory H2 database and prints its
 * rows.
 *
 * Arguments: user password sql
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        // NetworkUtil.getServerPort() picks a port that is free now. Tickets last 24 * 60 * 60 =
        // 86400 seconds, one day.
        final SimpleKdcServer kdc = TestKdc.start(new File("target/example-kdc"), NetworkUtil.getServerPort(), 24 * 60 * 60);
        try {
            final Properties info = new Properties();
            info.setProperty(KerberosDriver.DRIVER_PROP_USER, args[0]);
            info.setProperty(KerberosDriver.DRIVER_PROP_PASSWORD, args[1]);
            // The krb5.conf points the login at this KDC and its port.
            info.setProperty(KerberosDriver.KERBEROS_PROP_CONF, TestKdc.krb5Conf(kdc));
            // This is the user that the H2 delegate connection is opened as.
            info.setProperty(KerberosDriver.KERBEROS_PROP_DELEGATE_USER, "sa");
            // The "kerberos:" prefix selects KerberosDriver, which passes the rest of the URL,
            // jdbc:h2:mem:example, on to H2.
            try (Connection connection = DriverManager.getConnection("kerberos:jdbc:h2:mem:example", info);
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery(args[2])) {
                final int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    final StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= columns; i++) {
                        // JDBC columns count from 1, so the separator goes before every column but
                        // the first.
                        row.append(i > 1 ? " | " : "").append(rs.getString(i));
                    }
                    System.out.println(row);
                }
            } catch (final SQLException e) {
                // A wrong password surfaces as an SQLException whose cause is the LoginException,
                // so the cause is printed too.
                System.out.println(e + (e.getCause() != null ? ": " + e.getCause() : ""));
            }
        } finally {
            // The KDC is stopped even if the login or the query fails.
            kdc.stop();
        }
    }
}
