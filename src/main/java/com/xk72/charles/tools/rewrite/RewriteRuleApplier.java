/*
 * Applies one RewriteRule to a proxied event; the constructor records which of the rule's match
 * and replacement strings are empty and compiles its regex patterns once. apply rewrites the
 * request host, path or whole URL, or turns the query string into a field list and back.
 * applyToFields rewrites a header or query field list, and rewriteBody rewrites a decoded body
 * string. Field work passes from applyToFields to applyToField, which tests the value, and then to
 * applyFieldRewrite, which adds, removes or overwrites. Each change made is recorded as a note on
 * the event.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.lib.UrlCodec;
import com.xk72.charles.model.EventAttributes;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RewriteRuleApplier {

  private static final String HOST_HEADER_NAME = "Host";

  /**
   * Numeric rule kind, tested in each method below to choose what gets rewritten and how.
   */
  private int ruleType;

  /**
   * True when the rule's string is null or zero-length; an empty match string matches anything,
   * and an empty new string keeps the current name or value.
   */
  private boolean matchHeaderEmpty;
  private boolean matchValueEmpty;
  private boolean newHeaderEmpty;
  private boolean newValueEmpty;

  /**
   * Never true for an empty match string, so headerPattern and valuePattern are compiled, and
   * read, only when the matching flag is set.
   */
  private boolean matchHeaderRegex;
  private boolean matchValueRegex;

  private Pattern headerPattern;
  private Pattern valuePattern;

  private String matchHeader;
  private String matchValue;

  private String newHeader;
  private String newValue;

  private RewriteRule rule;

  /**
   * Owning filter, read for its debugging flag and used for logging.
   */
  private RewriteFilter filter;

  // fields that the current applyToFields removed so far
  private int removedFields;

  /**
   * Pattern.compile throws for an invalid regex, so a rule with a bad pattern fails when this
   * applier is built rather than when traffic arrives.
   */
  public RewriteRuleApplier(RewriteFilter filter, RewriteRule rule) {
    this.filter = filter;
    this.rule = rule;
    ruleType = rule.getRuleType();

    matchHeaderEmpty = rule.getMatchHeader() == null || rule.getMatchHeader().length() == 0;
    matchValueEmpty = rule.getMatchValue() == null || rule.getMatchValue().length() == 0;
    newHeaderEmpty = rule.getNewHeader() == null || rule.getNewHeader().length() == 0;
    newValueEmpty = rule.getNewValue() == null || rule.getNewValue().length() == 0;

    matchHeaderRegex = !matchHeaderEmpty && rule.isMatchHeaderRegex();
    matchValueRegex = !matchValueEmpty && rule.isMatchValueRegex();

    matchHeader = rule.getMatchHeader();
    matchValue = rule.getMatchValue();
    newHeader = rule.getNewHeader();
    newValue = rule.getNewValue();

    // rule type 7 matches case-sensitively, all others ignore case
    int flags = ruleType == 7 ? 0 : Pattern.CASE_INSENSITIVE;
    if (matchHeaderRegex) {
      headerPattern = Pattern.compile(rule.getMatchHeader(), flags);
    }
    if (matchValueRegex) {
      valuePattern = Pattern.compile(rule.getMatchValue(), flags);
    }
  }

  private static String buildUrl(ProxyEvent event) {
    return new StringBuffer()
            .append(event.getProtocol())
            .append("://")
            .append(event.getHost())
            .append((event.getPort() != -1) ? ":" + event.getPort() : "")
            .append(event.getPath())
            .toString();
  }

  public final void apply(ProxyEvent event) {
    String value;

    // HOST (4), PATH (5) and URL (6) rules match against a value; query rules (8, 9, 10) rewrite the query fields
    if (ruleType == 4) {
      value = event.getHost();
    } else if (ruleType == 5) {
      value = event.getPath();
    } else if (ruleType == 6) {
      value = buildUrl(event);
    } else if (ruleType == 8 ||
            ruleType == 9 ||
            ruleType == 10) {
      // Query rules reuse the field code: names stay raw and only values are URL-decoded, so a=1&b
      // becomes fields (a, 1) and (b, null).
      String query = event.getQuery();
      HTTPMessage msg = new HTTPMessage();
      if (query != null) {
        StringTokenizer toks = new StringTokenizer(query, "&");
        while (toks.hasMoreTokens()) {
          String tok = toks.nextToken();
          int idx = tok.indexOf('=');
          if (idx != -1) {
            String name = tok.substring(0, idx);
            String val = tok.substring(idx + 1);
            msg.addField(name, UrlCodec.decode(val));
          } else {
            // A token without '=' keeps a null value and is written back bare, so b comes back as
            // b rather than b=.
            msg.addField(tok, null);
          }
        }
      }
      applyToFields(event, msg, "query");

      // Rebuilding re-encodes only values. If every field was removed, an existing query is
      // cleared to null, and an absent query stays absent.
      if (msg.getFieldCount() != 0) {
        StringBuffer sb = new StringBuffer();
        int fieldCount = msg.getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
          sb.append(msg.getFieldName(i));
          String fieldValue = msg.getFieldValue(i);
          if (fieldValue != null) {
            sb.append('=');
            sb.append(UrlCodec.encode(fieldValue));
          }
          if (i < fieldCount - 1) {
            sb.append('&');
          }
        }
        event.setQuery(sb.toString());
      } else if (query != null) {
        event.setQuery(null);
      }
      return;
    } else {
      // Other rule types change nothing here.
      return;
    }

    // A null host or path leaves the event as it is. Regex rules use matches() for whole-value
    // rules and find() otherwise, while plain strings are compared case-sensitively here, unlike
    // field matching.
    if (value != null) {
      if (matchValueEmpty) {    // if no value to match, apply the replacement unconditionally
        applyReplacement(event, null, value);
      } else if (matchValueRegex) {
        Matcher m = valuePattern.matcher(value);
        if (rule.isMatchWholeValue()) {
          if (m.matches()) {
            applyReplacement(event, m, value);
          }
        } else {
          if (m.find()) {
            applyReplacement(event, m, value);
          }
        }
      } else {
        if (rule.isMatchWholeValue()) {
          if (value.equals(matchValue)) {
            applyReplacement(event, null, value);
          }
        } else {
          if (value.indexOf(matchValue) != -1) {
            applyReplacement(event, null, value);
          }
        }
      }
    }
  }

  /**
   * Works out the new host, path or URL string. Replace type 1 replaces the first occurrence and
   * any other type replaces every occurrence. m is non-null only for regex matches, the only
   * branch that reads it.
   */
  private void applyReplacement(ProxyEvent event, Matcher m, String value) {
    String newValue = null;
    if (!this.newValueEmpty) {  // if new value is set, perform value substitution on it
      if (matchValueEmpty) {
        newValue = this.newValue;
      } else if (matchValueRegex) {
        if (rule.getReplaceType() == 1) {
          newValue = m.replaceFirst(this.newValue);
        } else {
          newValue = m.replaceAll(this.newValue);
        }
      } else {
        if (rule.getReplaceType() == 1) {
          newValue = replaceFirstOccurrence(value, matchValue, this.newValue);
        } else {
          newValue = StringUtils.replaceAll(value, matchValue, this.newValue);
        }
      }
    } else {  // if new value is empty, keep the current value
      if (ruleType == 4) {  // no substitution on HOST
        newValue = event.getHost();
      } else if (ruleType == 5) {  // no substitution on PATH
        newValue = event.getPath();
      } else if (ruleType == 6) {  // no substitution on URL
        newValue = buildUrl(event);
      }
    }

    if (filter.debugging) {
      filter.logWithDetail(event, "Matched: " + rule, "Rewrite: " + newValue);
    }

    // apply custom HOST, PATH or URL rewriting
    if (ruleType == 4) {
      // The note records the old host before setHost overwrites it.
      addNote(event, "Rewrite Tool: host \"" + event.getHost() + "\" => \"" + newValue + "\"");
      event.setHost(newValue);

      // rewrite Host: header as well
      if (event.getRequestHeader() != null) {
        // The Host header is rewritten only when the request already has one; none is added.
        if (event.getRequestHeader().getField(HOST_HEADER_NAME) != null) {
          event.getRequestHeader().removeField(HOST_HEADER_NAME);
          event.getRequestHeader().addField(HOST_HEADER_NAME, newValue);
        }
      }

      return;
    } else if (ruleType == 5) {
      addNote(event, "Rewrite Tool: path \"" + event.getPath() + "\" => \"" + newValue + "\"");
      event.setPath(newValue);
      return;
    } else if (ruleType == 6) {
      try {
        // The URL is parsed before any note or change, so a malformed result leaves the event as
        // it was. URL.getPort gives -1 when no port is written, the value buildUrl treats as no
        // port. Only the path is taken, so a query in the new URL is not applied.
        URL url = new URL(newValue);
        addNote(event, "Rewrite Tool: URL \"" + event.toURL() + "\" => \"" + newValue + "\"");
        event.setProtocol(url.getProtocol());
        event.setHost(url.getHost());
        event.setPort(url.getPort());
        event.setPath(url.getPath());

        // rewrite Host: header as well
        if (event.getRequestHeader() != null) {
          if (event.getRequestHeader().getField(HOST_HEADER_NAME) != null) {
            event.getRequestHeader().removeField(HOST_HEADER_NAME);
            // The Host header gets the bare host from the new URL, without its port.
            event.getRequestHeader().addField(HOST_HEADER_NAME, event.getHost());
          }
        }

        return;
      } catch (MalformedURLException malformedUrl) {
        System.err.println("Rewrite Headers: URL rewrite made bad URL: " + newValue);
        System.err.println(malformedUrl);
        return;
      }
    }
  }

  /**
   * Notes accumulate in the event's NOTES list attribute, one entry per change.
   */
  private static void addNote(ProxyEvent event, String comment) {
    event.addToListAttribute(EventAttributes.NOTES, comment);
  }

  private void rewriteQuery(ProxyEvent event) {
    String query = event.getQuery();
    HTTPMessage msg = new HTTPMessage();
    if (query != null) {
      StringTokenizer toks = new StringTokenizer(query, "&");
      while (toks.hasMoreTokens()) {
        String tok = toks.nextToken();
        int idx = tok.indexOf('=');
        if (idx != -1) {
          String name = tok.substring(0, idx);
          String val = tok.substring(idx + 1);
          msg.addField(name, UrlCodec.decode(val));
        } else {
          msg.addField(tok, null);
        }
      }
    }
    applyToFields(event, msg, "query");

    if (msg.getFieldCount() != 0) {
      StringBuffer sb = new StringBuffer();
      int fieldCount = msg.getFieldCount();
      for (int i = 0; i < fieldCount; i++) {
        sb.append(msg.getFieldName(i));
        String fieldValue = msg.getFieldValue(i);
        if (fieldValue != null) {
          sb.append('=');
          sb.append(UrlCodec.encode(fieldValue));
        }
        if (i < fieldCount - 1) {
          sb.append('&');
        }
      }
      event.setQuery(sb.toString());
    } else if (query != null) {
      event.setQuery(null);
    }
  }

  public final void applyToFields(ProxyEvent event, HTTPMessage message, String listName) {
    // Reset first because applyFieldRewrite uses this count to shift indexes within this one pass.
    removedFields = 0;
    if (matchHeaderEmpty) {
      // add rules (1, 8) with nothing to match and a new name and value add the field once
      if ((ruleType == 1 || ruleType == 8) &&
              (matchValueEmpty && !newHeaderEmpty && !newValueEmpty)) {
        // Index -1 is passed because no existing field is involved; with a new value set, the add
        // path never reads a field at that index.
        applyToField(event, message, -1, null, null, null, listName);
      } else {
        // Names and values are copied so that indexes stay those of the original list while fields
        // are removed or added. With no header to match every field is tested, so an add rule with
        // a match value adds one field for each field whose value matches.
        List names = new ArrayList(message.getFieldNames());
        List values = new ArrayList(message.getFieldValues());
        for (int i = 0; i < names.size(); i++) {
          applyToField(event, message, i, null, (String) names.get(i), (String) values.get(i), listName);
        }
      }
    } else if (matchHeaderRegex) {
      List names = new ArrayList(message.getFieldNames());
      List values = new ArrayList(message.getFieldValues());
      for (int i = 0; i < names.size(); i++) {
        String name = (String) names.get(i);
        // matches() needs the whole name to fit, so X-(.*) matches X-Id but not My-X-Id; case is
        // ignored unless the rule type is 7.
        Matcher m = headerPattern.matcher(name);
        if (m.matches()) {
          applyToField(event, message, i, m, name, (String) values.get(i), listName);
        }
      }
    } else {
      List names = new ArrayList(message.getFieldNames());
      List values = new ArrayList(message.getFieldValues());
      for (int i = 0; i < names.size(); i++) {
        String name = (String) names.get(i);
        // Plain header names compare ignoring case, so a rule for host also hits Host.
        if (name.equalsIgnoreCase(matchHeader)) {
          applyToField(event, message, i, null, name, (String) values.get(i), listName);
        }
      }
    }
  }

  private void applyToField(ProxyEvent event, HTTPMessage message, int i, Matcher headerMatcher, String name, String value, String listName) {
    // A null value, such as a bare query token, is treated as empty so matching and replacement
    // have a string to work on.
    if (value == null) value = "";

    if (matchValueEmpty) {
      // apply unconditionally - no matching on value
      applyFieldRewrite(event, message, i, headerMatcher, name, null, value, listName);
    } else if (matchValueRegex) {
      Matcher m = null;
      if (rule.isMatchWholeValue()) {
        m = findMatcher(value, true);
      } else {
        m = findMatcher(value, false);
      }
      if (m != null) {
        applyFieldRewrite(event, message, i, headerMatcher, name, m, value, listName);
      }
    } else {
      if (rule.isMatchWholeValue()) {
        if (matchesValue(value, true)) {
          applyFieldRewrite(event, message, i, headerMatcher, name, null, value, listName);
        }
      } else {
        if (matchesValue(value, false)) {
          applyFieldRewrite(event, message, i, headerMatcher, name, null, value, listName);
        }
      }
    }
  }

  private void applyFieldRewrite(ProxyEvent event, HTTPMessage message, int i, Matcher headerMatcher, String name, Matcher valueMatcher, String value, String listName) {
    // remove rules (2, 10) drop the matched field
    if (ruleType == 2 || ruleType == 10) {
      filter.logWithDetail(event, "Matched: " + rule, "Removing: " + name);
      addNote(event, "Rewrite Tool: " + listName + " removed \"" + name + "\"");
      // i counts the fields as they were, so the fields removed before it are taken off
      message.removeField(i - removedFields++);
      return;
    }

    String newName;
    if (!newHeaderEmpty) {            // if new header name set, perform header name substitution
      if (matchHeaderRegex) {
        // The header regex replaces its first hit in the name and may use groups, so pattern
        // X-(.*) with new name Y-$1 turns X-Id into Y-Id.
        newName = headerMatcher.replaceFirst(newHeader);
      } else {
        newName = newHeader;
      }
    } else {
      newName = name;
    }

    String newValue;
    if (!newValueEmpty) {             // if new value is set, perform value substitution on it
      if (matchValueEmpty) {
        newValue = this.newValue;
      } else if (matchValueRegex) {
        // The replacement goes through Matcher, so $n and backslash in the new value act as group
        // references and escapes. replaceFirst and replaceAll reset the matcher, so the earlier
        // find or match does not limit them.
        if (rule.getReplaceType() == 1) {
          newValue = valueMatcher.replaceFirst(this.newValue);
        } else {
          newValue = valueMatcher.replaceAll(this.newValue);
        }
      } else {
        // plain values match ignoring case, so they are replaced ignoring case
        Matcher plain = Pattern.compile(Pattern.quote(matchValue), Pattern.CASE_INSENSITIVE).matcher(value);
        // Example: value Gzip, deflate with match gzip and new value br gives br, deflate; quoting
        // makes both strings literal.
        if (rule.getReplaceType() == 1) {
          newValue = plain.replaceFirst(Matcher.quoteReplacement(this.newValue));
        } else {
          newValue = plain.replaceAll(Matcher.quoteReplacement(this.newValue));
        }
      }
    } else {                          // if new value is empty, add unchanged value to new name
      // With no new value the field keeps its current value; i is a real index here because -1 is
      // only passed when a new value is set.
      newValue = message.getFieldValue(i);
    }

    if (filter.debugging) {
      filter.logWithDetail(event, "Matched: " + rule, "Rewrite: " + newValue);
    }

    // add new header
    if (ruleType == 1 || ruleType == 8) {
      addNote(event, "Rewrite Tool: " + listName + " added \"" + newName + ": " + newValue + "\"");
      message.addField(newName, newValue);

      // overwrite existing header value
    } else if (ruleType == 3 || ruleType == 9) {

      // A note is added only when the name or value really changes, but the field is rewritten in
      // place at index i every time.
      if ((newName != null && name != null && !newName.equals(name)) ||
              ((newValue != null && value != null) && !newValue.equals(value))) {
        addNote(event, "Rewrite Tool: " + listName + " \"" + name + ": " + message.getFieldValue(i) + "\" => \"" + newName + ": " + newValue + "\"");
      }
      message.setField(i, newName, newValue);
    } else {
      // Any rule type other than 1, 2, 3, 8, 9 or 10 reaching this point throws.
      throw new IllegalStateException("Unsupported rewrite rule type in actionHeadersAndNext: " + ruleType);
    }
  }

  /**
   * Rewrites the whole decoded body. An empty match value swaps the entire body for the new value.
   * Unlike applyReplacement, replace type 2 here means every occurrence and any other type the
   * first. Whole-value rules rewrite only when the entire body matches, and notes are added only
   * when the text changed.
   */
  public final String rewriteBody(ProxyEvent event, String body) {
    String original = body;
    if (matchValueEmpty) {
      addNote(event, "Rewrite Tool: body replaced \"" + this.newValue + "\"");
      return newValue;
    } else if (matchValueRegex) {
      Matcher m = valuePattern.matcher(body);
      if (!rule.isMatchWholeValue()) {
        if (rule.getReplaceType() == 2) {
          body = m.replaceAll(this.newValue);
        } else {
          body = m.replaceFirst(this.newValue);
        }
      } else {
        if (m.matches()) {
          if (rule.getReplaceType() == 2) {
            body = m.replaceAll(this.newValue);
          } else {
            body = m.replaceFirst(this.newValue);
          }
        }
      }
      if (!body.equals(original)) {
        addNote(event, "Rewrite Tool: body regex match \"" + this.matchValue + "\" replacement \"" + this.newValue + "\"");
      }
    } else {
      // Plain body matching is case-sensitive, unlike plain field matching.
      if (!rule.isMatchWholeValue()) {
        if (rule.getReplaceType() == 2) {
          body = StringUtils.replaceAll(body, this.matchValue, this.newValue);
        } else {
          body = replaceFirstOccurrence(body, this.matchValue, this.newValue);
        }
      } else {
        if (body.equals(this.matchValue)) {
          if (rule.getReplaceType() == 2) {
            body = StringUtils.replaceAll(body, this.matchValue, this.newValue);
          } else {
            body = replaceFirstOccurrence(body, this.matchValue, this.newValue);
          }
        }
      }
      if (!body.equals(original)) {
        addNote(event, "Rewrite Tool: body match \"" + this.matchValue + "\" replacement \"" + this.newValue + "\"");
      }
    }
    return body;
  }

  /**
   * Returns the matcher after a successful matches() or find(), or null when the value does not
   * match.
   */
  private Matcher findMatcher(String value, boolean wholeValue) {
    Matcher m = this.valuePattern.matcher(value);
    if (wholeValue) {
      if (m.matches()) {
        return m;
      } else {
        return null;
      }
    } else {
      if (m.find()) {
        return m;
      } else {
        return null;
      }
    }
  }

  /**
   * Plain field values compare ignoring case: whole-value rules use equalsIgnoreCase, and others
   * look for the lower-cased match string inside the lower-cased value.
   */
  private boolean matchesValue(String value, boolean wholeValue) {
    if (wholeValue) {
      if (this.matchValue.equalsIgnoreCase(value)) {
        return true;
      } else {
        return false;
      }
    } else {
      if (value.toLowerCase().indexOf(this.matchValue.toLowerCase()) != -1) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Literal, case-sensitive replacement of the first occurrence only; s a-b-b, match b, subst c
   * gives a-c-b, and a string without the match comes back as is.
   */
  private static String replaceFirstOccurrence(String s, String match, String subst) {
    int idx = s.indexOf(match);
    if (idx != -1) {
      return s.substring(0, idx) + subst + s.substring(idx + match.length());
    } else {
      return s;
    }
  }

  /**
   * The rule's own text is what the debug log lines show for this applier.
   */
  public final String toString() {
    return rule.toString();
  }

}
