// Stand-in for the operator's SMS billing service, which is not rebuilt: the class MicroEmulator's
// Connector opens for "sms://" addresses. It keeps the payload of each message handed to send, in
// order, and answers unpaid: send throws IOException. Only a test's own call to accept(true) makes
// it take messages.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    private static boolean accepting = false;
    public static final Vector messages = new Vector();

    private boolean closed = false;

    public static void accept(boolean accept)
    {
        accepting = accept;
    }

    public javax.microedition.io.Connection open(String name)
    {
        return new Connection();
    }

    public Message newMessage(String type)
    {
        return new Text();
    }

    public void send(Message msg) throws IOException
    {
        if (closed)
        {
            throw new IOException("connection closed");
        }
        messages.addElement(((Text) msg).payload);
        if (!accepting)
        {
            throw new IOException("not paid");
        }
    }

    public void close()
    {
        closed = true;
    }

    private static class Text implements TextMessage
    {
        String address;
        String payload;

        public void setAddress(String address)
        {
            this.address = address;
        }

        public void setPayloadText(String data)
        {
            payload = data;
        }
    }
}
