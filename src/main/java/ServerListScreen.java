/*
 * Edits the server list while keeping three parallel sequences in step: the visible list entries,
 * midlet.serverUrls and midlet.offsets, where offsets holds hour shifts as strings. Add and edit
 * share one form. mode records which of the two is open, and selected keeps the list position
 * captured when the command was pressed, so the OK handler knows where to insert or which entry to
 * replace. Each change to the list sets Settings.modified. Call show to attach the listener and
 * display the list.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Окно списка серверов, с возможностью основных действий со списком.
 */
public final class ServerListScreen extends List implements CommandListener {
    midlet midlet;
    Displayable previous;
    Command addCmd, editCmd, deleteCmd, upCmd, downCmd; // Команды
    /* Текущий режим: 0 = показывается основной список, 
     * 1 = мы добавляем сервер, 2 = редактируем сервер */
    int mode;
    String baseTitle;
    /**
     * List index captured by add or edit and read later by the OK handler. With add, -1 (nothing
     * highlighted) means the new server goes to the end.
     */
    int selected;

    // Форма для добавления/редактирования сервера
    Form serverForm;

    // Поля ввода на форме
    TextField urlField, shiftField;

    ServerListScreen(midlet midlet, Displayable previous, String title) {
        // The title carries the server count; for example, title "Servers" with three entries
        // gives "Servers: 3". updateTitle rebuilds it after adds and deletes.
        super(title + ": " + midlet.serverUrls.size(), List.IMPLICIT);
        this.midlet = midlet;
        this.previous = previous;
        baseTitle = title;

        for (int i = 0; i < midlet.serverUrls.size(); i++) {
            // List entries mirror serverUrls index for index. Every later change touches the list,
            // serverUrls and offsets at the same position.
            append(midlet.serverUrls.elementAt(i).toString(), null);
        }

        addCmd = new Command("Добавить", Command.ITEM, 1);
        editCmd = new Command("Изменить", Command.ITEM, 1);
        deleteCmd = new Command("Удалить", Command.ITEM, 1);
        upCmd = new Command("Вверх", Command.ITEM, 1);
        downCmd = new Command("Вниз", Command.ITEM, 1);
        addCommand(midlet.backCommand);
        addCommand(addCmd);
        addCommand(editCmd);
        addCommand(deleteCmd);
        addCommand(upCmd);
        addCommand(downCmd);

        // Создаем форму
        serverForm = new Form("Сервер");
        serverForm.addCommand(midlet.backCommand);
        serverForm.addCommand(midlet.okCommand);
        urlField = new TextField("Адрес URL:", "",
                100, TextField.URL);
        serverForm.append(urlField);
        // Three characters fit a signed two-digit shift such as -12. The allowed range itself is
        // checked when OK is pressed.
        shiftField = new TextField("Сдвиг времени от сервера, час:",
                "", 3, TextField.NUMERIC);
        serverForm.append(shiftField);
        // The form shares this listener, so commandAction also gets back and OK from the form.
        // mode tells which screen a back press came from.
        serverForm.setCommandListener(this);

        mode = 0;

    }

    private void updateTitle() {
        this.setTitle(baseTitle + ": " + midlet.serverUrls.size());
    }

    public final void show() {
        this.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(this);
    }

