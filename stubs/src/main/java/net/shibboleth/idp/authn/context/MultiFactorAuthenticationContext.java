// Stand-in for the IdP's MultiFactorAuthenticationContext (the IdP hands it in): the results of
// the MFA flow, keyed by flow id ("authn/Password", "authn/uwduo").
package net.shibboleth.idp.authn.context;

import java.util.HashMap;
import java.util.Map;

import net.shibboleth.idp.authn.AuthenticationResult;

import org.opensaml.messaging.context.BaseContext;

public class MultiFactorAuthenticationContext extends BaseContext {
	private final Map<String, AuthenticationResult> activeResults = new HashMap<>();

	public Map<String, AuthenticationResult> getActiveResults() {
		return activeResults;
	}
}
