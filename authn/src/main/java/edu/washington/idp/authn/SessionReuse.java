/*
 * Decides, as a predicate over a profile request, whether an earlier password login may be reused,
 * using per-user and per-service rules loaded from a pipe-delimited text file. Each lookup method
 * and test first calls readDynamicIfNeeded, which checks the file at most once per grace period
 * and rereads it through processTheFile only when its modification time has advanced. The file
 * path comes from setUserFile, and the grace period can be changed with setGracems. The rule
 * tables are read and rebuilt only inside synchronized methods, so they are guarded by the
 * instance lock.
 */
package edu.washington.idp.authn;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.shibboleth.idp.authn.AuthenticationResult;
import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.authn.context.MultiFactorAuthenticationContext;
import net.shibboleth.idp.authn.principal.UsernamePrincipal;
import net.shibboleth.idp.profile.context.SpringRequestContext;

import org.opensaml.profile.context.ProfileRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionReuse implements Predicate<ProfileRequestContext> {
	private static Logger log = LoggerFactory.getLogger(SessionReuse.class);

	private Path dynPath = null;
	/**
	 * Modification time, in milliseconds, of the file version last loaded; 0 means nothing has
	 * been loaded yet.
	 */
	private long readTime = 0;
	/**
	 * Wall-clock milliseconds of the last staleness check; starting at 0 makes the first call
	 * always check.
	 */
	private long checkTime = 0;
	private int gracems = 5000;

	private Hashtable<String, String> disuser = new Hashtable<>();
    public synchronized boolean isDisusered(String id) {
        readDynamicIfNeeded();
        if (disuser.get(id) != null) {
            return true;
        } else {
            return false;
        }
    }
	/**
	 * Epoch seconds per user; test refuses a session whose authentication instant is below this
	 * value.
	 */
	private Hashtable<String, Long> reuserSec = new Hashtable<>();
    public synchronized long getReuserTime(String id) {
        readDynamicIfNeeded();
        if (reuserSec.get(id) != null) {
            return reuserSec.get(id);
        } else {
            // An absent user yields 0, which no positive authentication instant is below, so test
            // never refuses on it.
            return 0;
        }
    }
	private Hashtable<String, String> auto2faSp = new Hashtable<>();
    public synchronized boolean isAuto2fa(String id) {
        readDynamicIfNeeded();
    	// Keys are prefixes, so key abc matches both abc and abcdef, and every key is scanned
    	// until one matches.
    	for(String spid: auto2faSp.keySet()){
    		if (id.startsWith(spid)) {return true;}
    	}
        return false;
    }
	private Hashtable<String, String> no2faSp = new Hashtable<>();
    public synchronized boolean isNo2fa(String id) {
        readDynamicIfNeeded();
    	for(String spid: no2faSp.keySet()){
    		if (id.startsWith(spid)) {return true;}
    	}
        return false;
    }
	private Hashtable<String, String> zlinkSp = new Hashtable<>();
    public synchronized String getZLink(String id) {
        readDynamicIfNeeded();
        if (zlinkSp.get(id) != null) {
            return zlinkSp.get(id);
        } else {
            return null;
        }
    }
	
    public SessionReuse() { 
        log.info("==++++++++++===== SessionReuse.construct ======++++++++++=====");
    } 
	
	// Each line of the file is "type|key[|value]"
	private synchronized void processTheFile(Path path) {
		log.info("SessionReuse: processing dynamic file");
		try {
			// Reading happens before the tables are cleared, so if it fails the previous rules
			// stay in force.
			List<String> lines = Files.readAllLines(path);
			// The file holds every rule, so a line taken out of it no longer applies.
			disuser.clear(); reuserSec.clear(); auto2faSp.clear(); no2faSp.clear(); zlinkSp.clear();
			for(String line : lines) {
				// Limit 0 drops trailing empty fields, so auto| gives one part and is ignored,
				// while disuser|bob|x still counts because that check only needs more than one
				// part.
				String[] parts = line.split("\\|", 0);
				if(parts.length == 2 && parts[0].equals("auto")) {
					auto2faSp.put(parts[1],""); 
				}
				if(parts.length == 2 && parts[0].equals("no2fa")) {
					no2faSp.put(parts[1],""); 
				}
				if(parts.length >1 && parts[0].equals("disuser")) {
					disuser.put(parts[1], "");
                    log.info(".. disusered: " + parts[1]);
				}
				// ciso lines disuser the same key, without logging.
				if(parts.length >1 && parts[0].equals("ciso")) {
					disuser.put(parts[1], "");
				}
				if(parts.length >2 && parts[0].equals("reuser")) {
					// The value is epoch seconds, compared with the authentication instant in
					// test. A line with a bad value is skipped.
					try {
						reuserSec.put(parts[1], Long.parseUnsignedLong(parts[2]));
					} catch (NumberFormatException e) {
						log.info(".. bad reuser line: " + line);
						continue;
					}
					// Removal only undoes earlier lines: disuser|bob followed by reuser|bob|100
					// lifts the block and refuses only sessions before 100, while the reverse
					// order leaves bob disusered.
					disuser.remove(parts[1]);
                    log.info(".. reusered: " + parts[1]);
				}
				if(parts.length == 3 && parts[0].equals("zlink")) {
					zlinkSp.put(parts[1],parts[2]); 
				}
			}
		} catch (NumberFormatException e) {
			log.debug(e.toString());
		} catch (IOException e) {
			log.debug(e.toString());
		}
		log.debug(auto2faSp.toString());
	}

	private synchronized void readDynamicIfNeeded() {
    	long now = System.currentTimeMillis();
    	// With the default 5000, a call 3000 ms after the last check returns without touching the
    	// file.
    	if (now < checkTime + gracems) {return;}
    	// Set before the file check, so a failing check is also retried only after the grace
    	// period.
    	checkTime = now;
    	try {
			long ft = Files.getLastModifiedTime(dynPath).toMillis();
			// Reloads whenever the file's mtime is newer than the mtime last read.
			if (ft > readTime) {
				readTime = ft;
				processTheFile(dynPath);
			}
		} catch (IOException e) {
			log.info(e.toString());
		}
	}

    @Override
    public boolean test(@Nullable ProfileRequestContext input) {
		log.debug("SessionReuse test");
		log.debug(String.valueOf(input));
		if (input == null) {
			log.info("SessionReuse error: no profile request context");
    		return false;
    	}
		try {
	    	readDynamicIfNeeded();
	    	SpringRequestContext ctx = (SpringRequestContext) input.getSubcontext("net.shibboleth.idp.profile.context.SpringRequestContext");
	    	// The flag starts true and is set to false only on the two denial paths below.
	    	ctx.getRequestContext().getConversationScope().put("password_session_reuse", true);

	    	AuthenticationContext authCtx = (AuthenticationContext) input.getSubcontext("net.shibboleth.idp.authn.context.AuthenticationContext");
	    	// With no authentication context, no multi-factor context, or no authn/Password
	    	// result, reuse is allowed.
	    	if (authCtx != null) {
	        	MultiFactorAuthenticationContext mfaCtx = (MultiFactorAuthenticationContext) authCtx.getSubcontext("net.shibboleth.idp.authn.context.MultiFactorAuthenticationContext");
	    		if (mfaCtx != null) {
		    		Map<String, AuthenticationResult> results = mfaCtx.getActiveResults();
		    		AuthenticationResult res = results.get("authn/Password");
		    		if (res == null) {return true;}
		    		long authSec = res.getAuthenticationInstant().getEpochSecond();
			    	log.debug("authn/Password auth instant = " + authSec);
			    	AuthenticationResult duores = results.get("authn/uwduo");
			    	// The earlier of the password and uwduo instants is used: password 500 and
			    	// uwduo 400 give 400, so a reuser time of 450 refuses the session.
			    	if (duores != null) {
			    		if (duores.getAuthenticationInstant().getEpochSecond() < authSec) {
			    			authSec = duores.getAuthenticationInstant().getEpochSecond();
					    	log.debug("authn/uwduo revised auth instant = " + authSec);
			    		}
			    	}
			    	Set<UsernamePrincipal> resps = res.getSubject().getPrincipals(UsernamePrincipal.class);
			      if (resps.isEmpty()) {
				            log.info("authn/Password..  no user info!");
				            return false;
			      }
			    	// Any one principal that is disusered or whose reuser time is after authSec
			    	// refuses the whole session.
			    	for(UsernamePrincipal p : resps) {
			    		if (isDisusered(p.getName())) {
			    			log.info("user "+p.getName()+" previous session denied by disuser");
					    	ctx.getRequestContext().getConversationScope().put("password_session_reuse", false);
			    			return false;
			    		} else {
				    		if (getReuserTime(p.getName()) > authSec) {
				    			log.info("user "+p.getName()+" previous session denied by reuser time");
						    	ctx.getRequestContext().getConversationScope().put("password_session_reuse", false);
				    			return false;
				    		}
			    		}
			    	}
	    		}
	    	}
		} catch (Exception e) {
			log.info(e.toString());
			return false;
		}
		log.debug("SessionReuse returning true");
    	return true;
    }
    
    public void setUserFile(String userFile) {
    	// Only records the path; the file is first read on the next lookup or test.
    	dynPath = Paths.get(userFile);
    }

    public void setGracems(int Gracems) {
    	// Takes effect at the next staleness check; 0 checks the file's modification time on every
    	// call.
    	gracems = Gracems;
    }
}
