#!/usr/bin/env python3
"""Writes the flat dependency list of pom.xml from the direct dependencies below.

Maven can't follow the Gradle-published AAR graphs (their POMs omit <type>aar</type>), so this script reads each
module's Gradle metadata (.module, else the .pom), keeps the highest version of every module, and writes every
artifact with its real type and a *:* exclusion between the DEPS markers of pom.xml. Run it only when DIRECT changes.
"""
import concurrent.futures, json, re, sys, urllib.request, xml.etree.ElementTree as ET

REPO = 'https://repo.maven.apache.org/maven2'
KOTLIN = '2.3.21'
COMPOSE = '1.12.1'
DIRECT = [
    f'org.jetbrains.kotlin:kotlin-stdlib:{KOTLIN}',
    'org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2',
    f'androidx.compose.ui:ui:{COMPOSE}', f'androidx.compose.foundation:foundation:{COMPOSE}',
    f'androidx.compose.animation:animation:{COMPOSE}', f'androidx.compose.runtime:runtime:{COMPOSE}',
    'androidx.compose.material3:material3:1.4.0',
    'androidx.compose.material:material-icons-core:1.7.8', 'androidx.compose.material:material-icons-extended:1.7.8',
    'androidx.activity:activity-compose:1.13.0',
    'androidx.lifecycle:lifecycle-runtime-compose:2.11.1', 'androidx.lifecycle:lifecycle-viewmodel-compose:2.11.1',
    'androidx.lifecycle:lifecycle-viewmodel-savedstate:2.11.1', 'androidx.lifecycle:lifecycle-process:2.11.1',
    'androidx.navigation:navigation-compose:2.10.0', 'androidx.hilt:hilt-navigation-compose:1.2.0',
    'androidx.room:room-runtime:2.8.4', 'androidx.sqlite:sqlite-framework:2.6.2',
    'androidx.core:core-ktx:1.16.0', 'androidx.core:core-splashscreen:1.0.1',
    'androidx.datastore:datastore-preferences:1.1.7', 'androidx.browser:browser:1.8.0',
    'androidx.camera:camera-core:1.5.3', 'androidx.camera:camera-camera2:1.5.3',
    'androidx.camera:camera-lifecycle:1.5.3', 'androidx.camera:camera-view:1.5.3',
    'androidx.health.connect:connect-client:1.1.0', 'androidx.fragment:fragment:1.8.8',
    'com.google.dagger:hilt-android:2.60.1', 'com.google.guava:guava:33.4.8-android',
    'io.coil-kt:coil:2.7.0', 'io.coil-kt:coil-compose:2.7.0',
    'com.google.mlkit:barcode-scanning:17.3.0', 'com.google.firebase:firebase-messaging:25.0.1',
    'io.noties.markwon:core:4.6.2', 'io.noties.markwon:ext-latex:4.6.2', 'io.noties.markwon:inline-parser:4.6.2',
    'org.jsoup:jsoup:1.21.1', 'com.tom-roush:pdfbox-android:2.0.27.0',
    'app.cash.sqldelight:coroutines-extensions:2.1.0', 'com.google.code.gson:gson:2.13.1',
    'com.squareup.retrofit2:retrofit:3.0.0', 'com.squareup.retrofit2:converter-gson:3.0.0',
    'com.squareup.okhttp3:okhttp:5.3.2', 'com.squareup.okhttp3:logging-interceptor:5.3.2',
]
TEST = [
    'junit:junit:4.13.2', 'org.robolectric:robolectric:4.18.1',
    'androidx.test:core:1.7.0', 'androidx.test.ext:junit:1.3.0',
    f'androidx.compose.ui:ui-test-junit4:{COMPOSE}', f'androidx.compose.ui:ui-test-manifest:{COMPOSE}',
    'org.jetbrains.kotlinx:kotlinx-coroutines-test:1.10.2',
]
PINNED = {'org.robolectric:nativeruntime-dist-compat': '1.0.19'}
# Modules whose JVM variant is taken over the Android one.
PREFER_JVM = {'com.squareup.okhttp3:okhttp', 'com.squareup.okhttp3:logging-interceptor'}
SKIP = {'org.robolectric:android-all', 'org.robolectric:android-all-instrumented'}

