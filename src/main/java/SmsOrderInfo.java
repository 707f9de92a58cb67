/**
 * Carries one SMS order: free and charged numbers with their contents, a charge hint, message
 * count and unit price, plus enabled, sequence, retry and timestamp fields that toString leaves
 * out.
 */
public final class SmsOrderInfo {
    public boolean enabled;
    public String freeNumber = "";
    public String freeContent = "";
    public String chargeNumber = "";
    public String chargeContent = "";
    public String chargeHint = "";
    public int chargeCount;
    public int unitPrice;
    public int sequence = 0;
    public int retryCount = 0;
    public long timestamp;

    /**
     * Builds seven labelled lines, one each for both numbers, both contents, the count, the unit
     * price and the hint, and ends with a blank line; an empty string prints as nothing after its
     * label.
     */
    public final String toString() {
        StringBuffer stringBuffer;
        StringBuffer stringBuffer2 = stringBuffer = new StringBuffer();
        stringBuffer2.append(new StringBuffer().append("免费号码:").append(this.freeNumber).append("\n").toString());
        stringBuffer2.append(new StringBuffer().append("免费内容:").append(this.freeContent).append("\n").toString());
        stringBuffer2.append(new StringBuffer().append("收费号码:").append(this.chargeNumber).append("\n").toString());
        stringBuffer2.append(new StringBuffer().append("收费内容:").append(this.chargeContent).append("\n").toString());
        stringBuffer2.append(new StringBuffer().append("收费条数:").append(this.chargeCount).append("\n").toString());
        stringBuffer2.append(new StringBuffer().append("收费单价:").append(this.unitPrice).append("\n").toString());
        stringBuffer2.append(new StringBuffer().append("收费提示语:").append(this.chargeHint).append("\n\n").toString());
        return stringBuffer2.toString();
    }
}
