/*
 * Static factory methods for KerberosTicket: password and keytab variants log in immediately and
 * join the renewal list. createFromCache reuses the subject of the current access context when it
 * already holds a Kerberos principal, leaving it under the caller's control, and otherwise logs in
 * from the ticket cache.
 */
package branobex.security.kerberos;

import java.security.AccessControlContext;
import java.security.AccessController;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Factory for KerberosTicket
 *
 */
public class KerberosTicketFactory {

    public static KerberosTicket createFromPassword(final String principal, final String password) throws LoginException {
        return new KerberosTicket(principal, password, null);
    }

    public static KerberosTicket createFromKeytab(final String principal, final String keytab) throws LoginException {
        return new KerberosTicket(principal, null, keytab);
    }
    
    public static KerberosTicket createFromCache() throws LoginException {
        final AccessControlContext context = AccessController.getContext();
        final Subject subject = Subject.getSubject(context);
        // A wrapped subject is not logged in or renewed, and closing it does nothing.
        if(KerberosTicket.getPrincipal(subject)!=null) {
            return new KerberosTicket(subject);
        } else {
            return new KerberosTicket();
        }
    }

    private KerberosTicketFactory() {

    }
}
