// Stand-in for the vendor's connection wrapper (wrapper.Connector), which no registry serves.
// open("sms://NUMBER") gives a MessageConnection. Sending a pay-point SMS is billing, and on this
// machine nothing is paid: send throws an IOException, so the pay page ends in its failure state.
// Only a test's own call of setDelivering(true) makes a send succeed.
package wrapper;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Connector {

    private static boolean delivering;

    public static void setDelivering(boolean on) {
        delivering = on;
    }

    public static Object open(String name) throws IOException {
        if (name == null || !name.startsWith("sms://")) {
            throw new IOException("not an sms address: " + name);
        }
        return new SmsConnection(name);
    }

    static class SmsConnection implements MessageConnection {
        final String address;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            SmsMessage message = new SmsMessage();
            message.address = address;
            return message;
        }

        public void send(Message message) throws IOException {
            if (!delivering) {
                throw new IOException("no SMS service on this machine: nothing is paid");
            }
        }
    }

    static class SmsMessage implements TextMessage {
        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
