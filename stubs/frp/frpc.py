#!/usr/bin/python3
"""FRP client stand-in (installed as frpc.exe in the install folder): replaces the FRP client that
ExposeLocalhostService starts as `frpc.exe -c <ini>`. For each proxy section of the ini it asks the
server (server_addr:server_port, the frps.py stand-in) to open remote_port, and relays each public
connection to local_ip:local_port. Exits when the server drops the control connection."""
import configparser, socket, sys, threading
from relay import read_line, relay

config = configparser.ConfigParser()
config.read(sys.argv[sys.argv.index("-c") + 1])
server = (config["common"]["server_addr"], int(config["common"]["server_port"]))


def connect_back(key, local):
    try:
        data = socket.create_connection(server)
        data.sendall(("DATA %s\n" % key).encode())
        relay(data, socket.create_connection(local))
    except OSError as error:
        print("relay failed: %s" % error, flush=True)


def proxy(name, section):
    control = socket.create_connection(server)
    control.sendall(("PROXY %s\n" % section["remote_port"]).encode())
    answer = read_line(control)
    if answer != ["OK"]:
        print("[%s] refused: %s" % (name, " ".join(answer)), flush=True)
        return
    print("[%s] port %s of %s relays to %s:%s" % (name, section["remote_port"], server[0],
                                                  section["local_ip"], section["local_port"]), flush=True)
    local = (section["local_ip"], int(section["local_port"]))
    while True:
        words = read_line(control)
        if len(words) != 2:
            return
        threading.Thread(target=connect_back, args=(words[1], local), daemon=True).start()


threads = [threading.Thread(target=proxy, args=(name, config[name])) for name in config.sections() if name != "common"]
for thread in threads:
    thread.start()
for thread in threads:
    thread.join()
sys.exit(1)
