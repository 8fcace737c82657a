// Stand-in for JSR-205 javax.wireless.messaging.MultipartMessage (not the real API): only what MmsSender and the mms stub use.
package javax.wireless.messaging;

public interface MultipartMessage extends Message
{
	boolean addMessagePart(MessagePart part) throws SizeExceededException;

	MessagePart[] getMessageParts();
}
