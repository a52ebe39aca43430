#!/usr/bin/env python3
"""Build step standing in for the Android Gradle plugin: unpacks the AARs that
Maven copied into target/aars (their classes onto target/classes, their res/
beside them) and runs Debian's aapt over the app's res and every AAR's res,
making R.java for the app and each library, and the resource apk Robolectric reads.
Usage: prepare-android.py <basedir> <framework-res.apk>"""
import os, re, shutil, subprocess, sys, zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
aars, classes = os.path.join(target, "aars"), os.path.join(target, "classes")
unpacked, rjava = os.path.join(target, "aar-res"), os.path.join(target, "generated-sources", "r")
# The app's own outputs are rebuilt each time: Hilt skips its component root when a stale one
# is still on the class path.
for d in ("classes/com/talrario", "classes/hev", "generated-sources/kapt", "kaptStubs", "kapt-classes"):
    shutil.rmtree(os.path.join(target, d), ignore_errors=True)
for folder, _, files in os.walk(classes):
    for f in files:
        if f.startswith("_com_talrario"):  # Hilt's aggregated deps, roots and sentinels for the app
            os.remove(os.path.join(folder, f))
for d in (unpacked, rjava):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
os.makedirs(classes, exist_ok=True)

# Attributes of newer platforms than framework-res.apk (API 29) knows; dropped from library res.
NEWER = re.compile(r'<attr name="android:lStar"\s*/>|<attr format="[^"]*" name="android:lStar"\s*/>')

# The manifest Robolectric reads for tests: the app's, merged with the <activity> entries that
# library manifests add (ui-test-manifest's ComponentActivity), as Gradle's merger would.
app_manifest = open(os.path.join(base, "src", "main", "AndroidManifest.xml")).read()
merged_activities = []

res_dirs, packages = [], []
for name in sorted(os.listdir(aars)):
    if not name.endswith(".aar"):
        continue
    with zipfile.ZipFile(os.path.join(aars, name)) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(z.open(entry)) as jar:
                    for member in jar.namelist():
                        if not member.endswith("/") and member != "META-INF/MANIFEST.MF":
                            jar.extract(member, classes)
        manifest = z.read("AndroidManifest.xml").decode()
        merged_activities += re.findall(r"<activity\b[^>]*/>", manifest)
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if "R.txt" in z.namelist() and z.read("R.txt").strip():
            packages.append(package)
        res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        if not res:
            continue
        out = os.path.join(unpacked, name[:-4])
        for entry in res:
            folder = entry.split("/")[1]
            if re.search(r"-v(3[1-9]|[4-9]\d)\b", folder):
                continue  # resources for platforms newer than framework-res.apk
            data = z.read(entry)
            if entry.endswith(".xml") and folder.startswith("values"):
                text = data.decode()
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = NEWER.sub("", text)
                data = text.encode()
            path = os.path.join(out, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            open(path, "wb").write(data)
        res_dirs.append(os.path.join(out, "res"))

os.makedirs(os.path.join(target, "merged-manifest"), exist_ok=True)
merged = os.path.join(target, "merged-manifest", "AndroidManifest.xml")
open(merged, "w").write(app_manifest.replace("</application>", "\n".join(merged_activities) + "\n    </application>"))
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", merged,
       "-I", framework, "-J", rjava, "-F", os.path.join(target, "resources.ap_"),
       "-S", os.path.join(base, "src", "main", "res")]
for d in res_dirs:
    cmd += ["-S", d]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
sys.exit(subprocess.run(cmd).returncode)
