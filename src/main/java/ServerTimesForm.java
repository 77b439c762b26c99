import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Основная форма, в которой показываются время с серверов
 * и в первой строке - системное время с телефона.
 */
public final class ServerTimesForm extends Form implements CommandListener {
    midlet midlet;
    Displayable previous;

    public Timer timer = null; // Таймер обновления
    public ClockRefreshTask refreshTask = null; // Задание обновления экрана

    TimeFormatter formatter;
    String title;
    
    public Vector servers; //Адреса серверов
    public Vector shifts; // Сдвиги времени серверов от локального - в часах
    public StringItem items[]; // Отображаемые строки с временем серверов
    // Признак того, что мы уже получили время с сервера
    public boolean synced[];
    // Смещения времени серверов относительно системного, в миллисекундах
    public long offsets[];

    int index, retryCount, labelLength;
    String  currentUrl, diffSuffix; 
    long diff;

    // Обновляем времена каждую секунду
    public final void refresh() {
        // Локальное время всегда обновляется
        items[0].setText(formatter.formatNow());
        
        // Для синхронизированных серверов обновляем и их время
        for (int i = 1; i <= servers.size(); i++) {
            if (synced[i]) {
                items[i].setText(formatter.formatTime
                        (TimeFormatter.currentMillis() + offsets[i]));
            }
        }
    }

    /**
     * The arrays have one extra slot: index 0 is the local clock, and index i+1 belongs to server
     * element i. Servers are queried one at a time; each callback starts the next query.
     */
    ServerTimesForm(midlet midlet, Displayable previous, String title,
            Vector servers, Vector shifts) {
        super(title);
        this.midlet = midlet;
        this.previous = previous;
        this.servers = servers;
        this.shifts = shifts;
        this.title = title;
        
        addCommand(midlet.backCommand);
        Display.getDisplay(midlet).setCurrent(this);        
        setCommandListener(this);
        formatter = new TimeFormatter();
        // Создаем массив для отображения временных строк
        items = new StringItem[servers.size() + 1];
        synced = new boolean[servers.size() + 1];
        synced[0] = true; // Первый элемент всегда «синхронизирован»
        offsets = new long[servers.size() + 1];
        offsets[0] = 0;
        for (int i = 1; i < servers.size() + 1; i++) {
            synced[i] = false;
            offsets[i] = 0;
        }

        // With no servers, no timer is started and no query is made, so commandAction finds timer
        // null.
        if (servers.size() < 1) {
            // Список серверов пуст
            items[0] = new StringItem("Внимание!", "Список серверов пуст");
            append(items[0]);            
            return; // Дальше идти не надо
        }
        // Отображаем текущее время - оно всегда вверху
        items[0] = new StringItem("Системное время", formatter.formatNow());
        append(items[0]);

        // Отображаем другие адреса
        for (index = 0; index < servers.size(); index++) {
            items[index + 1] = new StringItem(servers.elementAt(index).toString(), "--:--:--");
            append(items[index + 1]);
        }

        // Запускаем счетчик обновлений
        timer = new Timer();
        refreshTask = new ClockRefreshTask(this);
        timer.scheduleAtFixedRate(refreshTask, 0, 1000);


        // requestNext increments first, so -1 makes the first query go to server 0 (row 1).
        index = -1; // Это значение нужно, чтобы следующий шаг заполнил корректно
        // Переходим непосредственно к запросам
        requestNext();
    }

    private void requestNext() {
        if (index < servers.size() - 1) {
            // Индекс + 1 = номер элемента на форме
            retryCount = 0;
            index++;
            // The URL is read from the row label before a diff suffix is appended to it.
            currentUrl = items[index+1].getLabel();
            labelLength = currentUrl.length();
            // The title shows at most 10 characters of the URL plus the attempt number, e.g.
            // "[1]".
            if (labelLength > 10) {
                labelLength = 10;
            }
            this.setTitle(currentUrl.substring(0, labelLength) + " [" +
                    (retryCount+1) + "]");
            new TimeSyncThread(currentUrl, this, index);
        } else {
            // Все серверы опрошены
            this.setTitle(title);
        }
    }

    /**
     * Runs on the TimeSyncThread. offsets stores server time minus phone time plus the hour shift;
     * a server 2 s ahead with shift 3 gives 10 802 000 ms.
     */
    public final void onTimeReceived(long time, long delay, int serverIndex) {
        // Разница между временем сервера и системным
        diff = time - TimeFormatter.currentMillis();
        /* Сдвиг сервера в часах - достаточно просто добавить нужное количество времени -
         * в миллисекундах */
        long shift;
        try {
            shift = Long.parseLong(shifts.elementAt(serverIndex).toString());
        } catch (NumberFormatException nfe) {
            shift = 0;
        }
        // Hours to milliseconds: 3 becomes 10 800 000.
        shift*=3600000;
        if (shift != 0) diff += shift;
        // Отдельно, эту поправку надо записать, чтобы при последующих обновлениях
        // добавлять ее к системному времени
        offsets[serverIndex + 1] = diff;

        // Отображаем разницу времен в секундах
        diff/=1000;
        if (diff == 0) {
            diffSuffix = "";
        } else if (diff < -60) {
            // Если разница отрицательная и огромная
            diffSuffix = " [<<]";
        } else if (diff > 60) {
            // Если разница положительная и огромная
            diffSuffix = " [>>]";
        } else {
            diffSuffix = " [" + diff + "]";
        }
        items[serverIndex+1].setLabel(items[serverIndex+1].getLabel() + diffSuffix);

        /* Если человек указал коррекцию времени, то цифры должны
         * показываться, учитывая приблизительное время пересылки. */
        if (Settings.timeCorrection != 0) {
            // Делим задержку пополам
            time += delay/2;
            offsets[serverIndex + 1] += delay/2;
        }
        items[serverIndex+1].setText(formatter.formatTime(time + shift));
        synced[serverIndex+1] = true; // Время получено

        requestNext(); // Переходим к следующему номеру
    }

    /**
     * Allows maxAttempts retries after the first try, so a value of 1 means two requests per
     * server. After that the server is skipped and keeps "--:--:--".
     */
    public final void onRetry(int serverIndex) {
        // Сервер недоступен или возникли какие-нибудь проблемы. или неправильный адрес
        /* Если у нас еще не все попытки использованы на текущем сервере, повторяем
         * запрос на том же сервере. */
        if (retryCount < Settings.maxAttempts) {
            retryCount++;
            this.setTitle(currentUrl.substring(0, labelLength) + " [" +
                    (retryCount+1) + "]");
            new TimeSyncThread(currentUrl, this, serverIndex);
        } else {
            requestNext();
        }
    }

    // Нажата «Назад»
    public final void commandAction(Command c, Displayable d) {
         // Stops the repaints before leaving. A query already started keeps running and may still
         // call back.
         if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Display.getDisplay(midlet).setCurrent(previous);
    }

    
}
