// Stand-in for a carrier's MMS service (not a real one): MicroEmulator's ConnectorImpl opens "mms://..." through
// org.microemu.cldc.mms.Connection. send() writes each message into a sub-folder of the folder named by the
// system property "mms.outbox" (default "mms-outbox"): one file per part (content id + extension) and address.txt.
package org.microemu.cldc.mms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
	private static final int MAX_SIZE = 307200;
	private static int sequence;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		return this;
	}

	/**
	 * Ignores type and returns a multipart message with no address, unlike JSR-205, where a client
	 * connection's new message takes the connection's destination; here only setAddress fills
	 * address.txt.
	 */
	public Message newMessage(String type)
	{
		return new Mms();
	}

	public void send(Message message) throws IOException
	{
		MessagePart[] parts = ((MultipartMessage) message).getMessageParts();
		int size = 0;
		for (MessagePart part : parts)
		{
			size += part.getContent().length;
		}
		if (size > MAX_SIZE)
		{
			throw new SizeExceededException(size + " bytes > " + MAX_SIZE);
		}
		File dir = new File(System.getProperty("mms.outbox", "mms-outbox"), new SimpleDateFormat("yyyyMMdd-HHmmss-").format(new Date()) + nextSequence());
		dir.mkdirs();
		for (MessagePart part : parts)
		{
			String type = part.getMIMEType().substring(part.getMIMEType().indexOf('/') + 1).replace("x-", "");
			Files.write(new File(dir, part.getContentID() + "." + (type.equals("plain") ? "txt" : type)).toPath(), part.getContent());
		}
		Files.write(new File(dir, "address.txt").toPath(), message.getAddress().getBytes("UTF-8"));
	}

	private static synchronized int nextSequence()
	{
		return ++sequence;
	}

	public void close()
	{
	}

	private static class Mms implements MultipartMessage
	{
		private String address;
		private final List<MessagePart> parts = new ArrayList<>();

		public String getAddress()
		{
			return address;
		}

		public void setAddress(String address)
		{
			this.address = address;
		}

		public boolean addMessagePart(MessagePart part)
		{
			return parts.add(part);
		}

		public MessagePart[] getMessageParts()
		{
			return parts.toArray(new MessagePart[0]);
		}
	}
}
