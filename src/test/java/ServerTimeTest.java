/*
 * Starts the real MIDlet in headless MicroEmulator with in-memory record storage. Each test first
 * resets the static Settings fields. Tests drive screens by calling their commandAction with the
 * MIDlet's own commands, as key presses would. They then read the visible screen through
 * current(), which first drains the display's event queue. A local HttpServer answers with empty
 * 200 responses and adds its own Date header. The server's time is therefore the machine clock,
 * which checkClock compares with the shown time strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Запускает настоящий midlet в MicroEmulator без экрана и ведёт его по экранам, как клавиши. */
public class ServerTimeTest {
    midlet m;
    HttpServer server;
    AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because the test thread sets it and the server's handler thread reads it.
     */
    volatile boolean slow; // сервер отвечает через 2-3 с, сразу после смены секунды

    @Before
    public void start() throws Exception {
        // The Settings fields are static and outlive each MIDlet instance, so each test starts
        // from one attempt per server and time correction on.
        Settings.maxAttempts = 1;
        Settings.timeCorrection = 1;
        Settings.modified = false;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "midlet"});
        m = (midlet) MIDletBridge.getCurrentMIDlet();
        // The menu appears only after startApp runs in the emulator, so the test polls for it.
        waitFor(() -> current() == m.menu);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Экран после того, как очередь событий дисплея отработала. */
    Displayable current() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so getCurrent then shows any
        // setCurrent issued before the call. After 5 s the method returns anyway.
        Display.getDisplay(m).callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return Display.getDisplay(m).getCurrent();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    Displayable open(int item) {
        m.menu.setSelectedIndex(item, true);
        // Selecting an item and then sending SELECT_COMMAND imitates choosing it in the implicit
        // menu.
        m.commandAction(List.SELECT_COMMAND, m.menu);
        return current();
    }

    void checkMessage(String expected) {
        MessageForm f = (MessageForm) current();
        assertEquals(expected, f.messageItem.getText());
        // Back on the message must return to the screen that raised it, which callers then check.
        f.commandAction(m.backCommand, f);
    }

    void put(String url, String shift) {
        m.serverUrls.addElement(url);
        m.offsets.addElement(shift);
    }

    void clear() {
        m.serverUrls.removeAllElements();
        m.offsets.removeAllElements();
    }

    void fill(ServerListScreen s, String url, String shift) {
        s.urlField.setString(url);
        s.shiftField.setString(shift);
        // OK is sent with serverForm as the source, as when the entry form is submitted.
        s.commandAction(m.okCommand, s.serverForm);
    }

    void add(ServerListScreen s, String url, String shift) {
        s.commandAction(s.addCmd, s);
        fill(s, url, shift);
    }

    void press(ServerListScreen s, int selected, Command c) {
        s.setSelectedIndex(selected, true);
        s.commandAction(c, s);
    }

    /** Сверяет показанный список и векторы мидлета: адрес, сдвиг, адрес, сдвиг... */
    void checkList(ServerListScreen s, String... urlsAndShifts) {
        String[] shown = new String[s.size() * 2];
        for (int i = 0; i < s.size(); i++) {
            // Each row is paired with its stored URL, so the check also proves that the shown
            // label equals the vector entry.
            shown[2 * i] = s.getString(i) + "|" + m.serverUrls.elementAt(i);
            shown[2 * i + 1] = (String) m.offsets.elementAt(i);
        }
        String[] expected = urlsAndShifts.clone();
        for (int i = 0; i < expected.length; i += 2) {
            // Builds the expected entries the same way: "a.test","2" becomes "a.test|a.test","2".
            expected[i] = expected[i] + "|" + expected[i];
        }
        assertEquals(Arrays.asList(expected), Arrays.asList(shown));
        assertEquals(s.size(), m.serverUrls.size());
        assertEquals("Адреса: " + s.size(), s.getTitle());
    }

    String timeServer() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                // When slow, the reply waits until just after a second boundary 2-3 s later. For
                // example, at .250 s past a second it sleeps 2750 ms.
                Thread.sleep(slow ? 3000 - System.currentTimeMillis() % 1000 : 0);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // A length of -1 means no body. The response carries only the headers the server adds.
            exchange.sendResponseHeaders(200, -1); // Date ставит сам сервер
            exchange.close();
        });
        server.start();
        // Returned without a scheme, so tests can list it bare or wrapped as an http URL.
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Строка времени совпадает с часами машины (её пояс) со сдвигом, с отставанием до 3 с. */
    void checkClock(String shown, long shiftMillis) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        long now = System.currentTimeMillis() + shiftMillis;
        // Accepts the shown time if it equals the expected clock or lags it by 1, 2 or 3 whole
        // seconds, in the machine's default time zone.
        for (int late = 0; late <= 3; late++) {
            if (shown.equals(format.format(new Date(now - late * 1000L)))) {
                return;
            }
        }
        throw new AssertionError(shown + " далеко от " + format.format(new Date(now)));
    }

    @Test
    public void mainMenuOpensEachScreenAndBackReturns() {
        assertEquals(Arrays.asList(MainMenu.items),
                Arrays.asList("Старт!", "Адреса", "Настройки", "Помощь", "О программе", "Выход"));
        assertEquals(6, m.menu.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(MainMenu.items[i], m.menu.getString(i));
        }
        ServerTimesForm times = (ServerTimesForm) open(0);
        // Пустой список: вместо времени - сообщение
        assertEquals("Список серверов пуст", times.items[0].getText());
        times.commandAction(m.backCommand, times);
        assertSame(m.menu, current());
        ServerListScreen list = (ServerListScreen) open(1);
        list.commandAction(m.backCommand, list);
        assertSame(m.menu, current());
        SettingsForm settings = (SettingsForm) open(2);
        settings.commandAction(m.backCommand, settings);
        assertSame(m.menu, current());
    }

    @Test
    public void helpAndAboutShowTheirMessage() {
        String[] starts = {"«Старт!»", "ServerTime"};
        for (int i = 3; i <= 4; i++) {
            MessageForm f = (MessageForm) open(i);
            assertEquals(MainMenu.items[i], f.getTitle());
            // starts[i - 3] maps help (3) to index 0 and about (4) to index 1.
            assertTrue(f.messageItem.getText().length() > 20);
            assertTrue(f.messageItem.getText().startsWith(starts[i - 3]));
            f.commandAction(m.backCommand, f);
            assertSame(m.menu, current());
        }
    }

    @Test
    public void startShowsServerTimesWithShiftMark() throws Exception {
        String address = timeServer();
        put(address, "0");
        put("http://" + address + "/", "3");
        ServerTimesForm f = (ServerTimesForm) open(0);
        // Row 0 is system time, so the two servers sit at rows 1 and 2. The test waits until both
        // have answered and the title reads "Старт!".
        waitFor(() -> f.synced[1] && f.synced[2] && "Старт!".equals(f.getTitle()));
        Thread.sleep(1100); // хотя бы одно обновление после ответа
        assertEquals("Системное время", f.items[0].getLabel());
        checkClock(f.items[0].getText(), 0);
        // A zero shift leaves the label as the address, while shift 3 appends " [>>]" and moves
        // the time 3 h ahead.
        assertTrue(f.items[1].getLabel().startsWith(address));
        checkClock(f.items[1].getText(), 0);
        assertEquals("http://" + address + "/ [>>]", f.items[2].getLabel());
        checkClock(f.items[2].getText(), 3 * 3600000L);
        f.commandAction(m.backCommand, f);
        assertSame(m.menu, current());
        // Первый показ уже со сдвигом в часах, половина задержки входит и в смещение
        slow = true;
        clear();
        put(address, "3");
        ServerTimesForm g = (ServerTimesForm) open(0);
        // Going back stops the updates, so the checked text is the first display only.
        g.commandAction(m.backCommand, g); // таймер остановлен: виден только первый показ
        waitFor(() -> g.synced[1]);
        checkClock(g.items[1].getText(), 3 * 3600000L + 1000);
        assertTrue(g.offsets[1] - 3 * 3600000L > 500);
    }

    @Test
    public void startSkipsServerThatDoesNotAnswer() throws Exception {
        // Binding and then closing a socket yields a port with no listener, so that connection is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String dead = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        String address = timeServer();
        put(dead, "0");
        put(address, "0");
        ServerTimesForm f = (ServerTimesForm) open(0);
        waitFor(() -> f.synced[2] && "Старт!".equals(f.getTitle()));
        // The dead server keeps the placeholder time. The live one got exactly one request,
        // because maxAttempts is 1.
        assertEquals("--:--:--", f.items[1].getText());
        assertEquals(dead, f.items[1].getLabel());
        assertEquals(1, requests.get());
        f.commandAction(m.backCommand, f);
    }

    @Test
    public void addressesAddEditDeleteUpDown() {
        ServerListScreen s = (ServerListScreen) open(1);
        add(s, "a.test", "2");
        assertSame(s, current());
        checkList(s, "a.test", "2");
        add(s, "b.test", "0"); // встаёт перед выбранным
        checkList(s, "b.test", "0", "a.test", "2");
        press(s, 1, s.editCmd);
        assertSame(s.serverForm, current());
        assertEquals("a.test", s.urlField.getString());
        assertEquals("2", s.shiftField.getString());
        fill(s, "c.test", "-3");
        checkList(s, "b.test", "0", "c.test", "-3");
        press(s, 0, s.addCmd);
        fill(s, "d.test", "1");
        checkList(s, "d.test", "1", "b.test", "0", "c.test", "-3");
        // Down on item 0 swaps it with item 1.
        press(s, 0, s.downCmd);
        checkList(s, "b.test", "0", "d.test", "1", "c.test", "-3");
        press(s, 1, s.downCmd); // на последнее место
        checkList(s, "b.test", "0", "c.test", "-3", "d.test", "1");
        press(s, 2, s.upCmd);
        checkList(s, "b.test", "0", "d.test", "1", "c.test", "-3");
        press(s, 0, s.deleteCmd);
        checkList(s, "d.test", "1", "c.test", "-3");
        // Every list change marks the settings as modified for saving.
        assertTrue(Settings.modified);
    }

    @Test
    public void addressesRejectBadInputAndEdgeMoves() {
        ServerListScreen s = (ServerListScreen) open(1);
        add(s, "a.test", "1");
        add(s, "b.test", "0");
        s.commandAction(s.addCmd, s);
        // An empty address is refused. Backing out of the message returns to the entry form, not
        // to the list.
        fill(s, "", "0");
        checkMessage("Поле ввода не может быть пустым");
        assertSame(s.serverForm, current());
        fill(s, "c.test", "-");
        checkMessage("Введено не число!");
        fill(s, "c.test", "12");
        // The shift must lie from -12 to 11, so 12 is rejected.
        checkMessage("Сдвиг в часах д.б. от -12 до 11!");
        // Back on the entry form drops the rejected entry and leaves the list unchanged.
        s.commandAction(m.backCommand, s.serverForm);
        assertSame(s, current());
        checkList(s, "b.test", "0", "a.test", "1");
        // Up on the first row and down on the last row leave the order unchanged.
        press(s, 0, s.upCmd);
        press(s, 1, s.downCmd);
        checkList(s, "b.test", "0", "a.test", "1");
        press(s, 0, s.deleteCmd);
        assertSame(s, current());
        // Deleting from the now empty list shows a message instead.
        press(s, 0, s.deleteCmd);
        checkMessage("Список серверов пуст");
        checkList(s);
    }

    @Test
    public void settingsReachSettingsAndRejectBadInput() {
        SettingsForm f = (SettingsForm) open(2);
        // The form opens from the static fields: 1 attempt, and correction on as choice 0 being
        // selected.
        assertEquals("1", f.retriesField.getString());
        assertTrue(f.correctionChoice.isSelected(0));
        String[][] bad = {{"", "Поле ввода не может быть пустым"}, {"0", "Число д.б. положительным!"},
            {"-", "Введено не число!"}};
        for (String[] input : bad) {
            f.retriesField.setString(input[0]);
            f.commandAction(m.okCommand, f);
            checkMessage(input[1]);
            assertSame(f, current());
        }
        // Rejected input leaves the fields and the modified flag untouched.
        assertEquals(1, Settings.maxAttempts);
        assertTrue(!Settings.modified);
        f.retriesField.setString("4");
        // Clearing choice 0 turns correction off, which OK stores as timeCorrection 0.
        f.correctionChoice.setSelectedIndex(0, false);
        f.commandAction(m.okCommand, f);
        assertSame(m.menu, current());
        assertEquals(4, Settings.maxAttempts);
        assertEquals(0, Settings.timeCorrection);
        assertTrue(Settings.modified);
    }

    @Test
    public void exitSavesAndNextLoadReadsBack() {
        // Как после «Адреса» и «Настройки»
        put("b.test", "-2");
        put("a.test", "5");
        Settings.maxAttempts = 3;
        Settings.timeCorrection = 0;
        Settings.modified = true;
        m.menu.setSelectedIndex(5, true);
        // Exit saves and ends the MIDlet, so the bridge no longer reports this instance.
        m.commandAction(List.SELECT_COMMAND, m.menu);
        assertTrue(MIDletBridge.getCurrentMIDlet() != m); // мидлет закрыт
        clear();
        Settings.maxAttempts = 1;
        Settings.timeCorrection = 1;
        // A fresh Settings load must restore the order, shifts and numbers that exit saved.
        new Settings(m).load();
        assertEquals(Arrays.asList("b.test", "a.test"), m.serverUrls);
        assertEquals(Arrays.asList("-2", "5"), m.offsets);
        assertEquals(3, Settings.maxAttempts);
        assertEquals(0, Settings.timeCorrection);
    }

    @Test
    public void saveAfterDeleteBlanksLeftoverRecords() {
        Settings first = new Settings(m);
        put("a.test", "0");
        put("b.test", "1");
        Settings.modified = true;
        first.save();
        clear();
        Settings second = new Settings(m);
        second.load();
        assertEquals(2, m.serverUrls.size());
        m.serverUrls.removeElementAt(0);
        m.offsets.removeElementAt(0);
        second.save();
        // After the shorter list is saved, record 4 must read "0::null", and the next load must
        // yield only b.test and its shift.
        assertEquals("0::null", new RecordStorage("ServerTime").readRecord(4));
        clear();
        new Settings(m).load();
        assertEquals(Arrays.asList("b.test"), m.serverUrls);
        assertEquals(Arrays.asList("1"), m.offsets);
    }
}
