#!/usr/bin/env python3
"""Merges the AARs' manifests into the app's, as Android's build does in its plainest form: the libraries'
permissions and <application> components are added (the app's own entries win), ${applicationId} is the app's
package. Usage: merge_manifest.py APP_MANIFEST AAR_DIR... OUT"""
import sys, xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')
app_path, aar_dirs, out = sys.argv[1], sys.argv[2:-1], sys.argv[-1]
tree = ET.parse(app_path)
root = tree.getroot()
pkg = root.get('package')
application = root.find('application')
def key(e): return (e.tag, e.get(A + 'name'))
have = {key(e) for e in root} | {key(e) for e in application}
for d in aar_dirs:
    try:
        text = open(d + '/AndroidManifest.xml', encoding='utf-8').read().replace('${applicationId}', pkg)
    except FileNotFoundError:
        continue
    lib = ET.fromstring(text)
    for e in lib:
        if e.tag in ('uses-permission', 'permission') and key(e) not in have:
            root.insert(list(root).index(application), e); have.add(key(e))
    lapp = lib.find('application')
    for e in (lapp if lapp is not None else []):
        if key(e) not in have:
            application.append(e); have.add(key(e))
        else:
            # the same component from several libraries: their meta-data go together
            mine = next(x for x in application if key(x) == key(e))
            names = {m.get(A + 'name') for m in mine}
            mine.extend(m for m in e if m.get(A + 'name') not in names)
tree.write(out, encoding='utf-8', xml_declaration=True)