_cache = {}
def fetch(path):
    if path not in _cache:
        try:
            with urllib.request.urlopen(f'{REPO}/{path}', timeout=60) as r:
                _cache[path] = r.read().decode('utf-8', 'replace')
        except Exception:
            _cache[path] = None
    return _cache[path]

def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((2, int(p), ''))
        else:
            rank = {'alpha': 0, 'beta': 0, 'rc': 0, 'android': 1, 'jre': 1}.get(re.sub(r'\d+', '', p).lower(), 1)
            out.append((rank, 0, p))
    return out + [(1.5, 0, '')]

def base(ga, v):
    g, a = ga.split(':')
    return f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}"

def clean_version(v):
    if not v:
        return None
    v = v.strip()
    m = re.match(r'^[\[(]([^,\])]*)(,([^\])]*))?[\])]$', v)
    if m:
        lo, hi = m.group(1).strip(), (m.group(3) or '').strip()
        return lo or hi
    return v

def pom_info(ga, v, depth=0):
    text = fetch(base(ga, v) + '.pom')
    if text is None:
        return None
    text = re.sub(r'\sxmlns="[^"]+"', '', text, count=1)
    root = ET.fromstring(text)
    props = {'project.version': v, 'pom.version': v, 'version': v}
    parent_dm = {}
    par = root.find('parent')
    if par is not None and depth < 6:
        pg, pa, pv = (par.findtext(x) for x in ('groupId', 'artifactId', 'version'))
        pinfo = pom_info(f'{pg}:{pa}', pv, depth + 1)
        if pinfo:
            props.update(pinfo['props'])
            parent_dm = pinfo['dm']
        props['project.parent.version'] = pv
        props.setdefault('project.groupId', pg)
        props.update({'project.version': v, 'pom.version': v, 'version': v})
    props['project.groupId'] = root.findtext('groupId') or props.get('project.groupId', '')
    for p in root.find('properties') or []:
        props[p.tag] = (p.text or '').strip()
    def sub(s):
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s or '')
        return s
    dm = dict(parent_dm)
    for d in root.findall('dependencyManagement/dependencies/dependency'):
        dm[f"{sub(d.findtext('groupId'))}:{sub(d.findtext('artifactId'))}"] = sub(d.findtext('version'))
    deps = []
    for d in root.findall('dependencies/dependency'):
        scope = d.findtext('scope') or 'compile'
        if scope not in ('compile', 'runtime') or (d.findtext('optional') or '').strip() == 'true':
            continue
        dga = f"{sub(d.findtext('groupId'))}:{sub(d.findtext('artifactId'))}"
        deps.append((dga, clean_version(sub(d.findtext('version')) or dm.get(dga))))
    return {'props': props, 'dm': dm, 'deps': deps, 'packaging': sub(root.findtext('packaging') or 'jar')}

