// Stand-in for the IdP's UsernamePrincipal (the IdP hands it in): a principal holding a username.
package net.shibboleth.idp.authn.principal;

import java.security.Principal;

public class UsernamePrincipal implements Principal {
	private final String name;

	public UsernamePrincipal(String username) {
		name = username;
	}

	@Override
	public String getName() {
		return name;
	}
}
