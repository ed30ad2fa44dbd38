#!/usr/bin/env python3
"""Build pre-step, run by the root pom before the app module resolves anything.

1. Resolves the closure of the declared dependencies (maven-dependency-plugin tree), one version each.
2. Writes each AAR's classes as <a>-<v>.jar beside the .aar in the local repository and unpacks
   its res/ and manifest for aapt (patched for aapt v1).
3. Installs two generated POMs (compile and test closure, every entry with a *:* exclusion) that
   the app module depends on, so the flat list stays in target/, not in the tree.
4. Runs aapt for R and the resource package, and writes Robolectric's test_config.properties.
"""
import functools, hashlib, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'target', 'prep')
REPO = os.path.expanduser(os.environ.get('M2_REPO', '~/.m2/repository'))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

COMPILE = """
org.jetbrains.kotlin:kotlin-stdlib:2.2.21
androidx.compose.ui:ui-android:1.7.6
androidx.compose.foundation:foundation-android:1.7.6
androidx.compose.material3:material3-android:1.3.1
androidx.compose.material:material-icons-core-android:1.7.6
androidx.activity:activity-compose:1.9.3
androidx.navigation:navigation-compose:2.8.5
androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7
androidx.room:room-runtime-android:2.8.4
androidx.room:room-ktx:2.8.4
androidx.sqlite:sqlite-android:2.6.2
androidx.sqlite:sqlite-framework-android:2.6.2
androidx.datastore:datastore-preferences-android:1.1.7
androidx.work:work-runtime-ktx:2.10.0
androidx.core:core-ktx:1.15.0
io.coil-kt:coil-compose:2.7.0
com.squareup.retrofit2:retrofit:2.11.0
com.squareup.retrofit2:converter-gson:2.11.0
com.squareup.okhttp3:okhttp:4.12.0
com.squareup.okhttp3:logging-interceptor:4.12.0
com.squareup.okio:okio:3.9.0
com.google.code.gson:gson:2.11.0
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.9.0
io.getstream:stream-webrtc-android:1.3.8
""".split()
TEST = """
junit:junit:4.13.2
org.robolectric:robolectric:4.18.1
androidx.compose.ui:ui-test-junit4-android:1.7.6
androidx.test:core:1.6.1
androidx.test.ext:junit:1.2.1
org.jetbrains.kotlinx:kotlinx-coroutines-test:1.9.0
com.squareup.okhttp3:mockwebserver:4.12.0
""".split()
ONE_VERSION = {'androidx.lifecycle'}  # its artifacts are released together; mixed ones split classes
BOM = 'androidx.compose:compose-bom:2024.12.01'
PINS = """
org.robolectric:nativeruntime-dist-compat:1.0.19
androidx.activity:activity-ktx:1.9.3
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7
androidx.lifecycle:lifecycle-livedata-core:2.8.7
androidx.lifecycle:lifecycle-runtime:2.8.7
androidx.lifecycle:lifecycle-common:2.8.7
androidx.room:room-runtime:2.8.4
androidx.room:room-common:2.8.4
""".split()


def dep(gav, scope=None, excl=False, typ=None):
    g, a, v = gav.split(':')
    s = f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
    s += f'<type>{typ}</type>' if typ else ''
    s += f'<scope>{scope}</scope>' if scope else ''
    s += '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>' if excl else ''
    return s + '</dependency>\n'


def pom(artifact, deps, pins=()):
    managed = dep(BOM, 'import', typ='pom') + ''.join(dep(p) + dep(p, typ='aar') for p in pins)
    return (f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f'<groupId>com.valvivo.build</groupId><artifactId>{artifact}</artifactId><version>1</version>'
            f'<packaging>pom</packaging><dependencyManagement><dependencies>{managed}</dependencies>'
            f'</dependencyManagement><dependencies>\n{"".join(deps)}</dependencies></project>\n')


def mvn(pom_file, *goals):
    cmd = ['mvn', '-q', '-B', '-f', pom_file, *goals]
    if subprocess.run(cmd, cwd=OUT).returncode:
        sys.exit('prep: failed: ' + ' '.join(cmd))


def newer(a, b):
    key = lambda v: [(0, int(x)) if x.isdigit() else (1, x) for x in re.split(r'[.\-]', v)]
    return a if key(a) >= key(b) else b


