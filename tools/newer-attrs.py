#!/usr/bin/env python3
"""strip RESDIR...: drop library lines using android: attrs that API-29 framework-res lacks (records styleables);
patch GENDIR ANDROID_ALL_JAR: re-insert those attrs (ids from android-all's android.R$attr) into the R.styleable arrays."""
import json, os, re, subprocess, sys
FW = '/usr/share/android-framework-res/framework-res.apk'
STATE = 'target/newer-attrs.json'
if sys.argv[1] == 'strip':
    dump = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True).stdout
    known = set(re.findall(r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+):', dump))
    dropped = {}   # styleable -> [attr]
    for root in sys.argv[2:]:
        for dp, _, fs in os.walk(root):
            for f in fs:
                if not f.endswith('.xml') or '/values' not in dp: continue
                p = os.path.join(dp, f); src = open(p, encoding='utf-8').read()
                if 'android:' not in src: continue
                out, styleable, changed, skipping = [], None, False, False
                for line in src.splitlines(keepends=True):
                    if skipping:
                        skipping = '</item>' not in line
                        continue
                    m = re.search(r'<declare-styleable name="([^"]+)"', line)
                    if m: styleable = m.group(1)
                    m = re.search(r'<(?:attr|item) name="android:(\w+)"', line)
                    if m and m.group(1) not in known:
                        changed = True
                        if '<attr' in line and styleable: dropped.setdefault(styleable, []).append(m.group(1))
                        skipping = '<item' in line and '</item>' not in line and not line.rstrip().endswith('/>')
                        continue
                    if '</declare-styleable>' in line: styleable = None
                    out.append(line)
                if changed: open(p, 'w', encoding='utf-8').write(''.join(out))
    os.makedirs('target', exist_ok=True); json.dump(dropped, open(STATE, 'w'))
    print('newer-attrs: dropped', dropped)
elif sys.argv[1] == 'patch':
    dropped = json.load(open(STATE))
    if not dropped: sys.exit(0)
    jp = subprocess.run(['javap', '-constants', '-cp', sys.argv[3], 'android.R$attr'], capture_output=True, text=True).stdout
    ids = {m.group(1): int(m.group(2)) for m in re.finditer(r'int (\w+) = (-?\d+);', jp)}
    for dp, _, fs in os.walk(sys.argv[2]):
        for f in fs:
            if f != 'R.java': continue
            p = os.path.join(dp, f); src = open(p).read(); orig = src
            for st, attrs in dropped.items():
                m = re.search(r'(public static final int\[\] ' + re.escape(st) + r' = \{)([^}]*)(\};)', src)
                if not m: continue
                vals = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
                fields = {fm.group(1): int(fm.group(2)) for fm in re.finditer(r'public static (?:final )?int (' + re.escape(st) + r'_\w+)\s*=\s*(\d+);', src)}
                names = {v: n for n, v in fields.items()}
                entries = [(vals[i], names.get(i)) for i in range(len(vals))] + [(ids[a], f'{st}_android_{a}') for a in attrs]
                entries.sort(key=lambda e: e[0] & 0xffffffff)
                arr = ', '.join('0x%08x' % e[0] for e in entries)
                src = src[:m.start()] + m.group(1) + ' ' + arr + ' ' + m.group(3) + src[m.end():]
                for i, (_, n) in enumerate(entries):
                    if n is None: continue
                    if n in fields:
                        src = re.sub(r'(public static (?:final )?int ' + re.escape(n) + r'\s*=\s*)\d+;', r'\g<1>%d;' % i, src)
                    else:
                        src = src.replace(m.group(1), 'public static int %s = %d;\n        %s' % (n, i, m.group(1)), 1)
            if src != orig: open(p, 'w').write(src)
