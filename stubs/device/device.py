# Stand-in for the other Android device (the phone the app drives): an adbd that speaks the adb wire
# protocol on 127.0.0.1, a fastboot-over-TCP bootloader and a plain pairing port, with a folder as
# its file system and real processes (`sh -c`) for its shell. Python 3, standard library only.
"""
Usage:
  python3 device.py --init DIR                      write a starting device folder (props, scripts, storage)
  python3 device.py --port P --root DIR [--fastboot-port F] [--pair-port Q --pair-code C]

The device folder DIR is the device's "/":
  DIR/data/props              system properties, one `name=value` a line (getprop/setprop read and write it;
                              the adb banner and the fastboot variables come from it too)
  DIR/data/fastboot/vars      extra fastboot variables, `name=value` (e.g. partition-size:boot=0x4000000)
  DIR/data/fastboot/partitions/<name>.img   what `fastboot flash <name>` wrote
  DIR/data/reboot.log         one line per reboot request: `<adb|fastboot> <target>`
  DIR/data/misc/adb/paired_hosts  one line per successful pairing
  DIR/system/bin              Android-only commands as small scripts (from bin/ beside device.py); first in PATH
  DIR/.abstract/<name>        unix socket a device-side program serves for `localabstract:<name>`
                              (a file holding a TCP port number works too)

Shell commands run as `sh -c <command>` with the working directory DIR, PATH=DIR/system/bin:...:/usr/bin:/bin,
DEVICE_ROOT=DIR and ANDROID_DATA=DIR/data. Words in the command line that start with "/" and whose first
component exists in DIR (e.g. /sdcard, /data, /system, /storage), and the bare word "/", are rewritten to
DIR/...; other absolute paths (/dev/null, /proc, /usr/bin/...) are the host's. Output is not rewritten.
Sync paths (push/pull/ls) always map into DIR.
"""

import argparse
import fcntl
import io
import os, shutil
import re
import select
import shlex
import signal
import socket
import stat
import struct
import subprocess
import sys
import tarfile
import termios
import threading
import time
import zlib

A_SYNC = 0x434e5953
A_CNXN = 0x4e584e43
A_OPEN = 0x4e45504f
A_OKAY = 0x59414b4f
A_CLSE = 0x45534c43
A_WRTE = 0x45545257
A_AUTH = 0x48545541
A_VERSION = 0x01000001
MAX_PAYLOAD = 256 * 1024
FEATURES = "shell_v2,cmd,fixed_push_mkdir"

LOCK = threading.Lock()
VERBOSE = False


def log(*a):
    if VERBOSE:
        print("[device]", *a, file=sys.stderr, flush=True)


# ---------------------------------------------------------------------------------------------
# device folder: properties, paths, sample content
# ---------------------------------------------------------------------------------------------

DEFAULT_PROPS = {
    "ro.product.model": "Pixel 7",
    "ro.product.name": "panther",
    "ro.product.device": "panther",
    "ro.product.brand": "google",
    "ro.product.manufacturer": "Google",
    "ro.product.cpu.abi": "arm64-v8a",
    "ro.product.cpu.abilist": "arm64-v8a,armeabi-v7a,armeabi",
    "ro.build.version.release": "14",
    "ro.build.version.sdk": "34",
    "ro.build.version.security_patch": "2024-06-05",
    "ro.build.id": "UQ1A.240605.004",
    "ro.build.type": "user",
    "ro.build.fingerprint": "google/panther/panther:14/UQ1A.240605.004/11748855:user/release-keys",
    "ro.serialno": "STANDIN0001",
    "ro.boot.serialno": "STANDIN0001",
    "ro.hardware": "panther",
    "ro.bootloader": "cloudripper-14.4-11569089",
    "ro.debuggable": "0",
    "ro.secure": "1",
    "ro.sf.lcd_density": "420",
    "persist.sys.timezone": "Europe/Berlin",
    "sys.boot_completed": "1",
    "dhcp.wlan0.ipaddress": "127.0.0.1",
}

DEFAULT_FASTBOOT_VARS = [
    ("version", "0.4"),
    ("version-bootloader", "cloudripper-14.4-11569089"),
    ("version-baseband", "g5300g-240308-240517-B-11882225"),
    ("secure", "yes"),
    ("unlocked", "no"),
    ("max-download-size", "0x10000000"),
    ("slot-count", "2"),
    ("current-slot", "a"),
    ("is-userspace", "no"),
    ("off-mode-charge", "1"),
    ("variant", "GS201 EVT 1.1"),
    ("hw-revision", "MP1.0"),
    ("battery-voltage", "4012"),
    ("battery-soc-ok", "yes"),
    ("partition-type:boot_a", "raw"),
    ("partition-size:boot_a", "0x4000000"),
    ("partition-type:boot_b", "raw"),
    ("partition-size:boot_b", "0x4000000"),
    ("partition-type:userdata", "f2fs"),
    ("partition-size:userdata", "0x1c0000000"),
    ("has-slot:boot", "yes"),
    ("has-slot:userdata", "no"),
]

# Plain starting content for the Android-only commands' files (settings, ip, am start, pm list permissions).
DEFAULT_FILES = [
    ("data/settings/global", "adb_enabled=1\ndevelopment_settings_enabled=1\nstay_on_while_plugged_in=0\n"),
    ("data/settings/secure", "android_id=5f1a2b3c4d5e6f70\nlocation_mode=3\n"),
    ("data/settings/system", "accelerometer_rotation=1\nuser_rotation=0\nscreen_brightness=128\n"),
    ("data/net/wlan0", "127.0.0.1/8\n"),
    ("data/activities/intents", "com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS="
                                "com.android.settings/.Settings$DevelopmentSettingsDashboardActivity\n"
                                "android.intent.action.MAIN=com.android.launcher3/.Launcher\n"),
    ("data/system/permissions", "android.permission.INTERNET\nandroid.permission.CAMERA\n"
                                "android.permission.ACCESS_FINE_LOCATION\n"),
]

# The Android-only commands: one script a file in bin/ beside this file, installed into DIR/system/bin.
SCRIPTS_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "bin")


def read_kv(path):
    d = {}
    try:
        with open(path, encoding="utf-8") as f:
            for line in f:
                line = line.rstrip("\n")
                if "=" in line and not line.lstrip().startswith("#"):
                    k, v = line.split("=", 1)
                    d[k.strip()] = v
    except FileNotFoundError:
        pass
    return d


