#!/usr/bin/env python3
"""Build step (Maven's generate-sources): puts the AAR classes on the class paths and links the resources.

- Each AAR of target/aars is unpacked: its classes.jar into target/classes, its res/ into target/aar-res
  (aapt 10 refuses <id name="x"/>, so those become <item type="id" name="x"/>). Those of target/test-aars
  go into target/test-classes.
- src/main/java/com/dordeza/rplayer/R.java keeps its fixed ids: target/public-res/values/public.xml names
  each resource that src/main/res defines with the id R.java gives it.
- aapt links src/main/res, src/main/assets and every AAR's res into target/resources.ap_ and writes the
  AAR packages' R classes to target/generated-sources/aapt (the app's own R.java stays the first commit's).
- Robolectric finds the manifest and target/resources.ap_ through com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile
from xml.sax.saxutils import quoteattr

ROOT = os.path.dirname(os.path.abspath(__file__))
T = os.path.join(ROOT, 'target')
RES = os.path.join(ROOT, 'src/main/res')
ASSETS = os.path.join(ROOT, 'src/main/assets')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/dordeza/rplayer/R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'attr': 'attr',
              'array': 'array', 'string-array': 'array', 'integer-array': 'array', 'bool': 'bool',
              'integer': 'integer', 'plurals': 'plurals', 'drawable': 'drawable'}


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' in z.namelist():
            with zipfile.ZipFile(z.open('classes.jar')) as jar:
                jar.extractall(dest)


def unpack_res(aar, dest):
    """Returns the AAR's manifest package when it has resources, else None."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            return None
        package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
        for n in names:
            data = z.read(n)
            if n.startswith('res/values') and n.endswith('.xml'):
                data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)
                data = re.sub(rb'<id name="([^"]+)">\s*</id>', rb'<item type="id" name="\1"/>', data)
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)
        return package


def defined_resources():
    """(type, name) of each resource that src/main/res defines, and the ids only layouts make (@+id)."""
    found, made_ids = set(), set()
    for folder in os.listdir(RES):
        kind = folder.split('-')[0]
        for name in os.listdir(os.path.join(RES, folder)):
            path = os.path.join(RES, folder, name)
            text = open(path, encoding='utf-8', errors='replace').read() if name.endswith('.xml') else ''
            if kind == 'values':
                for tag, rname in re.findall(r'<([\w-]+)\s+name="([^"]+)"', text):
                    if tag in VALUE_TAGS:
                        found.add((VALUE_TAGS[tag], rname))
                for rtype, rname in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                    found.add((rtype, rname))
                for rname, rtype in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', text):
                    found.add((rtype, rname))
                for body in re.findall(r'<declare-styleable[^>]*>(.*?)</declare-styleable>', text, re.S):
                    found.update(('attr', a) for a in re.findall(r'<attr\s+name="([^"]+)"', body))
            else:
                found.add((kind, name.split('.')[0]))
            made_ids.update(re.findall(r'@\+id/(\w+)', text))
    return found | {('id', i) for i in made_ids}, made_ids - {n for t, n in found if t == 'id'}


def public_xml(dest):
    ids = {}
    kind = None
    for line in open(R_JAVA, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static int (\w+) = (\d+);', line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = int(m.group(2))
    defined, made_ids = defined_resources()
    # aapt takes a public id only for a resource that values define, so each @+id gets an item too.
    rows = [f'    <item type="id" name="{name}"/>\n' for name in sorted(made_ids)]
    for rtype, name in sorted(defined):
        key = (rtype, name.replace('.', '_'))
        if key in ids:
            rows.append(f'    <public type="{rtype}" name={quoteattr(name)} id="0x{ids[key]:08x}"/>\n')
    os.makedirs(os.path.join(dest, 'values'), exist_ok=True)
    with open(os.path.join(dest, 'values/public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + ''.join(rows) + '</resources>\n')


def main():
    gen = os.path.join(T, 'generated-sources/aapt')
    aar_res = os.path.join(T, 'aar-res')
    for d in (gen, aar_res):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(gen)
    res_dirs, packages = [], []
    for folder, classes in (('aars', 'classes'), ('test-aars', 'test-classes')):
        src = os.path.join(T, folder)
        for aar in sorted(os.listdir(src)) if os.path.isdir(src) else []:
            unpack_classes(os.path.join(src, aar), os.path.join(T, classes))
            if folder == 'aars':
                dest = os.path.join(aar_res, aar[:-4])
                package = unpack_res(os.path.join(src, aar), dest)
                if package:
                    res_dirs.append(os.path.join(dest, 'res'))
                    packages.append(package)
    public = os.path.join(T, 'public-res')
    shutil.rmtree(public, ignore_errors=True)
    public_xml(public)
    ap = os.path.join(T, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', MANIFEST,
           '-S', RES, '-S', public]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    cmd += ['--extra-packages', ':'.join(packages), '-I', FRAMEWORK, '-J', gen, '-F', ap]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(gen, 'com/dordeza/rplayer/R.java'))
    config = os.path.join(T, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\nandroid_resource_apk={ap}\n'
                'android_custom_package=com.dordeza.rplayer\n')


if __name__ == '__main__':
    sys.exit(main())
