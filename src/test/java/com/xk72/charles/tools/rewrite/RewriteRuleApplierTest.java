/*
 * Drives RewriteRuleApplier and RewriteSetHandler through small helpers that build a RewriteRule
 * from a flag string. Other helpers apply a rule to a field list, a URL event or a body, and
 * flatten the result into one string that a single assertion can compare. Every helper shares the
 * one static filter, and each call builds a fresh applier, so no rule state carries over between
 * assertions. The last two tests check how a set sorts its rules and matches events, and check
 * LocationUtils matching and path cutting on their own.
 */
package com.xk72.charles.tools.rewrite;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.lib.PathUtils;
import com.xk72.net.Location;
import com.xk72.net.LocationUtils;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.ProxyEvent;

import org.junit.jupiter.api.Test;

/**
 * The rules' branches, how a set sorts its rules and matches, and the location matching they use.
 */
public class RewriteRuleApplierTest {
  /**
   * One filter instance is handed to every applier and handler the helpers create.
   */
  static final RewriteFilter filter = new RewriteFilter();

  // flags: q request, s response, h header regex, v value regex, w whole value, 1 replace first
  public static RewriteRule rule(int type, String flags, String matchHeader, String matchValue, String newHeader, String newValue) {
    // Each flag letter is tested on its own with contains, so letter order does not matter. An
    // empty string leaves request, response and every regex and whole-value setting false, with
    // replace type 2.
    RewriteRule r = new RewriteRule();
    r.setRuleType(type);
    r.setMatchRequest(flags.contains("q"));
    r.setMatchResponse(flags.contains("s"));
    r.setMatchHeaderRegex(flags.contains("h"));
    r.setMatchValueRegex(flags.contains("v"));
    r.setMatchWholeValue(flags.contains("w"));
    r.setReplaceType(flags.contains("1") ? 1 : 2);
    r.setMatchHeader(matchHeader);
    r.setMatchValue(matchValue);
    r.setNewHeader(newHeader);
    r.setNewValue(newValue);
    return r;
  }

  /** The fields "A=1,B=2" after the rule. */
  static String fields(RewriteRule rule, String... fields) {
    HTTPMessage m = new HTTPMessage();
    // Arguments come as name, value pairs; an odd count fails with an out-of-bounds index on the
    // last name.
    for (int i = 0; i < fields.length; i += 2) {
      m.addField(fields[i], fields[i + 1]);
    }
    // The event has no connection behind it; only the message's fields are expected to change.
    new RewriteRuleApplier(filter, rule).applyToFields(new ProxyEvent(null), m, "header");
    // Fields are joined in their final order as name=value with commas, so added, removed and
    // renamed fields all show in one string.
    String s = "";
    for (int i = 0; i < m.getFieldCount(); i++) {
      s += (i > 0 ? "," : "") + m.getFieldName(i) + "=" + m.getFieldValue(i);
    }
    return s;
  }

  static ProxyEvent event(String url) {
    Location l = new Location(url);
    ProxyEvent e = new ProxyEvent(null);
    e.setProtocol(l.getProtocol());
    e.setHost(l.getHost());
    e.setPort(l.getPort());
    e.setFile(l.getPath() + (l.getQuery() != null ? "?" + l.getQuery() : ""));
    e.setRequestHeader(new HTTPMessage());
    // Host starts as h:1, which no test URL uses, so the url helper shows whether a rule rewrote
    // it.
    e.getRequestHeader().addField("Host", "h:1");
    return e;
  }

  static String url(RewriteRule rule, String url) {
    ProxyEvent e = event(url);
    new RewriteRuleApplier(filter, rule).apply(e);
    // The event's string form is followed by the Host field, so one expected string covers both
    // the URL and the header.
    return e + " " + e.getRequestHeader().getField("Host");
  }

  static String body(RewriteRule rule, String body) {
    return new RewriteRuleApplier(filter, rule).rewriteBody(new ProxyEvent(null), body);
  }

  @Test
  void fieldRules() {
    // matched by value alone: plain values ignore case, and the name stays
    assertEquals("Accept-Encoding=br,X=keep", fields(rule(3, "", null, "GZIP", null, "br"), "Accept-Encoding", "gzip", "X", "keep"));
    // With w the value must equal gzip as a whole, so A is removed and B, whose value only
    // contains gzip, stays.
    assertEquals("B=gzip, br", fields(rule(2, "w", null, "gzip", null, null), "A", "gzip", "B", "gzip, br"));
    // a name regex must match the whole name; groups reach the new name; the value stays
    assertEquals("Y-Foo=1,Z-X=2", fields(rule(3, "h", "x-(.*)", null, "Y-$1", null), "X-Foo", "1", "Z-X", "2"));
    // Field name a still selects A; with 1 only the first a of aaa is replaced, giving baa, and
    // without it all three are, giving bbb.
    assertEquals("A=baa", fields(rule(3, "v1", "a", "A", null, "b"), "A", "aaa"));
    assertEquals("A=bbb", fields(rule(3, "v", "a", "A", null, "b"), "A", "aaa"));
    // add once per matching field
    assertEquals("A=1,A=2,B=1,B=2", fields(rule(1, "", "A", null, "B", null), "A", "1", "A", "2"));
  }

