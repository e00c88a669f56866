// Stand-in for the vendor's SMS billing agent (billing.sms.agent.BillingAgent), which no registry
// serves. It has no channel data: readMode answers a mode that is neither MODE_0 nor MODE_1, so
// Config keeps the messages and numbers of payPoint.txt; the read methods answer null or empty.
// It never reports anything as paid.
package billing.sms.agent;

import javax.microedition.midlet.MIDlet;

public class BillingAgent {

    private final MIDlet midlet;

    public BillingAgent(MIDlet midlet) {
        this.midlet = midlet;
    }

    public byte readMode() {
        return -1;
    }

    public String[] readPair(int index) {
        return new String[] {"", ""};
    }

    public String readFeeCode() {
        return "";
    }

    public String readProvider() {
        return "";
    }

    public String readKeyword() {
        return "";
    }

    public String readExtraCode() {
        return "";
    }

    public String readSubCode() {
        return "";
    }

    public String[] readEntry(int resourceId, int appId) {
        return null;
    }

    public String paymentUrl() {
        return midlet == null ? null : midlet.getAppProperty("PaymentUrl");
    }
}
