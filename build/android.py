# The Android build steps that Maven lacks: unpacks the AARs that Maven resolved (target/aars.txt,
# target/test-aars.txt), links all resources with Debian's aapt into R classes and the resource APK,
# and writes the config through which Robolectric finds them.
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath('target')
PACKAGE = re.search(r'package="([^"]+)"', open('src/main/AndroidManifest.xml').read()).group(1)


def unpack(list_file, classes, skip=()):
    dirs = []
    for aar in filter(None, open(os.path.join(T, list_file)).read().strip().split(os.pathsep)):
        if aar in skip:
            continue
        d = os.path.join(T, 'aars', os.path.basename(aar)[:-4])
        shutil.rmtree(d, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(d)
        for jar in glob.glob(d + '/classes.jar') + glob.glob(d + '/libs/*.jar'):
            zipfile.ZipFile(jar).extractall(classes)
        dirs.append(d)
    return dirs


def fix_for_aapt1(res):
    for path in glob.glob(res + '/*/*.xml'):
        text = old = open(path, encoding='utf-8').read()
        if '/values' in path:
            text = re.sub(r'<id\b', '<item type="id"', text).replace('</id>', '</item>')
            text = re.sub(r'<attr format="[^"]*" (name="android:)', r'<attr \1', text)
            text = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', text)
        else:
            text = text.replace('"@id/', '"@+id/')
        if text != old:
            open(path, 'w', encoding='utf-8').write(text)


def symbols(r_txt):
    table = {}
    for line in open(r_txt):
        kind, type_, name, value = line.rstrip('\n').split(' ', 3)
        table[type_, name] = (kind, value)
    return table


def write_library_r(package, r_txt, app):
    classes = {}
    for (type_, name) in symbols(r_txt):
        if (type_, name) in app:
            kind, value = app[type_, name]
            classes.setdefault(type_, []).append('public static %s %s = %s;' % (kind, name, value))
    out = os.path.join(T, 'generated-sources/r', package.replace('.', '/'))
    os.makedirs(out, exist_ok=True)
    with open(out + '/R.java', 'w') as f:
        f.write('package %s;\npublic final class R {\n' % package)
        for type_, fields in classes.items():
            f.write('public static final class %s {\n%s\n}\n' % (type_, '\n'.join(fields)))
        f.write('}\n')


runtime = open(os.path.join(T, 'aars.txt')).read().strip().split(os.pathsep)
aars = unpack('aars.txt', os.path.join(T, 'classes'))
unpack('test-aars.txt', os.path.join(T, 'test-classes'), skip=runtime)
for d in aars:
    fix_for_aapt1(d + '/res')

generated = os.path.join(T, 'generated-sources/r')
shutil.rmtree(generated, ignore_errors=True)
for d in (generated, T + '/r', T + '/assets'):
    os.makedirs(d, exist_ok=True)
command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
for d in aars:
    if os.path.isdir(d + '/res'):
        command += ['-S', d + '/res']
command += ['-A', T + '/assets', '-I', '/usr/share/android-framework-res/framework-res.apk',
            '-J', generated, '--output-text-symbols', T + '/r', '-F', T + '/resources.ap_']
subprocess.run(command, check=True)

app = symbols(T + '/r/R.txt')
done = {PACKAGE}
for d in aars:
    manifest = open(d + '/AndroidManifest.xml', encoding='utf-8').read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    if os.path.isfile(d + '/R.txt') and package not in done:
        done.add(package)
        write_library_r(package, d + '/R.txt', app)

config = os.path.join(T, 'test-classes/com/android/tools')
os.makedirs(config, exist_ok=True)
with open(config + '/test_config.properties', 'w') as f:
    f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
            'android_custom_package=%s\n' % (os.path.abspath('src/main/AndroidManifest.xml'),
                                             T + '/assets', T + '/resources.ap_', PACKAGE))
