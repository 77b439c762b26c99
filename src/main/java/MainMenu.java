/**
 * Основное меню программы.
 *
 */
public final class MainMenu {
    // Имена пунктов меню (строки)
    static final String[] items = new String[] {"Старт!", "Адреса", "Настройки",
        "Помощь", "О программе", "Выход"};
}
