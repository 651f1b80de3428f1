// Stand-in for the IdP's CanonicalUsernameLookupStrategy: the request's canonical username, read
// from its SubjectContext, or null.
package net.shibboleth.idp.session.context.navigate;

import java.util.function.Function;

import net.shibboleth.idp.authn.context.SubjectContext;

import org.opensaml.profile.context.ProfileRequestContext;

public class CanonicalUsernameLookupStrategy implements Function<ProfileRequestContext, String> {
	@Override
	public String apply(ProfileRequestContext input) {
		SubjectContext subject = input == null ? null : input.getSubcontext(SubjectContext.class);
		return subject == null ? null : subject.getPrincipalName();
	}
}
