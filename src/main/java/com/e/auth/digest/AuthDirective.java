package com.e.auth.digest;

/**
 * One name=value directive of a digest challenge or response.
 */
class AuthDirective {
  private final String name;
  private final String value;

  AuthDirective(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
