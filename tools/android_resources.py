#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for, run by maven-antrun in generate-sources.

Unpacks the aars that maven-dependency-plugin copied to target/aars (their classes.jar and libs/*.jar
go into target/classes, so they are on the compile and test classpath), rewrites the libraries'
resources where Debian's aapt (v1, framework-res.apk of API 29) rejects them, runs aapt to make the
R classes of the app and of every library and the resource apk, compiles the R classes, and writes
Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AARS, UNPACKED = os.path.join(TARGET, "aars"), os.path.join(TARGET, "aar")
CLASSES, GEN = os.path.join(TARGET, "classes"), os.path.join(TARGET, "generated-sources", "r")
MANIFEST, RES = os.path.join(ROOT, "src/main/AndroidManifest.xml"), os.path.join(ROOT, "src/main/res")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "nz.prilavia.police.android.nzpolice"
MAX_API = 29
fractions = set()


def extract_jar(data):
    with zipfile.ZipFile(data) as jar:
        for name in jar.namelist():
            if not name.endswith("/") and name != "META-INF/MANIFEST.MF":
                jar.extract(name, CLASSES)


def rewrite_values(text):
    text = re.sub(r"<(overlayable|staging-public-group)\b.*?</\1>", "", text, flags=re.S)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    fractions.update(re.findall(r"<dimen name=\"([^\"]+)\">[\d.]+%</dimen>", text))
    text = re.sub(r"<dimen name=\"([^\"]+)\">([\d.]+%)</dimen>", r'<item name="\1" type="fraction">\2</item>', text)
    text = re.sub(r"<attr\b[^>]*name=\"android:[^>]*>",
                  lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    text = re.sub(r"<attr name=\"android:lStar\"\s*/>", '<attr name="android_lStar" format="float"/>', text)

    def dedupe(match):
        seen, out = set(), []
        for line in match.group(0).split("\n"):
            name = re.search(r"<attr name=\"([^\"]+)\"\s*/>", line)
            if name and name.group(1) in seen:
                continue
            if name:
                seen.add(name.group(1))
            out.append(line)
        return "\n".join(out)
    return re.sub(r"<declare-styleable\b.*?</declare-styleable>", dedupe, text, flags=re.S)


def copy_res(src, dst, macros, ids):
    os.makedirs(dst, exist_ok=True)
    for folder in sorted(os.listdir(src)):
        api = re.search(r"-v(\d+)(-|$)", folder)
        if api and int(api.group(1)) > MAX_API:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path, out = os.path.join(src, folder, name), os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            ids.update(re.findall(r"@\+id/([\w.]+)", text))
            if folder.startswith("values"):
                macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", text))
                text = rewrite_values(text)
            else:
                text = text.replace("android:lStar", "app:lStar")
                if "app:lStar" in text and "xmlns:app=" not in text:
                    text = re.sub(r"(<\w[\w.]*)", r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
            open(out, "w", encoding="utf-8").write(text)


def main():
    shutil.rmtree(UNPACKED, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    res_dirs, packages, ids, macros = [], [], set(), {}
    for aar in sorted(os.listdir(AARS)):
        base = os.path.join(UNPACKED, aar[:-4])
        with zipfile.ZipFile(os.path.join(AARS, aar)) as z:
            z.extractall(base)
        libs = os.path.join(base, "libs")
        jars = [os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else []
        for jar in [os.path.join(base, "classes.jar")] + jars:
            if os.path.exists(jar):
                extract_jar(jar)
        manifest = open(os.path.join(base, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
        rtxt = os.path.join(base, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(package)
            for line in open(rtxt):
                parts = line.split()
                if len(parts) >= 3 and parts[1] == "id":
                    ids.add(parts[2])
        if os.path.isdir(os.path.join(base, "res")):
            copy_res(os.path.join(base, "res"), os.path.join(base, "res-aapt"), macros, ids)
            res_dirs.append(os.path.join(base, "res-aapt"))

    # Macros are inlined where they are used, then dropped; percentage dimens are referred to as fractions.
    for res in res_dirs:
        for folder, _, files in os.walk(res):
            for name in files:
                if name.endswith(".xml"):
                    path = os.path.join(folder, name)
                    text = open(path, encoding="utf-8").read()
                    new = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
                    new = re.sub(r"@dimen/([\w.]+)", lambda m: "@fraction/" + m.group(1) if m.group(1) in fractions
                                 else m.group(0), new)
                    for _ in range(3):
                        new = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), new)
                    if new != text:
                        open(path, "w", encoding="utf-8").write(new)
    os.makedirs(os.path.join(UNPACKED, "ids", "values"), exist_ok=True)
    with open(os.path.join(UNPACKED, "ids", "values", "ids.xml"), "w") as out:
        out.write("<resources>\n%s</resources>\n" % "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    res_dirs.append(os.path.join(UNPACKED, "ids"))

    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "-J", GEN, "-M", MANIFEST, "-S", RES]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--auto-add-overlay", "--extra-packages", ":".join(sorted(set(packages) - {APP_PACKAGE})),
                "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    sources = [os.path.join(d, f) for d, _, fs in os.walk(GEN) for f in fs if f.endswith(".java")]
    subprocess.run(["javac", "-nowarn", "--release", "8", "-d", CLASSES] + sources, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                  % (MANIFEST, os.path.join(TARGET, "resources.ap_"), APP_PACKAGE))


if __name__ == "__main__":
    sys.exit(main())
