/*
 * Tries several authentication methods in list order and stops at the first that succeeds. applyTo
 * runs each one against the same connection and service name, ignores partial successes, keeps the
 * latest other exception, and, once the list is used up, throws that exception or a new
 * InvalidCredentialsException. The list is held as given and can be read back through
 * authentications.
 */
package com.elrorio.inet.ssh.protocol.v2.authentication;

import com.elrorio.inet.ssh.protocol.v2.transport.TransportConnection;
import com.elrorio.util.Checks;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ComponentClientAuthentication implements ClientAuthentication {
    /**
     * Kept as passed in; the varargs constructor wraps its array with Arrays.asList, a fixed-size
     * view backed by that array.
     */
    private final List<ClientAuthentication> authenticators;
    private static final String strings;
    
    static {
        // the prefix is stored XOR-encoded with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        strings = new String(chars).intern();
    }
    
    public ComponentClientAuthentication(List<ClientAuthentication> authenticators) {
        Checks.checkNotNull(authenticators);
        this.authenticators = authenticators;
    }
    
    public ComponentClientAuthentication(ClientAuthentication ... authentications) {
        this(Arrays.asList(authentications));
    }

    public void applyTo(TransportConnection connection, String serviceName) throws Exception {
        // With pending false, each pass takes the next authenticator until hasNext fails.
        boolean flag = AbstractClientAuthentication.pending;
        Exception lastError = null;
        Iterator iterator = this.authenticators.iterator();

        do {
            Object next = iterator;
            if(!flag) {
                if(!iterator.hasNext()) {
                    break;
                }
                next = iterator.next();
            }

            ClientAuthentication auth = (ClientAuthentication)next;
            try {
                auth.applyTo(connection, serviceName);
                // The first authenticator that returns ends the search; later ones are never
                // tried.
                return;
            } catch (PartialSuccessException partialSuccessException) {
                /* ignore */
            } catch (Exception e) {
                // Only the latest error survives; for example, with [A, B, C] where A throws an
                // IOException, B a partial success and C invalid credentials, C's exception is
                // thrown. A null entry fails with NullPointerException and is recorded the same
                // way.
                lastError = e;
            }
        } while(!flag);

        // An empty list, or one where every attempt was partial, ends with a fresh
        // InvalidCredentialsException.
        throw lastError != null ? lastError : new InvalidCredentialsException();
    }

    public List<ClientAuthentication> authentications() {
        return this.authenticators;
    }
    
    public String toString() {
        // The list's own toString supplies the entries between the prefix and '}'.
        return strings + this.authenticators + '}';
    }
}