def read_kv_ordered(path):
    out = []
    try:
        with open(path, encoding="utf-8") as f:
            for line in f:
                line = line.rstrip("\n")
                if "=" in line and not line.lstrip().startswith("#"):
                    k, v = line.split("=", 1)
                    out.append((k.strip(), v))
    except FileNotFoundError:
        pass
    return out


def install_scripts(root, overwrite=False):
    bindir = os.path.join(root, "system", "bin")
    os.makedirs(bindir, exist_ok=True)
    for name in os.listdir(SCRIPTS_DIR):
        p, src = os.path.join(bindir, name), os.path.join(SCRIPTS_DIR, name)
        if os.path.isdir(src):
            shutil.copytree(src, p, dirs_exist_ok=True)
        elif overwrite or not os.path.exists(p):
            shutil.copyfile(src, p)
            os.chmod(p, 0o755)


def init_root(root):
    root = os.path.abspath(root)
    os.makedirs(root, exist_ok=True)
    for d in ["data/local/tmp", "data/misc/adb", "data/fastboot/partitions", "data/app", "data/data",
              "system/bin", "system/xbin", "system/app", "vendor", "storage/emulated/0/Download",
              "storage/emulated/0/DCIM/Camera", "storage/emulated/0/Pictures", "storage/emulated/0/Music",
              "storage/emulated/0/Documents", "storage/emulated/0/Android/data", "storage/self", ".abstract"]:
        os.makedirs(os.path.join(root, d), exist_ok=True)
    # absolute targets, as on a device: DIR/… here, which shell output writes back as /…
    for link, target in [("sdcard", "/storage/self/primary"), ("storage/self/primary", "/storage/emulated/0")]:
        p = os.path.join(root, link)
        if not os.path.lexists(p):
            os.symlink(os.path.realpath(root) + target, p)
    props = os.path.join(root, "data", "props")
    if not os.path.exists(props):
        with open(props, "w", encoding="utf-8") as f:
            for k, v in DEFAULT_PROPS.items():
                f.write("%s=%s\n" % (k, v))
    fvars = os.path.join(root, "data", "fastboot", "vars")
    if not os.path.exists(fvars):
        with open(fvars, "w", encoding="utf-8") as f:
            for k, v in DEFAULT_FASTBOOT_VARS:
                f.write("%s=%s\n" % (k, v))
    readme = os.path.join(root, "storage", "emulated", "0", "Download", "hello.txt")
    if not os.path.exists(readme):
        with open(readme, "w", encoding="utf-8") as f:
            f.write("Hello from the device stand-in.\n")
    # what dumpsys battery/display, settings get, logcat and `cat /sys/...` read (/proc is the host's)
    for name, text in [("sys/class/power_supply/battery/capacity", "85"), ("sys/class/power_supply/battery/status", "Charging"),
                       ("sys/class/power_supply/battery/health", "Good"), ("sys/class/power_supply/battery/present", "1"),
                       ("sys/class/power_supply/battery/voltage_now", "4123000"), ("sys/class/power_supply/battery/temp", "290"),
                       ("sys/class/power_supply/battery/technology", "Li-ion"), ("sys/class/power_supply/usb/online", "1"),
                       ("sys/class/power_supply/ac/online", "0"), ("sys/class/thermal/thermal_zone0/temp", "36500"),
                       ("data/system/display", "name=Built-in Screen\nwidth=1080\nheight=2400\ndensity=420\nfps=60.0\nstate=ON"),
                       ("data/logcat", "01-01 00:00:00.000     1     1 I init    : starting service 'adbd'...")]:
        p = os.path.join(root, name)
        if not os.path.exists(p):
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, "w", encoding="utf-8") as f:
                f.write(text + "\n")
    for rel, text in DEFAULT_FILES:
        p = os.path.join(root, rel)
        if not os.path.exists(p):
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, "w", encoding="utf-8") as f:
                f.write(text)
    install_scripts(root)
    return root


def props_of(root):
    return read_kv(os.path.join(root, "data", "props"))


def record_reboot(root, source, target):
    path = os.path.join(root, "data", "reboot.log")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with LOCK, open(path, "a", encoding="utf-8") as f:
        f.write("%s %s\n" % (source, target or "system"))


def dev_path(root, p):
    """Maps a device path (as sync sees it) into the device folder."""
    p = os.path.normpath("/" + p.replace("\\", "/"))
    return root if p == "/" else os.path.join(root, p.lstrip("/"))


PATH_WORD = re.compile(r'(^|[\s\'"=:<>(|;&`])(/[^\s\'";|&<>()`]*)')


def map_command_paths(cmd, root):
    """Rewrites absolute paths in a shell command line that name something in the device folder."""
    try:
        tops = set(os.listdir(root))
    except OSError:
        return cmd

    def repl(m):
        pre, path = m.group(1), m.group(2)
        if path == "/":
            return pre + root + "/"
        first = path[1:].split("/", 1)[0]
        if first in tops:
            return pre + root + path
        return m.group(0)

    return PATH_WORD.sub(repl, cmd)


def shell_env(root, term=None):
    props = props_of(root)
    env = {
        "PATH": ":".join([os.path.join(root, "system", "bin"), os.path.join(root, "system", "xbin"),
                          "/usr/local/bin", "/usr/bin", "/bin"]),
        "DEVICE_ROOT": root,
        "ANDROID_ROOT": os.path.join(root, "system"),
        "ANDROID_DATA": os.path.join(root, "data"),
        "EXTERNAL_STORAGE": os.path.join(root, "sdcard"),
        "HOME": root,
        "TMPDIR": os.path.join(root, "data", "local", "tmp"),
        "USER": "shell",
        "HOSTNAME": props.get("ro.product.device", "localhost"),
        "LANG": "C.UTF-8",
        "PS1": "%s:/ $ " % props.get("ro.product.device", "localhost"),
    }
    if term:
        env["TERM"] = term
    return env


# ---------------------------------------------------------------------------------------------
# adb transport
# ---------------------------------------------------------------------------------------------

