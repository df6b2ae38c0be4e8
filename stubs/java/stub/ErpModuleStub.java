/*
 * Stand-in for the ERP server's module that the app calls at <link>/custom/dalmelin/iindex.php.
 * The real module can't be had here; this one answers the same calls from the plain data files
 * of a folder (users.tsv, one <module>.tsv per document list, and the users' PNG pictures).
 * Settings: stub.port (default 8080) and stub.data (default stubs/data). It listens on 127.0.0.1.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ErpModuleStub {

    public static final String PATH = "/custom/dalmelin/iindex.php";
    /** A cell that holds this stands for a JSON null. */
    static final String NULL = "\\N";
    static final String DETAILS = "otherdetails.";
    static final List<String> MODULES = Arrays.asList("propals", "commandes", "livraisons", "interventions", "factures");

    private final Path data;

    ErpModuleStub(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("stub.port", "8080"));
        HttpServer server = start(port, Paths.get(System.getProperty("stub.data", "stubs/data")));
        System.out.println("ERP module stub on http://127.0.0.1:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    /** Serves the module from the data folder on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ErpModuleStub stub = new ErpModuleStub(data);
        server.createContext(PATH, stub::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Map<String, String> user = user(query.get("username"), query.get("password"));
        String action = String.valueOf(query.get("action"));
        if (action.equals("identification")) {
            send(exchange, 200, "application/json", identification(user).getBytes(StandardCharsets.UTF_8));
        } else if (action.equals("getprofilepic")) {
            Path picture = user == null ? null : data.resolve(user.get("picture"));
            if (picture == null || !Files.isRegularFile(picture)) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/png", Files.readAllBytes(picture));
            }
        } else if (action.startsWith("get") && MODULES.contains(action.substring(3))) {
            send(exchange, 200, "application/json", list(user, action.substring(3)).getBytes(StandardCharsets.UTF_8));
        } else if (action.equals("getpdf")) {
            String module = query.get("elemtype");
            Map<String, String> row = may(user, module) ? find(rows(module), query.get("elemid"), "id") : null;
            if (row == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/pdf", pdf(module, row));
            }
        } else {
            send(exchange, 400, "text/plain", ("unknown action " + action).getBytes(StandardCharsets.UTF_8));
        }
    }

    String identification(Map<String, String> user) {
        StringBuilder json = new StringBuilder("[{");
        if (user == null) {
            json.append("\"msgerror\":\"Identifiant ou mot de passe incorrect\",\"connexion\":\"\"");
        } else {
            json.append("\"msgerror\":\"\",\"connexion\":\"Connect\"");
            for (String key : Arrays.asList("username", "societename", "fonctionprofile", "emailprofile",
                    "phoneprofile", "faxprofile", "addressprofile")) {
                json.append(',').append(quote(key)).append(':').append(value(user.get(key)));
            }
        }
        return json.append("}]").toString();
    }

    String list(Map<String, String> user, String module) throws IOException {
        boolean may = may(user, module);
        List<Map<String, String>> rows = may ? rows(module) : new ArrayList<Map<String, String>>();
        StringBuilder json = new StringBuilder("{\"otherparams\":[{\"permissiondata\":")
                .append(may ? 1 : 0).append(",\"countdata\":").append(rows.size()).append("}],")
                .append(quote(Character.toUpperCase(module.charAt(0)) + module.substring(1))).append(":[");
        for (int i = 0; i < rows.size(); i++) {
            json.append(i == 0 ? "" : ",").append(object(rows.get(i)));
        }
        return json.append("]}").toString();
    }

    /** One row as JSON: the otherdetails.* columns go into the nested object "otherdetails". */
    static String object(Map<String, String> row) {
        StringBuilder json = new StringBuilder("{");
        StringBuilder details = null;
        for (Map.Entry<String, String> cell : row.entrySet()) {
            if (cell.getKey().startsWith(DETAILS)) {
                details = details == null ? new StringBuilder("{") : details.append(',');
                details.append(quote(cell.getKey().substring(DETAILS.length()))).append(':').append(value(cell.getValue()));
            } else {
                json.append(json.length() == 1 ? "" : ",").append(quote(cell.getKey())).append(':').append(value(cell.getValue()));
            }
        }
        if (details != null) {
            json.append(",\"otherdetails\":").append(details.append('}'));
        }
        return json.append('}').toString();
    }

    byte[] pdf(String module, Map<String, String> row) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 16);
                text.setLeading(20);
                text.newLineAtOffset(50, 740);
                text.showText(module + " " + row.get("ref"));
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                for (Map.Entry<String, String> cell : row.entrySet()) {
                    text.newLine();
                    String value = NULL.equals(cell.getValue()) ? "-" : cell.getValue();
                    text.showText(cell.getKey().replace(DETAILS, "") + " : " + value);
                }
                text.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The user with that login and password, or null. */
    Map<String, String> user(String login, String password) throws IOException {
        Map<String, String> user = find(table(data.resolve("users.tsv")), login, "login");
        return user != null && user.get("password").equals(password) ? user : null;
    }

    static boolean may(Map<String, String> user, String module) {
        return user != null && module != null && Arrays.asList(user.get("rights").split(",")).contains(module);
    }

    List<Map<String, String>> rows(String module) throws IOException {
        Path file = data.resolve(module + ".tsv");
        return Files.exists(file) ? table(file) : new ArrayList<Map<String, String>>();
    }

    static Map<String, String> find(List<Map<String, String>> rows, String value, String column) {
        for (Map<String, String> row : rows) {
            if (row.get(column).equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** A tab-separated file: '#' lines are comments, the first other line names the columns. */
    static List<Map<String, String>> table(Path file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] columns = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            if (columns == null) {
                columns = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], i < cells.length ? cells[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    static String value(String cell) {
        return NULL.equals(cell) ? "null" : quote(cell);
    }

    /** A JSON string; everything outside printable ASCII is escaped, so any reader's charset reads it. */
    static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
