/*
 * Stand-in for the lighting gateway behind the app's "TCP" bridge (state and commands): rooms with
 * dimmable devices and scenes held in memory, loaded from gateway.json. Each gop.php command works
 * on that state and answers in the gateway's XML form
 * (<gip><version>1</version><rc>..</rc>...</gip>; rc 200 ok, 401 wrong token, 404 unknown command,
 * 500 bad request). Used by GatewayStandIn.
 */
package standins.gateway;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

final class Gateway {

    static final class Data {
        String token;
        List<Room> rooms = new ArrayList<>();
        List<Scene> scenes = new ArrayList<>();
    }

    static final class Room {
        int rid;
        String name = "";
        List<Device> devices = new ArrayList<>();
    }

    static final class Device {
        String did;
        String name = "";
        String prodtype = "";
        int state;
        int level;
        int offline;
    }

    static final class Scene {
        long sid;
        String name = "", type = "", desc = "", icon = "", every = "", starttime = "", stoptime = "";
        int active = 1;
        List<SceneDevice> devices = new ArrayList<>();
    }

    static final class SceneDevice {
        String id;
        String type = "D";
        List<Cmd> cmds = new ArrayList<>();
    }

    static final class Cmd {
        String type;
        int value;
    }

    /** A request the gateway refuses with rc 500. */
    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private static final List<String> COMMANDS = Arrays.asList("RoomGetCarousel", "DeviceSendCommand",
            "RoomSendCommand", "SceneRun", "SceneGetList", "SceneDelete", "SceneCreateEdit", "GWRBatch");

    private final Data data;
    private long nextSid;
    final List<String> commands = new ArrayList<>();

    Gateway(Data data) {
        this.data = data;
        for (Scene scene : data.scenes) {
            nextSid = Math.max(nextSid, scene.sid);
        }
        nextSid++;
    }

    /** Answers one gop.php request: cmd and the (already URL-decoded) data XML. */
    synchronized String handle(String cmd, String xml) {
        commands.add(cmd);
        if (!COMMANDS.contains(cmd)) {
            return reply(404, "");
        }
        try {
            Element root = parse(xml);
            if ("GWRBatch".equals(cmd)) {
                return batch(root);
            }
            return command(cmd, root);
        } catch (Exception e) {
            return reply(500, "");
        }
    }

    private String batch(Element gwrcmds) throws BadRequest {
        if (!"gwrcmds".equals(gwrcmds.getTagName())) {
            throw new BadRequest("not a batch");
        }
        StringBuilder out = new StringBuilder("<gwrcmds>");
        for (Element gwrcmd : children(gwrcmds, "gwrcmd")) {
            String gcmd = text(gwrcmd, "gcmd");
            List<Element> gdata = children(gwrcmd, "gdata");
            List<Element> gip = gdata.isEmpty() ? new ArrayList<Element>() : children(gdata.get(0), "gip");
            String answer = gip.isEmpty() ? reply(500, "") : command(gcmd, gip.get(0));
            out.append("<gwrcmd><gcmd>").append(escape(gcmd)).append("</gcmd><gdata>")
                    .append(answer).append("</gdata></gwrcmd>");
        }
        return out.append("</gwrcmds>").toString();
    }

    private String command(String cmd, Element gip) {
        if (!"gip".equals(gip.getTagName())) {
            return reply(500, "");
        }
        if (data.token == null || !data.token.equals(text(gip, "token"))) {
            return reply(401, "");
        }
        try {
            switch (String.valueOf(cmd)) {
                case "RoomGetCarousel":
                    return reply(200, rooms());
                case "DeviceSendCommand":
                    setDevice(device(text(gip, "did")), text(gip, "type"), number(text(gip, "value")));
                    return reply(200, "");
                case "RoomSendCommand": {
                    Room room = room(number(text(gip, "rid")));
                    for (Device device : room.devices) {
                        setDevice(device, text(gip, "type"), number(text(gip, "value")));
                    }
                    return reply(200, "");
                }
                case "SceneRun":
                    runScene(scene(text(gip, "sid")), text(gip, "val"));
                    return reply(200, "");
                case "SceneGetList":
                    return reply(200, scenes("detail".equals(text(gip, "fields"))));
                case "SceneDelete":
                    data.scenes.remove(scene(text(gip, "sid")));
                    return reply(200, "");
                case "SceneCreateEdit":
                    return reply(200, "<sid>" + createEdit(gip) + "</sid>");
                default:
                    return reply(404, "");
            }
        } catch (BadRequest e) {
            return reply(500, "");
        }
    }

