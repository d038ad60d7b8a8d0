#!/usr/bin/env python3
"""Developer check: one kotlinc run over src/main/java (all of it, or the paths given with --src), printing the errors
of the files under the paths given with --only. Needs one `mvn -q compile` first (class path, AAR classes, library R).

  python3 tools/kc.py --only com/fentatro/app/data/auth com/fentatro/app/di
  python3 tools/kc.py --src com/fentatro/app/ui/theme --only com/fentatro/app/ui/theme
"""
import argparse, fcntl, glob, os, re, shutil, subprocess, sys, tempfile, time

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src/main/java')
M2 = os.path.expanduser('~/.m2/repository/org/jetbrains/kotlin')
KOTLIN = '2.3.21'


def take_slot(slots=4):
    """At most `slots` checks run at once on this machine; the others wait."""
    while True:
        for i in range(slots):
            f = open(f'/tmp/kc-slot-{i}.lock', 'w')
            try:
                fcntl.flock(f, fcntl.LOCK_EX | fcntl.LOCK_NB)
                return f
            except OSError:
                f.close()
        time.sleep(2)


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--src', nargs='*', default=[''], help='paths under src/main/java to compile (default: all)')
    ap.add_argument('--only', nargs='*', default=[''], help='print errors of files under these paths')
    ap.add_argument('--exclude', nargs='*', default=[], help='paths under src/main/java to leave out')
    ap.add_argument('--warnings', action='store_true')
    a = ap.parse_args()
    cp_file = os.path.join(ROOT, 'target/cp-main.txt')
    if not os.path.exists(cp_file):
        subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', f'-Dmdep.outputFile={cp_file}',
                        '-Dmdep.includeScope=compile'], cwd=ROOT, check=True)
    cp = open(cp_file).read().strip() + os.pathsep + os.path.join(ROOT, 'target/aar-classes')
    files = []
    for s in a.src:
        base = os.path.join(SRC, s)
        files += [base] if os.path.isfile(base) else glob.glob(os.path.join(base, '**', '*.kt'), recursive=True) + \
            glob.glob(os.path.join(base, '**', '*.java'), recursive=True)
    excl = [os.path.join(SRC, e) for e in a.exclude]
    files = sorted({f for f in files if not any(f.startswith(e) for e in excl)})
    # Library R classes that tools/android_build.py generated
    files += [f for f in glob.glob(os.path.join(ROOT, 'target/src/**/R.java'), recursive=True)
              if not f.startswith(os.path.join(ROOT, 'target/src/com/fentatro')) and 'ru/noties' not in f]
    out = tempfile.mkdtemp(prefix='kc-')
    snap = os.path.join(out, 'src')
    copied = []
    for f in files:  # a snapshot, so that files moved while kotlinc runs don't stop it
        rel = os.path.relpath(f, SRC) if f.startswith(SRC) else os.path.join('_gen', os.path.relpath(f, ROOT))
        dst = os.path.join(snap, rel)
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        try:
            shutil.copyfile(f, dst)
            copied.append(dst)
        except OSError:
            pass
    files = copied
    compiler = [f'{M2}/kotlin-compiler-embeddable/{KOTLIN}/kotlin-compiler-embeddable-{KOTLIN}.jar']
    for dep, ver in [('kotlin-stdlib', KOTLIN), ('kotlin-script-runtime', KOTLIN), ('kotlin-reflect', '1.6.10'),
                     ('kotlin-daemon-embeddable', KOTLIN)]:
        compiler += glob.glob(f'{M2}/{dep}/{ver}/*.jar')
    compiler += glob.glob(os.path.expanduser('~/.m2/repository/org/jetbrains/intellij/deps/trove4j/*/*.jar'))[:1]
    compiler += glob.glob(os.path.expanduser('~/.m2/repository/org/jetbrains/annotations/13.0/*.jar'))[:1]
    compiler += glob.glob(os.path.expanduser('~/.m2/repository/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/*.jar'))[:1]
    plugin = f'{M2}/kotlin-compose-compiler-plugin-embeddable/{KOTLIN}/kotlin-compose-compiler-plugin-embeddable-{KOTLIN}.jar'
    argfile = os.path.join(out, 'args')
    args = ['-d', os.path.join(out, 'classes'), '-cp', cp, '-jvm-target', '17', '-Xplugin=' + plugin,
            '-opt-in=androidx.compose.material3.ExperimentalMaterial3Api,androidx.compose.foundation.ExperimentalFoundationApi,androidx.compose.foundation.layout.ExperimentalLayoutApi,androidx.compose.ui.ExperimentalComposeUiApi,androidx.compose.animation.ExperimentalAnimationApi,kotlinx.coroutines.ExperimentalCoroutinesApi',
            '-Xjsr305=warn', '-Xnullability-annotations=@android.annotation:warn', '-no-stdlib', '-no-reflect'] + ([] if a.warnings else ['-nowarn']) + files
    open(argfile, 'w').write('\n'.join(f'"{x}"' for x in args))
    slot = take_slot()
    r = subprocess.run(['java', '-Xmx3g', '-cp', os.pathsep.join(compiler),
                        'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '@' + argfile], capture_output=True, text=True, cwd=ROOT)
    only = [os.path.join(SRC, o) for o in a.only]
    shown, total, block = 0, 0, None
    text = r.stdout + r.stderr
    head = re.compile(r'^(?:e: |w: )?(?:file://)?(\S+\.(?:kt|java)):\d+:\d+:? (?:(error|warning): )?')
    if r.returncode not in (0, 1) or not any(head.match(l) for l in text.splitlines()):
        print('\n'.join(l for l in text.splitlines() if not head.match(l) and not l.startswith(' '))[-3000:])
    for line in text.splitlines():
        m = head.match(line)
        if m or line.startswith(('e: ', 'error: ')):
            is_error = line.startswith('e: ') or ': error: ' in line
            total += is_error
            path = os.path.abspath(os.path.join(ROOT, m.group(1))).replace(snap, SRC) if m else ''
            block = any(path.startswith(o) for o in only) or not m
            if block:
                shown += is_error
                print(line.replace(snap + '/', '').replace(SRC + '/', '').replace('src/main/java/', ''))
        elif block:
            print(line)
    print(f'kc: {shown} errors shown, {total} in all, exit {r.returncode}', file=sys.stderr)
    shutil.rmtree(out, ignore_errors=True)
    sys.exit(0 if r.returncode == 0 else 1)


if __name__ == '__main__':
    main()
