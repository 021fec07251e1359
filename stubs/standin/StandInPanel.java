// Stand-in for the alarm panel, a device that is not rebuilt here. It binds 127.0.0.1:1000, keeps
// a small plain state and answers each request of the keypad's PPC protocol from it, sending its
// replies and its own messages to the keypad on 127.0.0.1:2000. Command(...) takes the things a
// panel does by itself: delays, annunciations, other keypads' arming, chimes, events, violated
// points, a lost link, a package download; "log" lists what reached it.
package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StandInPanel {
    private static final int PANEL_PORT = 1000;
    private static final int KEYPAD_PORT = 2000;
    private static final int RECORD_LENGTH = 78;
    private static final byte ACK = 0x01, NAK = (byte) 0xFF, DAK = 0x04;

    public static class User {
        final int pin, accessLevel, systemLevel, partitions;
        final boolean active;
        User(int pin, int accessLevel, int systemLevel, int partitions, boolean active) {
            this.pin = pin; this.accessLevel = accessLevel; this.systemLevel = systemLevel;
            this.partitions = partitions; this.active = active;
        }
    }

    public static class Point {
        final int moduleType, moduleId, point, listPointType, partition;
        final String location;
        public boolean violated, bypassed;
        Point(int moduleType, int moduleId, int point, int listPointType, int partition, String location, boolean violated) {
            this.moduleType = moduleType; this.moduleId = moduleId; this.point = point;
            this.listPointType = listPointType; this.partition = partition; this.location = location; this.violated = violated;
        }
    }

    public static class ModuleInfo {
        public final int type, id;
        final boolean up;
        final String boot, firmware;
        ModuleInfo(int type, int id, boolean up, String boot, String firmware) {
            this.type = type; this.id = id; this.up = up; this.boot = boot; this.firmware = firmware;
        }
    }

    public static class Event {
        final int moduleType, moduleId, point, listPointType, partition;
        final String location, description;
        final Calendar time = Calendar.getInstance();
        Event(int moduleType, int moduleId, int point, int listPointType, int partition, String location, String description, int minutesAgo) {
            this.moduleType = moduleType; this.moduleId = moduleId; this.point = point; this.listPointType = listPointType;
            this.partition = partition; this.location = location; this.description = description;
            time.add(Calendar.MINUTE, -minutesAgo);
        }
    }

    // The panel's state
    public final byte[] armStates = new byte[16];
    public final String[] partitionNames = {"Main floor", "Warehouse"};
    public int chimeMap = 0x0001;
    public final List<User> users = new ArrayList<>();
    public final int duressPin = 9999;
    public final boolean[][] accessLevels = {{false, false}, {true, true}, {true, false}};   // {arm, disarm} by number
    public final List<Point> points = new ArrayList<>();
    public final List<ModuleInfo> modules = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();   // 0 is the oldest
    public final byte[] comms = new byte[112];
    public final byte[] commsExt = new byte[212];
    public final byte[] options = new byte[20];
    public boolean csCommsOk = true;
    public volatile boolean answering = true;
    public volatile boolean grantModes = true;
    public final List<String> log = new ArrayList<>();

    private final DatagramSocket socket;
    private final InetSocketAddress keypad = new InetSocketAddress(InetAddress.getLoopbackAddress(), KEYPAD_PORT);
    private int sequence = 0;
    private final BlockingQueue<byte[]> downloadReplies = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private final Timer timer = new Timer("stand-in panel timer", true);

    public StandInPanel() throws Exception {
        users.add(new User(1234, 1, 4, 0x0003, true));   // technician
        users.add(new User(2580, 1, 3, 0x0003, true));   // master
        users.add(new User(1111, 1, 2, 0x0001, true));   // user who arms and disarms
        users.add(new User(2222, 2, 2, 0x0001, true));   // user who may only arm
        users.add(new User(4444, 1, 1, 0x0001, true));   // user without arming rights
        users.add(new User(5555, 1, 2, 0x0001, false));  // inactive user
        points.add(new Point(10, 1, 1, 0x03, 0, "Front door", false));
        points.add(new Point(10, 1, 2, 0x01, 0, "Lobby motion", false));
        points.add(new Point(10, 2, 1, 0x01, 1, "Dock window", true));
        points.add(new Point(10, 2, 4, 0x02, 1, "Strobe relay", true));
        points.add(new Point(50, 1, 1, 0x05, 1, "Dock audio", false));
        points.add(new Point(10, 1, 6, 0x02, 0, "Lobby strobe", false));
        modules.add(new ModuleInfo(0, 1, true, "B1.2", "0401"));
        modules.add(new ModuleInfo(61, 1, true, "", "0105"));
        modules.add(new ModuleInfo(10, 1, true, "B2.0", "0302"));
        modules.add(new ModuleInfo(10, 2, false, "B2.0", "0302"));
        modules.add(new ModuleInfo(50, 1, false, "", "0110"));
        String[][] log = {{"System armed", "Main floor"}, {"System disarmed", "Main floor"}, {"Alarm", "Front door"},
                {"Alarm restore", "Front door"}, {"AC power lost", "Panel"}, {"AC power restored", "Panel"},
                {"Audio alarm", "Dock audio"}, {"Trouble", "Strobe relay"}};
        int[][] kinds = {{0, 1, 0, 0x00}, {0, 1, 0, 0x00}, {10, 1, 1, 0x03}, {10, 1, 1, 0x03}, {0, 1, 0, 0x06}, {0, 1, 0, 0x06},
                {50, 1, 1, 0x05}, {10, 2, 4, 0x02}};
        for (int i = 0; i < log.length; i++) {
            events.add(new Event(kinds[i][0], kinds[i][1], kinds[i][2], kinds[i][3], 0, log[i][1], log[i][0], (log.length - i) * 90));
        }
        options[4] = 30;     // entry delay, s
        options[6] = 1;      // quick arm
        options[10] = 10;    // exit delay, s
        byte[] wan = {10, 1, (byte) 168, (byte) 192}, mask = {0, (byte) 255, (byte) 255, (byte) 255}, gateway = {1, 1, (byte) 168, (byte) 192};
        System.arraycopy(wan, 0, comms, 0, 4);
        System.arraycopy(mask, 0, comms, 4, 4);
        System.arraycopy(gateway, 0, comms, 8, 4);
        PutShort(comms, 12, 8016);
        PutShort(comms, 14, 8017);
        comms[38] = 0;                                   // dial type
        comms[40] = 2; comms[41] = 3; comms[42] = 30; comms[43] = 4;
        PutInt(comms, 84, 123456);                       // account
        PutShort(comms, 88, 8018); PutShort(comms, 90, 8019);
        PutShort(comms, 100, 8020); PutShort(comms, 102, 8021);
        PutInt(comms, 104, 0xA1B2);                      // NNC
        PutShort(comms, 110, 42);                        // group
        System.arraycopy("18005551234".getBytes(StandardCharsets.US_ASCII), 0, commsExt, 2, 11);
        System.arraycopy("18005554321".getBytes(StandardCharsets.US_ASCII), 0, commsExt, 18, 11);
        commsExt[50] = 1;                                // connection sequence
        PutShort(commsExt, 51, 24);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PANEL_PORT));
        Thread receiver = new Thread(this::Receive, "stand-in panel");
        receiver.setDaemon(true);
        receiver.start();
        Thread poller = new Thread(this::Poll, "stand-in panel poll");
        poller.setDaemon(true);
        poller.start();
    }

    public void Close() {
        running = false;
        timer.cancel();
        socket.close();
    }

    int OwnPartition() {
        return options[0];
    }

    boolean IsReady(int partition) {
        for (Point p : points) {
            if (p.partition == partition && p.violated && !p.bypassed) {
                return false;
            }
        }
        return true;
    }

    private void Poll() {
        while (running) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
            if (answering) {
                Send(0x00, new byte[0]);
            }
        }
    }

    private void Receive() {
        byte[] buffer = new byte[400];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] message = Arrays.copyOf(packet.getData(), packet.getLength());
                if (message.length < 8 || message[0] != 0x21) {
                    continue;
                }
                int length = (message[6] & 0xFF) | (message[7] & 0xFF) << 8;
                byte[] payload = Arrays.copyOfRange(message, 8, Math.min(message.length, 8 + length));
                int command = message[1] & 0xFF;
                if (command == 0x08) {
                    downloadReplies.add(payload);
                } else if (answering) {
                    synchronized (this) {
                        Handle(command, message, payload);
                    }
                }
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void Handle(int command, byte[] request, byte[] payload) {
        int sub = payload.length > 0 ? payload[0] & 0xFF : -1;
        switch (command) {
            case 0x1F:
                log.add("power up");
                Reply(request, ACK);
                SendPowerUpState();
                break;
            case 0x7E:
                HandleRead(request, payload, sub);
                break;
            case 0x7F:
                if (sub == 0x30) {
                    System.arraycopy(payload, 1, comms, 0, Math.min(comms.length, payload.length - 1));
                } else if (sub == 0x40) {
                    System.arraycopy(payload, 1, commsExt, 0, Math.min(commsExt.length, payload.length - 1));
                }
                log.add(String.format("stored comms record 0x%02X", sub));
                Reply(request, ACK);
                break;
            case 0x7D:
                HandleAction(request, payload, sub);
                break;
            case 0xFC:
                if (sub == 'r') {
                    log.add("options download requested");
                }
                break;
            case 0x7C:
                HandleList(request, payload, sub);
                break;
            default:
                // the keypad's own acknowledgements and version replies get no answer
                break;
        }
    }

    private void SendPowerUpState() {
        byte[] keypadOptions = new byte[21];
        keypadOptions[0] = 0x18;
        System.arraycopy(options, 0, keypadOptions, 1, 20);
        Send(0x02, keypadOptions);
        Send(0x63, new byte[] {1, (byte) (IsReady(OwnPartition()) ? 0 : 1)});
        SendArmStates();
        Send(0x63, new byte[] {4, (byte) (csCommsOk ? 0 : 1)});
        Send(0x02, new byte[] {0x17, (byte) chimeMap, (byte) (chimeMap >> 8)});
    }

    private void SendArmStates() {
        byte[] states = new byte[17];
        states[0] = 3;
        System.arraycopy(armStates, 0, states, 1, 16);
        Send(0x63, states);
    }

    private User FindUser(int pin) {
        for (User u : users) {
            if (u.pin == pin) {
                return u;
            }
        }
        return null;
    }

    private void HandleRead(byte[] request, byte[] payload, int sub) {
        switch (sub) {
            case 0x38: {
                int pin = GetInt(payload, 1);
                int infoType = payload[14];
                if (infoType == 3 || pin == duressPin) {
                    // A duress code: the keypad is told so, and the panel arms or disarms by itself
                    Reply(request, DAK);
                    log.add("duress code used");
                    int own = OwnPartition();
                    int state = infoType == 3 ? payload[15] : (infoType == 1 ? (armStates[own] == 0 ? 1 : 0) : -1);
                    if (state >= 0) {
                        SetStates(1 << own, state, state == 0 ? 0 : 1, request[3]);
                    }
                    return;
                }
                User user = FindUser(pin);
                if (user == null || !user.active) {
                    Reply(request, NAK);
                    return;
                }
                byte[] info = new byte[36];
                info[0] = 0x38;
                PutInt(info, 1, user.pin);
                PutShort(info, 13, user.accessLevel);
                info[17] = 1;
                info[19] = (byte) user.systemLevel;
                PutShort(info, 20, user.partitions);
                info[22] = 1; info[23] = 1; info[24] = 20;          // start date
                info[28] = 12; info[29] = 31; info[30] = 99;        // end date
                info[34] = 'U'; info[35] = 'S';
                Reply(request, info);
                break;
            }
            case 0x3E: {
                int level = (payload[1] & 0xFF) | (payload[2] & 0xFF) << 8;
                if (level >= accessLevels.length) {
                    Reply(request, NAK);
                    return;
                }
                Reply(request, new byte[] {0x3E, (byte) level, (byte) (level >> 8),
                        (byte) (accessLevels[level][0] ? 1 : 0), 0, (byte) (accessLevels[level][1] ? 1 : 0), 0, 0, 0});
                break;
            }
            case 0x30:
            case 0x40: {
                byte[] record = sub == 0x30 ? comms : commsExt;
                byte[] reply = new byte[record.length + 1];
                reply[0] = (byte) sub;
                System.arraycopy(record, 0, reply, 1, record.length);
                Reply(request, reply);
                break;
            }
            case 0x43: {
                int partition = payload[1];
                byte[] reply = new byte[34];
                reply[0] = 0x43;
                reply[1] = (byte) partition;
                PutText(reply, 2, PartitionName(partition));
                Reply(request, reply);
                break;
            }
            default:
                Reply(request, NAK);
                break;
        }
    }

    private String PartitionName(int partition) {
        return partition < partitionNames.length ? partitionNames[partition] : "Partition " + (partition + 1);
    }

    private void HandleAction(byte[] request, byte[] payload, int sub) {
        switch (sub) {
            case 0x35: {
                int map = (payload[1] & 0xFF) | (payload[2] & 0xFF) << 8;
                int state = payload[3];
                int pin = GetInt(payload, 5);
                boolean arming = state == 1 || state == 3 || state == 4;
                boolean permitted;
                if (pin == -1) {
                    permitted = arming && options[6] != 0;
                } else {
                    User user = FindUser(pin);
                    permitted = user != null && user.active && user.systemLevel >= 2 && (user.partitions & map) == map
                            && accessLevels[user.accessLevel][arming ? 0 : 1];
                }
                if (!permitted) {
                    Reply(request, NAK);
                    return;
                }
                Reply(request, ACK);
                int first = Integer.numberOfTrailingZeros(map);
                if (arming && HasViolations(map)) {
                    Send(0x02, new byte[] {0x12, (byte) map, (byte) (map >> 8), armStates[first], 9, request[3]});
                    return;
                }
                if (arming) {
                    // The panel prepares the arming for a moment before it starts the exit delay
                    Send(0x02, new byte[] {0x12, (byte) map, (byte) (map >> 8), (byte) state, 5, request[3]});
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (StandInPanel.this) {
                                SetStates(map, state, 1, request[3]);
                            }
                        }
                    }, 1000);
                } else {
                    SetStates(map, 0, state == 6 ? 6 : 0, request[3]);
                }
                break;
            }
            case 0x32:
                for (int i = 1; i + 3 < payload.length; i += 4) {
                    for (Point p : points) {
                        if (p.moduleType == (payload[i] & 0xFF) && p.moduleId == payload[i + 1] && p.point == payload[i + 2]) {
                            p.bypassed = true;
                        }
                    }
                }
                Reply(request, ACK);
                break;
            case 0x42:
                for (int i = 1; i + 1 < payload.length; i += 2) {
                    int type = payload[i] & 0xFF, id = payload[i + 1];
                    modules.removeIf(m -> m.type == type && m.id == id);
                    log.add("deleted module " + type + "/" + id);
                }
                Reply(request, ACK);
                break;
            case 0x36: {
                int map = (payload[1] & 0xFF) | (payload[2] & 0xFF) << 8;
                chimeMap = payload[3] != 0 ? chimeMap | map : chimeMap & ~map;
                Reply(request, ACK);
                Send(0x02, new byte[] {0x17, (byte) chimeMap, (byte) (chimeMap >> 8)});
                break;
            }
            case 0x3F:
                Reply(request, ACK);
                Send(0x02, new byte[] {0x40, (byte) (csCommsOk ? 1 : 0)});
                break;
            case 0x40: {
                int map = (payload[1] & 0xFF) | (payload[2] & 0xFF) << 8;
                Reply(request, ACK);
                log.add("silenced");
                Send(0x62, new byte[] {(byte) map, (byte) (map >> 8)});
                break;
            }
            case 0x37:
                log.add("menu mode " + payload[1] + (grantModes ? " granted" : " denied"));
                Reply(request, grantModes ? ACK : NAK);
                break;
            default:
                Reply(request, ACK);
                break;
        }
    }

    private boolean HasViolations(int map) {
        for (int p = 0; p < 16; p++) {
            if ((map & 1 << p) != 0 && !IsReady(p)) {
                return true;
            }
        }
        return false;
    }

    private void SetStates(int map, int state, int qualifier, byte keypadNumber) {
        for (int p = 0; p < 16; p++) {
            if ((map & 1 << p) != 0) {
                armStates[p] = (byte) state;
                if (state == 0) {
                    for (Point point : points) {
                        if (point.partition == p) {
                            point.bypassed = false;
                        }
                    }
                }
            }
        }
        Send(0x02, new byte[] {0x12, (byte) map, (byte) (map >> 8), (byte) state, (byte) qualifier, keypadNumber});
        SendArmStates();
        Send(0x63, new byte[] {1, (byte) (IsReady(OwnPartition()) ? 0 : 1)});
    }

    private List<byte[]> ListRecords(int sub, int map) {
        List<byte[]> records = new ArrayList<>();
        if (sub == 0x20) {
            for (ModuleInfo m : modules) {
                byte[] r = new byte[RECORD_LENGTH];
                r[2] = (byte) m.type; r[3] = (byte) m.id; r[6] = (byte) (m.up ? 1 : 0);
                PutText(r, 7, m.boot);
                System.arraycopy(m.firmware.getBytes(StandardCharsets.US_ASCII), 0, r, 74, 4);
                records.add(r);
            }
        } else if (sub == 0x24) {
            for (int p = 0; p < 16; p++) {
                if ((map & 1 << p) != 0) {
                    byte[] r = new byte[RECORD_LENGTH];
                    r[3] = (byte) p; r[4] = (byte) ((chimeMap >> p) & 1); r[5] = armStates[p];
                    PutText(r, 7, PartitionName(p));
                    records.add(r);
                }
            }
        } else if (sub == 0x10 || sub == 0x29) {
            for (Point pt : points) {
                if (pt.violated && (map & 1 << pt.partition) != 0) {
                    byte[] r = new byte[RECORD_LENGTH];
                    r[2] = (byte) pt.moduleType; r[3] = (byte) pt.moduleId; r[4] = (byte) pt.listPointType;
                    r[5] = (byte) pt.point; r[6] = (byte) (pt.bypassed ? 1 : 0); r[39] = (byte) pt.partition;
                    PutText(r, 7, pt.location);
                    records.add(r);
                }
            }
        } else if (sub == 0x14) {
            for (Event e : events) {
                byte[] r = new byte[RECORD_LENGTH];
                r[2] = (byte) e.moduleType; r[3] = (byte) e.moduleId; r[4] = (byte) e.listPointType; r[5] = (byte) e.point;
                PutText(r, 7, e.location);
                r[39] = (byte) e.partition;
                PutText(r, 40, e.description);
                r[72] = (byte) e.time.get(Calendar.HOUR_OF_DAY); r[73] = (byte) e.time.get(Calendar.MINUTE);
                r[74] = (byte) (e.time.get(Calendar.MONTH) + 1); r[75] = (byte) e.time.get(Calendar.DAY_OF_MONTH);
                r[76] = (byte) (e.time.get(Calendar.YEAR) - 2000); r[77] = (byte) e.time.get(Calendar.SECOND);
                records.add(r);
            }
        }
        return records;
    }

    private void HandleList(byte[] request, byte[] payload, int sub) {
        int map = (payload[2] & 0xFF) | (payload[3] & 0xFF) << 8;
        List<byte[]> records = ListRecords(sub, map);
        int[] items = new int[3];
        for (int i = 0; i < 3; i++) {
            items[i] = (payload[9 + 2 * i] & 0xFF) | (payload[10 + 2 * i] & 0xFF) << 8;
        }
        if (sub == 0x14 && items[0] == 0xFFFF) {
            int newest = records.size() - 1;
            items = new int[] {newest, newest - 1, newest - 2};
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int total = sub == 0x14 ? records.size() - 1 : records.size();
        reply.write(sub);
        reply.write(total);
        reply.write(total >> 8);
        int sent = 0;
        for (int item : items) {
            if (item < 0 || item >= records.size()) {
                break;
            }
            byte[] r = records.get(item);
            r[0] = (byte) item;
            r[1] = (byte) (item >> 8);
            reply.write(r, 0, r.length);
            sent++;
        }
        if (sent < 3) {
            byte[] end = new byte[RECORD_LENGTH];
            end[0] = (byte) 0xFE;
            end[1] = (byte) 0xFF;
            reply.write(end, 0, end.length);
        }
        Reply(request, reply.toByteArray());
    }

    /** A thing the panel does by itself; returns what it did. */
    public synchronized String Command(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        int own = OwnPartition();
        switch (w[0]) {
            case "entry":
                Send(0x02, new byte[] {0x41});
                return "entry delay started";
            case "annunciate":
                Send(0x61, new byte[] {(byte) (1 << own), (byte) ((1 << own) >> 8), 0x03, (byte) (w.length > 1 ? Integer.parseInt(w[1]) : 6)});
                return "annunciation sounding";
            case "quiet":
                Send(0x62, new byte[] {(byte) (1 << own), (byte) ((1 << own) >> 8)});
                return "annunciation stopped";
            case "arm": {
                // arm <partition 1-16> <state 0|1|3|4>: another keypad changes a partition's state
                int p = Integer.parseInt(w[1]) - 1;
                int state = Integer.parseInt(w[2]);
                SetStates(1 << p, state, state == 0 ? 0 : 1, (byte) 99);
                return "partition " + w[1] + " set to state " + w[2];
            }
            case "chime":
                Send(0x0A, new byte[] {(byte) (1 << own), (byte) ((1 << own) >> 8), 0x11});
                return "chime rung";
            case "event":
                events.add(new Event(0, 1, 0, 0x00, own, "Panel", line.trim().substring(6), 0));
                return "event added";
            case "violate":
            case "clear": {
                Point p = points.get(Integer.parseInt(w[1]));
                p.violated = w[0].equals("violate");
                p.bypassed = false;
                Send(0x63, new byte[] {1, (byte) (IsReady(own) ? 0 : 1)});
                return p.location + (p.violated ? " violated" : " cleared");
            }
            case "cs":
                csCommsOk = w[1].equals("ok");
                Send(0x63, new byte[] {4, (byte) (csCommsOk ? 0 : 1)});
                return "central station comms " + w[1];
            case "delays":
                options[4] = (byte) Integer.parseInt(w[1]);
                options[10] = (byte) Integer.parseInt(w[2]);
                SendPowerUpState();
                return "entry and exit delays set";
            case "quickarm":
                options[6] = (byte) (w[1].equals("on") ? 1 : 0);
                SendPowerUpState();
                return "quick arm " + w[1];
            case "modes":
                grantModes = w[1].equals("grant");
                return "menu modes " + w[1];
            case "stop":
                answering = false;
                return "panel stopped answering";
            case "answer":
                answering = true;
                Send(0x00, new byte[0]);
                return "panel answering";
            case "download": {
                byte[] image = Files.readAllBytes(Paths.get(w[1]));
                boolean badCrc = w.length > 2 && w[2].equals("badcrc"), restart = w.length > 2 && w[2].equals("restart");
                Thread t = new Thread(() -> Download(image, badCrc, restart), "stand-in panel download");
                t.setDaemon(true);
                t.start();
                return "download started";
            }
            case "log":
                return String.join("\n", log);
            default:
                return "panel commands: entry, annunciate [cadence], quiet, arm <partition> <state>, chime, event <text>, "
                        + "violate <n>, clear <n>, cs ok|fail, delays <entry> <exit>, quickarm on|off, modes grant|deny, "
                        + "stop, answer, download <apk> [badcrc|restart], log";
        }
    }

    /**
     * Pushes a package as fragments of blocks, each block acknowledged; the keypad's POWER_UP asks for the next fragment.
     * With restart, the second fragment starts again at its first block after two blocks, as a sender's retry does.
     */
    private void Download(byte[] image, boolean badCrc, boolean restart) {
        final int fragmentSize = 4096, blockSize = 256;
        int fragments = Math.max(1, (image.length + fragmentSize - 1) / fragmentSize);
        downloadReplies.clear();
        try {
            for (int f = 0; f < fragments; f++) {
                byte[] fragment = Arrays.copyOfRange(image, f * fragmentSize, Math.min(image.length, (f + 1) * fragmentSize));
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                crc.update(fragment);
                int crcValue = (int) crc.getValue() ^ (badCrc ? 1 : 0);
                int blocks = Math.max(1, (fragment.length + blockSize - 1) / blockSize);
                for (int b = 0; b < blocks; b++) {
                    byte[] data = Arrays.copyOfRange(fragment, b * blockSize, Math.min(fragment.length, (b + 1) * blockSize));
                    byte[] block = new byte[14 + data.length];
                    block[0] = (byte) 0x80;
                    PutShort(block, 2, blocks);
                    PutShort(block, 4, b);
                    PutInt(block, 6, crcValue);
                    PutShort(block, 10, data.length);
                    block[12] = (byte) ((f + 1) | (f == fragments - 1 ? 0x80 : 0));
                    System.arraycopy(data, 0, block, 14, data.length);
                    Send(0x08, block);
                    byte[] reply = downloadReplies.poll(10, TimeUnit.SECONDS);
                    if (reply == null || reply.length != 1 || reply[0] != ACK) {
                        log.add("download refused at fragment " + (f + 1) + " block " + (b + 1));
                        return;
                    }
                    if (restart && f == 1 && b == 1) {
                        restart = false;
                        b = -1;
                    }
                }
            }
            log.add("download sent");
        } catch (InterruptedException e) {
            log.add("download stopped");
        }
    }

    private synchronized void Send(int command, byte[] payload) {
        sequence = sequence % 250 + 1;
        Transmit(command, sequence, payload);
    }

    private void Reply(byte[] request, byte... payload) {
        Transmit(request[1] & 0xFF, (request[4] & 0xFF) | (request[5] & 0xFF) << 8, payload);
    }

    private void Transmit(int command, int seq, byte[] payload) {
        byte[] message = new byte[8 + payload.length];
        message[0] = 0x21;
        message[1] = (byte) command;
        PutShort(message, 4, seq);
        PutShort(message, 6, payload.length);
        System.arraycopy(payload, 0, message, 8, payload.length);
        try {
            socket.send(new DatagramPacket(message, message.length, keypad));
        } catch (Exception e) {
            if (running) {
                e.printStackTrace();
            }
        }
    }

    private static void PutShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void PutInt(byte[] b, int at, int v) {
        PutShort(b, at, v);
        PutShort(b, at + 2, v >> 16);
    }

    private static int GetInt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static void PutText(byte[] b, int at, String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(t, 0, b, at, Math.min(31, t.length));
    }
}
