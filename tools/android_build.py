#!/usr/bin/env python3
"""Android steps of the Maven build (phase generate-sources), with no Android SDK or Gradle.

1. Stages the parts of src/main/java that pom.xml's build.parts names into target/src (what kotlinc and javac compile),
   and the tests that build.tests names into target/test-src.
2. Unpacks each AAR that maven-dependency-plugin copied to target/aars: classes.jar and libs/*.jar into
   target/aar-classes and target/classes,
   res into target/aar-res (rewritten so that Debian's aapt1 reads it).
3. Links src/main/res with the AARs' res by aapt against Debian's framework-res.apk, with the ids pinned to
   R.java's numbers through a generated public.xml, and fails when aapt's ids differ from R.java.
4. Writes a library R class for each AAR with resources, and Robolectric's test_config.properties.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src/main/java')
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_R = os.path.join(SRC, 'com/fentatro/app/R.java')


def stage(patterns, src=SRC, out=os.path.join(T, 'src')):
    shutil.rmtree(out, ignore_errors=True)
    chosen = set()
    for line in patterns.split():
        neg = line.startswith('!')
        pat = line[1:] if neg else line
        if pat.endswith('/**'):
            files = [f for f in glob.glob(os.path.join(src, pat[:-3], '**', '*'), recursive=True)]
        else:
            files = glob.glob(os.path.join(src, pat))
        files = {os.path.relpath(f, src) for f in files if os.path.isfile(f) and f.endswith(('.kt', '.java'))}
        chosen = chosen - files if neg else chosen | files
    for rel in chosen:
        dst = os.path.join(out, rel)
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        shutil.copy2(os.path.join(src, rel), dst)
    print(f'android_build: {len(chosen)} files of {os.path.relpath(src, ROOT)} staged')


def framework_attrs():
    cache = os.path.join(T, 'framework-attrs.txt')
    if not os.path.exists(cache):
        dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
        names = sorted(set(re.findall(r'android:attr/(\w+)', dump)))
        open(cache, 'w').write('\n'.join(names))
    return set(open(cache).read().split())


def fix_res(res_dir, known):
    """Rewrites an AAR's res so that aapt1 accepts it."""
    for path in glob.glob(os.path.join(res_dir, '**', '*.xml'), recursive=True):
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        new = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', new)
        new = re.sub(r'\s*<item\s+name="android:(\w+)"[^>]*>.*?</item>',
                     lambda m: m.group(0) if m.group(1) in known else '', new, flags=re.S)
        new = re.sub(r'\s*<item\s+name="android:(\w+)"[^>]*/>',
                     lambda m: m.group(0) if m.group(1) in known else '', new)
        new = re.sub(r'\s+android:(\w+)="[^"]*"',
                     lambda m: m.group(0) if m.group(1) in known or m.group(1) in ('name', 'type') else '', new)
        new = re.sub(r'<attr\s+name="android:(\w+)"\s*/>',
                     lambda m: m.group(0) if m.group(1) in known else '', new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def unpack_aars():
    known = framework_attrs()
    libs = []
    classes = os.path.join(T, 'aar-classes')
    os.makedirs(classes, exist_ok=True)
    for aar in sorted(glob.glob(os.path.join(T, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(T, 'aar-res', name)
        stamp = os.path.join(T, 'aar-stamps', name)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read('AndroidManifest.xml').decode('utf-8', 'replace') if 'AndroidManifest.xml' in names else ''
            package = re.search(r'package="([^"]+)"', manifest)
            rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
            if not os.path.exists(stamp):
                for jar in [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]:
                    with zipfile.ZipFile(z.open(jar)) as j:
                        for entry in j.namelist():
                            if entry.endswith('/') or entry.startswith('META-INF/versions/'):
                                continue
                            if entry.startswith('META-INF/services/'):
                                target = os.path.join(classes, entry)
                                os.makedirs(os.path.dirname(target), exist_ok=True)
                                with open(target, 'ab') as f:
                                    f.write(j.read(entry).rstrip(b'\n') + b'\n')
                            elif not entry.startswith('META-INF/') or entry.endswith('.kotlin_module'):
                                j.extract(entry, classes)
                shutil.rmtree(dest, ignore_errors=True)
                res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
                for n in res:
                    z.extract(n, dest)
                if res:
                    fix_res(os.path.join(dest, 'res'), known)
                os.makedirs(os.path.dirname(stamp), exist_ok=True)
                open(stamp, 'w').write('ok')
        libs.append((name, package.group(1) if package else None, rtxt, os.path.join(dest, 'res')))
    shutil.copytree(classes, os.path.join(T, 'classes'), dirs_exist_ok=True)
    return libs


def app_r_fields():
    text = open(APP_R).read()
    fields, current = {}, None
    for line in text.splitlines():
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != 'R':
            current = m.group(1)
        m = re.search(r'public static (?:final )?int (\w+) = (-?\d+);', line)
        if m and current:
            fields[(current, m.group(1))] = int(m.group(2))
    return fields


def write_public(fields):
    d = os.path.join(T, 'public-res', 'values')
    os.makedirs(d, exist_ok=True)
    rows = [f'  <public type="{t}" name="{n.replace("_", ".") if t == "style" else n}" id="0x{v & 0xffffffff:08x}"/>'
            for (t, n), v in sorted(fields.items())]
    open(os.path.join(d, 'public.xml'), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
                                                    + '\n'.join(rows) + '\n</resources>\n')


def parse_rtxt(text):
    out = {}
    for line in text.splitlines():
        parts = line.split(' ', 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def link(libs, fields):
    gen = os.path.join(T, 'aapt-gen')
    os.makedirs(gen, exist_ok=True)
    ap = os.path.join(T, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(T, 'public-res'), '-S', os.path.join(ROOT, 'src/main/res')]
    for _, _, _, res in libs:
        if os.path.isdir(res):
            cmd += ['-S', res]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-F', ap, '--output-text-symbols', gen, '-m', '-J', gen]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit('aapt failed:\n' + r.stderr[-6000:])
    merged = parse_rtxt(open(os.path.join(gen, 'R.txt')).read())
    bad = [f'{t}.{n}: R.java {v}, aapt {merged.get((t, n), (None, "missing"))[1]}'
           for (t, n), v in fields.items() if merged.get((t, n), (None, None))[1] not in (str(v), hex(v))]
    bad = [b for b in bad if not b.endswith(f', aapt 0x{int(b.split("R.java ")[1].split(",")[0]):08x}')]
    if bad:
        sys.exit('R.java and aapt disagree:\n' + '\n'.join(bad[:50]))
    return merged


def library_r(libs, merged):
    out = os.path.join(T, 'src')
    used = set()
    next_id = [0x7f990000]
    for name, package, rtxt, _ in libs:
        if not package or not rtxt.strip() or package in used or package == 'com.fentatro.app':
            continue
        if os.path.exists(os.path.join(SRC, package.replace('.', '/'), 'R.java')):
            continue
        used.add(package)
        by_type = {}
        for (t, n), (kind, _) in parse_rtxt(rtxt).items():
            if (t, n) in merged:
                value = merged[(t, n)][1]
            elif kind == 'int[]':
                value = '{ }'
            else:
                next_id[0] += 1
                value = hex(next_id[0])
            by_type.setdefault(t, []).append((kind, n, value))
        body = []
        for t in sorted(by_type):
            body.append(f'  public static final class {t} {{')
            for kind, n, value in sorted(by_type[t], key=lambda x: x[1]):
                body.append(f'    public static final {kind} {n} = {"new int[] " + value if kind == "int[]" else value};')
            body.append('  }')
        path = os.path.join(out, package.replace('.', '/'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w').write(f'package {package};\n\npublic final class R {{\n' + '\n'.join(body) + '\n}\n')


def test_config():
    d = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    assets = os.path.join(ROOT, 'src/main/assets')
    open(os.path.join(d, 'test_config.properties'), 'w').write(
        f'android_merged_manifest={os.path.join(ROOT, "src/main/AndroidManifest.xml")}\n'
        f'android_resource_apk={os.path.join(T, "resources.ap_")}\n'
        f'android_merged_assets={assets}\n'
        'android_custom_package=com.fentatro.app\n')


if __name__ == '__main__':
    stage(sys.argv[1] if len(sys.argv) > 1 else '')
    stage(sys.argv[2] if len(sys.argv) > 2 else '', os.path.join(ROOT, 'src/test/kotlin'), os.path.join(T, 'test-src'))
    libs = unpack_aars()
    fields = app_r_fields()
    write_public(fields)
    merged = link(libs, fields)
    library_r(libs, merged)
    test_config()
