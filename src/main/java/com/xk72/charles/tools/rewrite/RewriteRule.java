package com.xk72.charles.tools.rewrite;

import java.io.Serializable;

/**
 * One rewrite: its type, what it matches (a header or query parameter name and a value, each plain
 * or a regex) and what it puts instead. Header and body rules act on the request, the response or
 * both, as matchRequest and matchResponse say; the other types act on the request's URL. A text
 * that the settings leave out is empty.
 */
public class RewriteRule implements Serializable {
  private static final String[] TYPES = {"Add Header", "Remove Header", "Modify Header", "Host", "Path",
          "URL", "Body", "Add Query Param", "Modify Query Param", "Remove Query Param"};

  private int ruleType;
  private boolean matchRequest;
  private boolean matchResponse;
  private String matchHeader = "";
  private String matchValue = "";
  private boolean matchHeaderRegex;
  private boolean matchValueRegex;
  private boolean matchWholeValue;
  private String newHeader = "";
  private String newValue = "";
  private int replaceType = 2;

  /**
   * 1 add header, 2 remove header, 3 modify header, 4 host, 5 path, 6 URL, 7 body, 8 add query
   * parameter, 9 modify query parameter, 10 remove query parameter.
   */
  public int getRuleType() {
    return ruleType;
  }

  public void setRuleType(int ruleType) {
    this.ruleType = ruleType;
  }

  public boolean isMatchRequest() {
    return matchRequest;
  }

  public void setMatchRequest(boolean matchRequest) {
    this.matchRequest = matchRequest;
  }

  public boolean isMatchResponse() {
    return matchResponse;
  }

  public void setMatchResponse(boolean matchResponse) {
    this.matchResponse = matchResponse;
  }

  public String getMatchHeader() {
    return matchHeader;
  }

  public void setMatchHeader(String matchHeader) {
    this.matchHeader = matchHeader;
  }

  public String getMatchValue() {
    return matchValue;
  }

  public void setMatchValue(String matchValue) {
    this.matchValue = matchValue;
  }

  public boolean isMatchHeaderRegex() {
    return matchHeaderRegex;
  }

  public void setMatchHeaderRegex(boolean matchHeaderRegex) {
    this.matchHeaderRegex = matchHeaderRegex;
  }

  public boolean isMatchValueRegex() {
    return matchValueRegex;
  }

  public void setMatchValueRegex(boolean matchValueRegex) {
    this.matchValueRegex = matchValueRegex;
  }

  /**
   * Whether the value must match as a whole rather than anywhere in it.
   */
  public boolean isMatchWholeValue() {
    return matchWholeValue;
  }

  public void setMatchWholeValue(boolean matchWholeValue) {
    this.matchWholeValue = matchWholeValue;
  }

  public String getNewHeader() {
    return newHeader;
  }

  public void setNewHeader(String newHeader) {
    this.newHeader = newHeader;
  }

  public String getNewValue() {
    return newValue;
  }

  public void setNewValue(String newValue) {
    this.newValue = newValue;
  }

  /**
   * 1 replaces the first match, 2 (the default) every match.
   */
  public int getReplaceType() {
    return replaceType;
  }

  public void setReplaceType(int replaceType) {
    this.replaceType = replaceType;
  }

  public String toString() {
    return (ruleType >= 1 && ruleType <= TYPES.length ? TYPES[ruleType - 1] : "Rule type " + ruleType)
            + (matchRequest ? " request" : "") + (matchResponse ? " response" : "")
            + ": \"" + text(matchHeader) + "\": \"" + text(matchValue) + "\" => \"" + text(newHeader)
            + "\": \"" + text(newValue) + "\"";
  }

  private static String text(String s) {
    return s != null ? s : "";
  }
}
