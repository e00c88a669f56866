// Stand-in for the phone's SMS API (JSR-120 Wireless Messaging, javax.wireless.messaging),
// which no registry serves: only the members that Config calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
