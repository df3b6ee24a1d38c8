/*
 * Runs the packaged plugin end to end against a local database. Setup writes a config, copies the
 * jar into a plugins folder and starts one StandInProxy. Each test then types lines through
 * host.run and checks the chat lines it returns, along with rows read straight from the table
 * through sql. All tests share that host, the player Staff and the reports_info table, so they
 * read generated ids back instead of assuming them.
 */
package net.cyviro.coolpvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInProxy;

/**
 * Each job through the packaged plugin as the stand-in host loads it, against the MariaDB on this
 * machine. The host is started once, since the API allows one proxy instance per JVM.
 */
class RSReportIT {

    /**
     * Points at the same address and database that CONFIG gives the plugin, so sql sees the rows
     * the plugin writes.
     */
    private static final String URL = "jdbc:mysql://localhost:3306/test";
    private static final String CONFIG = "address: localhost:3306\ndatabase: test\nuser: root\npassword: ''\n"
            + "default-reason: Hacking\ncooldown-time: 100\n";
    /**
     * The plugin's data folder; its parent is the plugins folder handed to the host, and
     * resolveSibling puts the jar beside it as target/it-plugins/RSReport.jar.
     */
    private static final Path DATA = Path.of("target", "it-plugins", "RSReport");
    private static StandInProxy host;

    @BeforeAll
    static void start() throws Exception {
        sql("DROP TABLE IF EXISTS reports_info");
        Files.createDirectories(DATA);
        // Removing messages.yml lets the first test check that the plugin writes its default copy,
        // while config.yml is written so the test can check it is left unchanged.
        Files.deleteIfExists(DATA.resolve("messages.yml"));
        Files.writeString(DATA.resolve("config.yml"), CONFIG);
        Files.copy(Path.of("target", "RSReport.jar"), DATA.resolveSibling("RSReport.jar"), StandardCopyOption.REPLACE_EXISTING);
        host = new StandInProxy(DATA.getParent().toFile());
        // Staff holds every permission the tests use, so it runs the list, describe and handle
        // commands and receives the report notices.
        host.run("join Staff rsreport.use rsreport.notify rsreport.list rsreport.describe rsreport.handle");
    }

