package com.brarilix.southbound;

import lombok.Getter;

/**
 * The error of every southbound job. The message reads "key: KEY, message: text"; a cause given
 * alone supplies its toString() as the text.
 */
@Getter
public class SouthboundException extends Exception {

  private final ErrorKey key;

  public SouthboundException(ErrorKey key) {
    this((String) null, key);
  }

  public SouthboundException(String message, ErrorKey key) {
    super(message);
    this.key = key;
  }

  public SouthboundException(Throwable cause, ErrorKey key) {
    super(cause);
    this.key = key;
  }

  public SouthboundException(String message, Throwable cause, ErrorKey key) {
    super(message, cause);
    this.key = key;
  }

  @Override
  public String getMessage() {
    return "key: " + key + ", message: " + super.getMessage();
  }
}
