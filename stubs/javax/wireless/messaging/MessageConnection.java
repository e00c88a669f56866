// Stand-in for the phone's SMS API (JSR-120 Wireless Messaging, javax.wireless.messaging),
// which no registry serves: only the members that Config calls.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
