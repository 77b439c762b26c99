/*
 * Lets the user set the maximum number of attempts per server and switch time correction on or
 * off, writing straight into the static Settings fields. The widgets are filled from Settings at
 * construction. On OK, the attempt count is validated first, and any failure shows a warning over
 * this form. Otherwise both options are stored and Settings.modified is set. Back returns without
 * changing anything.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Форма настроек.
 */
public final class SettingsForm extends Form implements CommandListener {
    midlet midlet;
    Displayable previous;

    TextField retriesField;
    ChoiceGroup correctionChoice;
    boolean correctionOn;

    SettingsForm(midlet midlet, Displayable previous) {
        // The title reuses the third main menu item.
        super(MainMenu.items[2]);
        this.midlet = midlet;
        this.previous = previous;

        // A field length of 1 allows one character. Together with the positive check below, that
        // limits the count to 1 through 9.
        retriesField = new TextField("Макс. число попыток на сервер:", "" + Settings.maxAttempts,
                1, TextField.NUMERIC);
        append(retriesField);
        correctionChoice = new ChoiceGroup("",
                Choice.MULTIPLE);
        correctionChoice.append("Коррекция времени", null);
        // Only the value 1 counts as on, and OK writes 1 or 0 back.
        correctionOn = Settings.timeCorrection == 1;
        correctionChoice.setSelectedIndex(0, correctionOn);
        append(correctionChoice);

        addCommand(midlet.okCommand);
        addCommand(midlet.backCommand);
    }

    public final void show() {
        Display.getDisplay(midlet).setCurrent(this);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == midlet.okCommand) {
            // Проверяем вводимое число
            String retries = retriesField.getString().trim();
            if (retries.equals("")) {
                new MessageForm(midlet, this, "Внимание!").
                        showMessage("Поле ввода не может быть пустым");
                return;
            }
            try {
                int max =  Integer.parseInt(retries);
                if (max < 1) {
                    new MessageForm(midlet, this, "Внимание!").
                            showMessage("Число д.б. положительным!");
                    return;
                } else {
                    Settings.maxAttempts = max;
                }
            } catch (NumberFormatException nfe) {
                new MessageForm(midlet, this, "Внимание!").
                        showMessage("Введено не число!");
                return;
            }
            // Correction is stored only after the count passes, so a rejected count leaves both
            // options unchanged.
            Settings.timeCorrection = correctionChoice.isSelected(0) ? 1 : 0;
            Settings.modified = true;
        }
        Display.getDisplay(midlet).setCurrent(previous);
    }

}
