/*
 * Runs only on Windows server installs, ending cloudflared processes whose executable lies inside
 * the install folder and then deleting cloudflared.exe from that folder. removeLeftoverCloudflared
 * resolves the folder first. stopCloudflaredUnder then writes a PowerShell script to a temp file,
 * runs it, and reads back a one-line-per-process listing from a second temp file; Java checks each
 * KILL line again with isUnderFolder before calling taskkill. Only after that does
 * deleteCloudflaredExe try to remove the file, retrying because Windows cannot delete an
 * executable that a process still holds. Temp files are removed in finally blocks, and IO,
 * interrupt and runtime exceptions are logged rather than passed to the caller.
 */
package com.raldatia.chifamobileserver.service;

import com.raldatia.chifamobileserver.MyParametre;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops leftover cloudflared processes running from the install folder and
 * removes the leftover cloudflared.exe on Windows server installs.
 *
 * Every process action is bound to an absolute executable path inside the
 * install folder.
 */
public final class LegacyCloudflareCleanup {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyCloudflareCleanup.class);
    /**
     * Upper bound for the PowerShell listing run; taskkill has its own 15 second wait.
     */
    private static final int POWERSHELL_TIMEOUT_SECONDS = 20;

    private LegacyCloudflareCleanup() {
    }

    /**
     * Returns silently on other systems or app types; the RuntimeException catch means a cleanup
     * failure is logged and never reaches the caller.
     */
    public static void removeLeftoverCloudflared() {
        try {
            if (!isWindows()) {
                return;
            }
            if (MyParametre.getAppType() != MyParametre.AppType.SERVER) {
                return;
            }

            String appFolder = resolveAppFolder();
            if (appFolder == null) {
                LOGGER.error("Leftover cloudflared was not removed because the install folder is unknown");
                return;
            }

            // Stopping comes first because Windows refuses to delete an executable while a process
            // is running from it.
            stopCloudflaredUnder(appFolder);
            deleteCloudflaredExe(appFolder);
        } catch (RuntimeException error) {
            LOGGER.error("Leftover cloudflared cleanup failed", error);
        }
    }

    private static boolean isWindows() {
        String os = System.getProperty("os.name", "");
        // Case-insensitive substring test, e.g. "Windows 10" lowers to "windows 10", which
        // contains "win".
        return os.toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * The executable folder is preferred. Preferences are only a fallback
     * when the executable folder could not be resolved.
     */
    private static String resolveAppFolder() {
        String fromProgram = AppFolder.folderContainingThisProgram();
        if (fromProgram != null && !fromProgram.trim().isEmpty()) {
            return fromProgram.trim();
        }

        String configured = Preferences.userRoot()
                .node("chifamobilepref")
                .get("chifamobilepath", "");
        // The blank check covers both a missing key and a stored value of only spaces; both lead
        // to null.
        if (configured != null && !configured.trim().isEmpty()) {
            LOGGER.warn("Using chifamobilepath because the program folder could not be resolved: {}", configured);
            return configured.trim();
        }
        return null;
    }

    private static void stopCloudflaredUnder(String appFolder) {
        Path script = null;
        Path output = null;
        Path consoleLog = null;
        try {
            // Three separate temp files hold the script, the script's result listing and the
            // captured console text; each is deleted in the finally block.
            script = Files.createTempFile("chifa-cloudflared", ".ps1");
            output = Files.createTempFile("chifa-cloudflared", ".txt");
            consoleLog = Files.createTempFile("chifa-cloudflared", ".log");
            // The output path is embedded in the script so the listing lands in a file Java can
            // read after the process exits.
            writeUtf16Script(script, script(appFolder, output.toAbsolutePath().toString()));

            Process process = new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-NonInteractive",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-File",
                    script.toAbsolutePath().toString())
                    .redirectErrorStream(true)
                    .redirectOutput(consoleLog.toFile())
                    .start();
            // The console is redirected to a file rather than a pipe, so the child cannot block on
            // a full pipe buffer while Java only waits; it is read before the timeout check so it
            // is logged in both cases.
            boolean finished = process.waitFor(POWERSHELL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            String console = readFile(consoleLog);
            if (!finished) {
                process.destroyForcibly();
                LOGGER.error("Timed out while listing cloudflared processes. {}", console);
                return;
            }
            if (!console.isEmpty()) {
                LOGGER.info("cloudflared cleanup console: {}", console);
            }

            String listing = readFile(output);
            // An empty listing means the script never reached its final write; exitValue is safe
            // to call here because the process has finished.
            if (listing.isEmpty()) {
                LOGGER.error("cloudflared cleanup wrote no result (exit {})", process.exitValue());
                return;
            }
            // The script reports long-form paths, so the folder is checked in its long form too;
            // on Windows getCanonicalPath expands short 8.3 names.
            String longFolder = new File(appFolder).getCanonicalPath();
            // Accepts both CRLF, which the script uses to join lines, and plain LF.
            for (String line : listing.split("\\r?\\n")) {
                handleLine(longFolder, line.trim());
            }
        } catch (IOException error) {
            // Covers temp file creation, process start, file reads and getCanonicalPath.
            LOGGER.error("Could not stop leftover cloudflared under " + appFolder, error);
        } catch (InterruptedException error) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            LOGGER.warn("cloudflared cleanup was interrupted");
        } finally {
            // These run on every path, including the early returns; deleteQuietly skips files that
            // were never created because their variable is still null.
            deleteQuietly(script);
            deleteQuietly(output);
            deleteQuietly(consoleLog);
        }
    }

    /**
     * Every non-empty line is logged, but only KILL lines lead to action; SKIP, INFO and ERROR
     * lines are informational. Example: "KILL|4321|c:\app\cloudflared.exe" splits into three
     * fields with a numeric pid and a path that is then checked against the folder.
     */
    private static void handleLine(String appFolder, String line) {
        if (line.isEmpty()) {
            return;
        }
        LOGGER.info("cloudflared cleanup: {}", line);
        if (!line.startsWith("KILL|")) {
            return;
        }

        // Fields are KILL, pid and executable path; trailing empty fields are kept.
        String[] fields = line.split("\\|", -1);
        // Requiring an all-digit pid keeps the taskkill argument a plain number.
        if (fields.length < 3 || !fields[1].matches("\\d+")) {
            LOGGER.error("Ignored cloudflared cleanup line: {}", line);
            return;
        }

        String path = fields.length > 2 ? fields[2] : "";
        // The folder check is repeated in Java against the canonical folder, so only the pid of a
        // path that passes it is ever stopped.
        if (!isUnderFolder(path, appFolder)) {
            LOGGER.error("Refusing to stop cloudflared outside the install folder: {}", path);
            return;
        }
        taskkill(fields[1]);
    }

    /**
     * Matches case-insensitively with either slash style and requires a separator boundary. Folder
     * "C:\App\" matches "c:/app/cloudflared.exe" and "C:\App" itself, but not "C:\AppData\x",
     * because "c:\appdata\x" does not start with "c:\app\". A blank path or folder never matches.
     */
    static boolean isUnderFolder(String path, String folder) {
        if (path == null || folder == null) {
            return false;
        }
        String normalizedPath = normalize(path);
        String normalizedFolder = normalize(folder);
        if (normalizedPath.isEmpty() || normalizedFolder.isEmpty()) {
            return false;
        }
        return normalizedPath.equals(normalizedFolder)
                || normalizedPath.startsWith(normalizedFolder + "\\");
    }

    /**
     * Slashes become backslashes before trailing backslashes are stripped, so "C:/App/" and
     * "C:\App" both become "c:\app".
     */
    private static String normalize(String path) {
        return path.trim()
                .replace('/', '\\')
                .replaceAll("\\\\+$", "")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * /F forces termination and /T also ends child processes of that pid; the exit code and output
     * are logged after a wait of at most 15 seconds.
     */
    private static void taskkill(String pid) {
        Path output = null;
        try {
            output = Files.createTempFile("chifa-taskkill", ".log");
            Process process = new ProcessBuilder("taskkill.exe", "/F", "/T", "/PID", pid)
                    .redirectErrorStream(true)
                    .redirectOutput(output.toFile())
                    .start();
            boolean finished = process.waitFor(15, TimeUnit.SECONDS);
            String text = readFile(output);
            if (!finished) {
                process.destroyForcibly();
                LOGGER.error("Timed out stopping cloudflared pid {}. {}", pid, text);
                return;
            }
            LOGGER.info("taskkill pid {} exit {}: {}", pid, process.exitValue(), text);
        } catch (IOException error) {
            LOGGER.error("Could not stop cloudflared pid " + pid, error);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            LOGGER.warn("Stopping cloudflared pid {} was interrupted", pid);
        } finally {
            deleteQuietly(output);
        }
    }

    private static void deleteCloudflaredExe(String appFolder) {
        File exe = new File(appFolder, "cloudflared.exe");
        if (!exe.exists()) {
            LOGGER.info("No leftover cloudflared.exe in {}", appFolder);
            return;
        }

        // Six attempts, each failure followed by a 500 ms sleep, give a process that is still
        // exiting about three seconds to release the file.
        final int attempts = 6;
        for (int attempt = 1; attempt <= attempts; attempt++) {
            if (exe.delete()) {
                LOGGER.info("Removed leftover cloudflared.exe from {}", appFolder);
                return;
            }
            LOGGER.warn("Could not delete {} (attempt {}/{})", exe.getAbsolutePath(), attempt, attempts);
            try {
                Thread.sleep(500L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                LOGGER.warn("cloudflared delete was interrupted");
                return;
            }
        }
        LOGGER.error("Leftover cloudflared.exe is still present at {}. It will be removed on the next Windows startup if the installer scheduled that.",
                exe.getAbsolutePath());
    }

    /**
     * Returns "" for a null or missing file. It strips a UTF-8 BOM because the script writes with
     * UTF8Encoding($true), which emits one.
     */
    private static String readFile(Path path) throws IOException {
        if (path == null || !Files.exists(path)) {
            return "";
        }
        byte[] bytes = Files.readAllBytes(path);
        if (bytes.length >= 3
                && (bytes[0] & 0xff) == 0xef
                && (bytes[1] & 0xff) == 0xbb
                && (bytes[2] & 0xff) == 0xbf) {
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes UTF-16LE with a leading FF FE BOM so Windows PowerShell decodes non-ASCII folder
     * names correctly; without a BOM it reads a .ps1 in the system ANSI code page.
     */
    private static void writeUtf16Script(Path script, String body) throws IOException {
        byte[] encoded = body.getBytes(StandardCharsets.UTF_16LE);
        byte[] withBom = new byte[encoded.length + 2];
        withBom[0] = (byte) 0xff;
        withBom[1] = (byte) 0xfe;
        System.arraycopy(encoded, 0, withBom, 2, encoded.length);
        Files.write(script, withBom);
    }

    /**
     * Failures only log a warning, so cleanup in finally blocks cannot replace an earlier
     * exception.
     */
    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException error) {
            LOGGER.warn("Could not delete temporary file {}", path, error);
        }
    }

    /**
     * Single quotes are doubled because that is the escape inside a PowerShell single-quoted
     * string, e.g. "C:\It's" becomes 'C:\It''s'.
     */
    private static String script(String appFolder, String outFile) {
        String app = appFolder.replace("'", "''");
        String out = outFile.replace("'", "''");
        // The script expands short 8.3 names with FileSystemObject and emits KILL for processes
        // under the folder, SKIP for others, then INFO, or ERROR on an exception. Pipes in KILL
        // paths become '/' so Java always sees three fields. It always exits 0, so success is
        // judged by the result file.
        return ""
                + "$ErrorActionPreference = 'Continue'\r\n"
                + "$app = '" + app + "'\r\n"
                + "$outFile = '" + out + "'\r\n"
                + "$lines = New-Object System.Collections.ArrayList\r\n"
                + "function Add-Line([string]$text) { [void]$lines.Add($text) }\r\n"
                + "try {\r\n"
                + "  $fso = New-Object -ComObject Scripting.FileSystemObject\r\n"
                + "  function To-LongPath([string]$path) {\r\n"
                + "    if ([string]::IsNullOrEmpty($path)) { return '' }\r\n"
                + "    try {\r\n"
                + "      if ($fso.FileExists($path)) { return [string]$fso.GetFile($path).Path }\r\n"
                + "      if ($fso.FolderExists($path)) { return [string]$fso.GetFolder($path).Path }\r\n"
                + "    } catch { }\r\n"
                + "    return $path\r\n"
                + "  }\r\n"
                + "  $root = (To-LongPath $app.Trim().TrimEnd('\\')).ToLower()\r\n"
                + "  $prefix = $root + '\\'\r\n"
                + "  $procs = @(Get-WmiObject -Class Win32_Process -Filter \"Name = 'cloudflared.exe'\")\r\n"
                + "  foreach ($p in $procs) {\r\n"
                + "    $path = To-LongPath ([string]$p.ExecutablePath)\r\n"
                + "    $lower = $path.ToLower()\r\n"
                + "    if ($lower.StartsWith($prefix) -or ($lower -eq $root)) {\r\n"
                + "      Add-Line ('KILL|' + $p.ProcessId + '|' + ($path -replace '\\|','/'))\r\n"
                + "    } else {\r\n"
                + "      Add-Line ('SKIP|' + $p.ProcessId + '|' + $path)\r\n"
                + "    }\r\n"
                + "  }\r\n"
                + "  Add-Line ('INFO|count=' + @($procs).Count + '|app=' + $root)\r\n"
                + "} catch {\r\n"
                + "  Add-Line ('ERROR|' + $_.Exception.Message)\r\n"
                + "}\r\n"
                + "$utf8 = New-Object System.Text.UTF8Encoding $true\r\n"
                + "[System.IO.File]::WriteAllText($outFile, ($lines.ToArray() -join \"`r`n\"), $utf8)\r\n"
                + "exit 0\r\n";
    }
}
