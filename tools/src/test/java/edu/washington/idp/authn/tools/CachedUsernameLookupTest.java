/*
 * Checks that CachedUsernameLookup returns the duo_username held in the conversation scope of the
 * request's Spring flow, and null for a null request.
 */
package edu.washington.idp.authn.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.shibboleth.idp.profile.context.SpringRequestContext;

import org.junit.Test;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.webflow.test.MockRequestContext;

public class CachedUsernameLookupTest {
	@Test
	public void givesCachedDuoUsername() {
		MockRequestContext flow = new MockRequestContext();
		flow.getConversationScope().put("duo_username", "alice");
		ProfileRequestContext prc = new ProfileRequestContext();
		// Without this subcontext the lookup has no flow scope to read.
		prc.getSubcontext(SpringRequestContext.class, true).setRequestContext(flow);
		CachedUsernameLookup lookup = new CachedUsernameLookup();
		assertEquals("alice", lookup.apply(prc));
		assertNull(lookup.apply(null));
	}
}
