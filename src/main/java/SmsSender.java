/*
 * Sends one text SMS carrying code to the channel and then calls smsResult on its owner with the
 * outcome. run opens the connection, sends the message, closes the connection and only then
 * reports, on whatever thread runs it.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text SMS to sms:// + channel and reports the outcome to its owner's smsResult.
 */
public final class SmsSender implements Runnable {
    private final gameSms owner;
    private final String channel;
    private final String code;

    public SmsSender(gameSms owner, String channel, String code) {
        this.owner = owner;
        this.channel = channel;
        this.code = code;
    }

    public void run() {
        boolean sent = false;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + channel);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(code);
            connection.send(message);
            // sent is set only after send returns, so a later failure in close still reports true.
            sent = true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Every run reaches this call exactly once, with false when anything thrown stopped the
        // send.
        owner.smsResult(sent);
    }
}
