#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml). Usage: res.py [project dir]

1. Unpacks each AAR that Maven copied to target/aars (target/aars-test) into target/aars/<name>/
   and its classes.jar (and libs/*.jar) into target/classes (target/test-classes).
2. Copies the app's and the libraries' res/ folders to target/res/, rewritten for Debian's aapt
   (Android 10), and runs aapt: the app's R and resources (target/resources.apk). Each library
   gets an R class with the names in its R.txt and the app's values (what aapt's --extra-packages
   does, at a fraction of the size: aapt 1 would put every resource in every library's R).
3. Writes com/android/tools/test_config.properties into target/test-classes for Robolectric.
Steps are skipped when their inputs have not changed, so running it again is cheap."""
import os, re, shutil, subprocess, sys, zipfile
from pathlib import Path

BASE = Path(sys.argv[1] if len(sys.argv) > 1 else Path(__file__).resolve().parent.parent).resolve()
T = BASE / 'target'
MANIFEST = BASE / 'src/main/AndroidManifest.xml'
APP_RES = BASE / 'src/main/res'
APK = T / 'resources.apk'
R_DIR = T / 'generated-sources/r'
FRAMEWORK = os.environ.get('ANDROID_FRAMEWORK_RES', '/usr/share/android-framework-res/framework-res.apk')
MAX_API = 29  # the newest API level this aapt knows


def mtime(p):
    return p.stat().st_mtime if p.exists() else 0


def newest(p):
    """Newest mtime of a file or a tree (folder mtimes catch deletions)."""
    if not p.exists():
        return 0
    if p.is_file():
        return p.stat().st_mtime
    return max([p.stat().st_mtime] + [Path(d, n).stat().st_mtime
                                      for d, ds, fs in os.walk(p) for n in ds + fs])


def unzip_classes(jar, out):
    """Unzips a jar into out; META-INF/services files are merged, not overwritten."""
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            if info.is_dir():
                continue
            dest = out / info.filename
            dest.parent.mkdir(parents=True, exist_ok=True)
            data = z.read(info)
            if info.filename.startswith('META-INF/services/') and dest.exists():
                old = dest.read_bytes()
                if data not in old:
                    data = old.rstrip(b'\n') + b'\n' + data
            dest.write_bytes(data)


def unpack(aar_dir, classes_out):
    """Returns the unpacked folders of the AARs in aar_dir."""
    dirs = []
    stamps = classes_out / '.aars'
    for aar in sorted(aar_dir.glob('*.aar')):
        d = aar_dir / aar.stem
        if mtime(d / '.unpacked') < mtime(aar):
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
            (d / '.unpacked').touch()
        stamp = stamps / aar.stem
        if mtime(stamp) < mtime(d / '.unpacked'):
            for jar in [d / 'classes.jar'] + sorted(d.glob('libs/*.jar')):
                if jar.exists():
                    unzip_classes(jar, classes_out)
            stamps.mkdir(parents=True, exist_ok=True)
            stamp.touch()
        dirs.append(d)
    return dirs


# ---- rewrites for aapt 1 (Android 10) ----

def api_too_new(folder):
    m = re.search(r'-v(\d+)(?:-|$)', folder)
    return bool(m) and int(m.group(1)) > MAX_API


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for f in res.glob('values*/*.xml'):
            for name, value in re.findall(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', f.read_text('utf-8'), re.S):
                macros[name] = value.strip()
    return macros


def rewrite(text, folder, macros):
    if folder.startswith('values'):
        text = re.sub(r'\s*<macro\s+name="[^"]+"\s*>.*?</macro>', '', text, flags=re.S)
        text = re.sub(r'<id\s+name="([^"]+)"\s*(?:/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', '', text)
        text = re.sub(r'\s*<item\s+name="android:lStar"\s*>[^<]*</item>', '', text)
        text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', text)
        text = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', text)
        text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)\s*</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    if folder.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    for _ in range(5):  # macros may name macros
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text


def copy_res(src, dest, macros):
    shutil.rmtree(dest, ignore_errors=True)
    for folder in sorted(p for p in src.iterdir() if p.is_dir()):
        if api_too_new(folder.name):
            continue
        out = dest / folder.name
        out.mkdir(parents=True, exist_ok=True)
        for f in folder.iterdir():
            if f.suffix == '.xml' and not folder.name.startswith('raw'):
                (out / f.name).write_text(rewrite(f.read_text('utf-8'), folder.name, macros), 'utf-8')
            elif f.is_file():
                shutil.copy2(f, out / f.name)


def parse_r(java):
    """(class, name) -> value text of the fields of an R.java written by aapt."""
    text = re.sub(r'/\*.*?\*/', '', java.read_text('utf-8'), flags=re.S)
    fields = {}
    for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', text, re.S):
        for arr, name, value in re.findall(r'public static final int(\[\])? (\w+)\s*=\s*([^;]+);', body):
            fields[(cls, name)] = ('int[]' if arr else 'int', ' '.join(value.split()))
    return fields


def write_library_r(packages):
    app_pkg = package_of(MANIFEST)
    app = parse_r(R_DIR / app_pkg.replace('.', '/') / 'R.java')
    missing = set()
    for pkg, rtxts in packages.items():
        if pkg == app_pkg:
            continue
        classes = {}
        for rtxt in rtxts:
            for line in rtxt.read_text('utf-8').splitlines():
                parts = line.split(' ', 3)
                if len(parts) < 3:
                    continue
                cls, name = parts[1], parts[2]
                key = (cls, name)
                if key not in app and cls == 'styleable' and '_android_' in name:
                    key = (cls, name.replace('_android_', '_', 1))  # a dropped android: attribute (lStar)
                if key in app:
                    classes.setdefault(cls, {})[name] = app[key]
                else:
                    missing.add(f'{cls}.{name}')
        out = [f'package {pkg};\n\npublic final class R {{']
        for cls in sorted(classes):
            out.append(f'  public static final class {cls} {{')
            out += [f'    public static final {kind} {name} = {value};'
                    for name, (kind, value) in sorted(classes[cls].items())]
            out.append('  }')
        out.append('}\n')
        java = R_DIR / pkg.replace('.', '/') / 'R.java'
        java.parent.mkdir(parents=True, exist_ok=True)
        java.write_text('\n'.join(out), 'utf-8')
    # Names an R.txt lists without a resource here (older library versions, -v30+ folders).
    (T / 'res' / 'r-missing.txt').write_text(''.join(m + '\n' for m in sorted(missing)), 'utf-8')


def package_of(manifest):
    m = re.search(r'package="([^"]+)"', manifest.read_text('utf-8')) if manifest.exists() else None
    return m.group(1) if m else None


def main():
    if not shutil.which('aapt') or not Path(FRAMEWORK).exists():
        sys.exit('res.py: needs aapt and ' + FRAMEWORK + ' (apt-get install aapt android-framework-res)')
    libs = unpack(T / 'aars', T / 'classes')
    unpack(T / 'aars-test', T / 'test-classes')

    # Library packages that need an R class, and library res folders (rewritten once per unpack).
    packages, lib_res = {}, []  # package -> R.txt files
    for d in libs:
        res = d / 'res'
        rtxt = d / 'R.txt'
        pkg = package_of(d / 'AndroidManifest.xml')
        if pkg and rtxt.exists() and rtxt.stat().st_size:
            packages.setdefault(pkg, []).append(rtxt)
        if res.is_dir() and any(res.iterdir()):
            lib_res.append(d)
    macros = collect_macros([d / 'res' for d in lib_res] + ([APP_RES] if APP_RES.is_dir() else []))
    res_dirs = []
    for d in lib_res:
        dest = T / 'res' / d.name
        if mtime(dest / '.done') < max(mtime(d / '.unpacked'), mtime(Path(__file__))):
            copy_res(d / 'res', dest, macros)
            (dest / '.done').touch()
        res_dirs.append(dest)

    inputs = [MANIFEST, APP_RES, BASE / 'src/main/assets', Path(__file__)] + [p / '.done' for p in res_dirs]
    if not APK.exists() or not (R_DIR.is_dir()) or max(newest(p) for p in inputs) > mtime(APK):
        app_copy = T / 'res' / '_app'
        if APP_RES.is_dir():
            copy_res(APP_RES, app_copy, macros)
        else:
            shutil.rmtree(app_copy, ignore_errors=True)
            app_copy.mkdir(parents=True)
        shutil.rmtree(R_DIR, ignore_errors=True)
        R_DIR.mkdir(parents=True)
        cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', str(MANIFEST), '-I', FRAMEWORK, '-J', str(R_DIR), '-F', str(APK) + '.tmp']
        if (BASE / 'src/main/assets').is_dir():
            cmd += ['-A', str(BASE / 'src/main/assets')]
        for r in [app_copy] + res_dirs:  # the first -S wins a clash: app, then libraries
            cmd += ['-S', str(r)]
        run = subprocess.run(cmd, capture_output=True, text=True)
        if run.returncode:
            sys.stderr.write(run.stdout + run.stderr)
            sys.exit('res.py: aapt failed')
        write_library_r(packages)
        os.replace(str(APK) + '.tmp', APK)

    cfg = T / 'test-classes/com/android/tools/test_config.properties'
    cfg.parent.mkdir(parents=True, exist_ok=True)
    cfg.write_text(f'android_resource_apk={APK}\nandroid_merged_manifest={MANIFEST}\n'
                   f'android_custom_package={package_of(MANIFEST)}\n')


if __name__ == '__main__':
    main()
