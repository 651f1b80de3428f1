// Stand-in for the IdP's AuthenticationContext (the IdP hands it in): the request's authentication state.
package net.shibboleth.idp.authn.context;

import org.opensaml.messaging.context.BaseContext;

public class AuthenticationContext extends BaseContext {
}