def describe(ga, v):
    """Returns (coordinate ga, version, type, deps, constraints) for the Android runtime variant."""
    mod = fetch(base(ga, v) + '.module')
    if mod:
        data = json.loads(mod)
        variants = [x for x in data.get('variants', [])
                    if x.get('attributes', {}).get('org.gradle.usage') == 'java-runtime'
                    and x.get('attributes', {}).get('org.gradle.category', 'library') == 'library']
        def score(x):
            pt = x.get('attributes', {}).get('org.jetbrains.kotlin.platform.type')
            order = ['jvm', 'androidJvm'] if ga in PREFER_JVM else ['androidJvm', 'jvm']
            return order.index(pt) if pt in order else (1.5 if pt is None else 9)
        variants.sort(key=score)
        if variants and score(variants[0]) < 9:
            var = variants[0]
            if 'available-at' in var:
                at = var['available-at']
                return describe(f"{at['group']}:{at['module']}", at['version'])
            files = var.get('files', [])
            typ = 'aar' if any(f['name'].endswith('.aar') for f in files) else ('jar' if files else None)
            deps, cons = [], []
            for d in var.get('dependencies', []):
                ver = d.get('version', {})
                dv = ver.get('strictly') or ver.get('requires') or ver.get('prefers')
                cat = (d.get('attributes') or {}).get('org.gradle.category')
                if cat in ('platform', 'enforced-platform'):
                    continue
                deps.append((f"{d['group']}:{d['module']}", clean_version(dv)))
            for d in var.get('dependencyConstraints', []):
                ver = d.get('version', {})
                cv = ver.get('strictly') or ver.get('requires')
                if cv:
                    cons.append((f"{d['group']}:{d['module']}", clean_version(cv)))
            return ga, v, typ, deps, cons
    info = pom_info(ga, v)
    if info is None:
        raise SystemExit(f'not found: {ga}:{v}')
    pk = info['packaging']
    typ = 'aar' if pk == 'aar' else (None if pk == 'pom' else 'jar')
    return ga, v, typ, info['deps'], []

def resolve(roots):
    want = {}
    for c in roots:
        g, a, v = c.split(':')
        want[f'{g}:{a}'] = v
    want.update(PINNED)
    constraints = {}
    while True:
        seen, result, queue = set(), {}, [ga for ga in roots_ga(roots)]
        changed = False
        while queue:
            batch = [ga for ga in dict.fromkeys(queue) if ga not in seen]
            queue = []
            seen.update(batch)
            with concurrent.futures.ThreadPoolExecutor(16) as ex:
                descs = list(ex.map(lambda ga: (ga, describe(ga, want[ga])), batch))
            for ga, (rga, rv, typ, deps, cons) in descs:
                result[ga] = (rga, rv, typ)
                if rga != ga and rga not in want:
                    pass
                for cga, cv in cons:
                    if cga not in constraints or vkey(cv) > vkey(constraints[cga]):
                        constraints[cga] = cv
                for dga, dv in deps:
                    if dga in SKIP:
                        continue
                    dv = dv or want.get(dga)
                    if dv is None:
                        continue
                    if dga not in want or (dga not in PINNED and vkey(dv) > vkey(want[dga])):
                        if dga in want:
                            changed = True
                        want[dga] = dv
                    if dga not in seen:
                        queue.append(dga)
        for cga, cv in constraints.items():
            if cga in want and cga not in PINNED and vkey(cv) > vkey(want[cga]):
                want[cga] = cv
                changed = True
        if not changed:
            return result

def roots_ga(roots):
    return [':'.join(c.split(':')[:2]) for c in roots]

def main():
    main_res = resolve(DIRECT)
    all_res = resolve(DIRECT + TEST)
    best = {}
    for ga, (rga, rv, typ) in all_res.items():
        if typ is None:
            continue
        scope = None if ga in main_res else 'test'
        old = best.get(rga)
        if old is None or vkey(rv) > vkey(old[0]):
            best[rga] = (rv, typ, scope if old is None else (old[2] and scope))
        else:
            best[rga] = (old[0], old[1], old[2] and scope)
    arts = {(rga, rv, typ): scope for rga, (rv, typ, scope) in best.items()}
    lines = []
    for (rga, rv, typ), scope in sorted(arts.items()):
        g, a = rga.split(':')
        lines.append(f'      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{rv}</version>'
                     + (f'<type>{typ}</type>' if typ == 'aar' else '')
                     + (f'<scope>{scope}</scope>' if scope else '')
                     + '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    pom = open('pom.xml').read()
    start, end = '<!-- DEPS:BEGIN (tools/deps.py) -->', '<!-- DEPS:END -->'
    i, j = pom.index(start) + len(start), pom.index(end)
    pom = pom[:i] + '\n' + '\n'.join(lines) + '\n      ' + pom[j:]
    open('pom.xml', 'w').write(pom)
    print(f'{len(lines)} artifacts', file=sys.stderr)

if __name__ == '__main__':
    main()
