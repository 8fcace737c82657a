// Stand-in for JSR-205 javax.wireless.messaging.MessageConnection (not the real API): only what MmsSender uses.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
