// The start: plays the IdP's part. It configures the beans as the IdP's Spring config would, then
// reads logins from standard input and calls the beans on the request the IdP holds after MFA.
package edu.washington.idp.example;

import edu.washington.idp.authn.SessionReuse;
import edu.washington.idp.authn.tools.CachedUsernameLookup;
import edu.washington.idp.intercept.impl.GoogleIntercept;
import edu.washington.shibboleth.tools.UWHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Instant;
import java.util.Map;

import javax.security.auth.Subject;

import net.shibboleth.idp.authn.AuthenticationResult;
import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.authn.context.MultiFactorAuthenticationContext;
import net.shibboleth.idp.authn.context.SubjectContext;
import net.shibboleth.idp.authn.principal.UsernamePrincipal;
import net.shibboleth.idp.profile.context.SpringRequestContext;

import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.webflow.test.MockRequestContext;

/**
 * The beans are built once and shared by every input line, while each line gets a new request and
 * prints one result line.
 */
public class LoginExample {
	/** Usage: LoginExample <rulesFile> <nwsUrlbase> <googleSubscription> [gracems] */
	public static void main(String[] args) throws IOException {
		SessionReuse reuse = new SessionReuse();
		// args[0] to args[2] are required, and a missing one ends main with
		// ArrayIndexOutOfBoundsException; gracems is optional.
		reuse.setUserFile(args[0]);
		if (args.length > 3) {
			reuse.setGracems(Integer.parseInt(args[3]));
		}
		// The lookup's test shows it returns the conversation-scope duo_username, which each
		// request below carries.
		CachedUsernameLookup lookup = new CachedUsernameLookup();
		GoogleIntercept google = new GoogleIntercept();
		google.setWebClient(new UWHttpClient());
		google.setNwsUrlbase(args[1]);
		google.setGoogleSubscription(args[2]);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// After trimming, an empty line splits into one empty field and gets the usage message
			// instead of a request.
			String[] f = line.trim().split("\\s+");
			if (f.length < 3) {
				System.out.println("expected: <relyingPartyId> <user> <passwordEpochSeconds> [<duoEpochSeconds>]");
				continue;
			}
			String rp = f[0];
			String user = f[1];
			MockRequestContext flow = new MockRequestContext();
			// Puts the value CachedUsernameLookup returns when the result line prints
			// duo_username.
			flow.getConversationScope().put("duo_username", user);
			ProfileRequestContext prc = new ProfileRequestContext();
			prc.getSubcontext(SpringRequestContext.class, true).setRequestContext(flow);
			// GoogleInterceptTest gives testGoogle its user through SubjectContext, so the name is
			// set there as well.
			prc.getSubcontext(SubjectContext.class, true).setPrincipalName(user);
			Map<String, AuthenticationResult> results = prc.getSubcontext(AuthenticationContext.class, true)
					.getSubcontext(MultiFactorAuthenticationContext.class, true).getActiveResults();
			Subject subject = new Subject();
			subject.getPrincipals().add(new UsernamePrincipal(user));
			// Fields are epoch seconds; a non-numeric one throws NumberFormatException out of main
			// and ends the run.
			results.put("authn/Password", new AuthenticationResult(Instant.ofEpochSecond(Long.parseLong(f[2])), subject));
			// Without a fourth field there is no Duo result; when given, it shares the password
			// subject, unlike in SessionReuseTest.
			if (f.length > 3) {
				results.put("authn/uwduo", new AuthenticationResult(Instant.ofEpochSecond(Long.parseLong(f[3])), subject));
			}
			// test must run before the print so that password_session_reuse is already in
			// conversation scope when it is read.
			boolean reused = reuse.test(prc);
			// The two return values show urlEncode with no query and with a user query appended to
			// the relying-party id.
			System.out.println("reuse=" + reused + " password_session_reuse=" + flow.getConversationScope().get("password_session_reuse")
					+ " disuser=" + reuse.isDisusered(user) + " reuser=" + reuse.getReuserTime(user)
					+ " auto2fa=" + reuse.isAuto2fa(rp) + " no2fa=" + reuse.isNo2fa(rp) + " zlink=" + reuse.getZLink(rp)
					+ " duo_username=" + lookup.apply(prc) + " google=" + google.testGoogle(prc)
					+ " return=" + google.urlEncode(rp) + " returnQuery=" + google.urlEncode(rp, "user=" + user));
		}
	}
}
