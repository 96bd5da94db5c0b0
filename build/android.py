#!/usr/bin/env python3
"""Android steps of the Maven build (run by maven-antrun-plugin from the project root).

  main: unzip the AARs that copy-dependencies put in target/aars/main, put their classes on the
        class path (target/classes), make their resources readable by Debian's aapt v1, then run
        aapt: R.java for the app and every library package, and target/resources.ap_.
  test: put the classes of the test-scope AARs (target/aars/test) into target/test-classes.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = "0x01010647"  # android.R.attr.lStar (API 31), which aapt v1 doesn't know


def unzip_aars(kind, classes_dir):
    out = []
    for aar in sorted(glob.glob(f"{TARGET}/aars/{kind}/*.aar")):
        name = os.path.basename(aar)[:-4]
        folder = f"{TARGET}/aar/{name}"
        if not os.path.isdir(folder):
            with zipfile.ZipFile(aar) as z:
                z.extractall(folder)
            fix_resources(folder)
        for jar in [f"{folder}/classes.jar"] + glob.glob(f"{folder}/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])
        out.append(folder)
    return out


def fix_resources(folder):
    """The four changes aapt v1 needs in resources built for aapt2."""
    for path in glob.glob(f"{folder}/res/values*/*.xml"):
        text = original = open(path, encoding="utf-8").read()
        text = re.sub(r'<id name="([^"]+)"\s*(/>|></id>)', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr format="[^"]*" (name="android:translation[XYZ]")', r"<attr \1", text)
        text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
        if text != original:
            open(path, "w", encoding="utf-8").write(text)


def ids_overlay(folders):
    ids = set()
    for folder in folders:
        for path in glob.glob(f"{folder}/res/**/*.xml", recursive=True):
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', open(path, encoding="utf-8").read()))
    res = f"{TARGET}/ids-overlay/res"
    os.makedirs(f"{res}/values", exist_ok=True)
    with open(f"{res}/values/ids.xml", "w") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")
    return res


def put_back_lstar(r_dir):
    """Give R.styleable.ColorStateListItem back the android:lStar slot removed for aapt v1."""
    for path in glob.glob(f"{r_dir}/**/R.java", recursive=True):
        text = open(path, encoding="utf-8").read()
        m = re.search(r"(public static (?:final )?int\[\] ColorStateListItem = \{\s*)([^}]*)\}", text)
        if not m or LSTAR in m.group(2):
            continue
        values = [v.strip() for v in m.group(2).split(",") if v.strip()]
        values.insert(2, LSTAR)
        text = text[:m.start(2)] + ", ".join(values) + text[m.end(2):]
        for field, slot in (("alpha", 3), ("lStar", 4)):
            text = re.sub(rf"(int ColorStateListItem_{field}\s*=\s*)\d+", rf"\g<1>{slot}", text)
        text = re.sub(r"(public static (?:final )?int ColorStateListItem_alpha\s*=\s*\d+;)",
                      r"\1\n        public static int ColorStateListItem_android_lStar = 2;", text)
        open(path, "w", encoding="utf-8").write(text)


def main_step():
    shutil.rmtree(f"{TARGET}/app-src", ignore_errors=True)
    folders = unzip_aars("main", f"{TARGET}/classes")
    packages = []
    for folder in folders:
        m = re.search(r'package="([^"]+)"', open(f"{folder}/AndroidManifest.xml", encoding="utf-8").read())
        if m and os.path.isdir(f"{folder}/res"):
            packages.append(m.group(1))
    r_dir = f"{TARGET}/generated-sources/r"
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-S", ids_overlay(folders)]
    for folder in folders:
        if os.path.isdir(f"{folder}/res"):
            cmd += ["-S", f"{folder}/res"]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    cmd += ["-I", FRAMEWORK, "-J", r_dir, "-F", f"{TARGET}/resources.ap_",
            "--extra-packages", ":".join(sorted(set(packages)))]
    subprocess.run(cmd, check=True)
    put_back_lstar(r_dir)


if __name__ == "__main__":
    if sys.argv[1] == "main":
        main_step()
    else:
        unzip_aars("test", f"{TARGET}/test-classes")