  @Test
  void urlRules() {
    // In a=1&&flag&c=x%20y the empty pair between && is dropped, flag keeps no equals sign, and
    // c's new value p q is encoded as p+q.
    assertEquals("null http://h/p?a=1&flag&c=p+q h:1", url(rule(9, "", "c", null, null, "p q"), "http://h/p?a=1&&flag&c=x%20y"));
    // A name regex of .* removes every query parameter, and the question mark with them.
    assertEquals("null http://h/p h:1", url(rule(10, "h", ".*", null, null, null), "http://h/p?a=1&b"));
    // The path /p/a contains /a but not /A, and the expected URL is unchanged.
    assertEquals("null http://h/p/a h:1", url(rule(5, "", null, "/A", null, "/b"), "http://h/p/a"));
    // The whole URL is matched and replaced, yet the expected query is still k from the old URL,
    // and Host becomes x without its port.
    assertEquals("null https://x:2/q?k x", url(rule(6, "v", null, "^.*$", null, "https://x:2/q?z"), "http://h/p?k"));
    // With no match value the new URL is used as given; the expected result adds path / and keeps
    // the old query k.
    assertEquals("null http://x/?k x", url(rule(6, "", null, null, null, "http://x"), "http://h/p?k"));
    // a URL that does not parse leaves the event as it was
    assertEquals("null http://h/p h:1", url(rule(6, "", null, "http", null, "::bad"), "http://h/p"));
  }

  @Test
  void bodyRules() {
    // Plain match, every occurrence: abab holds ab twice, so the body becomes XX.
    assertEquals("XX", body(rule(7, "", null, "ab", null, "X"), "abab"));
    // With w the body must equal ab exactly; abab does not, so it comes back unchanged.
    assertEquals("abab", body(rule(7, "w", null, "ab", null, "X"), "abab"));
    // The regex AB does not match the lowercase abab, so nothing changes.
    assertEquals("abab", body(rule(7, "v", null, "AB", null, "Z"), "abab"));
    // A rule with no match value replaces the whole body with the new value.
    assertEquals("new", body(rule(7, "", null, null, null, "new"), "abab"));
    // as the settings file leaves them: no new value removes the matches, and none keeps the body
    RewriteRule unset = new RewriteRule();
    unset.setRuleType(7);
    assertEquals("", body(unset, "abab"));
    unset.setMatchValue("zzz");
    assertEquals("abab", body(unset, "abab"));
    unset.setMatchValue("ab");
    unset.setReplaceType(1);
    // Replace type 1 with no new value removes only the first ab of abab, leaving ab.
    assertEquals("ab", body(unset, "abab"));
  }

  @Test
  void setSortsRulesAndMatchesLocations() {
    RewriteSet set = new RewriteSet();
    // Types and flags pair up by index, and every rule gets header name a.
    int[] types = {1, 2, 3, 7, 7, 4, 9, 0};
    String[] flags = {"q", "s", "qs", "q", "s", "qs", "", "q"};
    for (int i = 0; i < types.length; i++) {
      set.getRules().add(rule(types[i], flags[i], "a", null, null, null));
    }
    // a pattern that does not compile leaves its rule out, not the set
    set.getRules().add(rule(5, "v", null, "([", null, null));
    RewriteSetHandler handler = new RewriteSetHandler(filter, set);
    // The expected counts are 2 request and 2 response header rules, from the q and s flags on
    // types 1, 2 and 3, where type 3 has both. The two type 7 rules give one body rule each, and
    // the type 5 rule whose pattern fails to compile is not among the three URL rules.
    assertEquals(3, handler.getUrlRules().length);
    assertEquals(2, handler.getRequestHeaderRules().length);
    assertEquals(2, handler.getResponseHeaderRules().length);
    assertEquals(1, handler.getRequestBodyRules().length);
    assertEquals(1, handler.getResponseBodyRules().length);
    assertTrue(handler.matches(event("http://any/x")));
    set.getLocations().add(new Location("other"));
    assertFalse(new RewriteSetHandler(filter, set).matches(event("http://any/x")));
  }

  static boolean matches(String pattern, String url) {
    return LocationUtils.matches(new Location(pattern), new Location(url));
  }

  @Test
  void locations() {
    // A URL with no port matches an explicit 80 for http and 443 for https, but not 8080.
    assertTrue(matches("http://h:80/*", "http://h/p"));
    // *.h matches a.H, so host comparison ignores case.
    assertTrue(matches("https://*.h:443", "https://a.H/p"));
    assertFalse(matches("http://h:8080", "http://h/p"));
    // A pattern without a scheme matches http, a* spans ab within one segment, and x=* needs a
    // query to be present, as the next line shows.
    assertTrue(matches("h/a*/c?x=*", "http://h/ab/c?x=1"));
    assertFalse(matches("h/a*/c?x=*", "http://h/ab/c"));
    // The path after the pattern's directory is returned: /dir/a/b gives a/b, /dir/file.txt under
    // f* gives all of file.txt, and a path outside /dir/ gives null.
    assertEquals("a/b", LocationUtils.relativePath(new Location("h/dir/*"), true, "/dir/a/b"));
    assertEquals("file.txt", LocationUtils.relativePath(new Location("h/dir/f*"), true, "/dir/file.txt"));
    assertNull(LocationUtils.relativePath(new Location("h/dir/*"), true, "/other"));
    // %20 is decoded to a space while + stays a plus sign.
    assertEquals("a b+c/d", PathUtils.toLocalPath("a%20b+c/d"));
  }
}