class OutputPathMap:
    """Rewrites DIR/... back to /... in a byte stream, holding back a tail that may be a split DIR."""

    def __init__(self, root):
        self.pat = root.encode("utf-8", errors="surrogateescape")
        self.word = re.compile(re.escape(self.pat) + rb"(?=/|$|[^\w.-])")
        self.carry = b""

    def _map(self, b):
        return self.word.sub(lambda m: b"" if b[m.end():m.end() + 1] == b"/" else b"/", b) if self.pat in b else b

    def feed(self, data):
        data = self.carry + data
        keep = 0
        for k in range(min(len(self.pat), len(data)), 0, -1):
            if self.pat.startswith(data[-k:]):
                keep = k
                break
        if keep == len(self.pat):
            keep = 0
        self.carry = data[len(data) - keep:] if keep else b""
        return self._map(data[:len(data) - keep])

    def flush(self):
        out, self.carry = self.carry, b""
        return self._map(out)


class StreamClosed(Exception):
    pass


class Stream:
    """One adb socket: OPEN/OKAY/WRTE/CLSE between a local id here and a remote id on the host."""

    def __init__(self, conn, local_id, remote_id):
        self.conn = conn
        self.local_id = local_id
        self.remote_id = remote_id
        self.cond = threading.Condition()
        self.inbuf = bytearray()
        self.eof = False            # the host closed the stream
        self.closed = False         # we closed it (or the host did)
        self.can_write = True       # flow control: one WRTE in flight until the host's OKAY
        self.opened = False

    # ---- incoming
    def feed(self, data):
        with self.cond:
            self.inbuf += data
            self.cond.notify_all()

    def remote_okay(self):
        with self.cond:
            self.can_write = True
            self.cond.notify_all()

    def remote_close(self):
        with self.cond:
            self.eof = True
            self.closed = True
            self.cond.notify_all()

    def read(self, maxn=65536):
        """Some bytes, or b'' at end of stream."""
        with self.cond:
            while not self.inbuf and not self.eof:
                self.cond.wait()
            if not self.inbuf:
                return b""
            data = bytes(self.inbuf[:maxn])
            del self.inbuf[:maxn]
            return data

    def read_exact(self, n):
        with self.cond:
            while len(self.inbuf) < n and not self.eof:
                self.cond.wait()
            if len(self.inbuf) < n:
                raise StreamClosed()
            data = bytes(self.inbuf[:n])
            del self.inbuf[:n]
            return data

    # ---- outgoing
    def okay(self):
        self.opened = True
        self.conn.send(A_OKAY, self.local_id, self.remote_id)

    def write(self, data):
        data = bytes(data)
        pos = 0
        while pos < len(data):
            with self.cond:
                while not self.can_write and not self.closed:
                    self.cond.wait()
                if self.closed:
                    raise StreamClosed()
                self.can_write = False
            chunk = data[pos:pos + self.conn.max_payload]
            self.conn.send(A_WRTE, self.local_id, self.remote_id, chunk)
            pos += len(chunk)

    def close(self):
        with self.cond:
            already = self.closed
            self.closed = True
            self.eof = True
            self.cond.notify_all()
        self.conn.drop(self.local_id)
        if not already:
            if self.opened:
                self.conn.send(A_CLSE, self.local_id, self.remote_id)
            else:
                self.conn.send(A_CLSE, 0, self.remote_id)


class Connection:
    def __init__(self, dev, sock):
        self.dev = dev
        self.sock = sock
        self.send_lock = threading.Lock()
        self.streams = {}
        self.streams_lock = threading.Lock()
        self.next_id = 1
        self.max_payload = 4096

    def send(self, cmd, arg0, arg1, data=b""):
        hdr = struct.pack("<6I", cmd, arg0, arg1, len(data), sum(data) & 0xffffffff, cmd ^ 0xffffffff)
        with self.send_lock:
            try:
                self.sock.sendall(hdr + data)
            except OSError:
                pass

    def drop(self, local_id):
        with self.streams_lock:
            self.streams.pop(local_id, None)

    def recv_exact(self, n):
        buf = bytearray()
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                raise EOFError()
            buf += chunk
        return bytes(buf)

    def banner(self):
        p = props_of(self.dev.root)
        return ("%s::ro.product.name=%s;ro.product.model=%s;ro.product.device=%s;features=%s" % (
            self.dev.state, p.get("ro.product.name", ""), p.get("ro.product.model", ""), p.get("ro.product.device", ""),
            FEATURES)).encode()

    def run(self):
        try:
            while True:
                hdr = self.recv_exact(24)
                cmd, arg0, arg1, dlen, _check, magic = struct.unpack("<6I", hdr)
                if magic != cmd ^ 0xffffffff:
                    log("bad magic, dropping connection")
                    break
                data = self.recv_exact(dlen) if dlen else b""
                self.handle(cmd, arg0, arg1, data)
        except (EOFError, OSError):
            pass
        finally:
            with self.streams_lock:
                streams = list(self.streams.values())
                self.streams.clear()
            for s in streams:
                s.remote_close()
            try:
                self.sock.close()
            except OSError:
                pass
            log("host disconnected")

    def handle(self, cmd, arg0, arg1, data):
        if cmd == A_CNXN:
            self.max_payload = max(4096, min(MAX_PAYLOAD, arg1))
            log("CNXN from host:", data.rstrip(b"\0").decode(errors="replace"))
            self.send(A_CNXN, A_VERSION, MAX_PAYLOAD, self.banner())
        elif cmd == A_AUTH:
            # no authentication needed; answer with the banner again
            self.send(A_CNXN, A_VERSION, MAX_PAYLOAD, self.banner())
        elif cmd == A_OPEN:
            name = data.rstrip(b"\0").decode("utf-8", errors="replace")
            with self.streams_lock:
                local_id = self.next_id
                self.next_id += 1
                s = Stream(self, local_id, arg0)
                self.streams[local_id] = s
            log("OPEN", local_id, repr(name))
            threading.Thread(target=self.dev.serve, args=(s, name), daemon=True).start()
        elif cmd == A_OKAY:
            with self.streams_lock:
                s = self.streams.get(arg1)
            if s:
                if not s.opened:            # a stream this side opened (reverse): the host's id
                    s.remote_id, s.opened = arg0, True
                s.remote_okay()
        elif cmd == A_WRTE:
            with self.streams_lock:
                s = self.streams.get(arg1)
            if s:
                s.feed(data)
                self.send(A_OKAY, arg1, arg0)
            else:
                self.send(A_CLSE, 0, arg0)
        elif cmd == A_CLSE:
            with self.streams_lock:
                s = self.streams.pop(arg1, None)
            if s:
                s.remote_close()
        elif cmd == A_SYNC:
            pass


