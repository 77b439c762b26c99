/*
 * Runs the ServerTime program as a MIDlet. The first startApp builds a Settings object, loads it
 * and builds an implicit List menu from MainMenu.items. Resumes only show that menu again.
 * commandAction routes each menu index to a screen, message or exit. It passes each screen this
 * MIDlet and the menu to return to. The screens share serverUrls, offsets, backCommand and
 * okCommand. Exit saves and closes the settings before the MIDlet ends.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Мидлет ServerTime: запускает программу и связывает все экраны
 * через основное меню.
 */
public final class midlet extends MIDlet implements CommandListener {
    // Адреса серверов и их сдвиги в часах (строки)
    public Vector serverUrls = new Vector();
    /**
     * Parallel to serverUrls: entry i holds the hour shift, as a string such as "-2", for server
     * i, so the two vectors must change together.
     */
    public Vector offsets = new Vector();

    // Общие команды всех экранов
    public Command backCommand = new Command("Назад", Command.BACK, 1);
    public Command okCommand = new Command("OK", Command.OK, 1);

    Settings settings = null;
    List menu;

    protected final void startApp() {
        if (settings == null) {
            // startApp also runs again after a pause, so this null check keeps loading and menu
            // building to the first start.
            settings = new Settings(this);
            settings.load();
            menu = new List("ServerTime", List.IMPLICIT, MainMenu.items, null);
            menu.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(menu);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        settings.save();
        settings.close();
    }

    public final void commandAction(Command c, Displayable d) {
        // The command that fired is never checked; the action follows only the menu's selected
        // index.
        int item = menu.getSelectedIndex();
        if (item == 0) {
            new ServerTimesForm(this, menu, MainMenu.items[0], serverUrls, offsets);
        } else if (item == 1) {
            new ServerListScreen(this, menu, MainMenu.items[1]).show();
        } else if (item == 2) {
            new SettingsForm(this, menu).show();
        } else if (item == 3) {
            new MessageForm(this, menu, MainMenu.items[3]).showMessage(
                    "«Старт!» - время с серверов под системным временем телефона.\n"
                    + "«Адреса» - список серверов: добавить, изменить, удалить, "
                    + "переместить. Сдвиг - разница в часах с временем сервера.\n"
                    + "«Настройки» - число попыток на сервер и коррекция "
                    + "времени на задержку ответа.\n"
                    + "«Выход» - сохранить настройки и выйти.");
        } else if (item == 4) {
            new MessageForm(this, menu, MainMenu.items[4]).showMessage(
                    "ServerTime\nПоказывает время веб-серверов (заголовок Date "
                    + "ответа HTTP) рядом с системным временем телефона.");
        } else if (item == 5) {
            // Saving happens here by hand because notifyDestroyed does not make the platform call
            // destroyApp.
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
