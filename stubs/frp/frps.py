#!/usr/bin/python3
"""FRP server stand-in: replaces the public FRP server named by the preference ssh_server (port 7000).
A client (frpc.exe stand-in) opens one control connection per proxy and sends "PROXY <remote_port>";
the server binds that port on this machine while the control connection lasts, and hands each public
connection to the client ("CONN <id>"), which answers with a data connection "DATA <id>" to relay it."""
import itertools, socket, sys, threading
from relay import read_line, relay

waiting, ids, lock = {}, itertools.count(1), threading.Lock()


def accept_public(listener, control, port):
    while True:
        try:
            user, address = listener.accept()
        except OSError:
            return
        with lock:
            key = str(next(ids))
            waiting[key] = user
        print("public connection from %s:%d on port %d" % (address + (port,)), flush=True)
        try:
            control.sendall(("CONN %s\n" % key).encode())
        except OSError:
            return user.close()


def client(conn):
    words = read_line(conn)
    if len(words) == 2 and words[0] == "DATA":
        with lock:
            user = waiting.pop(words[1], None)
        return relay(conn, user) if user else conn.close()
    if len(words) != 2 or words[0] != "PROXY":
        return conn.close()
    port = int(words[1])
    try:
        listener = socket.create_server(("0.0.0.0", port))
    except OSError as error:
        conn.sendall(("ERR %s\n" % error).encode())
        return conn.close()
    conn.sendall(b"OK\n")
    print("proxy on port %d opened" % port, flush=True)
    threading.Thread(target=accept_public, args=(listener, conn, port), daemon=True).start()
    while conn.recv(1024):
        pass
    listener.shutdown(socket.SHUT_RDWR)
    listener.close()
    conn.close()
    print("proxy on port %d closed" % port, flush=True)


server = socket.create_server(("0.0.0.0", int(sys.argv[1]) if len(sys.argv) > 1 else 7000))
while True:
    threading.Thread(target=client, args=(server.accept()[0],), daemon=True).start()
