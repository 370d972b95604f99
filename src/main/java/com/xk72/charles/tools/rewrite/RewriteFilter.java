/*
 * Rewrites proxied HTTP traffic by running the active rule sets of a rewrite configuration at each
 * stage of an exchange. update builds one RewriteSetHandler per active set. requestLineReady runs
 * URL rules and marks each matching set by using its handler as an event attribute key. The header
 * hooks run header rules only for marked sets and, when body rules exist and the content type
 * allows it, flag the body for buffering. The completion hooks then decode that buffer, pass it
 * through the body rules and write the bytes back. update must run before any hook, since every
 * hook reads ruleSets.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Modify request/response headers and body using regex matches
 */
@SuppressWarnings({"unchecked"})
final class RewriteFilter extends ProxyAdapter implements CharlesToolFilter {
  // Value that getOrder returns; nothing in this class changes it.
  private static int order = 12;

  // Event attribute keys set by processHeaders and checked by rewriteBodies, so a body is
  // rewritten only in the direction whose header stage asked for it to be buffered.
  private static final String REQUEST_BODY_MATCH_ATTRIBUTE = "RewriteFilter.REQUEST_BODY_RULES_MATCH";
  private static final String RESPONSE_BODY_MATCH_ATTRIBUTE = "RewriteFilter.RESPONSE_BODY_RULES_MATCH";

  // Active rule sets in configuration order, rebuilt whole by update; null until update first
  // runs.
  private RewriteSetHandler[] ruleSets;

  // Package-visible so each RewriteRuleApplier can read it through its filter reference; when
  // true, rule tests, matches and rewrites are printed to standard output.
  boolean debugging;

  public final void update(Configuration configuration) {
    RewriteConfiguration settings = (RewriteConfiguration) configuration;
    List ruleSetHandlers = new ArrayList();
    List sets = settings.getSets();
    for (int i = 0; i < sets.size(); i++) {
      RewriteSet set = (RewriteSet) sets.get(i);
      // Inactive sets are dropped here, so no later hook sees them; with no active sets ruleSets
      // is empty and no rule runs.
      if (set.isActive()) {
        ruleSetHandlers.add(new RewriteSetHandler(this, set));
      }
    }
    ruleSets = (RewriteSetHandler[]) ruleSetHandlers.toArray(new RewriteSetHandler[ruleSetHandlers.size()]);

    debugging = settings.isDebugging();
  }

  public final int getOrder() {
    return order;
  }

  private void log(ProxyEvent event, String header) {
    logWithDetail(event, header, null);
  }

  // Static and package-visible so appliers can log too; prints the event, a tab and the header,
  // plus a tab and the detail only when detail is not null.
  static void logWithDetail(ProxyEvent event, String header, String detail) {
    System.out.println(new StringBuffer()
            .append(event)
            .append("\t")
            .append(header)
            .append((detail != null) ? "\t" + detail : "")
            .toString());
  }

  public final void requestLineReady(ProxyEvent event) {
    for (int i = 0; i < ruleSets.length; i++) {
      // A matching set gets its own handler object as an attribute key with value TRUE; later
      // hooks treat any non-null value for that key as meaning the set applies.
      if (ruleSets[i].matches(event)) {
        event.setAttribute(ruleSets[i], Boolean.TRUE);

        // apply the URL rules of each matching rule set right away
        RewriteRuleApplier[] rs = ruleSets[i].getUrlRules();
        // URL rules run in order, so each sees the host, path or query left by the rule before it.
        for (int ri = 0; ri < rs.length; ri++) {
          if (debugging) {
            log(event, "Testing: " + rs[ri]);
          }
          rs[ri].apply(event);
        }
      }
    }

    // Matching again after all URL rules lets a set that only matches the rewritten URL be marked
    // for header and body rules, though its URL rules are not run.
    for (int i = 0; i < ruleSets.length; i++) {
      if (ruleSets[i].matches(event)) {
        event.setAttribute(ruleSets[i], Boolean.TRUE);
      }
    }
  }

  public final void requestHeaderReady(ProxyEvent event) {
    processHeaders(event, true);
  }

  private static boolean isAlwaysEligible() {
    return true;
  }

  // Response bodies are skipped for image, audio and most video types, Flash and octet-stream; any
  // other type, a missing type or a missing response header counts as rewritable. Example:
  // video/mp4 gives false, while video/x-ms-asf ends with -asf and gives true.
  private static boolean isBodyRewritable(ProxyEvent event) {
    if (event.getResponseHeader() != null) {
      String mimeType = BodyUtils.getContentType(event.getResponseHeader());
      if (mimeType != null) {
        if (mimeType.startsWith("image/")
                || mimeType.startsWith("audio/")
                || (mimeType.startsWith("video/") && !mimeType.endsWith("-asf"))
                || mimeType.equals("application/x-shockwave-flash")
                || mimeType.equals("application/octet-stream")) {
          return false;
        } else {
          return true;
        }
      } else {
        return true;
      }
    }
    return true;
  }

  public final void responseStarted(ProxyEvent event) {
    processHeaders(event, false);
  }

