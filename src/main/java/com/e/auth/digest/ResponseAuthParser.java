/*
 * Reads the rspauth directive out of digest auth-info bytes. The constructor tokenizes the bytes
 * and parseAuthInfo scans the directives; getResponseAuth then returns the value found, or null
 * when tokenizing or the search failed.
 */
package com.e.auth.digest;

import java.util.Iterator;

import javax.security.sasl.SaslException;

class ResponseAuthParser {
  private String responseAuth = null;

  ResponseAuthParser(byte[] authInfo) throws SaslException {
    AuthTokenizer tokenizer = new AuthTokenizer(authInfo);
    try {
      tokenizer.parse();
      this.parseAuthInfo(tokenizer);
    } catch (SaslException exc) {
      // a missing or malformed directive leaves the response-auth value null
    }
  }

  public String getResponseAuth() {
    return responseAuth;
  }

  void parseAuthInfo(AuthTokenizer tokenizer) throws SaslException {
    Iterator<AuthDirective> directives = tokenizer.directives();
    while (directives.hasNext()) {
      AuthDirective authAttr = directives.next();
      // Each matching directive overwrites the previous value, so with duplicates the last one
      // wins.
      if (authAttr.getName().equals("rspauth")) {
        responseAuth = authAttr.getValue();
      }
    }
    if (responseAuth == null) {
      throw new SaslException("Missing response-auth directive.");
    }
  }

}
