// Stand-in for JSR-205 javax.wireless.messaging.MessagePart (not the real API): only what MmsSender and the mms stub use.
package javax.wireless.messaging;

import java.util.Arrays;

public class MessagePart
{
	private final byte[] content;
	private final String mimeType, contentId;

	/**
	 * The JSR-205 class keeps contentLocation and enc and checks the size; this stub ignores both.
	 */
	public MessagePart(byte[] contents, int offset, int length, String mimeType, String contentId, String contentLocation, String enc) throws SizeExceededException
	{
		content = Arrays.copyOfRange(contents, offset, offset + length);
		this.mimeType = mimeType;
		this.contentId = contentId;
	}

	public byte[] getContent()
	{
		return content;
	}

	public String getMIMEType()
	{
		return mimeType;
	}

	public String getContentID()
	{
		return contentId;
	}
}