    private String rooms() {
        StringBuilder out = new StringBuilder();
        for (Room room : data.rooms) {
            out.append("<room><rid>").append(room.rid).append("</rid><name>").append(escape(room.name)).append("</name>");
            for (Device d : room.devices) {
                out.append("<device><did>").append(escape(d.did)).append("</did><name>").append(escape(d.name))
                        .append("</name><state>").append(d.state).append("</state><level>").append(d.level)
                        .append("</level><offline>").append(d.offline).append("</offline><prodtype>")
                        .append(escape(d.prodtype)).append("</prodtype></device>");
            }
            out.append("</room>");
        }
        return out.toString();
    }

    private String scenes(boolean detail) {
        StringBuilder out = new StringBuilder();
        for (Scene s : data.scenes) {
            out.append("<scene><sid>").append(s.sid).append("</sid><active>").append(s.active)
                    .append("</active><name>").append(escape(s.name)).append("</name><desc>").append(escape(s.desc))
                    .append("</desc><type>").append(escape(s.type)).append("</type><icon>").append(escape(s.icon))
                    .append("</icon><every>").append(escape(s.every)).append("</every><starttime>")
                    .append(escape(s.starttime)).append("</starttime><stoptime>").append(escape(s.stoptime))
                    .append("</stoptime>");
            if (detail) {
                for (SceneDevice d : s.devices) {
                    out.append("<device><id>").append(escape(d.id)).append("</id><type>").append(escape(d.type)).append("</type>");
                    for (Cmd c : d.cmds) {
                        out.append("<cmd><type>").append(escape(c.type)).append("</type><value>").append(c.value).append("</value></cmd>");
                    }
                    out.append("</device>");
                }
            }
            out.append("</scene>");
        }
        return out.toString();
    }

    /** level 0-100 dims (0 is off); power 0/1 switches. An offline device does not respond. */
    private static void setDevice(Device device, String type, int value) throws BadRequest {
        if (device.offline != 0) {
            return;
        }
        if ("level".equals(type)) {
            if (value < 0 || value > 100) {
                throw new BadRequest("level out of range");
            }
            device.level = value;
            device.state = value > 0 ? 1 : 0;
        } else if ("power".equals(type)) {
            device.state = value != 0 ? 1 : 0;
        } else {
            throw new BadRequest("unknown type " + type);
        }
    }

    /** Applies the scene's commands to its devices; val 0 switches the scene's devices off. */
    private void runScene(Scene scene, String val) throws BadRequest {
        boolean off = val != null && number(val) == 0;
        for (SceneDevice sd : scene.devices) {
            Device device = device(sd.id);
            if (device.offline != 0) {
                continue;
            }
            if (off) {
                device.state = 0;
                continue;
            }
            boolean powerGiven = false;
            for (Cmd c : sd.cmds) {
                if ("power".equals(c.type)) {
                    device.state = c.value != 0 ? 1 : 0;
                    powerGiven = true;
                } else if ("level".equals(c.type)) {
                    device.level = c.value;
                }
            }
            if (!powerGiven) {
                device.state = device.level > 0 ? 1 : 0;
            }
        }
    }