  // Header rules run only for sets marked in requestLineReady. Body handling is requested once
  // if any marked set has body rules for this direction. Request bodies are always eligible.
  private void processHeaders(ProxyEvent event, boolean request) {
    boolean ruleSetEligibleForBodyMatch = false;
    HTTPMessage header;
    if (request) {
      header = event.getRequestHeader();
    } else {
      header = event.getResponseHeader();
    }
    if (header != null) {
      for (int i = 0; i < ruleSets.length; i++) {
        RewriteSetHandler ruleSetHandler = ruleSets[i];
        if (event.getAttribute(ruleSetHandler) != null) {
          // Header rules run even when the content type later proves not rewritable; only body
          // handling depends on that test.
          RewriteRuleApplier[] rules = request ? ruleSetHandler.getRequestHeaderRules() : ruleSetHandler.getResponseHeaderRules();
          applyHeaderRules(event, header, rules);

          RewriteRuleApplier[] bodyRules = request ? ruleSetHandler.getRequestBodyRules() : ruleSetHandler.getResponseBodyRules();
          if (!ruleSetEligibleForBodyMatch && bodyRules.length > 0) {
            ruleSetEligibleForBodyMatch = true;
          }
        }
      }
    }
    boolean bodyRewritable = request || isBodyRewritable(event);
    if (ruleSetEligibleForBodyMatch) {
      if (bodyRewritable) {
        if (request) {
          event.setAttribute(REQUEST_BODY_MATCH_ATTRIBUTE, Boolean.TRUE);
          // Buffering the whole request body lets requestComplete rewrite it in one piece.
          event.setBufferRequestBody();
        } else {
          // set for compressed responses
          event.setWantResponseBodyDecoded();
          event.setAttribute(RESPONSE_BODY_MATCH_ATTRIBUTE, Boolean.TRUE);
          event.setBufferResponseBody();
        }
      } else {
        if (debugging) {
          logWithDetail(event, "Not eligible for body rules", null);
        }
      }
    }
  }

  public final void requestComplete(ProxyEvent event) {
    rewriteBodies(event, true);
  }

  public final void responseComplete(ProxyEvent event) {
    rewriteBodies(event, false);
  }

  private void rewriteBodies(ProxyEvent event, boolean request) {
    // Only events flagged by processHeaders for this direction are rewritten; when nothing was
    // buffered the method returns without change.
    if (event.getAttribute(request ? REQUEST_BODY_MATCH_ATTRIBUTE : RESPONSE_BODY_MATCH_ATTRIBUTE) != null) {
      if (event.getReceivingBuffer() == null) {
        return;
      }

      HTTPMessage messageHeader;
      String charset = null;
      if (request) {
        messageHeader = event.getRequestHeader();
      } else {
        messageHeader = event.getResponseHeader();
      }
      if (messageHeader != null) {
        charset = BodyUtils.getCharset(messageHeader);
      }

      // Each marked set with body rules decodes the current buffer afresh and writes its result
      // back before the next set, so with two such sets the second works on the first one's
      // output.
      for (int i = 0; i < ruleSets.length; i++) {
        RewriteSetHandler ruleSetHandler = ruleSets[i];
        RewriteRuleApplier[] rules;
        if (event.getAttribute(ruleSetHandler) != null) {
          rules = request ? ruleSetHandler.getRequestBodyRules() : ruleSetHandler.getResponseBodyRules();
          if (rules.length <= 0) continue;
        } else {
          continue;
        }

        String body;
        // Decoding falls back from the declared charset to ISO-8859-1 and then to the platform
        // default; ISO-8859-1 maps every byte to one char, so untouched bytes come back unchanged
        // when re-encoded the same way.
        if (charset != null) {
          try {
            body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength(), charset);
          } catch (UnsupportedEncodingException usex) {
            try {
              body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength(), "ISO-8859-1");
            } catch (UnsupportedEncodingException usex2) {
              body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength());
            }
          }
        } else {
          try {
            body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength(), "ISO-8859-1");
          } catch (UnsupportedEncodingException usex) {
            body = new String(event.getReceivingBuffer(), 0, event.getReceivingBufferLength());
          }
        }

        for (int ri = 0; ri < rules.length; ri++) {
          if (debugging) {
            log(event, "Running: " + rules[ri]);
          }
          body = rules[ri].rewriteBody(event, body);
        }

        // write out body
        byte[] bodyBytes;
        if (charset != null) {
          try {
            bodyBytes = body.getBytes(charset);
          } catch (UnsupportedEncodingException ignore) {
            // decoded as ISO-8859-1 above, so encoded the same way
            bodyBytes = body.getBytes(StandardCharsets.ISO_8859_1);
          }
        } else {
          try {
            bodyBytes = body.getBytes("ISO-8859-1");
          } catch (UnsupportedEncodingException ignore) {
            bodyBytes = body.getBytes();
          }
        }
        // The length is reset with the buffer because the rewritten body may be longer or shorter
        // than before.
        event.setReceivingBuffer(bodyBytes);
        event.setReceivingBufferLength(bodyBytes.length);
      }
    }
  }

  // Every rule works on the same message in turn, so a later rule sees fields added, renamed or
  // removed by an earlier one.
  private void applyHeaderRules(ProxyEvent event, HTTPMessage message, RewriteRuleApplier[] rules) {
    for (int i = 0; i < rules.length; i++) {
      if (debugging) {
        log(event, "Testing: " + rules[i]);
      }
      rules[i].applyToFields(event, message, "header");
    }
  }
}
