package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test side only: takes the place of MicroEmulator's sms:// connection on the test class path.
 * It records each text sent and refuses it (unpaid) unless a test sets paid.
 */
public class Connection implements MessageConnection, ClosedConnection {
    /**
     * False by default, so every send throws IOException and the game sees a failed send.
     */
    public static volatile boolean paid;
    public static volatile String lastAddress;
    public static volatile String lastText;
    /**
     * Set by open and used as the destination of messages made without an explicit address.
     */
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            private String text;
            private String addr = to;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String s) {
                text = s;
            }

            public String getAddress() {
                return addr;
            }

            public void setAddress(String s) {
                addr = s;
            }

            // Messages built here carry no timestamp.
            public Date getTimestamp() {
                return null;
            }
        };
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() {
        return null;
    }

    /**
     * Both fields are written before the paid check, so a refused message is still visible to
     * tests; the cast requires a TextMessage.
     */
    public void send(Message message) throws IOException {
        lastAddress = message.getAddress();
        lastText = ((TextMessage) message).getPayloadText();
        if (!paid) {
            throw new IOException("unpaid");
        }
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