# ---------------------------------------------------------------------------------------------
# services
# ---------------------------------------------------------------------------------------------

# the folders of data/data/<pkg> and their domain in a backup archive (the rest goes under r/)
BACKUP_DOMAINS = {"files": "f", "databases": "db", "shared_prefs": "sp"}


def u32(*v):
    return struct.pack("<%dI" % len(v), *v)


class Device:
    def __init__(self, root, pair_code=None, state="device"):
        self.root = os.path.realpath(root)
        self.pair_code = pair_code
        self.state = state          # the CNXN banner's state: "device", or "sideload" (recovery's minadbd)

    # ---- dispatch
    def serve(self, s, name):
        try:
            if name.startswith("shell"):
                m = re.match(r"shell(,[^:]*)?:(.*)$", name, re.S)
                if not m:
                    return s.close()
                opts = [o for o in (m.group(1) or "").split(",") if o]
                return self.shell(s, m.group(2), opts)
            if name.startswith("exec:"):
                return self.shell(s, name[5:], ["raw", "exec"])
            if name.startswith("sync:"):
                return self.sync(s)
            if name.startswith("tcp:"):
                return self.tcp(s, name[4:])
            if name.startswith("localabstract:"):
                return self.local_socket(s, os.path.join(self.root, ".abstract", name[len("localabstract:"):].lstrip("/")))
            if name.startswith("localreserved:"):
                return self.local_socket(s, os.path.join(self.root, "dev", "socket", name[len("localreserved:"):]))
            if name.startswith("localfilesystem:"):
                return self.local_socket(s, dev_path(self.root, name[len("localfilesystem:"):]))
            if name.startswith("reboot:"):
                target = name[len("reboot:"):]
                record_reboot(self.root, "adb", target)
                s.okay()
                return s.close()
            if name.startswith("sideload-host:") and self.state == "sideload":
                return self.sideload_host(s, name[len("sideload-host:"):])
            if name.startswith("tcpip:"):
                try:
                    port = int(name[len("tcpip:"):])
                except ValueError:
                    s.okay()
                    s.write(b"invalid port\n")
                    return s.close()
                s.okay()
                s.write(("restarting in TCP mode port: %d\n" % port).encode())
                listen_tcpip(self, port)
                return s.close()
            if name.startswith("backup:"):
                return self.backup(s, name[len("backup:"):])
            if name.startswith("restore:"):
                return self.restore(s)
            if name.startswith("reverse:"):
                return self.reverse(s, name[len("reverse:"):])
            if name.startswith("usb:"):
                s.okay()
                s.write(b"restarting in USB mode\n")
                return s.close()
            log("unknown service", repr(name))
            s.close()
        except StreamClosed:
            pass
        except Exception as e:  # a broken service must not take the device down
            log("service %r failed: %r" % (name, e))
            try:
                s.close()
            except Exception:
                pass

    # ---- backup / restore (adb backup/restore; what the user confirms on a real device is taken as confirmed)
    def backup(self, s, args):
        """`backup: <args>`: answers with an Android backup archive (header, zlib-deflated tar with Android's
        apps/<pkg>/<domain>/... paths) of the packages' data under data/data, their apk (-apk) and obb (-obb)
        under the shared storage, and the shared storage itself as shared/0/... (-shared)."""
        words = shlex.split(args)
        flags = {w for w in words if w.startswith("-")}
        pkgs = [w for w in words if not w.startswith("-")]
        if "-all" in flags:
            pkgs += sorted(n for n in os.listdir(os.path.join(self.root, "data", "data")) if n not in pkgs)
        sdk = props_of(self.root).get("ro.build.version.sdk", "")
        buf = io.BytesIO()
        with tarfile.open(fileobj=buf, mode="w", format=tarfile.USTAR_FORMAT) as tar:
            def add(path, arc):
                if os.path.lexists(path):
                    tar.add(path, arcname=arc)
            for pkg in pkgs:
                apk = os.path.join(self.root, "data", "app", pkg, "base.apk")
                with_apk = "-apk" in flags and os.path.isfile(apk)
                manifest = ("1\n%s\n1\n%s\n\n%d\n0\n" % (pkg, sdk, 1 if with_apk else 0)).encode()
                info = tarfile.TarInfo("apps/%s/_manifest" % pkg)
                info.size, info.mtime = len(manifest), int(time.time())
                tar.addfile(info, io.BytesIO(manifest))
                if with_apk:
                    add(apk, "apps/%s/a/base.apk" % pkg)
                if "-obb" in flags:
                    add(os.path.join(self.root, "storage/emulated/0/Android/obb", pkg), "apps/%s/obb" % pkg)
                data = os.path.join(self.root, "data", "data", pkg)
                for n in sorted(os.listdir(data)) if os.path.isdir(data) else []:
                    if n not in ("cache", "code_cache", "no_backup"):
                        add(os.path.join(data, n), "apps/%s/%s" % (pkg, BACKUP_DOMAINS.get(n, "r/" + n)))
                add(os.path.join(self.root, "storage/emulated/0/Android/data", pkg), "apps/%s/ef" % pkg)
            if "-shared" in flags:
                add(os.path.join(self.root, "storage/emulated/0"), "shared/0")
        s.okay()
        s.write(b"ANDROID BACKUP\n5\n1\nnone\n" + zlib.compress(buf.getvalue()))
        s.close()

    def restore(self, s):
        """`restore:`: reads an unencrypted Android backup archive until its end (the host sends zeros after it
        and waits for the close) and unpacks it into the device folder where backup took it from."""
        s.okay()
        head = b""
        while head.count(b"\n") < 4:
            head += s.read_exact(1)
        magic, version, compressed, encryption = head.decode(errors="replace").split("\n")[:4]
        if magic != "ANDROID BACKUP" or encryption != "none":
            s.write(("restore: unsupported archive (%s, encryption %s)\n" % (magic, encryption)).encode())
            return s.close()
        inflater = zlib.decompressobj() if compressed == "1" else None
        data = bytearray()
        while not (inflater.eof if inflater else len(data) % 512 == 0 and data.endswith(bytes(1024))):
            chunk = s.read()
            if not chunk:
                break
            data += inflater.decompress(chunk) if inflater else chunk
        with tarfile.open(fileobj=io.BytesIO(bytes(data)), mode="r:") as tar:
            for m in tar:
                parts = m.name.split("/")
                if parts[0] == "shared" and len(parts) > 2:
                    target = os.path.join("storage/emulated", *parts[1:])
                elif parts[0] == "apps" and len(parts) > 3:
                    pkg, domain, rest = parts[1], parts[2], parts[3:]
                    if domain == "a":
                        target = os.path.join("data/app", pkg, *rest)
                    elif domain == "obb":
                        target = os.path.join("storage/emulated/0/Android/obb", pkg, *rest)
                    elif domain == "ef":
                        target = os.path.join("storage/emulated/0/Android/data", pkg, *rest)
                    else:
                        folder = {v: k for k, v in BACKUP_DOMAINS.items()}.get(domain, "")
                        target = os.path.join("data/data", pkg, folder, *rest)
                else:
                    continue  # _manifest, the domain folders themselves
                target = dev_path(self.root, target)
                if m.isdir():
                    os.makedirs(target, exist_ok=True)
                elif m.isfile():
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with open(target, "wb") as f:
                        shutil.copyfileobj(tar.extractfile(m), f)
        s.close()

    # ---- sideload (recovery's minadbd)
    def sideload_host(self, s, spec):
        """`sideload-host:<size>:<block size>`: asks the host for every block by number ("%08u"), writes the
        package to data/sideload/update.zip, then answers DONEDONE when it is a zip archive, else FAILFAIL."""
        import zipfile
        size, block = (int(x) for x in spec.split(":")[:2])
        s.okay()
        out = os.path.join(self.root, "data", "sideload", "update.zip")
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            for n in range((size + block - 1) // block):
                s.write(b"%08u" % n)
                f.write(s.read_exact(min(block, size - n * block)))
        s.write(b"DONEDONE" if zipfile.is_zipfile(out) else b"FAILFAIL")
        s.close()

    # ---- shell / exec
    def shell(self, s, command, opts):
        v2 = "v2" in opts
        term = next((o[5:] for o in opts if o.startswith("TERM=")), None)
        if "pty" in opts:
            use_pty = True
        elif "raw" in opts:
            use_pty = False
        else:
            use_pty = command == ""
        interactive = command == ""
        env = shell_env(self.root, term or ("xterm" if use_pty else None))
        cmd = map_command_paths(command, self.root)
        argv = (["sh", "-i"] if use_pty else ["sh"]) if interactive else ["sh", "-c", cmd]
        log("shell v2=%s pty=%s %r" % (v2, use_pty, cmd))

        if use_pty:
            pid, master = os.forkpty()
            if pid == 0:
                try:
                    os.chdir(self.root)
                    os.execvpe("sh", argv, env)
                finally:
                    os._exit(127)
            proc = None
            out_fds = [master]
            in_fd = master
        else:
            proc = subprocess.Popen(argv, cwd=self.root, env=env, stdin=subprocess.PIPE,
                                    stdout=subprocess.PIPE,
                                    stderr=subprocess.PIPE if v2 else subprocess.STDOUT,
                                    start_new_session=True, bufsize=0)
            pid = proc.pid
            out_fds = [proc.stdout.fileno()] + ([proc.stderr.fileno()] if v2 else [])
            in_fd = proc.stdin.fileno()
        s.okay()

        stdin_open = [True]

        def close_stdin():
            if stdin_open[0]:
                stdin_open[0] = False
                if not use_pty:
                    try:
                        proc.stdin.close()
                    except OSError:
                        pass

        pending_line = bytearray()

        def write_in(data):
            if not stdin_open[0] or not data:
                return
            if interactive:
                # typed input is rewritten a whole line at a time (a client may send it byte by byte)
                pending_line.extend(data)
                cut = max(pending_line.rfind(c) for c in (b"\n", b"\r", b"\x03", b"\x04", b"\x1a", b"\x1c"))
                if cut < 0:
                    return
                data = map_command_paths(bytes(pending_line[:cut + 1]).decode("utf-8", errors="surrogateescape"),
                                         self.root).encode("utf-8", errors="surrogateescape")
                del pending_line[:cut + 1]
            try:
                os.write(in_fd, data)
            except OSError:
                pass

        def pump_in():
            buf = b""
            while True:
                data = s.read()
                if not data:
                    break
                if not v2:
                    write_in(data)
                    continue
                buf += data
                while len(buf) >= 5:
                    pid_, ln = buf[0], struct.unpack("<I", buf[1:5])[0]
                    if len(buf) < 5 + ln:
                        break
                    payload, buf = buf[5:5 + ln], buf[5 + ln:]
                    if pid_ == 0:
                        write_in(payload)
                    elif pid_ == 4:
                        if use_pty:
                            write_in(b"\x04")
                        close_stdin()
                    elif pid_ == 5 and use_pty:
                        m = re.match(rb"(\d+)x(\d+),(\d+)x(\d+)", payload)
                        if m:
                            try:
                                fcntl.ioctl(master, termios.TIOCSWINSZ,
                                            struct.pack("HHHH", *[int(v) for v in m.groups()]))
                            except OSError:
                                pass
            # the host closed the stream: end the process
            try:
                os.killpg(pid, signal.SIGHUP)
            except OSError:
                pass

        threading.Thread(target=pump_in, daemon=True).start()

        fd_ids = {fd: (1 if i == 0 else 2) for i, fd in enumerate(out_fds)}
        # shell output shows device paths: DIR/... is written back as /... (not for exec:, which may be binary)
        maps = {fd: (OutputPathMap(self.root) if "exec" not in opts else None) for fd in out_fds}

        def emit(fd, data):
            if not data:
                return
            if v2:
                s.write(bytes([fd_ids[fd]]) + u32(len(data)) + data)
            else:
                s.write(data)

        open_fds = list(out_fds)
        try:
            while open_fds:
                r, _, _ = select.select(open_fds, [], [], 0.3)
                if s.closed:
                    break
                if not r:   # quiet: pass on what the path mapping held back
                    for fd in open_fds:
                        if maps[fd]:
                            emit(fd, maps[fd].flush())
                for fd in r:
                    try:
                        data = os.read(fd, 65536)
                    except OSError:
                        data = b""
                    if not data:
                        open_fds.remove(fd)
                        if maps[fd]:
                            emit(fd, maps[fd].flush())
                        continue
                    emit(fd, maps[fd].feed(data) if maps[fd] else data)
        except StreamClosed:
            pass
        finally:
            if use_pty:
                try:
                    _, status = os.waitpid(pid, 0)
                except ChildProcessError:
                    status = 0
                code = os.waitstatus_to_exitcode(status)
                os.close(master)
            else:
                if s.closed:
                    try:
                        os.killpg(pid, signal.SIGTERM)
                    except OSError:
                        pass
                code = proc.wait()
                for f in (proc.stdout, proc.stderr, proc.stdin):
                    try:
                        if f:
                            f.close()
                    except OSError:
                        pass
            if code < 0:
                code = 128 - code
        try:
            if v2 and not s.closed:
                s.write(bytes([3]) + u32(1) + bytes([code & 0xff]))
        except StreamClosed:
            pass
        s.close()

    # ---- sync
    def sync(self, s):
        s.okay()
        while True:
            try:
                hdr = s.read_exact(8)
            except StreamClosed:
                return
            sid, ln = hdr[:4], struct.unpack("<I", hdr[4:])[0]
            if sid == b"QUIT":
                return s.close()
            if ln > 1024 or sid not in (b"LIST", b"STAT", b"LST ", b"SEND", b"RECV"):
                s.write(b"FAIL" + u32(len(b"unknown sync command")) + b"unknown sync command")
                return s.close()
            path = s.read_exact(ln).decode("utf-8", errors="surrogateescape")
            log("sync", sid, path)
            if sid == b"LIST":
                self.sync_list(s, path)
            elif sid in (b"STAT", b"LST "):
                try:
                    st = os.lstat(dev_path(self.root, path))
                    s.write(b"STAT" + u32(st.st_mode & 0xffffffff, st.st_size & 0xffffffff,
                                          int(st.st_mtime) & 0xffffffff))
                except OSError:
                    s.write(b"STAT" + u32(0, 0, 0))
            elif sid == b"SEND":
                if not self.sync_send(s, path):
                    return s.close()
            elif sid == b"RECV":
                self.sync_recv(s, path)

    def sync_list(self, s, path):
        out = bytearray()
        d = dev_path(self.root, path)
        try:
            names = [".", ".."] + sorted(os.listdir(d))
        except OSError:
            names = []
        for n in names:
            try:
                st = os.lstat(os.path.join(d, n))
            except OSError:
                continue
            nb = n.encode("utf-8", errors="surrogateescape")
            out += b"DENT" + u32(st.st_mode & 0xffffffff, st.st_size & 0xffffffff,
                                 int(st.st_mtime) & 0xffffffff, len(nb)) + nb
        out += b"DONE" + u32(0, 0, 0, 0)
        s.write(out)

    def sync_send(self, s, spec):
        path, _, mode = spec.rpartition(",")
        if not path:
            path, mode = spec, "33188"
        try:
            mode = int(mode)
        except ValueError:
            mode = 0o100644
        target = dev_path(self.root, path)
        # each transfer has its own temporary file: pushes of one file at once all succeed, as on a device
        tmp = "%s.sync-tmp-%d" % (target, threading.get_ident())
        error = None
        f = None
        link = bytearray()
        try:
            if os.path.isdir(target) and not stat.S_ISDIR(mode):
                raise IsADirectoryError("is a directory")
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if not stat.S_ISLNK(mode):
                f = open(tmp, "wb")
        except OSError as e:
            error = "couldn't create file: %s" % (e.strerror or e)
        while True:
            try:
                hdr = s.read_exact(8)
            except StreamClosed:
                if f:
                    f.close()
                    os.unlink(tmp)
                return False
            sid, ln = hdr[:4], struct.unpack("<I", hdr[4:])[0]
            if sid == b"DATA":
                data = s.read_exact(ln)
                if error:
                    continue
                try:
                    if f:
                        f.write(data)
                    else:
                        link += data
                except OSError as e:
                    error = "write failed: %s" % (e.strerror or e)
            elif sid == b"DONE":
                mtime = ln
                try:
                    if not error:
                        if f:
                            f.close()
                            f = None
                            os.replace(tmp, target)
                            os.chmod(target, stat.S_IMODE(mode) or 0o644)
                            os.utime(target, (mtime, mtime))
                        else:
                            if os.path.lexists(target):
                                os.unlink(target)
                            os.symlink(link.decode("utf-8", errors="surrogateescape"), target)
                except OSError as e:
                    error = "couldn't finish file: %s" % (e.strerror or e)
                if f:
                    f.close()
                    try:
                        os.unlink(tmp)
                    except OSError:
                        pass
                if error:
                    msg = error.encode()
                    s.write(b"FAIL" + u32(len(msg)) + msg)
                else:
                    s.write(b"OKAY" + u32(0))
                return True
            else:
                if f:
                    f.close()
                msg = b"invalid data message"
                s.write(b"FAIL" + u32(len(msg)) + msg)
                return False

    def sync_recv(self, s, path):
        try:
            with open(dev_path(self.root, path), "rb") as f:
                while True:
                    data = f.read(64 * 1024)
                    if not data:
                        break
                    s.write(b"DATA" + u32(len(data)) + data)
            s.write(b"DONE" + u32(0))
        except OSError as e:
            msg = ("%s" % (e.strerror or e)).encode()
            s.write(b"FAIL" + u32(len(msg)) + msg)

    # ---- sockets
    def pump_socket(self, s, sock):
        def up():
            try:
                while True:
                    data = s.read()
                    if not data:
                        break
                    sock.sendall(data)
            except OSError:
                pass
            try:
                sock.shutdown(socket.SHUT_WR)
            except OSError:
                pass

        threading.Thread(target=up, daemon=True).start()
        try:
            while True:
                data = sock.recv(65536)
                if not data:
                    break
                s.write(data)
        except (OSError, StreamClosed):
            pass
        try:
            sock.close()
        except OSError:
            pass
        s.close()

    def tcp(self, s, spec):
        host, _, port = spec.rpartition(":")
        if host not in ("", "localhost", "127.0.0.1"):
            return s.close()  # the stand-in only reaches this machine's loopback
        try:
            sock = socket.create_connection(("127.0.0.1", int(port)), timeout=5)
            sock.settimeout(None)
        except (OSError, ValueError):
            return s.close()
        s.okay()
        self.pump_socket(s, sock)

    def local_socket(self, s, path):
        sock = None
        try:
            if os.path.exists(path) and stat.S_ISSOCK(os.stat(path).st_mode):
                sock = socket.socket(socket.AF_UNIX, socket.SOCK_STREAM)
                sock.connect(path)
            elif os.path.isfile(path):
                with open(path) as f:
                    port = int(f.read().strip())
                sock = socket.create_connection(("127.0.0.1", port), timeout=5)
                sock.settimeout(None)
        except (OSError, ValueError):
            sock = None
        if sock is None:
            return s.close()
        s.okay()
        self.pump_socket(s, sock)

    # ---- reverse (adb reverse): the device listens on its side and opens a stream back to the host per client
    def reverse(self, s, req):
        """`forward[:norebind]:<device side>;<host side>`, `killforward:<device side>`, `killforward-all`,
        `list-forward`; the device side is tcp:<port> on 127.0.0.1. Answers as adbd: OKAY (+hex4 port for tcp:0), the list
        as hex4 text, or FAIL+hex4 message."""
        conn = s.conn
        rules = conn.__dict__.setdefault("reverse_rules", {})     # device side -> [host side, listening socket]
        def reply(text=None, fail=False, status=True):  # as adbd: no status before the list
            data = b"" if text is None else text.encode()
            s.write((b"FAIL" if fail else b"OKAY" if status else b"") + (b"%04x" % len(data) + data if text is not None else b""))
        def kill(local):
            rules.pop(local)[1].close()
        s.okay()
        if req == "list-forward":
            reply("".join("host %s %s\n" % (k, v[0]) for k, v in sorted(rules.items())), status=False)
        elif req == "killforward-all":
            for k in list(rules):
                kill(k)
            reply()
        elif req.startswith("killforward:"):
            if req[len("killforward:"):] in rules:
                kill(req[len("killforward:"):])
                reply()
            else:
                reply("listener '%s' not found" % req[len("killforward:"):], True)
        elif req.startswith("forward:"):
            spec = req[len("forward:"):]
            norebind = spec.startswith("norebind:")
            local, _, remote = spec[len("norebind:") if norebind else 0:].partition(";")
            if not local.startswith("tcp:") or not remote:
                reply("cannot bind listener: unsupported socket '%s'" % local, True)
            elif norebind and local in rules:
                reply("cannot rebind existing socket", True)
            else:
                if local in rules:
                    kill(local)
                try:
                    srv = listen(int(local[4:]))
                except (OSError, ValueError) as e:
                    reply("cannot bind listener: %s" % e, True)
                else:
                    port = srv.getsockname()[1]
                    rules["tcp:%d" % port] = [remote, srv]
                    threading.Thread(target=accept_loop, args=(srv, lambda c: self.reverse_client(conn, c, remote)), daemon=True).start()
                    reply() if local != "tcp:0" else reply(str(port))
        else:
            reply("unknown reverse request", True)
        s.close()

    def reverse_client(self, conn, sock, remote):
        """One client on a reversed device socket: OPEN <host side> to the host, then both ways."""
        with conn.streams_lock:
            local_id = conn.next_id
            conn.next_id += 1
            st = Stream(conn, local_id, 0)
            conn.streams[local_id] = st
        with st.cond:
            st.can_write = False            # until the host's OKAY
        conn.send(A_OPEN, local_id, 0, remote.encode() + b"\0")
        with st.cond:
            while not st.opened and not st.closed:
                st.cond.wait()
        if st.closed:
            return sock.close()
        try:
            self.pump_socket(st, sock)
        except StreamClosed:
            pass


# ---------------------------------------------------------------------------------------------
# fastboot over TCP
# ---------------------------------------------------------------------------------------------

class Fastboot:
    def __init__(self, root):
        self.root = root
        self.download = None

    def vars(self):
        p = props_of(self.root)
        v = [("product", p.get("ro.product.device", "")), ("serialno", p.get("ro.serialno", ""))]
        v += read_kv_ordered(os.path.join(self.root, "data", "fastboot", "vars"))
        seen, out = set(), []
        for k, val in reversed(v):     # later entries (the vars file) win
            if k not in seen:
                seen.add(k)
                out.append((k, val))
        return list(reversed(out))

    def set_var(self, name, value):
        path = os.path.join(self.root, "data", "fastboot", "vars")
        items = read_kv_ordered(path)
        items = [(k, value if k == name else v) for k, v in items]
        if name not in [k for k, _ in items]:
            items.append((name, value))
        with open(path, "w", encoding="utf-8") as f:
            for k, v in items:
                f.write("%s=%s\n" % (k, v))

    def serve(self, sock):
        def recv_exact(n):
            buf = bytearray()
            while len(buf) < n:
                c = sock.recv(n - len(buf))
                if not c:
                    raise EOFError()
                buf += c
            return bytes(buf)

        def send(msg):
            if isinstance(msg, str):
                msg = msg.encode()
            sock.sendall(struct.pack(">Q", len(msg)) + msg)

        def read_packet():
            ln = struct.unpack(">Q", recv_exact(8))[0]
            return recv_exact(ln)

        try:
            hs = recv_exact(4)
            if not hs.startswith(b"FB"):
                return
            sock.sendall(b"FB01")
            while True:
                cmd = read_packet().decode("utf-8", errors="replace")
                log("fastboot", repr(cmd))
                self.command(cmd, send, read_packet)
        except (EOFError, OSError):
            pass
        finally:
            sock.close()

    def command(self, cmd, send, read_packet):
        if cmd.startswith("getvar:"):
            name = cmd[7:]
            vs = self.vars()
            if name == "all":
                for k, v in vs:
                    send("INFO%s:%s" % (k, v))
                return send("OKAY")
            d = dict(vs)
            if name in d:
                return send("OKAY" + d[name])
            return send("FAILGetVar Variable Not found")
        if cmd.startswith("download:"):
            size = int(cmd[9:], 16)
            send("DATA%08x" % size)
            data = bytearray()
            while len(data) < size:
                data += read_packet()
            self.download = bytes(data[:size])
            return send("OKAY")
        if cmd.startswith("flash:"):
            part = cmd[6:]
            if self.download is None:
                return send("FAILno image downloaded")
            if not re.match(r"^[A-Za-z0-9_.-]+$", part):
                return send("FAILinvalid partition name")
            d = os.path.join(self.root, "data", "fastboot", "partitions")
            os.makedirs(d, exist_ok=True)
            with open(os.path.join(d, part + ".img"), "wb") as f:
                f.write(self.download)
            send("INFOwrote %d bytes to %s" % (len(self.download), part))
            return send("OKAY")
        if cmd.startswith("erase:"):
            part = cmd[6:]
            p = os.path.join(self.root, "data", "fastboot", "partitions", part + ".img")
            if re.match(r"^[A-Za-z0-9_.-]+$", part) and os.path.exists(p):
                os.unlink(p)
            return send("OKAY")
        if cmd.startswith("set_active:"):
            slot = cmd[11:].lstrip("_")
            if slot not in ("a", "b"):
                return send("FAILinvalid slot")
            self.set_var("current-slot", slot)
            return send("OKAY")
        if cmd == "reboot" or cmd.startswith("reboot-") or cmd.startswith("reboot:"):
            target = cmd[7:] if len(cmd) > 6 else ""
            record_reboot(self.root, "fastboot", target)
            return send("OKAY")
        if cmd == "continue":
            record_reboot(self.root, "fastboot", "continue")
            return send("OKAY")
        if cmd in ("flashing unlock", "flashing lock", "oem unlock", "oem lock"):
            self.set_var("unlocked", "yes" if cmd.endswith("unlock") else "no")
            return send("OKAY")
        if cmd == "oem device-info":
            d = dict(self.vars())
            unlocked = "true" if d.get("unlocked", "no") == "yes" else "false"
            send("INFODevice tampered: %s" % ("true" if d.get("tampered", "no") == "yes" else "false"))
            send("INFODevice unlocked: %s" % unlocked)
            send("INFODevice critical unlocked: %s" % unlocked)
            send("INFOCharger screen enabled: %s" % ("true" if d.get("off-mode-charge", "1") == "1" else "false"))
            return send("OKAY")
        return send("FAILunknown command")


# ---------------------------------------------------------------------------------------------
# plain pairing: the client sends "PAIR <code>\n", the device answers "OK <name>\n" or "FAIL <reason>\n"
# ---------------------------------------------------------------------------------------------

def serve_pair(dev, sock, code):
    try:
        sock.settimeout(10)
        buf = b""
        while b"\n" not in buf and len(buf) < 1024:
            c = sock.recv(1024)
            if not c:
                break
            buf += c
        line = buf.split(b"\n", 1)[0].decode("utf-8", errors="replace").strip()
        parts = line.split(" ", 2)
        if len(parts) >= 2 and parts[0] == "PAIR" and parts[1] == code:
            serial = props_of(dev.root).get("ro.serialno", "device")
            path = os.path.join(dev.root, "data", "misc", "adb", "paired_hosts")
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with LOCK, open(path, "a", encoding="utf-8") as f:
                f.write("%s %s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"), parts[2] if len(parts) > 2 else "host"))
            sock.sendall(("OK adb-%s\n" % serial).encode())
        else:
            sock.sendall(b"FAIL wrong pairing code\n")
    except OSError:
        pass
    finally:
        sock.close()


