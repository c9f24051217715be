#!/usr/bin/env python3
"""Prepares the app module's sources: copies src/main/java (less build/excluded.txt) and stubs/ into target/app-src,
and links src/main/res with every library's res by Debian's aapt, making R for com.dalsaro and each library package,
and the resource APK Robolectric loads (named in target/test-classes/com/android/tools/test_config.properties)."""
import glob, os, re, shutil, subprocess, sys

app = os.path.dirname(os.path.abspath(__file__))
root = os.path.normpath(os.path.join(app, '..', '..'))
target = os.path.join(app, 'target')
src_out = os.path.join(target, 'app-src')
framework = '/usr/share/android-framework-res/framework-res.apk'

# 1. sources
shutil.rmtree(src_out, ignore_errors=True)
excluded = set()
with open(os.path.join(root, 'build', 'excluded.txt')) as f:
    for line in f:
        line = line.split('#')[0].strip()
        if line:
            excluded.add(line)
for base, prefix in ((os.path.join(root, 'src', 'main', 'java'), ''), (os.path.join(root, 'stubs'), 'stubs/')):
    for path in glob.glob(os.path.join(base, '**', '*.java'), recursive=True):
        rel = os.path.relpath(path, base)
        if prefix + rel in excluded:
            continue
        out = os.path.join(src_out, rel)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        shutil.copyfile(path, out)

# 2. library res, rewritten where Debian's aapt (v1) can't read what aapt2 reads
libres = os.path.join(target, 'libres')
shutil.rmtree(libres, ignore_errors=True)
res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(root, 'build', 'libs', 'target', 'aar', '*'))):
    manifest = os.path.join(aar, 'AndroidManifest.xml')
    res = os.path.join(aar, 'res')
    if not os.path.isfile(manifest) or not os.path.isdir(res) or not os.listdir(res):
        continue
    packages.append(re.search(r'package="([^"]+)"', open(manifest).read()).group(1))
    out_res = os.path.join(libres, os.path.basename(aar), 'res')
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path).read()):
            macros[name] = value
    for folder in os.listdir(res):
        m = re.search(r'-v(\d+)$', folder)
        if m and int(m.group(1)) >= 30:
            continue
        for path in glob.glob(os.path.join(res, folder, '*')):
            out = os.path.join(out_res, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            s = open(path, encoding='utf-8').read()
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
            s = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], s)
            s = re.sub(r'<dimen name="([^"]+)">(\d+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', s)
            s = re.sub(r'(<attr name="android:[A-Za-z]+") format="[^"]*"', r'\1', s)
            s = re.sub(r'(<attr format="[^"]*") (name="android:[A-Za-z]+")', r'<attr \2', s)
            s = re.sub(r'<attr name="android:lStar"\s*/>', '', s)
            if folder.startswith('layout'):
                s = s.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(s)
    res_dirs.append(out_res)

# 3. aapt
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(root, 'src', 'main', 'AndroidManifest.xml'),
       '-S', os.path.join(root, 'src', 'main', 'res')]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['-A', os.path.join(root, 'src', 'main', 'assets'), '-I', framework, '-J', src_out, '-F', os.path.join(target, 'resources.ap_'),
        '--extra-packages', ':'.join(p for p in packages if p != 'com.dalsaro')]
r = subprocess.run(cmd)
if r.returncode:
    sys.exit(r.returncode)

# androidx.core reads ColorStateListItem_android_lStar (an API 31 attribute that aapt v1 can't link): same index as lStar
core_r = os.path.join(src_out, 'androidx', 'core', 'R.java')
s = open(core_r).read()
m = re.search(r'public static final int ColorStateListItem_lStar\s*=\s*(\d+);', s)
if m and 'ColorStateListItem_android_lStar' not in s:
    s = s.replace(m.group(0), m.group(0) + '\n        public static final int ColorStateListItem_android_lStar=%s;' % m.group(1))
    open(core_r, 'w').write(s)

# 4. Robolectric's binary resources
cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(cfg, exist_ok=True)
with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalsaro\n'
            % (os.path.join(root, 'src', 'main', 'AndroidManifest.xml'), os.path.join(target, 'resources.ap_')))
