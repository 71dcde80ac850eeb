/*
 * Supplies a fixed principal and password to a JAAS login through the CallbackHandler contract,
 * answering name and password callbacks and rejecting every other kind.
 */
package branobex.security.kerberos;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the Kerberos login module with a principal and its password
 *
 */
public class KerberosAuthenticator implements CallbackHandler {

    private final String principal;
    private final String password;

    public KerberosAuthenticator(final String principal, final String password) {
        this.principal = principal;
        this.password = password;
    }

    @Override
    public void handle(final Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are filled in the order given; any other type stops the loop with
        // UnsupportedCallbackException, after earlier ones were already set. A null password fails
        // with NullPointerException at toCharArray.
        for (final Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(principal);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
