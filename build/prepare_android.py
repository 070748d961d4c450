#!/usr/bin/env python3
"""Build step: puts the AAR libraries' classes on the class path and compiles all resources with aapt.

Run by Maven (generate-sources) after the AARs are copied to target/aars/; each is unpacked beside itself.
- each AAR's classes.jar (and libs/*.jar) is unzipped into target/classes (the test-only AARs into target/test-classes);
- each AAR's res/ is copied to target/aar-res/<artifact>/ with the edits Debian's older aapt needs;
- aapt generates the R classes (project and libraries) and target/resources.apk for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
aars = os.path.join(target, "aars")
res_out = os.path.join(target, "aar-res")
r_dir = os.path.join(target, "generated-sources", "r")
TEST_ONLY = {"monitor", "espresso-idling-resource"}


def unzip_classes(name, folder):
    dest = os.path.join(target, "test-classes" if name in TEST_ONLY else "classes")
    os.makedirs(dest, exist_ok=True)
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist() if not n.startswith("META-INF/")])


def qualifier_too_new(dirname):
    m = re.search(r"-v(\d+)$", dirname)
    return m is not None and int(m.group(1)) >= 30


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, "values*", "*.xml")):
            text = open(f, encoding="utf-8").read()
            for name, value in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', text, re.S):
                macros[name] = value.strip()
    return macros


def edit(text, is_layout, macros):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', "", text, flags=re.S)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    text = text.replace('<attr name="android:lStar"/>', '<attr format="float" name="android_lStar"/>')
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    if is_layout:
        text = text.replace('"@id/', '"@+id/')
    return text


def unpack(aar):
    folder = aar[:-4]
    if not os.path.isdir(folder) or os.path.getmtime(folder) < os.path.getmtime(aar):
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
    return folder


def up_to_date():
    apk = os.path.join(target, "resources.apk")
    if not os.path.isfile(apk) or not os.path.isdir(r_dir):
        return False
    inputs = glob.glob(os.path.join(aars, "*.aar")) + [os.path.join(base, "src/main/AndroidManifest.xml")]
    for root, _, files in os.walk(os.path.join(base, "src/main/res")):
        inputs += [os.path.join(root, f) for f in files]
    return all(os.path.getmtime(f) <= os.path.getmtime(apk) for f in inputs)


def main():
    if up_to_date():
        return
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(aars, "*.aar"))):
        folder = unpack(aar)
        name = os.path.basename(folder)
        unzip_classes(name, folder)
        manifest = os.path.join(folder, "AndroidManifest.xml")
        if name in TEST_ONLY or not os.path.isfile(manifest):
            continue
        pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        if pkg not in packages:
            packages.append(pkg)
        if os.path.isdir(os.path.join(folder, "res")):
            res_dirs.append((name, os.path.join(folder, "res")))
    macros = collect_macros([r for _, r in res_dirs])
    shutil.rmtree(res_out, ignore_errors=True)
    out_dirs = []
    for name, res in res_dirs:
        out = os.path.join(res_out, name)
        for sub in os.listdir(res):
            if qualifier_too_new(sub):
                continue
            for f in os.listdir(os.path.join(res, sub)):
                src, dst = os.path.join(res, sub, f), os.path.join(out, sub, f)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                if f.endswith(".xml"):
                    text = open(src, encoding="utf-8").read()
                    open(dst, "w", encoding="utf-8").write(edit(text, sub.startswith("layout"), macros))
                else:
                    shutil.copyfile(src, dst)
        if os.path.isdir(out):
            out_dirs.append(out)
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-S", os.path.join(base, "src/main/res")]
    for d in out_dirs:
        cmd += ["-S", d]
    cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk", "-J", r_dir,
            "--extra-packages", ":".join(p for p in packages if p != "so.plotline.insights"),
            "-F", os.path.join(target, "resources.apk")]
    subprocess.run(cmd, check=True)


main()
