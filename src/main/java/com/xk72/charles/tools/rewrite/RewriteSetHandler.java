package com.xk72.charles.tools.rewrite;

import com.xk72.net.Location;
import com.xk72.net.LocationUtils;
import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * A RewriteSet as the filter runs it: its locations, and its rules as appliers sorted by where they
 * act. Host, path, URL and query parameter rules act on the request's URL; header and body rules
 * on the request, the response or both, as each rule says. A rule whose pattern does not compile
 * is reported and left out.
 */
final class RewriteSetHandler {
  private final List locations;
  private final RewriteRuleApplier[] urlRules;
  private final RewriteRuleApplier[] requestHeaderRules;
  private final RewriteRuleApplier[] responseHeaderRules;
  private final RewriteRuleApplier[] requestBodyRules;
  private final RewriteRuleApplier[] responseBodyRules;

  RewriteSetHandler(RewriteFilter filter, RewriteSet set) {
    locations = new ArrayList(set.getLocations());
    // url, request header, response header, request body, response body
    List[] lists = {new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()};
    for (int i = 0; i < set.getRules().size(); i++) {
      RewriteRule rule = (RewriteRule) set.getRules().get(i);
      RewriteRuleApplier applier;
      try {
        applier = new RewriteRuleApplier(filter, rule);
      } catch (PatternSyntaxException e) {
        System.err.println("Rewrite: left out " + rule + ": " + e.getMessage());
        continue;
      }
      int type = rule.getRuleType();
      if ((type >= 1 && type <= 3) || type == 7) {
        int list = type == 7 ? 3 : 1;
        if (rule.isMatchRequest()) {
          lists[list].add(applier);
        }
        if (rule.isMatchResponse()) {
          lists[list + 1].add(applier);
        }
      } else {
        lists[0].add(applier);
      }
    }
    urlRules = toArray(lists[0]);
    requestHeaderRules = toArray(lists[1]);
    responseHeaderRules = toArray(lists[2]);
    requestBodyRules = toArray(lists[3]);
    responseBodyRules = toArray(lists[4]);
  }

  private static RewriteRuleApplier[] toArray(List rules) {
    return (RewriteRuleApplier[]) rules.toArray(new RewriteRuleApplier[rules.size()]);
  }

  /**
   * Whether the request is at one of the set's locations, or the set has none.
   */
  boolean matches(ProxyEvent event) {
    Location location = event.toLocation();
    for (int i = 0; i < locations.size(); i++) {
      if (LocationUtils.matches((Location) locations.get(i), location)) {
        return true;
      }
    }
    return locations.isEmpty();
  }

  RewriteRuleApplier[] getUrlRules() {
    return urlRules;
  }

  RewriteRuleApplier[] getRequestHeaderRules() {
    return requestHeaderRules;
  }

  RewriteRuleApplier[] getResponseHeaderRules() {
    return responseHeaderRules;
  }

  RewriteRuleApplier[] getRequestBodyRules() {
    return requestBodyRules;
  }

  RewriteRuleApplier[] getResponseBodyRules() {
    return responseBodyRules;
  }
}
