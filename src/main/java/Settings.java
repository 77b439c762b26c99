/**
 * Holds the global options as static fields and loads and saves them, together with the server
 * list, through a record store named ServerTime. Record 1 holds timeCorrection and record 2 holds
 * maxAttempts, both as decimal text. Each record from 3 on holds one server as "shift::url". load
 * appends these to midlet.serverUrls and midlet.offsets, skips records shorter than nine
 * characters, and gives shift "0" to records without "::". save writes only when modified is set
 * and rewrites records 1 to 2+n for n servers. It then overwrites leftover records, up to the
 * count seen at load, with "0::null"; for example, going from 5 to 3 servers blanks records 6 and
 * 7. Unparsable option values keep their defaults.
 */
public final class Settings {
    public static int timeCorrection = 1; // Корректировать время ли?
    // Максимум попыток на сервер
    public static int maxAttempts = 1;
    public static boolean modified = false; // Были ли в настройках изменения

    private midlet midlet;
    private RecordStorage storage = null;
    private int storedCount = 3;

    public Settings(midlet midlet) {
        this.midlet = midlet;
        storage = new RecordStorage("ServerTime");
    }

    public final int getRecordCount() {
        return storage.getRecordCount();
    }

    public final void load() {
        String curRecord = storage.readRecord(1);
        if (curRecord != null) {
            try {
               timeCorrection = Integer.parseInt(curRecord);
            } catch (NumberFormatException nfe) {
            }
        }
        curRecord = storage.readRecord(2);
        if (curRecord != null) {
            try {
               maxAttempts = Integer.parseInt(curRecord);
            } catch (NumberFormatException nfe) {
            }
        }

        for (int i = 3; i <= getRecordCount(); i++) {
            curRecord = storage.readRecord(i);
            // Пустые записи пропускаем
            if (curRecord.indexOf("0::null") == 0 &&
                    curRecord.length() == 7) {
                continue;
            }
            if (curRecord.length() < 9) {
                continue;
            }
            int delimIndex = curRecord.indexOf("::");
            if (delimIndex > 0) {
                midlet.serverUrls.addElement(curRecord.substring(delimIndex + 2));
                midlet.offsets.addElement(curRecord.substring(0, delimIndex));
            } else {
                // Запись без сдвига - считаем его нулевым
                midlet.serverUrls.addElement(curRecord);
                midlet.offsets.addElement("0");
            }
        }
        // Обновляем число записей
        storedCount = getRecordCount();
    }

    public final void save() {
        if (modified) {
            storage.writeRecord(1, Integer.toString(timeCorrection));
            storage.writeRecord(2, Integer.toString(maxAttempts));
            for (int i = 3; i < 3 + midlet.serverUrls.size(); i++) {
                String record = midlet.offsets.elementAt(i - 3).toString() + "::" +
                        midlet.serverUrls.elementAt(i-3).toString();
                storage.writeRecord(i, record);
            }
            int usedRecords = 2 + midlet.serverUrls.size();
            if (usedRecords < storedCount) {
                // Надо затереть последние записи
                for (int i = usedRecords; i < storedCount; i++) {
                    storage.writeRecord(i + 1, "0::null");
                }
            }
        }
    }

    public final void close() {
        storage.close();
    }

}
