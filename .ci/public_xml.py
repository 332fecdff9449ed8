#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml and public.xml from R.java, so that every resource that res
defines keeps R.java's id. Ids: every @+id/ of res and every R.id.x of the code that R.java has.
With --check: fails when either file is not what it would write, or when res defines a resource
that R.java lacks (aapt would give it a free id that may be another name's)."""
import os, re, sys

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(top, 'src/main/res')
java = os.path.join(top, 'src/main/java')
rjava = open(os.path.join(java, 'com/dravitec/qitupp/qitu/R.java'), encoding='utf-8').read()

ids = {}
for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    if cls == 'styleable':
        continue
    for name, val in re.findall(r'public static final int (\w+) = (\d+);', body):
        ids.setdefault(cls, {})[name] = int(val)

defined = {}
def add(t, n, where):
    # n is the name as res spells it (a style may have dots); R.java's field has underscores
    defined.setdefault(t, {})[n] = where

used_ids = set()
for d in sorted(os.listdir(res)):
    t = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        p = os.path.join(res, d, f)
        text = open(p, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
        used_ids.update(re.findall(r'@\+id/(\w+)', text))
        if t != 'values':
            add(t, f.split('.')[0], p)
        elif f not in ('public.xml', 'ids.xml'):
            for tag, n in re.findall(r'<(string|color|dimen|style|attr|integer|bool|string-array|array|integer-array|plurals)\s+name="([\w.]+)"', text):
                tt = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                add(tt, n, p)
            for tt, n in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', text):
                add(tt, n, p)
for root, _, files in os.walk(java):
    for f in files:
        if f.endswith('.java') and f != 'R.java':
            used_ids.update(re.findall(r'(?<!android\.)R\.id\.(\w+)', open(os.path.join(root, f), encoding='utf-8').read()))
stub = os.path.join(top, 'stubs')
for root, _, files in os.walk(stub):
    for f in files:
        if f.endswith('.java'):
            used_ids.update(re.findall(r'(?<!android\.)R\.id\.(\w+)', open(os.path.join(root, f), encoding='utf-8').read()))

errors = [n for n in sorted(used_ids) if n not in ids['id']]
idset = sorted(n for n in used_ids if n in ids['id'])
for n in idset:
    add('id', n, 'ids.xml')
for t, names in defined.items():
    for n in names:
        if n.replace('.', '_') not in ids.get(t, {}):
            errors.append('%s/%s (%s) is not in R.java' % (t, n, names[n]))

idsxml = '<?xml version="1.0" encoding="utf-8"?>\n<!-- written by .ci/public_xml.py -->\n<resources>\n' + \
    ''.join('    <item type="id" name="%s"/>\n' % n for n in idset) + '</resources>\n'
rows = sorted((ids[t][n.replace('.', '_')], t, n) for t, names in defined.items() for n in names
              if n.replace('.', '_') in ids.get(t, {}))
pubxml = '<?xml version="1.0" encoding="utf-8"?>\n<!-- written by .ci/public_xml.py: R.java\'s ids -->\n<resources>\n' + \
    ''.join('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, n, v) for v, t, n in rows) + '</resources>\n'

out = {os.path.join(res, 'values/ids.xml'): idsxml, os.path.join(res, 'values/public.xml'): pubxml}
if '--check' in sys.argv:
    for p, s in out.items():
        if not os.path.exists(p) or open(p, encoding='utf-8').read() != s:
            errors.append('%s is not current: run .ci/public_xml.py' % os.path.relpath(p, top))
else:
    os.makedirs(os.path.join(res, 'values'), exist_ok=True)
    for p, s in out.items():
        open(p, 'w', encoding='utf-8').write(s)
if errors:
    print('\n'.join(errors), file=sys.stderr)
    sys.exit(1)
# After a build: aapt's own R must give every name R.java's value.
gen = os.path.join(top, 'target/aapt-r/R.java')
if '--check' in sys.argv and os.path.exists(gen):
    g = open(gen, encoding='utf-8').read()
    for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', g, re.S):
        for name, val in re.findall(r'public static final int (\w+)\s*=\s*(0x[0-9a-f]+);', body):
            if cls != 'styleable' and ids.get(cls, {}).get(name) != int(val, 16):
                print('aapt gives %s.%s %s, R.java %s' % (cls, name, val, ids.get(cls, {}).get(name)), file=sys.stderr)
                sys.exit(1)
