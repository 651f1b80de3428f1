// Stand-in for the IdP's AuthenticationResult (the IdP hands it in): a login's instant and subject.
package net.shibboleth.idp.authn;

import java.time.Instant;

import javax.security.auth.Subject;

public class AuthenticationResult {
	private final Instant authenticationInstant;
	private final Subject subject;

	public AuthenticationResult(Instant instant, Subject subject) {
		authenticationInstant = instant;
		this.subject = subject;
	}

	public Instant getAuthenticationInstant() {
		return authenticationInstant;
	}

	public Subject getSubject() {
		return subject;
	}
}
