#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

Unpacks the AARs that maven-dependency-plugin copied to target/aars (test-only ones to
target/test-aars): their classes go on the class path (target/classes, target/test-classes),
their res/ is rewritten into a form that Debian's aapt (aapt1) accepts. aapt then links the
app's res/ first and every library's after it into one resource apk and writes the app's R.java;
each library's R.java is written from its own R.txt with the final ids from the app's R.txt.
Last, com/android/tools/test_config.properties tells Robolectric where the apk is.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
APP_RES = os.path.join(BASE, "src/main/res")
APP_ASSETS = os.path.join(BASE, "src/main/assets")
WORK = os.path.join(TARGET, "android")
GEN = os.path.join(TARGET, "generated-sources/r")
ANDROID_NS = "http://schemas.android.com/apk/res/android"
AAPT_NS = "http://schemas.android.com/aapt"


def framework_attrs():
    """The public android: attrs that API 29's framework-res.apk holds."""
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+): flags=0x40000000", out))


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(WORK, "jar.tmp")
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    for entry in j.namelist():
                        if entry.endswith((".class", ".kotlin_module")):
                            j.extract(entry, dest)
                os.remove(jar)


def resolve_macros(res):
    macros = {}
    for root, _, files in os.walk(res):
        for f in files:
            if root.split(os.sep)[-1].startswith("values") and f.endswith(".xml"):
                text = open(os.path.join(root, f), encoding="utf-8").read()
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[name] = value.strip()
    return macros


def fix_values(text, attrs, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([\d.]+%)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    local = set()

    def styleable(m):
        body, seen, kept = m.group(2), set(), []
        for attr in re.findall(r"<attr\b[^>]*?(?:/>|>.*?</attr>)", body, re.S):
            name = re.search(r'name="([^"]+)"', attr).group(1)
            if name in seen:
                continue
            seen.add(name)
            if name.startswith("android:"):
                bare = name[len("android:"):]
                if bare in attrs:
                    attr = re.sub(r'\s+format="[^"]*"', "", attr)
                else:
                    local.add(bare)
                    attr = '<attr name="android_%s"/>' % bare
            kept.append(attr)
        return m.group(1) + "\n    " + "\n    ".join(kept) + "\n  </declare-styleable>"

    text = re.sub(r"(<declare-styleable\b[^>]*[^/]>)(.*?)</declare-styleable>", styleable, text, flags=re.S)
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in attrs else "", text)
    if local:
        text = text.replace("</resources>", "".join(
            '  <attr name="android_%s" format="reference|color|dimension|float|integer|string|boolean"/>\n' % a
            for a in sorted(local)) + "</resources>")
    return text


def fix_xml(text, attrs, out_dir, base_name, counter):
    def drop_attr(m):
        return m.group(0) if m.group(1) in attrs else ""

    text = re.sub(r'\s+android:(\w+)="[^"]*"', drop_attr, text)
    text = text.replace('"@id/', '"@+id/')
    if "<aapt:attr" not in text:
        return text
    # Inline <aapt:attr> children move into files of their own, named by the parent's attribute.
    for prefix, uri in re.findall(r'xmlns:(\w+)="([^"]+)"', text):
        ET.register_namespace(prefix, uri)
    root = ET.fromstring(text)
    for parent in list(root.iter()):
        for child in list(parent):
            if child.tag != "{%s}attr" % AAPT_NS:
                continue
            counter[0] += 1
            name = "%s__inline_%d" % (base_name, counter[0])
            inline = list(child)[0]
            folder = os.path.join(os.path.dirname(out_dir), "drawable")
            os.makedirs(folder, exist_ok=True)
            ET.ElementTree(inline).write(os.path.join(folder, name + ".xml"), encoding="utf-8", xml_declaration=True)
            prefix, attr = child.get("name").split(":")
            parent.set("{%s}%s" % (ANDROID_NS, attr) if prefix == "android" else attr, "@drawable/" + name)
            parent.remove(child)
    return ET.tostring(root, encoding="unicode")


