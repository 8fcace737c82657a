import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

public final class MmsSender
{
    private static Vector parts;
    private static int     partCounter;
    private static int    languageId;
    
    public static String sendMms(String phoneNumber, String text, Image image,
        int languageId)
        throws Exception
    {
        MmsSender.languageId = languageId;
        resetParts();
        // Checks run in order: null number, null text, non-numeric trimmed number, empty trimmed
        // text, then more than 160 characters.
        if (phoneNumber == null) {
            throw new IllegalArgumentException("Null phone number not allowed.");
        } else if (text == null) {
            throw new IllegalArgumentException("Null message not allowed.");
        }
        String phone;
        if (!GameUtils.isNumeric(phone = phoneNumber.trim())) {
            throw new IllegalArgumentException("Invalid phone number.");
        }
        String label;
        if ((label = text.trim()).length() == 0) {
            throw new IllegalArgumentException("Empty message not allowed.");
        }
        if (label.length() > 160) {
            throw new IllegalArgumentException("Message longer than 160 characters not allowed.");
        }
        // Part order and content ids: image id0, message id1, localized line id2.
        addImagePart(parts, ImageEncoder.encode(image).toByteArray());
        // Text parts start with a carriage return, and addTextPart appends another.
        addTextPart(parts, new StringBuffer().append('\r').append(label).toString());
        addTextPart(parts, new StringBuffer().append('\r').append(TextUtil.getText(languageId, 19)).toString());
        MessageConnection connection = null;
        String url = new StringBuffer().append("mms://").append(phone).toString();
        // Starts as the success text and is replaced only when sending throws.
        String msg = TextUtil.getText(languageId, 14);
        try {
            MultipartMessage message;
            (message = (MultipartMessage) (connection = (MessageConnection) Connector.open(url)).newMessage("multipart")).setAddress(url);
            MessagePart[] messageParts = toMessageParts(parts);
            for (int i = 0; i < messageParts.length; i++) {
                message.addMessagePart(messageParts[i]);
            }
            connection.send(message);
        } catch (SizeExceededException e) {
            msg = TextUtil.getText(languageId, 11);
        } catch (Exception e) {
            msg = TextUtil.getText(languageId, 12);
        } finally {
            // The connection is closed even when sending failed.
            if (connection != null) {
                connection.close();
            }
        }
        return msg;
    }

    private static void resetParts()
    {
        parts = new Vector();
        partCounter = 0;
    }

    private static void addTextPart(Vector vector, String text) throws Exception
    {
        String contentType = "text/plain";
        String charset = "UTF-8";
        byte[] bytes = new StringBuffer().append(text).append('\r').toString().getBytes(charset);
        // Content id is "id" plus the running counter, which increases after every part so each id
        // differs.
        addPart(vector, new MessagePart(bytes, 0, bytes.length, contentType, new StringBuffer().append("id").append(partCounter).toString(), "contentLocation", charset));
        partCounter++;
    }

    private static void addImagePart(Vector vector, byte[] imageBytes) throws Exception
    {
        addPart(vector, new MessagePart(imageBytes, 0, imageBytes.length, "image/x-bmp", new StringBuffer().append("id").append(partCounter).toString(), "cartoon", "UTF-8"));
        partCounter++;
    }

    private static MessagePart[] toMessageParts(Vector vector)
    {
        MessagePart[] messageParts = new MessagePart[vector.size()];
        vector.copyInto(messageParts);
        return messageParts;
    }

    private static void addPart(Vector vector, MessagePart part)
    {
        vector.addElement(part);
    }

}
