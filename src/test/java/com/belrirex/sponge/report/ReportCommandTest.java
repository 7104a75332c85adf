/*
 * Tests /report from the player's side through to its records. The first test starts its own
 * services instance to receive two webhooks, then walks Alice through the refusals, a sent report
 * and the cooldown, and checks tab completion. After the server closes, it reads the audit entry
 * back from warnings.toml. The second test shows that reports disabled in config.toml are refused
 * and cannot be turned on by command.
 */
package com.belrirex.sponge.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrirex.sponge.Printed;
import com.belrirex.sponge.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.services.ServicesMain;

/** /report, its cooldown and refusals, the staff notice, audit log and webhooks. */
class ReportCommandTest {

    @Test
    void aReportReachesStaffTheAuditLogAndBothWebhooksThenTheCooldownHolds(@TempDir final Path dir) throws Exception {
        // Port 0 lets the system choose a free port, so the webhook URLs are built from baseUrl()
        // rather than a fixed port.
        final ServicesMain services = ServicesMain.start(0, dir.resolve("services"));
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
        // Both webhooks point at this local instance. The id in each path tells them apart, as the
        // "[discord 32]" lines below show for the reports webhook.
        final String hooks = services.baseUrl() + "/api/webhooks/";
        try (Printed printed = new Printed(); TestServer server = TestServer.start(dir, Map.of(
                "auto-update.enabled", "false",
                "discord-webhook.enabled", "true", "discord-webhook.url", '"' + hooks + "31/main\"",
                "reports.discord-webhook.enabled", "true", "reports.discord-webhook.url", '"' + hooks + "32/reports\"",
                "reports.discord-webhook.mention-role-id", "\"777\""))) {
            server.run("join Admin 192.168.1.5 belrirex.admin").run("join Alice 192.168.1.6").run("join Bob 192.168.1.7");

            // Without a reason, Alice gets the usage line and the list of reasons.
            server.run("as Alice report Bob");
            server.await("[Alice] Usage: /report <player> <reason>");
            server.await("[Alice] Reasons: Hacking, Cheating, Spam");
            server.run("as Alice report Alice spamming");
            server.await("[Alice] You cannot report yourself.");
            server.run("as Alice report Nobody spamming");
            server.await("[Alice] Player not found.");

            server.run("as Alice report Bob spamming chat");
            server.await("[Alice] Thank you! Your report against Bob has been sent to the staff.");
            server.await("[Admin] [Report] Alice reported Bob: spamming chat");
            // The reports webhook mentions role 777 and sends the reported player before the
            // reporter.
            printed.await("[discord 32] <@&777>", "[discord 32] Player Reported — **Reported:** Bob\n**Reporter:** Alice\n**Reason:** spamming chat");
            // This text has the reporter first, an order the reports webhook does not use, so it
            // is the one the main webhook received.
            printed.await("— **Reporter:** Alice\n**Reported:** Bob\n**Reason:** spamming chat");

            server.run("as Alice report Bob still spamming");
            // A second report inside the 60-second cooldown is refused.
            server.await("[Alice] Please wait 60 seconds before reporting again.");

            server.run("tab report B");
            server.await("Bob");
        } finally {
            // Stopping the services in finally frees them even when the server or an await fails.
            services.stop();
        }
        // The report was written to the audit log as action "report" with its reason.
        final String warnings = Files.readString(dir.resolve("config/belrirex/warnings.toml"));
        assertTrue(warnings.contains("action = \"report\"") && warnings.contains("reason = \"spamming chat\""), warnings);
    }

    @Test
    void disabledReportsAreRefused(@TempDir final Path dir) throws Exception {
        System.setProperty("belrirex.modrinth-api", "http://127.0.0.1:1");
        try (TestServer server = TestServer.start(dir, Map.of("auto-update.enabled", "false", "reports.enabled", "false"))) {
            server.run("join Alice 192.168.1.6").run("join Bob 192.168.1.7");
            server.run("as Alice report Bob spamming");
            server.await("[Alice] Player reports are disabled on this server.");
            // Since config.toml disables reports, the command refuses to enable them and points at
            // the config.
            server.run("belrirex report enable");
            server.await("[Console] Player reports are configured as disabled in config.toml.");
        }
    }
}
