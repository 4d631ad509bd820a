// Installer stand-in for the preferences (run by stubs/setup.sh with -Djava.util.prefs.userRoot=<folder>):
// replaces what the Windows installer writes in the "chifamobilepref" user preferences node. Stores each
// key=value argument there (e.g. chifamobilepath, path, pathChifa2, ssh_server) and keeps the other keys.
import java.util.prefs.Preferences;

public class InstallerPrefs {
    public static void main(String[] args) throws Exception {
        Preferences node = Preferences.userRoot().node("chifamobilepref");
        for (String arg : args) {
            node.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        node.flush();
    }
}
