/*
 * Stand-in for the Cloud Vault web service, which cannot be had here: a small server on this
 * machine (the JDK's HttpServer) that answers the calls the app makes, as shared/DESIGN.md's
 * protocol gives them. Users, items and files live in memory, the files' bytes on disk under the
 * data folder, and each mail (verification codes, deletion links) is written to data/outbox and
 * printed.
 *   java -cp target/classes vaultservice.VaultServer [port] [data folder]
 */
package vaultservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VaultServer {

    public static final int DEFAULT_PORT = 8095;
    public static final String PATH = "/CloudVaultService.asmx";
    static final long QUOTA = 1073741824L;
    static final String[] TYPES = {"Image", "Audio", "Video", "Document"};

    static class User {
        String id, name, email, contact, alternate, code, deleteToken;
        String[] password = {null, "", "", ""};
        String[] hint = {null, "", "", ""};
        boolean verified;
    }

    static class Item {
        String id, userId, title, description, created, updated;
        int level;
    }

    static class StoredFile {
        String id, itemId, userId, type, name, size;
        long bytes;
        File disk;
    }

    final HttpServer http;
    final File dir, outbox;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Item> items = new LinkedHashMap<String, Item>();
    final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    final SecureRandom random = new SecureRandom();
    int nextId = 1, mails;

    VaultServer(int port, File dir) throws IOException {
        this.dir = dir;
        outbox = new File(dir, "outbox");
        outbox.mkdirs();
        new File(dir, "files").mkdirs();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext(PATH, this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static VaultServer start(int port, File dataDir) throws IOException {
        return new VaultServer(port, dataDir);
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + PATH;
    }

    public File outbox() {
        return outbox;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "vault-data");
        System.out.println("Cloud Vault service stand-in at " + start(port, data).url());
    }

    void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring(PATH.length()).replaceFirst("^/", "");
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (call.startsWith("Files/")) {
                serveFile(ex, call.substring(6));
                return;
            }
            String reply;
            synchronized (this) {
                if (call.isEmpty()) {
                    reply = soap(ex.getRequestHeaders().getFirst("SOAPAction"), body);
                } else if (call.equals("ConfirmDelete")) {
                    reply = confirmDelete(form(ex.getRequestURI().getRawQuery()));
                } else {
                    reply = call(call, form(new String(body, "UTF-8")));
                }
            }
            if (reply == null) {
                send(ex, 404, "text/plain", "No such call: " + call);
            } else {
                send(ex, 200, call.equals("ConfirmDelete") ? "text/plain" : "text/xml; charset=utf-8", reply);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    String call(String name, Map<String, String> f) throws IOException {
        User u = users.get(f.get("UserId"));
        switch (name) {
            case "UserLogin":
                return login(f.get("Email"), f.get("Password"));
            case "AddUser":
                return addUser(f);
            case "VerifyUser":
                if (u != null && u.code != null && u.code.equals(f.get("EmailVCode"))) {
                    u.verified = true;
                    return "<Valid>Valid</Valid>";
                }
                return "<Invalid>Invalid</Invalid>";
            case "ChangePassword":
                if (u == null) {
                    return "<Invalid>Invalid</Invalid>";
                }
                for (int level = 1; level <= 3; level++) {
                    String p = value(f, "Password" + level);
                    if (!p.isEmpty()) {
                        u.password[level] = p;
                        u.hint[level] = value(f, "Hint" + level);
                    }
                }
                return "<StartElement>" + el("UserId", u.id) + el("Updated", "Updated") + "</StartElement>";
            case "EditUser":
                if (u == null) {
                    return "<Invalid>Invalid</Invalid>";
                }
                u.name = value(f, "Name");
                u.contact = value(f, "ContactNo");
                u.alternate = value(f, "AlternateContactNo");
                return "<StartElement>" + el("UserId", u.id) + el("Updated", "Updated") + "</StartElement>";
            case "UserDelete":
                if (u == null) {
                    return "<Invalid>Invalid</Invalid>";
                }
                u.deleteToken = token();
                mail(u.email, "Delete your Cloud Vault account", "Open this link to delete your account and all its items:\n"
                        + url() + "/ConfirmDelete?UserId=" + u.id + "&Token=" + u.deleteToken);
                return "<Sent>Sent</Sent>";
            case "GetStorage_Details":
                return storage(f.get("UserId"));
            case "Add_Item":
                return addItem(u, f);
            case "Update_Item": {
                Item item = items.get(f.get("ItemId"));
                if (u == null || item == null || !item.userId.equals(u.id)) {
                    return "<Invalid>Invalid</Invalid>";
                }
                item.title = value(f, "Title");
                item.description = value(f, "Description");
                item.updated = value(f, "UpdatedDateTime");
                return "<Updated>Updated</Updated>";
            }
            case "GetItemList":
                return itemList(u, f.get("Level"));
            case "GetFileList":
                return fileList(f.get("ItemId"));
            case "Delete_Item": {
                Item item = items.get(f.get("ItemId"));
                if (u == null || item == null || !item.userId.equals(u.id)) {
                    return "<Invalid>Invalid</Invalid>";
                }
                deleteItem(item);
                return "<Deleted>Deleted</Deleted>";
            }
            default:
                return null;
        }
    }

    // Password1 is tried first, then Password3, then Password2; Access names the level that matched.
    String login(String email, String password) {
        for (User u : users.values()) {
            if (!u.email.equalsIgnoreCase(value(email)) || value(password).isEmpty()) {
                continue;
            }
            for (int level : new int[]{1, 3, 2}) {
                if (password.equals(u.password[level])) {
                    StringBuilder r = new StringBuilder("<StartElement>");
                    r.append(el("UserId", u.id)).append(el("Name", u.name)).append(el("Email", u.email))
                            .append(el("ContactNo", u.contact)).append(el("Access", String.valueOf(level)));
                    for (int i = 1; i <= 3; i++) {
                        r.append(el("Password" + i, u.password[i]));
                    }
                    for (int i = 1; i <= 3; i++) {
                        // A level without a password has not been created yet.
                        r.append(el("Hint" + i, u.password[i].isEmpty() ? "Not Created" : u.hint[i]));
                    }
                    return r.append(el("EmailVerified", String.valueOf(u.verified))).append("</StartElement>").toString();
                }
            }
        }
        return "<Invalid>Invalid</Invalid>";
    }

    String addUser(Map<String, String> f) throws IOException {
        for (User other : users.values()) {
            if (other.email.equalsIgnoreCase(value(f, "Email"))) {
                return "<Exists>Exists</Exists>";
            }
        }
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.name = value(f, "Name");
        u.email = value(f, "Email");
        u.contact = value(f, "ContactNo");
        u.password[1] = value(f, "Password1");
        u.code = String.format("%06d", random.nextInt(1000000));
        users.put(u.id, u);
        mail(u.email, "Verify your Cloud Vault email", "Your verification code is " + u.code);
        return "<StartElement>" + el("UserId", u.id) + "</StartElement>";
    }

    String confirmDelete(Map<String, String> f) {
        User u = users.get(f.get("UserId"));
        if (u == null || u.deleteToken == null || !u.deleteToken.equals(f.get("Token"))) {
            return "This link is not valid.";
        }
        for (Item item : new ArrayList<Item>(items.values())) {
            if (item.userId.equals(u.id)) {
                deleteItem(item);
            }
        }
        users.remove(u.id);
        return "Your account has been deleted.";
    }

    String storage(String userId) {
        Map<String, Long> used = new HashMap<String, Long>();
        for (StoredFile file : files.values()) {
            if (file.userId.equals(userId)) {
                used.put(file.type, used.getOrDefault(file.type, 0L) + file.bytes);
            }
        }
        StringBuilder r = new StringBuilder("<StartElement>");
        for (String type : TYPES) {
            r.append(el(type + "Total", String.valueOf(QUOTA)));
        }
        for (String type : TYPES) {
            r.append(el(type + "Used", String.valueOf(used.getOrDefault(type, 0L))));
        }
        return r.append("</StartElement>").toString();
    }

    String addItem(User u, Map<String, String> f) {
        if (u == null) {
            return "<Invalid>Invalid</Invalid>";
        }
        Item item = new Item();
        item.id = String.valueOf(nextId++);
        item.userId = u.id;
        item.title = value(f, "Title");
        item.description = value(f, "Description");
        item.level = "1".equals(f.get("Level3")) ? 3 : "1".equals(f.get("Level2")) ? 2 : 1;
        item.created = value(f, "AddedDateTime");
        items.put(item.id, item);
        return "<StartElement>" + el("ItemId", item.id) + "</StartElement>";
    }

    String itemList(User u, String level) {
        StringBuilder r = new StringBuilder();
        for (Item item : items.values()) {
            if (u == null || !item.userId.equals(u.id) || !String.valueOf(item.level).equals(level)) {
                continue;
            }
            Map<String, Integer> count = new HashMap<String, Integer>();
            for (StoredFile file : files.values()) {
                if (file.itemId.equals(item.id)) {
                    count.put(file.type, count.getOrDefault(file.type, 0) + 1);
                }
            }
            r.append("<Item>").append(el("ItemId", item.id)).append(el("Title", item.title))
                    .append(el("Description", item.description)).append(el("CreatedDate", item.created))
                    .append(el("UpdatedDate", item.updated == null ? "Null" : item.updated));
            for (String type : TYPES) {
                r.append(el((type.equals("Document") ? "Doc" : type) + "Count", String.valueOf(count.getOrDefault(type, 0))));
            }
            r.append("</Item>");
        }
        return r.length() == 0 ? "<NoData>NoData</NoData>" : "<StartElement>" + r + "</StartElement>";
    }

    String fileList(String itemId) {
        StringBuilder r = new StringBuilder();
        for (String type : TYPES) {
            StringBuilder section = new StringBuilder();
            for (StoredFile file : files.values()) {
                if (!file.itemId.equals(itemId) || !file.type.equals(type)) {
                    continue;
                }
                String path = url() + "/Files/" + file.id + "/" + encode(file.name);
                section.append("<FileDetail").append(type).append('>').append(el("FileID", file.id))
                        .append(el("FileName", file.name)).append(el("FilePath", path)).append(el("FileSize", file.size));
                if (type.equals("Image")) {
                    section.append(el("ThumbFilePath", path));
                }
                section.append("</FileDetail").append(type).append('>');
            }
            if (section.length() > 0) {
                r.append('<').append(type).append('>').append(section).append("</").append(type).append('>');
            }
        }
        return r.length() == 0 ? "<NoData>NoData</NoData>" : "<StartElement>" + r + "</StartElement>";
    }

    // Add_Upload_File, the one SOAP call: the file's bytes come as base64 in ByteArray. The call is
    // the element inside the envelope's Body, and each of its fields a child element with text.
    String soap(String action, byte[] body) throws IOException {
        String xml = new String(body, StandardCharsets.UTF_8);
        Matcher call = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)[^>]*>(.*)</(?:\\w+:)?\\1>", Pattern.DOTALL).matcher(xml);
        if (!call.find()) {
            return fault("No call in the envelope");
        }
        String name = call.group(1);
        if (action == null || !action.replace("\"", "").endsWith(name) || !name.equals("Add_Upload_File")) {
            return fault("Unknown SOAP action " + action);
        }
        Map<String, String> f = new HashMap<String, String>();
        Matcher field = Pattern.compile("<(?:\\w+:)?(\\w+)[^>]*>([^<]*)</(?:\\w+:)?\\1>").matcher(call.group(2));
        while (field.find()) {
            f.put(field.group(1), field.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        Item item = items.get(f.get("ItemId"));
        String type = value(f, "FileType");
        if (item == null || !item.userId.equals(f.get("UserId")) || !java.util.Arrays.asList(TYPES).contains(type)) {
            return fault("Unknown item or file type");
        }
        StoredFile file = new StoredFile();
        file.id = String.valueOf(nextId++);
        file.itemId = item.id;
        file.userId = item.userId;
        file.type = type;
        file.name = new File(value(f, "FileName")).getName();
        file.size = value(f, "FileSize");
        byte[] bytes = Base64.getMimeDecoder().decode(value(f, "ByteArray"));
        file.bytes = bytes.length;
        file.disk = new File(new File(dir, "files"), file.id);
        Files.write(file.disk.toPath(), bytes);
        files.put(file.id, file);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + name + "Response xmlns=\"http://tempuri.org/\">" + el(name + "Result", file.id) + "</" + name + "Response>"
                + "</soap:Body></soap:Envelope>";
    }

    String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<soap:Fault>" + el("faultcode", "soap:Client") + el("faultstring", message) + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    void serveFile(HttpExchange ex, String rest) throws IOException {
        StoredFile file;
        synchronized (this) {
            file = files.get(rest.split("/")[0]);
        }
        if (file == null) {
            send(ex, 404, "text/plain", "No such file");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.disk.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    void deleteItem(Item item) {
        for (StoredFile file : new ArrayList<StoredFile>(files.values())) {
            if (file.itemId.equals(item.id)) {
                file.disk.delete();
                files.remove(file.id);
            }
        }
        items.remove(item.id);
    }

    void mail(String to, String subject, String text) throws IOException {
        String mail = "To: " + to + "\nSubject: " + subject + "\n\n" + text + "\n";
        File file = new File(outbox, String.format("%06d-%s.txt", ++mails, to.replaceAll("[^A-Za-z0-9@._-]", "_")));
        Files.write(file.toPath(), mail.getBytes("UTF-8"));
        System.out.println("Mail " + file.getName() + "\n" + mail);
    }

    String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static Map<String, String> form(String query) throws IOException {
        Map<String, String> f = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                f.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return f;
    }

    static String value(Map<String, String> f, String key) {
        return value(f.get(key));
    }

    static String value(String s) {
        return s == null ? "" : s.trim();
    }

    static String el(String name, String text) {
        String t = value(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + t + "</" + name + ">";
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
