// Stand-in for the IdP's SubjectContext (the IdP hands it in): the canonical name of the request's subject.
package net.shibboleth.idp.authn.context;

import org.opensaml.messaging.context.BaseContext;

public class SubjectContext extends BaseContext {
	private String principalName;

	public String getPrincipalName() {
		return principalName;
	}

	public void setPrincipalName(String name) {
		principalName = name;
	}
}
