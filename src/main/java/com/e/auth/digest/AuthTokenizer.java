/*
 * Turns raw authentication bytes into an ordered list of name/value directives. The constructor
 * decodes the bytes as UTF-8, parse walks the text once from left to right and appends each
 * directive, and directives iterates what parse collected. parse must run before directives for
 * the iterator to yield anything.
 */
package com.e.auth.digest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.sasl.SaslException;

/**
 * Splits a digest string such as {@code rspauth=abc, realm="x,y"} into its directives. Values may
 * be quoted, with backslash escapes inside the quotes.
 */
class AuthTokenizer {
  private final String text;
  private final List<AuthDirective> directives = new ArrayList<AuthDirective>();

  AuthTokenizer(byte[] authInfo) {
    this.text = new String(authInfo, Charset.forName("UTF-8"));
  }

  void parse() throws SaslException {
    int pos = 0;
    int length = text.length();
    while (pos < length) {
      // Skipping commas and whitespace before each name means empty entries such as ",," or a
      // trailing comma add nothing.
      while (pos < length && (text.charAt(pos) == ',' || Character.isWhitespace(text.charAt(pos)))) {
        pos++;
      }
      if (pos >= length) {
        break;
      }
      int equals = text.indexOf('=', pos);
      if (equals < 0) {
        throw new SaslException("Directive without a value: " + text.substring(pos));
      }
      String name = text.substring(pos, equals).trim();
      if (name.isEmpty()) {
        throw new SaslException("Directive without a name.");
      }
      pos = equals + 1;
      StringBuilder value = new StringBuilder();
      if (pos < length && text.charAt(pos) == '"') {
        pos++;
        while (pos < length && text.charAt(pos) != '"') {
          // A backslash copies the next character literally, so \" does not end the value. A
          // backslash as the last character is kept as is.
          if (text.charAt(pos) == '\\' && pos + 1 < length) {
            pos++;
          }
          value.append(text.charAt(pos++));
        }
        if (pos >= length) {
          throw new SaslException("Unterminated quoted value for " + name + ".");
        }
        pos++;
      } else {
        while (pos < length && text.charAt(pos) != ',') {
          value.append(text.charAt(pos++));
        }
      }
      // Quoted values are trimmed too, so spaces just inside the quotes are lost.
      directives.add(new AuthDirective(name, value.toString().trim()));
    }
  }

  Iterator<AuthDirective> directives() {
    return directives.iterator();
  }
}