    // Обрабатываем все команды, в том числе и формы
    public final void commandAction(Command c, Displayable d) {
        if (c == midlet.backCommand) {
            // Нажата «Назад»
            if (mode == 0) {
                Display.getDisplay(midlet).setCurrent(previous);
            } else {
                // Мы попали сюда из формы
                mode = 0;
                Display.getDisplay(midlet).setCurrent(this);
            }
        } else if (c == addCmd) {
            // Надо добавить сервер
            selected = this.getSelectedIndex();
            mode = 1;
            urlField.setString("");
            shiftField.setString("0");
            Display.getDisplay(midlet).setCurrent(serverForm);
        } else if (c == editCmd) {
            // Нажато «Изменить»
            selected = this.getSelectedIndex();
            if (selected > -1) {
                mode = 2;
                urlField.setString(this.getString(selected));
                // Сдвиг в часах для выбранного сервера
                int hours;
                try {
                    // offsets holds strings, so the stored shift is parsed back. An unparsable
                    // value is shown as 0.
                    hours = Integer.parseInt(midlet.offsets.elementAt(selected).toString());
                } catch (NumberFormatException nfe) {
                    hours = 0;
                }
                shiftField.setString(hours + "");
                Display.getDisplay(midlet).setCurrent(serverForm);
            }

        } else if (c == deleteCmd) {
            if (this.size() > 0) {
                selected = getSelectedIndex();
                if (selected > -1) {
                    // The same index is removed from all three sequences to keep them aligned.
                    this.delete(selected);
                    midlet.serverUrls.removeElementAt(selected);
                    midlet.offsets.removeElementAt(selected);
                    // Список изменился, надо сохранить
                    Settings.modified = true;
                    if (this.size() < 1) {
                        // Список серверов пуст
                        new MessageForm(midlet, this, "Внимание!").
                                showMessage("Список серверов пуст");
                    }
                    // The title changes only on add and delete, because a move or an edit keeps
                    // the count.
                    updateTitle();
                }
            }
            
        } else if (c == upCmd) {
            // Moving up needs at least two entries and a selection below the top. Index 0 does
            // nothing.
            if (this.size() > 1) {
                selected = getSelectedIndex();
                if (selected > 0) {
                    String s = getString(selected);
                    String os = midlet.offsets.elementAt(selected).toString();
                    this.delete(selected);
                    // Moves the entry by deleting it and reinserting it one slot higher. For
                    // example, the entry at 2 goes to 1, and the former entry 1 shifts to 2. Both
                    // vectors repeat the same steps.
                    this.insert(selected - 1, s, null);
                    midlet.serverUrls.removeElementAt(selected);
                    midlet.offsets.removeElementAt(selected);
                    midlet.serverUrls.insertElementAt(s, selected - 1);
                    midlet.offsets.insertElementAt(os, selected - 1);
                    Settings.modified = true;
                }
            }
        } else if (c == downCmd) {
            if (this.size() > 1) {
                selected = getSelectedIndex();
                // The last entry cannot move down.
                if (selected < this.size() - 1) {
                    String s = getString(selected);
                    String os = midlet.offsets.elementAt(selected).toString();
                    this.delete(selected);
                    midlet.serverUrls.removeElementAt(selected);
                    midlet.offsets.removeElementAt(selected);
                    // size has already shrunk by one here. With 3 entries and selected 1, size is
                    // now 2, so 1 == 1 and the entry is appended at index 2.
                    if (selected == this.size() - 1) {
                        this.append(s, null);
                        midlet.serverUrls.addElement(s);
                        midlet.offsets.addElement(os);
                    } else {
                        // Otherwise the entry is reinserted one slot lower. For example, with 4
                        // entries and selected 0, size is 3 after the delete and the entry goes
                        // back in at 1.
                        this.insert(selected + 1, s, null);
                        midlet.serverUrls.insertElementAt(s, selected + 1);
                        midlet.offsets.insertElementAt(os, selected + 1);
                    }
                    Settings.modified = true;
                }
            }
        } else if (c == midlet.okCommand) {
            // Необходимо внести изменения в список
            String url = urlField.getString().trim();
            String shifts = shiftField.getString().trim();
            // Both fields are checked after trimming. The warning returns to the form and mode
            // stays set, so the form is still live for another try.
            if (url.length() < 1 || shifts.length() < 1) {
                new MessageForm(midlet, serverForm, "Внимание!").
                        showMessage("Поле ввода не может быть пустым");
                return;
            }
            // Проверяем, что поле сдвига заполнено числом и число в пределах
            int shift = 0;
            try {
                shift = Integer.parseInt(shifts);
                // The allowed hour shift is -12 through 11, so 12 is rejected.
                if (shift < -12 || shift > 11) {
                    new MessageForm(midlet, serverForm, "Внимание!").
                            showMessage("Сдвиг в часах д.б. от -12 до 11!");
                    return;
                }
            } catch (NumberFormatException nfe) {
                new MessageForm(midlet, serverForm, "Внимание!").
                        showMessage("Введено не число!");
                return;
            }

            // Все проверки пройдены, число правильное, вносим изменения
            if (mode == 1) {
                // Мы добавляем новый сервер
                if (selected < 0) {
                    // Добавляем в конец
                    this.append(url, null);
                    midlet.serverUrls.addElement(url);
                    // The shift is stored as its trimmed text, matching the string form that
                    // offsets holds everywhere else.
                    midlet.offsets.addElement(shifts);
                } else {
                    // Добавляем перед выбранным
                    this.insert(selected, url, null);
                    midlet.serverUrls.insertElementAt(url, selected);
                    midlet.offsets.insertElementAt(shifts, selected);
                }

                updateTitle();
                Settings.modified = true;
            } else if (mode == 2) {
                // Мы редактируем сервер
                this.set(selected, url, null);
                midlet.serverUrls.setElementAt(url, selected);
                midlet.offsets.setElementAt(shifts, selected);
                Settings.modified = true;
            }

            // В любом случае можно вернуться к списку
            mode = 0;
            Display.getDisplay(midlet).setCurrent(this);
        }        
    }


}
