// Stand-in for the IdP's SpringRequestContext (the IdP hands it in): the Spring Web Flow request
// in which the profile request runs.
package net.shibboleth.idp.profile.context;

import org.opensaml.messaging.context.BaseContext;
import org.springframework.webflow.execution.RequestContext;

public class SpringRequestContext extends BaseContext {
	private RequestContext requestContext;

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public void setRequestContext(RequestContext context) {
		requestContext = context;
	}
}