def copy_res(src, dest, attrs):
    macros = resolve_macros(src)
    counter = [0]
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        out_dir = os.path.join(dest, rel)
        os.makedirs(out_dir, exist_ok=True)
        for f in files:
            path = os.path.join(root, f)
            out = os.path.join(out_dir, f)
            if not f.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], open(path, encoding="utf-8").read())
            text = re.sub(r"@android:color/system_\w+", "#FF808080", text)
            if rel.split(os.sep)[-1].startswith("values"):
                text = fix_values(text, attrs, macros)
            else:
                text = fix_xml(text, attrs, out_dir, f[:-4], counter)
            with open(out, "w", encoding="utf-8") as o:
                o.write(text)


def unpack(aar, attrs):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(WORK, "aars", name)
    package = None
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if "AndroidManifest.xml" in names:
            package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        if "R.txt" in names:
            os.makedirs(dest, exist_ok=True)
            with open(os.path.join(dest, "R.txt"), "wb") as f:
                f.write(z.read("R.txt"))
        for entry in names:
            if entry.startswith("assets/") and not entry.endswith("/"):
                z.extract(entry, os.path.join(WORK, "merged"))
        if any(n.startswith("res/") and not n.endswith("/") for n in names):
            raw = os.path.join(WORK, "raw", name)
            for entry in names:
                if entry.startswith("res/") and not entry.endswith("/"):
                    z.extract(entry, raw)
            copy_res(os.path.join(raw, "res"), os.path.join(dest, "res"), attrs)
    return name, package, dest


def read_symbols(path):
    symbols = {}
    if os.path.exists(path):
        for line in open(path, encoding="utf-8"):
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, symbols, final):
    by_type = {}
    for (kind, name), _ in sorted(symbols.items()):
        if (kind, name) in final:
            by_type.setdefault(kind, []).append((name,) + final[(kind, name)])
    folder = os.path.join(GEN, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n" % package)
        for kind, rows in by_type.items():
            f.write("  public static final class %s {\n" % kind)
            for name, java_type, value in rows:
                if java_type == "int[]":
                    f.write("    public static final int[] %s = %s;\n" % (name, value))
                else:
                    f.write("    public static final int %s = %s;\n" % (name, value))
            f.write("  }\n")
        f.write("}\n")


def main():
    os.makedirs(WORK, exist_ok=True)
    for folder in ("merged", "aars", "raw"):
        shutil.rmtree(os.path.join(WORK, folder), ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    attrs = framework_attrs()
    main_aars = sorted(os.listdir(os.path.join(TARGET, "aars")))
    test_aars = [a for a in sorted(os.listdir(os.path.join(TARGET, "test-aars"))) if a not in main_aars]
    libraries = []
    for aar in main_aars:
        unzip_classes(os.path.join(TARGET, "aars", aar), os.path.join(TARGET, "classes"))
        libraries.append(unpack(os.path.join(TARGET, "aars", aar), attrs))
    for aar in test_aars:
        unzip_classes(os.path.join(TARGET, "test-aars", aar), os.path.join(TARGET, "test-classes"))
    assets = os.path.join(WORK, "merged", "assets")
    os.makedirs(assets, exist_ok=True)
    if os.path.isdir(APP_ASSETS):
        shutil.copytree(APP_ASSETS, assets, dirs_exist_ok=True)
    apk = os.path.join(WORK, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK, "-A", assets, "-F", apk, "-J", GEN,
               "--output-text-symbols", WORK, "-S", APP_RES]
    for _, _, dest in libraries:
        if os.path.isdir(os.path.join(dest, "res")):
            command += ["-S", os.path.join(dest, "res")]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stderr)
        sys.exit(result.returncode)
    final = read_symbols(os.path.join(WORK, "R.txt"))
    for _, package, dest in libraries:
        if package and package != "app.periodically":
            symbols = read_symbols(os.path.join(dest, "R.txt"))
            if symbols:
                write_r(package, symbols, final)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % MANIFEST)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=app.periodically\n")


if __name__ == "__main__":
    main()
