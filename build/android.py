#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see BUILD-NOTES): puts the classes of the AARs
that dependency:copy-dependencies left in target/aars on the class paths, mends their values XML
for Debian's aapt 1, makes R for the app and each library package, and writes Robolectric's
test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile
import xml.etree.ElementTree as ET

TARGET = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")


def unpack_classes(aar, dest):
    os.makedirs(dest, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                zipfile.ZipFile(z.open(name)).extractall(dest)


def priority(aar):
    name = os.path.basename(aar)
    return 0 if name.startswith("androidx.") else 2 if name.startswith("com.android.support.") else 1


def defines(attr):
    return attr.get("format") is not None or len(attr) > 0


def mend_values(path, defined):
    """Rewrites aapt2-only syntax and keeps only the first definition of each attr."""
    text = open(path, encoding="utf-8").read()
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    root = ET.fromstring(text)
    for parent in [root] + root.findall("declare-styleable"):
        for attr in parent.findall("attr"):
            name = attr.get("name")
            if name.startswith("android:") or not defines(attr):
                continue
            if name not in defined:
                defined.add(name)
            elif parent is root:
                parent.remove(attr)
            else:
                attr.attrib.pop("format", None)
                attr[:] = []
    ET.ElementTree(root).write(path, encoding="utf-8", xml_declaration=True)


def main():
    for d in ("classes", "test-classes", "aar-res", "generated-sources/r"):
        os.makedirs(os.path.join(TARGET, d), exist_ok=True)
    main_aars = sorted(glob.glob(TARGET + "/aars/main/*.aar"), key=lambda a: (priority(a), a))
    names = {os.path.basename(a) for a in main_aars}
    for aar in glob.glob(TARGET + "/aars/test/*.aar"):
        if os.path.basename(aar) not in names:
            unpack_classes(aar, TARGET + "/test-classes")
    defined = set()
    res_dirs, packages = ["src/main/res"], []
    for aar in main_aars:
        unpack_classes(aar, TARGET + "/classes")
        out = os.path.join(TARGET, "aar-res", os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out, [n for n in z.namelist()
                               if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")])
        if os.path.exists(out + "/R.txt") and os.path.getsize(out + "/R.txt") > 0:
            package = ET.parse(out + "/AndroidManifest.xml").getroot().get("package")
            if package not in packages:
                packages.append(package)
        if os.path.isdir(out + "/res"):
            for values in sorted(glob.glob(out + "/res/values*/*.xml")):
                mend_values(values, defined)
            res_dirs.append(out + "/res")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
               "--extra-packages", ":".join(packages), "-J", TARGET + "/generated-sources/r",
               "-F", TARGET + "/resources.ap_"]
    for res in res_dirs:
        command += ["-S", res]
    done = subprocess.run(command, capture_output=True, text=True)
    if done.returncode != 0:
        raise SystemExit(done.stdout + done.stderr)
    config = TARGET + "/test-classes/com/android/tools"
    os.makedirs(config, exist_ok=True)
    with open(config + "/test_config.properties", "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brirofen.mp42mp3\n"
                % (MANIFEST, TARGET + "/resources.ap_"))


if __name__ == "__main__":
    main()
