#!/usr/bin/env python3
"""Resolve Android (AAR) dependencies the way Gradle would (module metadata, highest version wins) and print
flat Maven <dependency> entries with transitive resolution disabled. Usage: resolve-android-deps.py g:a:v ..."""
import json, os, re, subprocess, sys, xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor
M2 = os.path.expanduser('~/.m2/repository')  # Maven's local repository
def path(g, a, v, ext): return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
def fetch(g, a, v, ext):
    p = path(g, a, v, ext)
    if not os.path.exists(p):
        subprocess.run(['mvn', '-q', '-B', 'dependency:get', f'-Dartifact={g}:{a}:{v}:{ext}', '-Dtransitive=false'],
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL, cwd='/tmp')
    return p if os.path.exists(p) else None
def vkey(v):
    return [(0, int(x), '') if x.isdigit() else (1, 0, x) for x in re.split(r'[.\-]', v)] + [(0, 0, 'zzz' if re.search('alpha|beta|rc', v) is None else '')]
SKIP = set(a.strip() for a in os.environ.get('SKIP', '').split(',') if a.strip())
def deps_of(g, a, v):
    mod = fetch(g, a, v, 'module')
    if mod:
        j = json.load(open(mod))
        def score(var):
            at = var.get('attributes', {})
            if at.get('org.gradle.category', 'library') != 'library' or at.get('org.gradle.usage') not in ('java-runtime', None): return -1
            if 'documentation' in var.get('name', '').lower() or 'sources' in var.get('name', '').lower(): return -1
            s = {'androidJvm': 30, 'jvm': 20, None: 10}.get(at.get('org.jetbrains.kotlin.platform.type'), -1)
            if s < 0 or at.get('com.android.build.api.attributes.BuildTypeAttr') == 'debug': return -1
            return s + (2 if at.get('org.gradle.usage') == 'java-runtime' else 0)
        vs = sorted(j['variants'], key=score, reverse=True)
        if not vs or score(vs[0]) < 0: raise SystemExit(f'no usable variant in {g}:{a}:{v}')
        var = vs[0]
        if 'available-at' in var:
            r = var['available-at']; return [], [], None, (r['group'], r['module'], r['version'])
        ds, cs = [], []
        for d in var.get('dependencies', []):
            if d.get('attributes', {}).get('org.gradle.category') in ('platform', 'enforced-platform'): continue
            ver = d.get('version', {}); vv = ver.get('strictly') or ver.get('requires') or ver.get('prefers')
            if vv: ds.append((d['group'], d['module'], vv.strip('[]').split(',')[0]))
        for d in var.get('dependencyConstraints', []):
            ver = d.get('version', {}); vv = ver.get('strictly') or ver.get('requires')
            if vv: cs.append((d['group'], d['module'], vv.strip('[]').split(',')[0]))
        files = var.get('files', [])
        return ds, cs, (files[0]['url'].rsplit('.', 1)[1] if files else 'pom'), None
    pom = fetch(g, a, v, 'pom')
    if not pom: raise SystemExit(f'cannot fetch {g}:{a}:{v}')
    t = ET.parse(pom).getroot(); ns = {'m': t.tag.split('}')[0].strip('{')} if t.tag.startswith('{') else {'m': ''}
    q = (lambda s: s.replace('m:', '')) if not ns['m'] else (lambda s: s)
    pk = t.find(q('m:packaging'), ns); ext = pk.text if pk is not None else 'jar'
    if ext == 'bundle': ext = 'jar'
    ds = []
    for d in t.findall(q('m:dependencies/m:dependency'), ns):
        get = lambda k: (d.find(q('m:' + k), ns).text if d.find(q('m:' + k), ns) is not None else None)
        if get('scope') in ('test', 'provided', 'system', 'import') or get('optional') == 'true': continue
        vv = get('version')
        if not vv or '${' in vv: raise SystemExit(f'unsupported version {vv} in {pom}')
        ds.append((get('groupId'), get('artifactId'), vv.strip('[]').split(',')[0]))
    return ds, [], ext, None
want, info = {}, {}
for g, a, v in [tuple(x.split(':')) for x in sys.argv[1:]]: want[f'{g}:{a}'] = v
while True:
    todo = [(k, v) for k, v in want.items() if f'{k}:{v}' not in info]
    if not todo: break
    with ThreadPoolExecutor(4) as ex:
        res = list(ex.map(lambda kv: deps_of(*kv[0].split(':'), kv[1]), todo))
    for (k, v), r in zip(todo, res): info[f'{k}:{v}'] = r
    for k, v in list(want.items()):
        ds, cs, ext, red = info[f'{k}:{v}']
        for (dg, da, dv) in ds + ([red] if red else []):
            kk = f'{dg}:{da}'
            if kk in SKIP or dg.startswith('org.jetbrains.compose.'): continue   # empty KMP shells over androidx.compose
            if kk not in want or vkey(dv) > vkey(want[kk]): want[kk] = dv
        for (dg, da, dv) in cs:
            kk = f'{dg}:{da}'
            if kk in want and vkey(dv) > vkey(want[kk]): want[kk] = dv
out = []
for k, v in sorted(want.items()):
    ds, cs, ext, red = info[f'{k}:{v}']
    if red or ext in (None, 'pom'): continue
    g, a = k.split(':'); out.append((g, a, v, ext))
for g, a, v, ext in out:
    t = '<type>aar</type>' if ext == 'aar' else ''
    print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
print(f'<!-- {len(out)} artifacts: {sum(1 for o in out if o[3]=="aar")} aar -->', file=sys.stderr)