    /**
     * Edits the scene named by sid, or creates one: under that sid when it names no scene (the app
     * names its mood scenes by their mood id), under a new sid when sid is 0 or absent.
     * Elements absent from the request keep their stored values; devices, when given, replace
     * the scene's device list.
     */
    private long createEdit(Element gip) throws BadRequest {
        Scene scene = null;
        String sid = text(gip, "sid");
        for (Scene s : data.scenes) {
            if (String.valueOf(s.sid).equals(sid)) {
                scene = s;
            }
        }
        boolean create = scene == null;
        if (create) {
            scene = new Scene();
            scene.sid = sid == null || sid.trim().equals("0") ? nextSid++ : sidNumber(sid);
        }
        String type = text(gip, "type");
        if (type != null) {
            if (!type.equals("manualcustom") && !type.equals("schedule") && !type.equals("once")) {
                throw new BadRequest("unknown scene type " + type);
            }
            scene.type = type;
        }
        String name = text(gip, "name");
        if (name != null) {
            scene.name = name;
        }
        if (scene.name.isEmpty() || scene.type.isEmpty()) {
            throw new BadRequest("a scene needs a name and a type");
        }
        String active = text(gip, "active");
        if (active != null) {
            scene.active = number(active);
        }
        String value;
        if ((value = text(gip, "desc")) != null) scene.desc = value;
        if ((value = text(gip, "icon")) != null) scene.icon = value;
        if ((value = text(gip, "every")) != null) scene.every = value;
        if ((value = text(gip, "starttime")) != null) scene.starttime = value;
        if ((value = text(gip, "stoptime")) != null) scene.stoptime = value;
        List<Element> deviceElements = children(gip, "device");
        if (!deviceElements.isEmpty()) {
            List<SceneDevice> devices = new ArrayList<>();
            for (Element e : deviceElements) {
                SceneDevice sd = new SceneDevice();
                sd.id = device(text(e, "id")).did;
                sd.type = text(e, "type") == null ? "D" : text(e, "type");
                for (Element c : children(e, "cmd")) {
                    Cmd cmd = new Cmd();
                    cmd.type = text(c, "type");
                    cmd.value = number(text(c, "value"));
                    if (!"power".equals(cmd.type) && !"level".equals(cmd.type)) {
                        throw new BadRequest("unknown command type " + cmd.type);
                    }
                    sd.cmds.add(cmd);
                }
                devices.add(sd);
            }
            scene.devices = devices;
        }
        if (create) {
            data.scenes.add(scene);
        }
        return scene.sid;
    }

    synchronized Device findDevice(String did) {
        for (Room room : data.rooms) {
            for (Device d : room.devices) {
                if (d.did.equals(did)) {
                    return d;
                }
            }
        }
        return null;
    }

    synchronized List<Scene> scenes() {
        return new ArrayList<>(data.scenes);
    }

    private Device device(String did) throws BadRequest {
        Device d = findDevice(did);
        if (d == null) {
            throw new BadRequest("unknown device " + did);
        }
        return d;
    }

    private Room room(int rid) throws BadRequest {
        for (Room room : data.rooms) {
            if (room.rid == rid) {
                return room;
            }
        }
        throw new BadRequest("unknown room " + rid);
    }

    private Scene scene(String sid) throws BadRequest {
        for (Scene s : data.scenes) {
            if (String.valueOf(s.sid).equals(sid)) {
                return s;
            }
        }
        throw new BadRequest("unknown scene " + sid);
    }

    private static long sidNumber(String text) throws BadRequest {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("not a scene id: " + text);
        }
    }

    private static int number(String text) throws BadRequest {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException | NullPointerException e) {
            throw new BadRequest("not a number: " + text);
        }
    }

    static String reply(int rc, String body) {
        return "<gip><version>1</version><rc>" + rc + "</rc>" + body + "</gip>";
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // the fault is answered with rc 500, not printed
        return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /** Text of the first child element named tag, trimmed; null when there is none. */
    private static String text(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
