/*
 * Shows one text message on its own screen with a back command. Any command on it returns the
 * display to the screen given at construction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Форма с информационным сообщением.
 */
public final class MessageForm extends Form implements CommandListener {
    StringItem messageItem;
    midlet midlet;
    Displayable returnTo;

    public MessageForm(midlet midlet, Displayable returnTo, String title) {
        super(title);
        this.midlet = midlet;
        this.returnTo = returnTo;
        messageItem = new StringItem("", "");
        this.append(messageItem);
        this.addCommand(midlet.backCommand);
    }

    public final void showMessage(String message) {
        messageItem.setText(message);
        Display.getDisplay(midlet).setCurrent(this);
        setCommandListener(this);
    }

    /**
     * Every command lands here, not just back, and each one goes to returnTo. The form adds only
     * the back command, so back is the one a user sees.
     */
    public final void commandAction(Command c, Displayable d) {
        Display.getDisplay(midlet).setCurrent(returnTo);
    }

}
