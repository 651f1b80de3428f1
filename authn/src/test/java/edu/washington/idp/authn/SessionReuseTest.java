/*
 * Exercises SessionReuse against a rules file of pipe-separated lines, rewritten into a fresh
 * temporary folder before each test. Each reuse check builds a request shaped like the one the IdP
 * holds after MFA, with a password result and a Duo result. It then checks both the boolean from
 * test and the value test leaves in the Spring conversation scope. Other tests call the per-user
 * and per-SP lookups directly, or edit the file and expect the edit to be read.
 */
package edu.washington.idp.authn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Map;

import javax.security.auth.Subject;

import net.shibboleth.idp.authn.AuthenticationResult;
import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.authn.context.MultiFactorAuthenticationContext;
import net.shibboleth.idp.authn.principal.UsernamePrincipal;
import net.shibboleth.idp.profile.context.SpringRequestContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.webflow.test.MockRequestContext;

public class SessionReuseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File rules;
	/**
	 * JUnit builds a new test object for each test method, so every test starts from an instance
	 * that knows only the rules written by writeRules.
	 */
	private SessionReuse reuse = new SessionReuse();

	@Before
	public void writeRules() throws Exception {
		rules = tmp.newFile("rules.txt");
		// Lines take the form kind|key or kind|key|value; rob appears both as a disuser and as a
		// reuser with time 1, and the SP lines are keyed by relying-party id.
		Files.write(rules.toPath(), String.join("\n", "disuser|dave", "ciso|carl", "reuser|rita|950",
				"reuser|ray|850", "disuser|rob", "reuser|rob|1", "auto|https://auto.example.org/",
				"no2fa|https://no2fa.example.org/", "zlink|https://z.example.org/sp|https://z.example.org/link")
				.getBytes());
		reuse.setUserFile(rules.getPath());
	}

	/** The request as the IdP holds it at the end of the MFA flow, password at 1000 and Duo at 900. */
	private ProfileRequestContext request(String user) {
		ProfileRequestContext prc = new ProfileRequestContext();
		// Without a Spring request context there would be no conversation scope for assertReuse to
		// read.
		prc.getSubcontext(SpringRequestContext.class, true).setRequestContext(new MockRequestContext());
		Map<String, AuthenticationResult> results = prc.getSubcontext(AuthenticationContext.class, true)
				.getSubcontext(MultiFactorAuthenticationContext.class, true).getActiveResults();
		Subject subject = new Subject();
		// A null user leaves the password subject with no UsernamePrincipal, a case
		// incompleteRequests expects to refuse reuse.
		if (user != null) {
			subject.getPrincipals().add(new UsernamePrincipal(user));
		}
		results.put("authn/Password", new AuthenticationResult(Instant.ofEpochSecond(1000), subject));
		results.put("authn/uwduo", new AuthenticationResult(Instant.ofEpochSecond(900), new Subject()));
		return prc;
	}

	private void assertReuse(boolean expected, String user) {
		ProfileRequestContext prc = request(user);
		// The expected boolean is boxed, so the scope check passes only if the scope holds an
		// equal Boolean, not null or a string.
		assertEquals(user, expected, reuse.test(prc));
		assertEquals(user, expected, prc.getSubcontext(SpringRequestContext.class).getRequestContext()
				.getConversationScope().get("password_session_reuse"));
	}

	@Test
	public void userRules() {
		// alice has no line and is accepted; dave is a disuser and carl a ciso, and both are
		// refused.
		assertReuse(true, "alice");
		assertReuse(false, "dave");
		assertReuse(false, "carl");
		// 950 lies between the Duo and password instants: the earlier one counts.
		assertReuse(false, "rita");
		// ray's 850 is earlier than both the Duo and password instants, and reuse is expected.
		assertReuse(true, "ray");
		// rob has both a disuser line and a reuser line with time 1, and the test expects reuse.
		assertReuse(true, "rob");
	}

	@Test
	public void incompleteRequests() {
		assertFalse(reuse.test(null));
		assertFalse(reuse.test(request(null)));
		// Removing the password result leaves only the Duo result, and the test then expects reuse
		// even for dave, who is a disuser.
		ProfileRequestContext noPassword = request("dave");
		noPassword.getSubcontext(AuthenticationContext.class).getSubcontext(MultiFactorAuthenticationContext.class)
				.getActiveResults().remove("authn/Password");
		assertTrue(reuse.test(noPassword));
	}

	@Test
	public void spRules() {
		// The auto and no2fa rules hold a prefix of the tested ids, and each id matches only its
		// own kind of rule.
		assertTrue(reuse.isAuto2fa("https://auto.example.org/app"));
		assertFalse(reuse.isAuto2fa("https://no2fa.example.org/app"));
		assertTrue(reuse.isNo2fa("https://no2fa.example.org/app"));
		assertFalse(reuse.isNo2fa("https://auto.example.org/app"));
		// zlink gives the configured link for the exact SP id and null for another id on the same
		// host.
		assertEquals("https://z.example.org/link", reuse.getZLink("https://z.example.org/sp"));
		assertNull(reuse.getZLink("https://z.example.org/other"));
	}

	@Test
	public void readsEditWithinGraceOfPrevious() throws Exception {
		reuse.setGracems(200);
		long t = System.currentTimeMillis() - 10000;
		Files.setLastModifiedTime(rules.toPath(), FileTime.fromMillis(t));
		// This call loads the file stamped t; the edit below is stamped only 100 ms later, inside
		// the 200 ms grace, and the 300 ms sleep outlasts the grace before the check that expects
		// the edit.
		assertFalse(reuse.isDisusered("bob"));
		Files.write(rules.toPath(), "disuser|bob\n".getBytes());
		Files.setLastModifiedTime(rules.toPath(), FileTime.fromMillis(t + 100));
		Thread.sleep(300);
		assertTrue(reuse.isDisusered("bob"));
	}

	@Test
	public void reloadTakesWholeFile() throws Exception {
		reuse.setGracems(0);
		assertTrue(reuse.isDisusered("dave"));
		// The new file drops dave and puts a reuser line with no time and one with a non-numeric
		// time before bob's line; the test expects dave gone and bob still read.
		Files.write(rules.toPath(), "reuser|x\nreuser|y|z\ndisuser|bob\n".getBytes());
		// A stamp a second ahead differs from the one seen at the first load even when the write
		// lands within the same clock tick.
		Files.setLastModifiedTime(rules.toPath(), FileTime.fromMillis(System.currentTimeMillis() + 1000));
		assertFalse(reuse.isDisusered("dave"));
		assertTrue(reuse.isDisusered("bob"));
	}
}