def listen(port):
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("127.0.0.1", port))
    srv.listen(16)
    return srv


def accept_loop(srv, handler):
    while True:
        try:
            c, _ = srv.accept()
        except OSError:
            return
        c.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)
        threading.Thread(target=handler, args=(c,), daemon=True).start()


TCPIP_LISTENERS = {}


def listen_tcpip(dev, port):
    """adb tcpip PORT: adbd (also) listens on 127.0.0.1:PORT from now on; the first port stays."""
    with LOCK:
        if port in TCPIP_LISTENERS:
            return
        try:
            srv = listen(port)
        except OSError as e:
            return log("tcpip: cannot listen on %d: %r" % (port, e))
        TCPIP_LISTENERS[port] = srv
    threading.Thread(target=accept_loop, args=(srv, lambda c: Connection(dev, c).run()), daemon=True).start()


def main():
    global VERBOSE
    ap = argparse.ArgumentParser(description="Android device stand-in (adbd, fastboot, pairing) on 127.0.0.1")
    ap.add_argument("--init", metavar="DIR", help="write a starting device folder and exit")
    ap.add_argument("--port", type=int, help="adb port on 127.0.0.1")
    ap.add_argument("--root", help="device folder (its '/')")
    ap.add_argument("--fastboot-port", type=int, help="fastboot-over-TCP port on 127.0.0.1")
    ap.add_argument("--pair-port", type=int, help="plain pairing port on 127.0.0.1")
    ap.add_argument("--pair-code", help="pairing code expected on --pair-port")
    ap.add_argument("--sideload", action="store_true", help="start in sideload state (recovery's adb sideload)")
    ap.add_argument("-v", "--verbose", action="store_true")
    a = ap.parse_args()
    VERBOSE = a.verbose
    if a.init:
        print(init_root(a.init))
        return 0
    if not a.root or (a.port is None and a.fastboot_port is None and a.pair_port is None):
        ap.error("--root and at least one of --port/--fastboot-port/--pair-port are needed")
    if a.pair_port is not None and not a.pair_code:
        ap.error("--pair-port needs --pair-code")
    root = os.path.realpath(a.root)
    if not os.path.isdir(root):
        ap.error("no such folder: %s (create one with --init)" % root)
    install_scripts(root)
    dev = Device(root, a.pair_code, "sideload" if a.sideload else "device")
    threads = []
    if a.port is not None:
        srv = listen(a.port)
        threads.append(threading.Thread(target=accept_loop,
                                        args=(srv, lambda c: Connection(dev, c).run()), daemon=True))
        print("adb on 127.0.0.1:%d" % srv.getsockname()[1], flush=True)
    if a.fastboot_port is not None:
        fsrv = listen(a.fastboot_port)
        fb = Fastboot(root)
        threads.append(threading.Thread(target=accept_loop, args=(fsrv, fb.serve), daemon=True))
        print("fastboot on 127.0.0.1:%d" % fsrv.getsockname()[1], flush=True)
    if a.pair_port is not None:
        psrv = listen(a.pair_port)
        threads.append(threading.Thread(target=accept_loop,
                                        args=(psrv, lambda c: serve_pair(dev, c, a.pair_code)), daemon=True))
        print("pairing on 127.0.0.1:%d" % psrv.getsockname()[1], flush=True)
    for t in threads:
        t.start()
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass
    return 0


if __name__ == "__main__":
    sys.exit(main())
