/*
 * Returns the username cached under "duo_username" in the Spring Web Flow conversation scope as
 * the identity for a profile request, or null when no request is given.
 */
package edu.washington.idp.authn.tools;

import com.google.common.base.Function;

import net.shibboleth.idp.profile.context.SpringRequestContext;

import org.opensaml.profile.context.ProfileRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedUsernameLookup implements Function<ProfileRequestContext, String> {

  private static Logger log = LoggerFactory
      .getLogger(CachedUsernameLookup.class);

  /**
   * @param input - profile request
   * @return Identity or null
   */
  @Override
  public String apply(ProfileRequestContext input) {
    log.info("CachedUsernameLookup");
    if(input!=null){
      SpringRequestContext springRequestContext 
      = input.getSubcontext(SpringRequestContext.class);
      // The stored value is cast to String, so any other type under that key throws
      // ClassCastException, while an absent key yields null.
      String duouser = (String) springRequestContext.getRequestContext().getConversationScope().get("duo_username");
      log.info("duo username = " + duouser);
      return duouser;
    }
      return null;
  }

}
