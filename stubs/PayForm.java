/*
 * Stand-in for the billing vendor's SMS payment dialog (the vendor SDK is not part of this
 * project). It builds the order from /dcn.bin through SmsBilling, shows the charge hint, sends
 * nothing and answers unpaid: PayCallback.onPayResult(false), then hands the display back to the
 * canvas it was given. PayPointScreen's own send asks the same answer. Only a test may set paid
 * to make it answer paid.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class PayForm extends Form implements CommandListener {
    static boolean paid;

    private final MIDlet midlet;
    private final Displayable back;
    private PayCallback callback;

    public PayForm(MIDlet midlet, Displayable back, String cpId, String gameId, String actionId, String typeId,
            byte price, String itemName, String payPointName, String serviceNumber) {
        super(payPointName);
        this.midlet = midlet;
        this.back = back;
        try {
            SmsOrderInfo order = SmsBilling.createChargeInfo(cpId, gameId, actionId, typeId, price);
            append(itemName + "\n" + order.chargeHint);
        } catch (RuntimeException e) {
            append(e.getMessage());
        }
        append("\u5ba2\u670d\u7535\u8bdd:" + serviceNumber);
        addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        setCommandListener(this);
    }

    public void setCallback(PayCallback callback) {
        this.callback = callback;
    }

    /** Whatever the player chooses, nothing is sent: the answer is unpaid unless a test set paid. */
    public void commandAction(Command c, Displayable d) {
        Display.getDisplay(midlet).setCurrent(back);
        callback.onPayResult(paid);
    }
}
