package com.jetbrains.codeWithMe.certificate;

/** An invite link or its certificate path is refused. */
public class LinkException extends Exception {
  public LinkException(String message) {
    super(message);
  }

  public LinkException(String message, Throwable cause) {
    super(message, cause);
  }
}