    /**
     * Opens a fresh connection per call, binds values to the 1-based placeholders and returns
     * column 1 of each row as text; statements without a result set, such as DROP, INSERT or
     * RENAME, return an empty list.
     */
    private static List<String> sql(String query, Object... values) throws Exception {
        try (Connection conn = DriverManager.getConnection(URL, "root", "");
             PreparedStatement stmt = conn.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            List<String> rows = new ArrayList<>();
            if (stmt.execute()) {
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
            return rows;
        }
    }

    @Test
    void startCopiesMessagesKeepsConfigAndRegistersCommands() throws Exception {
        assertEquals(Files.readString(Path.of("src/main/resources/messages.yml")), Files.readString(DATA.resolve("messages.yml")));
        assertEquals(CONFIG, Files.readString(DATA.resolve("config.yml")));
        assertEquals(List.of("reports_info"), sql("SHOW TABLES LIKE 'reports_info'"));
        // Bob never joins, yet every command still gets the players-only reply.
        for (String command : List.of("rsreport Bob", "rsreportlist all", "rsreportdescribe 1", "rsreporthandle 1")) {
            assertEquals(List.of("CONSOLE: Only players can use this command."), host.run("console /" + command));
        }
    }

    @Test
    void reportStoresReasonNotifiesAndCoolsDownUntilQuit() throws Exception {
        host.run("join Rep rsreport.use");
        host.run("join Target");
        assertEquals(List.of("Rep: The player was reported.", "Staff: Target was reported."), host.run("Rep /rsreport Target x ray"));
        String refused = host.run("Rep /rsreport Target").get(0);
        // Either number is accepted because a second may pass between the first report and this
        // one.
        assertTrue(Set.of("Rep: Wait 100 seconds before you report again.", "Rep: Wait 99 seconds before you report again.").contains(refused), refused);
        host.run("quit Rep");
        host.run("join Rep rsreport.use");
        assertEquals("Rep: The player was reported.", host.run("Rep /rsreport Target").get(0));
        // The report made without a reason was stored with default-reason.
        assertEquals(List.of("x ray", "Hacking"), sql("SELECT reason FROM reports_info WHERE player = 'Target' ORDER BY id"));
    }

    @Test
    void reportRefusedWithoutARow() throws Exception {
        host.run("join Asker rsreport.use");
        host.run("join Nobody");
        host.run("join Mod rsreport.immune");
        // Nobody lacks rsreport.use.
        assertEquals(List.of("Nobody: You do not have permission to use this command."), host.run("Nobody /rsreport Asker"));
        assertEquals(List.of("Asker: Usage: /rsreport <player> <reason>"), host.run("Asker /rsreport"));
        assertEquals(List.of("Asker: That player is not online."), host.run("Asker /rsreport Gone cheating"));
        assertEquals(List.of("Asker: You cannot report yourself."), host.run("Asker /rsreport Asker"));
        assertEquals(List.of("Asker: That player cannot be reported."), host.run("Asker /rsreport Mod"));
        // The helper's own connection counts in both readings, so an equal count means the plugin
        // left none open.
        String open = "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = 'test'";
        String before = sql(open).get(0);
        // With the table renamed, the report's write fails; it is renamed back before any
        // assertion so later tests still find it.
        sql("RENAME TABLE reports_info TO reports_away");
        List<String> failed = host.run("Asker /rsreport Nobody cheating");
        sql("RENAME TABLE reports_away TO reports_info");
        assertEquals(List.of("Asker: The player could not be reported."), failed);
        assertEquals(before, sql(open).get(0), "a failed report leaves no connection open");
        assertEquals(List.of(), sql("SELECT id FROM reports_info WHERE player IN ('Asker', 'Gone', 'Mod')"));
    }

    @Test
    void listCountsAllAndShowsOnePlayersReports() throws Exception {
        // Emptying the table makes the counts below depend only on rows inserted here.
        sql("DELETE FROM reports_info");
        assertEquals(List.of("Staff: There are no active reports."), host.run("Staff /rsreportlist all"));
        assertEquals(List.of("Staff: That player has no active reports."), host.run("Staff /rsreportlist player Ann"));
        sql("INSERT INTO reports_info (player, reason) VALUES ('Ann', 'fly'), ('Ann', 'spam'), ('Ben', 'aim')");
        // This inactive row is why Ben counts 1, not 2.
        sql("INSERT INTO reports_info (player, reason, active) VALUES ('Ben', 'old', false)");
        List<String> all = host.run("Staff /rsreportlist all");
        assertEquals("Staff: The ten first active reports:", all.get(0));
        // Line order is not fixed, so the entries are compared as a set.
        assertEquals(Set.of("Staff: Ann (2)", "Staff: Ben (1)"), Set.copyOf(all.subList(1, all.size())));
        List<String> ids = sql("SELECT id FROM reports_info WHERE player = 'Ann' ORDER BY id");
        assertEquals(List.of("Staff: The active reports for Ann:", "Staff: #" + ids.get(0) + " --> Reason: 'fly'",
                "Staff: #" + ids.get(1) + " --> Reason: 'spam'"), host.run("Staff /rsreportlist player Ann"));
        assertEquals(List.of("Staff: Usage: /rsreportlist all or /rsreportlist player"), host.run("Staff /rsreportlist some"));
    }

    @Test
    void describeShowsOneReport() throws Exception {
        sql("INSERT INTO reports_info (player, reason) VALUES ('Cal', 'x ray')");
        // Relies on ids growing with each insert to find the row just added.
        String id = sql("SELECT MAX(id) FROM reports_info").get(0);
        assertEquals(List.of("Staff: #" + id, "Staff: Player: Cal", "Staff: Reason: x ray", "Staff: Is Active: true"),
                host.run("Staff /rsreportdescribe " + id));
        assertEquals(List.of("Staff: No report has that id."), host.run("Staff /rsreportdescribe 99999"));
        assertEquals(List.of("Staff: The id must be a number."), host.run("Staff /rsreportdescribe abc"));
    }

    @Test
    void handleClosesOneReportOrAllOfAPlayer() throws Exception {
        sql("INSERT INTO reports_info (player, reason) VALUES ('Dan', 'fly'), ('Eve', 'aim'), ('Eve', 'spam')");
        String id = sql("SELECT id FROM reports_info WHERE player = 'Dan'").get(0);
        assertEquals(List.of("Staff: The report was handled."), host.run("Staff /rsreporthandle " + id));
        // A report already handled cannot be handled again.
        assertEquals(List.of("Staff: The report could not be handled."), host.run("Staff /rsreporthandle " + id));
        assertEquals(List.of("Staff: The reports were handled."), host.run("Staff /rsreporthandle player Eve"));
        // The false flags come back through getString as "0".
        assertEquals(List.of("0", "0", "0"), sql("SELECT active FROM reports_info WHERE player IN ('Dan', 'Eve')"));
        assertEquals(List.of("Staff: Usage: /rsreporthandle <id>"), host.run("Staff /rsreporthandle name Eve"));
    }
}
