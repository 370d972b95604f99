package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class AbstractJSONViewerBase extends AbstractBodyViewer {
   private static String JSON_MIME_TYPE = "text/json";
   /**
    * Byte count passed as the end offset to decodeBodyPart, so sniffing decodes at most 20 KB
    * however large the body is.
    */
   private static final int MAX_SNIFF_LENGTH = 20480;

   private static String stripComments(String jsonText) {
      // MULTILINE makes $ match at each line end, so each // runs to the end of its own
      // line only. Quoted strings are matched first and kept, so a "//" or "/*" in one (a URL) stays.
      Matcher lineCommentMatcher = Pattern.compile("(\"(?:[^\"\\\\\n]++|\\\\.)*+\")|//.*$", Pattern.MULTILINE).matcher(jsonText);
      jsonText = lineCommentMatcher.replaceAll("$1");
      // DOTALL lets a block comment span lines, and the string branch here also admits newlines
      // inside quotes, unlike the line-comment pass.
      Matcher multiLineCommentMatcher = Pattern.compile("(\"(?:[^\"\\\\]++|\\\\.)*+\")|/\\*.*?\\*/", Pattern.DOTALL).matcher(jsonText);
      jsonText = multiLineCommentMatcher.replaceAll("$1");
      return jsonText;
   }

   protected static String unwrapJsonp(String jsonText) {
      Matcher m;
      // Matches `name(...)` with an optional `;`, where the name may hold dots, for example
      // `a.cb({"x":1});` gives `{"x":1}`; the greedy group runs to the last `)`. Without a match
      // the input is returned unchanged, comments included.
      if ((m = Pattern.compile("^\\s*[a-zA-Z0-9_\\.]+\\((.*)\\);?\\s*$", Pattern.DOTALL).matcher(stripComments(jsonText))).matches()) {
         jsonText = m.group(1);
      }

      return jsonText;
   }

   private static String unwrapJsonpPrefix(String jsonText) {
      Matcher m;
      // Like unwrapJsonp but needs no closing `)`, so a cut-off text such as `cb({"x":1` still
      // yields `{"x":1`.
      if ((m = Pattern.compile("^\\s*[a-zA-Z0-9_\\.]+\\((.*)", Pattern.DOTALL).matcher(stripComments(jsonText))).matches()) {
         jsonText = m.group(1);
      }

      return jsonText;
   }

   public static boolean isJsonContent(HTTPMessage header, byte[] body, String defname) {
      if (header != null) {
         String ct;
         if ((ct = BodyUtils.getContentType(header, defname)) != null) {
            // Exact, case-sensitive comparisons against the content type returned by
            // BodyUtils.getContentType.
            if (ct.equals("text/json") || ct.equals("application/json") || ct.equals("application/x-json")) {
               return true;
            }

            if (ct.equals("application/javascript") || ct.equals("text/plain") || ct.equals("text/javascript") || ct.equals("text/html") || ct.equals("application/octet-stream") || header.getField("X-JSON") != null) {
               // With a null body these looser types give false, which is what the header-only
               // call in hasContent relies on.
               if (body != null) {
                  return looksLikeJson(header, body);
               }
            }
         }
      }

      return false;
   }

   public boolean hasContent(Transaction transaction, int iMode) {
      HTTPMessage header = this.getMessage(transaction, iMode);
      // The first call passes no body, so a JSON content type succeeds without the body being
      // fetched and sniffed.
      return isJsonContent(header, null, transaction.getPath()) || isJsonContent(header, this.getBody(transaction, iMode), transaction.getPath());
   }

   // checks the start of the body for '{' or '[' before parsing the whole body
   private static boolean looksLikeJson(HTTPMessage header, byte[] body) {
      try {
         String jsonText = BodyUtils.decodeBodyPart(header, body, 0, Math.min(body.length, MAX_SNIFF_LENGTH));
         String strippedText = jsonText;
         Matcher m;
         // No closing `)` is required here because the decoded text may stop partway at the
         // 20480-byte limit.
         if ((m = Pattern.compile("^\\s*[a-zA-Z0-9_\\.]+\\((.*)", Pattern.DOTALL).matcher(stripComments(jsonText))).matches()) {
            strippedText = m.group(1);
         }

         char c;
         // nextClean skips leading whitespace, so `  cb([1` yields `[`, while `<html>` yields `<`
         // and returns false without a full parse.
         if ((c = new JSONTokener(strippedText).nextClean()) != '{' && c != '[') {
            return false;
         } else {
            // The whole body is decoded and parsed here, so a body that starts with `{` but is
            // invalid further on still gives false.
            jsonText = BodyUtils.decodeBody(header, body);
            jsonText = unwrapJsonp(jsonText);

            try {
               // Falls back to parsing as a JSONArray. If both parses fail, the JSONException is caught
               // below and the answer is false.
               new JSONObject(jsonText);
            } catch (JSONException e) {
               new JSONArray(jsonText);
            }

            return true;
         }
      } catch (JSONException e) {
         return false;
      }
   }
}