def closure():
    """{(g, a): (version, scope)} with the highest version seen for each artifact."""
    pins = list(PINS)
    chosen = {}
    for _ in range(6):
        path = os.path.join(OUT, 'closure.xml')
        with open(path, 'w') as f:
            f.write(pom('closure', [dep(d) for d in COMPILE] + [dep(d, 'test') for d in TEST], pins))
        tree = os.path.join(OUT, 'tree.txt')
        mvn(path, 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-Dverbose', '-DoutputFile=' + tree)
        found = {}
        for line in open(tree):
            m = re.search(r'([\w.\-]+):([\w.\-]+):(jar|aar|pom|bundle):(?:[\w.\-]+:)?([\w.\-]+):(compile|runtime|test|provided)', line)
            if not m or line.startswith('com.valvivo'):
                continue
            g, a, _, v, scope = m.groups()
            old = found.get((g, a))
            if old:
                v = newer(v, old[0])
                scope = 'compile' if 'compile' in (scope, old[1]) or 'runtime' in (scope, old[1]) else scope
            found[(g, a)] = (v, scope)
        for (g, a), (v, scope) in list(found.items()):
            if g in ONE_VERSION:
                found[(g, a)] = (functools.reduce(newer, [w for (h, _), (w, _) in found.items() if h == g]), scope)
        if found == chosen:
            return chosen
        chosen = found
        pins = list(PINS) + [f'{g}:{a}:{v}' for (g, a), (v, _) in chosen.items()]
    return chosen


def local(g, a, v, ext):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.{ext}')


def packaging(g, a, v):
    m = re.search(r'<packaging>\s*([\w-]+)\s*</packaging>', open(local(g, a, v, 'pom'), errors='replace').read())
    return m.group(1) if m else 'jar'


def unpack_aar(g, a, v):
    aar = local(g, a, v, 'aar')
    jar = local(g, a, v, 'jar')
    dest = os.path.join(OUT, 'aar', f'{g}_{a}')
    with zipfile.ZipFile(aar) as z:
        if not os.path.exists(jar):
            with zipfile.ZipFile(jar + '.tmp', 'w') as out:
                seen = set()
                inner = [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]
                for n in inner:
                    with zipfile.ZipFile(z.open(n)) as cz:
                        for e in cz.infolist():
                            if e.filename not in seen:
                                seen.add(e.filename)
                                out.writestr(e, cz.read(e.filename))
            os.replace(jar + '.tmp', jar)
        shutil.rmtree(dest, ignore_errors=True)
        for n in z.namelist():
            if n.startswith('res/') or n in ('AndroidManifest.xml', 'R.txt'):
                z.extract(n, dest)
    for d, _, files in os.walk(os.path.join(dest, 'res')):
        for fn in files:
            if fn.endswith('.xml'):
                p = os.path.join(d, fn)
                s = open(p, encoding='utf-8').read()
                t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                t = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', t)
                t = re.sub(r'\s+android:lStar="[^"]*"', '', t)
                if t != s:
                    open(p, 'w', encoding='utf-8').write(t)


def install_pom(artifact, text):
    d = os.path.join(REPO, 'com', 'valvivo', 'build', artifact, '1')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, f'{artifact}-1.pom'), 'w') as f:
        f.write(text)


def resolve():
    chosen = closure()
    entries = sorted((g, a, v, s) for (g, a), (v, s) in chosen.items())
    aars = [e for e in entries if packaging(*e[:3]) == 'aar']
    missing = [e for e in aars if not os.path.exists(local(*e[:3], 'aar'))]
    if missing:
        path = os.path.join(OUT, 'aars.xml')
        with open(path, 'w') as f:
            f.write(pom('aars', [dep(f'{g}:{a}:{v}', excl=True, typ='aar') for g, a, v, _ in missing]))
        mvn(path, 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve')
    shutil.rmtree(os.path.join(OUT, 'aar'), ignore_errors=True)
    for g, a, v, _ in aars:
        unpack_aar(g, a, v)
    flat = lambda scope: [dep(f'{g}:{a}:{v}', excl=True) for g, a, v, s in entries
                          if (s == 'test') == (scope == 'test') and packaging(g, a, v) != 'pom']
    install_pom('valvivo-deps', pom('valvivo-deps', flat('compile')))
    install_pom('valvivo-test-deps', pom('valvivo-test-deps', flat('test')))


def aapt():
    main = os.path.join(ROOT, 'src', 'main')
    libs = sorted(os.listdir(os.path.join(OUT, 'aar')))
    res, pkgs = [], []
    for lib in libs:
        d = os.path.join(OUT, 'aar', lib)
        m = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml')).read())
        if os.path.isdir(os.path.join(d, 'res')):
            res += ['-S', os.path.join(d, 'res')]
            if m and m.group(1) not in pkgs:
                pkgs.append(m.group(1))
    gen = os.path.join(OUT, 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(OUT, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', os.path.join(main, 'AndroidManifest.xml'), '-S', os.path.join(main, 'res'), *res,
           '-A', os.path.join(main, 'assets'), '-I', FRAMEWORK, '-J', gen,
           '--extra-packages', ':'.join(pkgs), '-F', apk]
    if subprocess.run(cmd).returncode:
        sys.exit('prep: aapt failed')
    cfg = os.path.join(OUT, 'test-config', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={main}/AndroidManifest.xml\n'
                f'android_merged_resources={main}/res\n'
                f'android_merged_assets={main}/assets\n'
                f'android_resource_apk={apk}\n'
                'android_custom_package=com.valvivo\n')


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    stamp = os.path.join(OUT, 'deps.stamp')
    digest = hashlib.sha256(open(__file__, 'rb').read()).hexdigest()
    if not os.path.exists(stamp) or open(stamp).read() != digest or not os.path.isdir(os.path.join(OUT, 'aar')):
        resolve()
        open(stamp, 'w').write(digest)
    aapt()
