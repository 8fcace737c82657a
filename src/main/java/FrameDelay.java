/*
 * Utility routines for the rest of the program: reading bundled resource files, pacing frames
 * against a wall-clock mark, sending bytes over HTTP, and handing a URL to the platform. The frame
 * timer is one shared static start time, so markTime must run before elapsedMillis or
 * sleepUntilFrame give meaningful values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class FrameDelay
{
  private static long startTime = 0L;

  public static DataInputStream readFile(final String name) throws Exception {
    return new DataInputStream(findResourceStream(name));
  }

  /**
   * Resources are looked up from the root of the application's class path by prefixing "/", so a
   * name such as "txt.stg" resolves to "/txt.stg"; a missing file becomes an exception instead of
   * a null stream.
   */
  private static InputStream findResourceStream(final String text) throws Exception {
    InputStream inputStream;
    if ((inputStream = AppLink.midlet.getClass().getResourceAsStream("/" + text)) == null) {
      throw new Exception("Resource file not found: " + text);
    }
    return inputStream;
  }

  public static void markTime() {
    FrameDelay.startTime = System.currentTimeMillis();
  }

  public static int elapsedMillis() {
    return (int) (System.currentTimeMillis() - FrameDelay.startTime);
  }

  /**
   * Sleeps for whatever remains of frameTime since the last markTime; with frameTime 100 and 30 ms
   * already elapsed it sleeps 70 ms, and if 120 ms elapsed the negative value makes delay do
   * nothing.
   */
  public static void sleepUntilFrame(final int frameTime) {
    delay(frameTime - elapsedMillis());
  }

  /**
   * Zero or negative durations skip the sleep, and an interrupted sleep simply returns early.
   */
  public static void delay(final long n) {
    if (n > 0L) {
      try {
        Thread.sleep(n);
        return;
      } catch (Exception ex) {
        return;
      }
    }
  }

  /**
   * With a null body the connection is opened for a GET and null is returned without reading
   * anything. Otherwise the bytes are POSTed and each reply byte becomes one char before the whole
   * reply is turned back into bytes. Any exception yields whatever reply holds, which is null
   * unless the reply was already built.
   */
  public static byte[] httpRequest(final String url, final byte[] bytes) {
    HttpConnection httpConnection = null;
    byte[] reply = null;
    DataOutputStream dataOutputStream = null;
    DataInputStream dataInputStream = null;
    try {
      if (bytes == null) {
        httpConnection = (HttpConnection) Connector.open(url, Connector.READ, true);
        httpConnection.setRequestMethod("GET");
        return reply;
      }
      httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
      httpConnection.setRequestMethod("POST");
      httpConnection.setRequestProperty("Content-Type", "image/bmp");
      httpConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
      dataOutputStream = httpConnection.openDataOutputStream();
      for (int i = 0; i < bytes.length; ++i) {
        dataOutputStream.writeByte(bytes[i]);
      }
      dataInputStream = new DataInputStream(httpConnection.openInputStream());
      final StringBuffer sb = new StringBuffer();
      int read;
      while ((read = dataInputStream.read()) != -1) {
        sb.append((char) read);
      }
      reply = sb.toString().getBytes();
      return reply;
    } catch (Exception ex) {
      return reply;
    } finally {
      // Each close has its own guard so a failure closing one stream still lets the later ones and
      // the connection close.
      try {
        if (dataInputStream != null) {
          dataInputStream.close();
        }
      } catch (Exception ex2) {
      }
      try {
        if (dataOutputStream != null) {
          dataOutputStream.close();
        }
      } catch (Exception ex3) {
      }
      try {
        if (httpConnection != null) {
          httpConnection.close();
        }
      } catch (Exception ex4) {
      }
    }
  }

  /**
   * Returns false when platformRequest throws, and true otherwise.
   */
  public static boolean openPlatformUrl(final String url) {
    try {
      AppLink.midlet.platformRequest(url);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

}
