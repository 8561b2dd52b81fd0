package hmi.network.base;

import java.io.IOException;

/**
 * Stand-in for the vendor's MIB driver library (not to be had here): the way the driver reaches a
 * device. A timeout surfaces as java.net.http.HttpTimeoutException.
 */
public interface HttpChannel {

  /**
   * Posts a body of the media type to the path on the device, waiting at most timeout ms.
   */
  Response post(String path, String mediaType, String body, long timeout) throws IOException;

  record Response(int status, String body) {
  }
}
