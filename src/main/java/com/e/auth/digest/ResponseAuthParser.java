package com.e.auth.digest;

import java.util.Iterator;

import org.security.auth.sasl.client.error.AuthenticationException;

class ResponseAuthParser {
  private String responseAuth = null;

  /**
   * Parse failures are swallowed here, so a caller must test getResponseAuth() for null instead of
   * expecting an exception.
   */
  ResponseAuthParser(byte[] authInfo) throws AuthenticationException {
    AuthTokenizer tokenizer = new AuthTokenizer(authInfo);
    try {
      tokenizer.parse();
      this.parseAuthInfo(tokenizer);
    } catch (AuthenticationException exc) {
      // a missing or malformed directive leaves the response-auth value null
    }
  }

  public String getResponseAuth() {
    return responseAuth;
  }

  void parseAuthInfo(AuthTokenizer tokenizer) throws AuthenticationException {
    Iterator directives = tokenizer.directives();
    while (directives.hasNext()) {
      AuthDirective authAttr = (AuthDirective) directives.next();
      // If "rspauth" appears more than once, the last value wins.
      if (authAttr.getName().equals("rspauth")) {
        responseAuth = authAttr.getValue();
      }
    }
    if (responseAuth == null) {
      throw new AuthenticationException("Missing response-auth directive.");
    }
  }

}
