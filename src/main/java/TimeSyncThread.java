import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Класс, запрашивающий время с сервера в отдельном потоке.
 *
 */
public final class TimeSyncThread extends Thread {
    String url; // Адрес сервера
    ServerTimesForm listener; // Форма, которая ожидает наше время в качестве слушателя
    // Дата отправки и получения запроса
    long st, et;
    int serverIndex; // Номер сервера в списке

    /**
     * The thread starts in the constructor, so creating one sends the request.
     */
    TimeSyncThread(String url, ServerTimesForm listener, int serverIndex) {
        this.listener = listener;
        this.url = url.startsWith("http://") ? url : "http://" + url;
        this.serverIndex = serverIndex;
        this.start();
    }

    // Код, который исполняется в другом потоке
    public final void run() {
        HttpConnection conn = null;

        try {
            try {
                // Открываем соединение
                conn = (HttpConnection) Connector.open(url);
                // getDate moves the connection to the connected state and sends the request, so et
                // - st covers the round trip.
                st = TimeFormatter.currentMillis();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent",
                        "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                conn.setRequestProperty("Content-Language",
                        System.getProperty("microedition.locale"));
                // The Date header in milliseconds, or 0 if the header is absent.
                long tm = conn.getDate();
                et = TimeFormatter.currentMillis();
                listener.onTimeReceived(tm, (et - st), serverIndex);
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by onTimeReceived itself, leads to onRetry.
            listener.onRetry(serverIndex);
        }
    }

}
