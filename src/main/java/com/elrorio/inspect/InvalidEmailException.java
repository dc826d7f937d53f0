package com.elrorio.inspect;

import com.elrorio.inet.email.EmailAddress;

/**
 * This exception indicates that an email address is invalid.
 */
public class InvalidEmailException extends Exception {

  public static final int IO_ERROR             = 0;
  public static final int INVALID_SYNTAX_ERROR = 100;
  public static final int DENIED_DOMAIN_ERROR  = 200;
  public static final int INVALID_DOMAIN_ERROR = 300;
  public static final int INVALID_MX_ERROR     = 400;
  public static final int INVALID_USER_ERROR   = 500;

  private EmailAddress address;
  private int          errorCode = IO_ERROR;

  /**
   * Creates a new exception with the specified detail message and email address.
   *
   * @param message the detail message.
   * @param email   the email address that an error occurred with.
   */
  public InvalidEmailException(String message, String email) {
    super(message);

    this.address = new EmailAddress(email);
  }

  /**
   * Creates a new exception with the specified detail message, email address, and cause.
   *
   * @param message The detail message.
   * @param email   the email address that an error occurred with.
   * @param cause   the cause.
   */
  public InvalidEmailException(String message, String email, Throwable cause) {
    super(message, cause);

    this.address = new EmailAddress(email);
  }

  /**
   * Creates a new exception with specified email address and error-code.
   *
   * @param email     the email address that an error occurred with.
   * @param errorCode the error code.
   */
  public InvalidEmailException(String email, int errorCode) {
    this.address   = new EmailAddress(email);
    this.errorCode = errorCode;
  }

  /**
   * Returns the email address that an error occurred with.
   *
   * @return the email address that an error occurred with.
   */
  public String getEmail() {
    return address.toString();
  }

  /**
   * Returns the error code for this email message.
   *
   * @return the error code for this email message.
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Returns the detail message string of this throwable.
   *
   * @return the detail message string of this throwable.
   */
  @Override
  public String getMessage() {
    String message = strings[4];

    Throwable cause = getCause();
    if (cause != null) {
      return cause.getMessage();
    } else {
      switch (errorCode) {
        case INVALID_SYNTAX_ERROR:
          return strings[2] + address.getEmail() + strings[0];
        case INVALID_DOMAIN_ERROR:
          return strings[6] + address.getDomain();
        case DENIED_DOMAIN_ERROR:
          return strings[7] + address.getDomain();
        case INVALID_MX_ERROR:
          return strings[3] + address.getDomain();
        case INVALID_USER_ERROR:
          return strings[5] + address.getEmail() + strings[1];
        default:
          return message;
      }
    }
  }

  private static final String[] strings;

  static {
    String[] _strings = new String[8];
    String[] _temp = _strings;
    int _gindex = 0;
    String s = "";

    loop:
    for (int _toggle = -1; ; ) {
      // Decodes the current string with a repeating five-value XOR key.
      char[] _temp1 = s.toCharArray();
      for (int i = 0; i < _temp1.length; i++) {
        int key;
        switch (i % 5) {
          case 0:  key = 42;  break;
          case 1:  key = 104; break;
          case 2:  key = 50;  break;
          case 3:  key = 53;  break;
          default: key = 108; break;
        }
        _temp1[i] = (char) (_temp1[i] ^ key);
      }

      String _string = (new String(_temp1)).intern();
      switch (_toggle) {
        case 0: _temp[_gindex] = _string; _temp = _strings; _gindex = 2; s = ""; _toggle = 1; break;
        case 1: _temp[_gindex] = _string; _temp = _strings; _gindex = 3; s = ""; _toggle = 2; break;
        case 2: _temp[_gindex] = _string; _temp = _strings; _gindex = 4; s = ""; _toggle = 3; break;
        case 3: _temp[_gindex] = _string; _temp = _strings; _gindex = 5; s = ""; _toggle = 4; break;
        case 4: _temp[_gindex] = _string; _temp = _strings; _gindex = 6; s = ""; _toggle = 5; break;
        case 5: _temp[_gindex] = _string; _temp = _strings; _gindex = 7; s = ""; _toggle = 6; break;
        case 6: _temp[_gindex] = _string; break loop;
        default: _temp[_gindex] = _string; _temp = _strings; _gindex = 1; s = ""; _toggle = 0; break;
      }
    }
    strings = _strings;
  }
}
